/*
 * Mutable holder pairing a message text with a flag named irPantalla. Both are set at construction
 * and can be changed through the setters.
 */
package org.ixdelor.util;

public class UsuarioPermissionError {
	
	private String mensaje;
	
	private boolean irPantalla;
	
	public UsuarioPermissionError(String mensaje, boolean irPantalla){
		this.mensaje = mensaje;
		this.irPantalla = irPantalla;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public boolean isIrPantalla() {
		return irPantalla;
	}

	public void setIrPantalla(boolean irPantalla) {
		this.irPantalla = irPantalla;
	}

}
