package org.ixdelor.model;

/**
 * One option of a poll being written; pregunta starts null.
 */
public class EncuestaItem {

    private String pregunta;

    public String getPregunta() {
        return pregunta;
    }

    public void setPregunta(String pregunta) {
        this.pregunta = pregunta;
    }
}
