/*
 * Shared numeric limits: one character maximum, plus a minimum and a maximum count of days.
 */
package org.ixdelor.util;

public class Configuracion {
	
	//DISEÑO
	public static final int MAX_CHARACTER_ENCUESTA = 30;
	
	//Encuesta
	public static final int MAX_DIAS_VIGENCIA_ENCUESTA = 15;
	public static final int MIN_DIAS_VIGENCIA_ENCUESTA = 7;
	
}
