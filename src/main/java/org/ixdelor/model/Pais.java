/*
 * Serializable holder for co_pais, no_pais and il_activo. Ciudad obtains instances from the app
 * catalog by co_pais and uses no_pais in its toString.
 */
package org.ixdelor.model;

import java.io.Serializable;

public class Pais implements Serializable
{
    private Integer co_pais;
    private String no_pais;
    private Boolean il_activo;

    public Integer getCo_pais() {
        return co_pais;
    }

    public void setCo_pais(Integer co_pais) {
        this.co_pais = co_pais;
    }

    public String getNo_pais() {
        return no_pais;
    }

    public void setNo_pais(String no_pais) {
        this.no_pais = no_pais;
    }

    public Boolean getIl_activo() {
        return il_activo;
    }

    public void setIl_activo(Boolean il_activo) {
        this.il_activo = il_activo;
    }
}
