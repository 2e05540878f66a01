/*
 * Plain serializable holder for the five fields of a CentroEstudio, with a copying constructor and
 * two string forms: toString yields only no_cenest, while getComparador joins no_cenest and
 * no_abrevi.
 */
package org.ixdelor.model;

import java.io.Serializable;

public class CentroEstudio implements Serializable
{
    private Integer co_cenest;
    private String no_cenest;
    private String no_abrevi;
    private Boolean il_activo;
    private Boolean il_visible;

    public CentroEstudio()
    {

    }

    /**
     * Field-by-field copy, so cenest must not be null. All fields are Integer, String or Boolean,
     * so the copy and the source share only immutable values.
     */
    public CentroEstudio (CentroEstudio cenest)
    {
        this.co_cenest = cenest.getCo_cenest();
        this.no_cenest = cenest.getNo_cenest();
        this.no_abrevi = cenest.getNo_abrevi();
        this.il_activo = cenest.getIl_activo();
        this.il_visible = cenest.getIl_visible();
    }

    public Integer getCo_cenest() {
        return co_cenest;
    }

    public void setCo_cenest(Integer co_cenest) {
        this.co_cenest = co_cenest;
    }

    public String getNo_cenest() {
        return no_cenest;
    }

    public void setNo_cenest(String no_cenest) {
        this.no_cenest = no_cenest;
    }

    public String getNo_abrevi() {
        return no_abrevi;
    }

    public void setNo_abrevi(String no_abrevi) {
        this.no_abrevi = no_abrevi;
    }

    public Boolean getIl_activo() {
        return il_activo;
    }

    public void setIl_activo(Boolean il_activo) {
        this.il_activo = il_activo;
    }

    public Boolean getIl_visible() {
        return il_visible;
    }

    public void setIl_visible(Boolean il_visible) {
        this.il_visible = il_visible;
    }

    @Override
    public String toString()
    {
        return no_cenest;
    }

    /**
     * Joins the name and the abbreviation with one space, e.g. "Centro Uno" and "CU" give "Centro
     * Uno CU"; a null field appears as the text "null" through string concatenation.
     */
    public String getComparador()
    {
        return no_cenest + " " + no_abrevi;
    }
}
