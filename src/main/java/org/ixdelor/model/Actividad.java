/*
 * Serializable bean for one catalog entry: an Integer code, three strings and a Boolean flag, each
 * with a plain getter and setter, plus seven int constants numbered 1 to 7; it must be
 * Serializable because Catalogos, itself Serializable, holds a list of them.
 */
package org.ixdelor.model;

import java.io.Serializable;

public class Actividad implements Serializable {

    /**
     * These are primitive ints while co_activi is a nullable Integer, so comparing a code with
     * them needs a non-null value to unbox.
     */
    public static final int CONSULTAR = 1;
    public static final int PUNTUAR = 2;
    public static final int UPVOTE = 3;
    public static final int DOWNVOTE = 4;
    public static final int COMPARTIR = 5;
    public static final int COMENTAR = 6;
    public static final int RESPONDER = 7;

    private Integer co_activi;
    private String no_activi;
    private String no_menenv;
    private String no_menrec;
    private Boolean il_activo;

    public Actividad() {}

    public Integer getCo_activi() {
        return co_activi;
    }

    public void setCo_activi(Integer co_activi) {
        this.co_activi = co_activi;
    }

    public String getNo_activi() {
        return no_activi;
    }

    public void setNo_activi(String no_activi) {
        this.no_activi = no_activi;
    }

    public String getNo_menenv() {
        return no_menenv;
    }

    public void setNo_menenv(String no_menenv) {
        this.no_menenv = no_menenv;
    }

    public String getNo_menrec() {
        return no_menrec;
    }

    public void setNo_menrec(String no_menrec) {
        this.no_menrec = no_menrec;
    }

    public Boolean getIl_activo() {
        return il_activo;
    }

    public void setIl_activo(Boolean il_activo) {
        this.il_activo = il_activo;
    }

}
