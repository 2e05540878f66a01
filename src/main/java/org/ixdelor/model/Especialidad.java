/*
 * Serializable holder for co_especi, no_especi and il_activo, with a copy constructor and a
 * toString that returns only the name.
 */
package org.ixdelor.model;

import java.io.Serializable;

public class Especialidad implements Serializable
{
    private Integer co_especi;
    private String no_especi;
    private Boolean il_activo;

    public Especialidad (){}

    /**
     * e must not be null. The three copied values are immutable wrappers and Strings, so the copy
     * shares nothing mutable with e.
     */
    public Especialidad (Especialidad e)
    {
        this.co_especi = e.getCo_especi();
        this.no_especi = e.getNo_especi();
        this.il_activo = e.getIl_activo();
    }

    public Integer getCo_especi() {
        return co_especi;
    }

    public void setCo_especi(Integer co_especi) {
        this.co_especi = co_especi;
    }

    public String getNo_especi() {
        return no_especi;
    }

    public void setNo_especi(String no_especi) {
        this.no_especi = no_especi;
    }

    public Boolean getIl_activo() {
        return il_activo;
    }

    public void setIl_activo(Boolean il_activo) {
        this.il_activo = il_activo;
    }

    @Override
    public String toString()
    {
        // Null when no_especi is unset.
        return no_especi;
    }
}
