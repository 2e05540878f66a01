/*
 * Serializable holder for one Etiqueta's code, name, four Boolean flags and three text fields,
 * with accessors only and no parsing or derived values. ETIQUETA_ENCUESTA is a shared int constant
 * that callers can use instead of repeating the literal 7.
 */
package org.ixdelor.model;

import java.io.Serializable;

public class Etiqueta implements Serializable
{
    // Etiquetas comunes
    public static final int ETIQUETA_ENCUESTA = 7;

    /**
     * co_etique is an Integer, so comparing it with ETIQUETA_ENCUESTA using == unboxes it and
     * throws NullPointerException when it is null.
     */
    private Integer co_etique;
    private String no_etique;
    private Boolean il_activo;
    /**
     * The four flags are Boolean objects and start null, so an unset flag is null rather than
     * false, and unboxing it in a condition throws.
     */
    private Boolean il_anonim;
    private Boolean il_titulo;
    private Boolean il_identi;

    private String ds_txthol;
    private String ds_tithol;
    private String no_consul;

    public Integer getCo_etique() {
        return co_etique;
    }

    public void setCo_etique(Integer co_etique) {
        this.co_etique = co_etique;
    }

    public String getNo_etique() {
        return no_etique;
    }

    public void setNo_etique(String no_etique) {
        this.no_etique = no_etique;
    }

    public Boolean getIl_activo() {
        return il_activo;
    }

    public void setIl_activo(Boolean il_activo) {
        this.il_activo = il_activo;
    }

    public Boolean getIl_anonim() {
        return il_anonim;
    }

    public void setIl_anonim(Boolean il_anonim) {
        this.il_anonim = il_anonim;
    }

    public Boolean getIl_titulo() {
        return il_titulo;
    }

    public void setIl_titulo(Boolean il_titulo) {
        this.il_titulo = il_titulo;
    }

    public Boolean getIl_identi() {
        return il_identi;
    }

    public void setIl_identi(Boolean il_identi) {
        this.il_identi = il_identi;
    }

    public String getDs_txthol() {
        return ds_txthol;
    }

    public void setDs_txthol(String ds_txthol) {
        this.ds_txthol = ds_txthol;
    }

    public String getDs_tithol() {
        return ds_tithol;
    }

    public void setDs_tithol(String ds_tithol) {
        this.ds_tithol = ds_tithol;
    }

    public String getNo_consul() {
        return no_consul;
    }

    public void setNo_consul(String no_consul) {
        this.no_consul = no_consul;
    }
}
