/*
 * Serializable holder for the code, name and active flag of one Privacidad, with plain accessors
 * only; all three fields are wrapper or String types and start null.
 */
package org.ixdelor.model;

import java.io.Serializable;

public class Privacidad implements Serializable
{
    private Integer co_privac;
    private String no_privac;
    private Boolean il_activo;

    public Integer getCo_privac() {
        return co_privac;
    }

    public void setCo_privac(Integer co_privac) {
        this.co_privac = co_privac;
    }

    public String getNo_privac() {
        return no_privac;
    }

    public void setNo_privac(String no_privac) {
        this.no_privac = no_privac;
    }

    public Boolean getIl_activo() {
        return il_activo;
    }

    public void setIl_activo(Boolean il_activo) {
        this.il_activo = il_activo;
    }
}
