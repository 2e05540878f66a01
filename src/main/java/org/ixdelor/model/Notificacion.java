/*
 * Holds one notification parsed from a server JSON object and keeps that object for getJson. The
 * Actividad is looked up in the app's catalog by the co_activi code instead of being parsed, and
 * the other values are copied field by field. Unlike Ciudad and Comentario, it is neither
 * Serializable nor Parcelable, so it exists only in memory.
 */
package org.ixdelor.model;

import java.util.Date;

import org.ixdelor.App;
import org.ixdelor.util.Util;
import org.json.JSONException;
import org.json.JSONObject;

public class Notificacion
{
    /**
     * Resolved from the catalog rather than stored as a code; co_activi itself is not kept in a
     * field, only in json.
     */
    private Actividad actividad;
    private Integer co_usuari;
    private String no_corper;
    private String no_person;
    private Integer co_public;
    private String ds_titulo;
    private Integer co_fotper;
    private Integer va_puntaj;
    private Date fe_activi;
    private Integer ti_mensaj;
    private String ds_txtrpt;

    /**
     * The raw JSON is kept as given, so keys that are not mapped to fields, such as co_activi,
     * stay reachable only through it.
     */
    private JSONObject json;

    public Notificacion()
    {

    }

    public Notificacion (JSONObject json) throws JSONException {
        this.json = json;

        // App.getContext() must be the App instance for this cast to succeed, and the catalog is
        // consulted once per notification built.
        this.actividad = ((App)App.getContext()).getCatalogos().getActividad(Util.getIntFromJson(json, "co_activi", null));
        this.co_usuari = Util.getIntFromJson(json, "co_usuari", null);
        this.no_corper = Util.getStringFromJson(json, "no_corper", null);
        this.no_person = Util.getStringFromJson(json, "no_person", null);
        this.co_public = Util.getIntFromJson(json, "co_public", null);
        this.ds_titulo = Util.getStringFromJson(json, "ds_titulo", null);
        this.co_fotper = Util.getIntFromJson(json, "co_fotper", null);
        this.va_puntaj = Util.getIntFromJson(json, "va_puntaj", null);
        // Passes 0L as the last argument, so new Date receives a long value; whenever the helper
        // yields 0, fe_activi is the epoch.
        this.fe_activi = new Date(Util.getLongFromJson(json,"fe_activi", 0L));
        this.ti_mensaj = Util.getIntFromJson(json, "ti_mensaj", null);
        this.ds_txtrpt = Util.getStringFromJson(json, "ds_txtrpt", null);
    }

    public Actividad getActividad() {
        return actividad;
    }

    public void setActividad(Actividad actividad) {
        this.actividad = actividad;
    }

    public Integer getCo_usuari() {
        return co_usuari;
    }

    public void setCo_usuari(Integer co_usuari) {
        this.co_usuari = co_usuari;
    }

    public String getNo_corper() {
        return no_corper;
    }

    public void setNo_corper(String no_corper) {
        this.no_corper = no_corper;
    }

    public String getNo_person() {
        return no_person;
    }

    public void setNo_person(String no_person) {
        this.no_person = no_person;
    }

    public Integer getCo_public() {
        return co_public;
    }

    public void setCo_public(Integer co_public) {
        this.co_public = co_public;
    }

    public String getDs_titulo() {
        return ds_titulo;
    }

    public void setDs_titulo(String ds_titulo) {
        this.ds_titulo = ds_titulo;
    }

    public Integer getCo_fotper() {
        return co_fotper;
    }

    public void setCo_fotper(Integer co_fotper) {
        this.co_fotper = co_fotper;
    }

    public Date getFe_activi() {
        return fe_activi;
    }

    public void setFe_activi(Date fe_activi) {
        this.fe_activi = fe_activi;
    }

    public Integer getTi_mensaj() {
        return ti_mensaj;
    }

    public void setTi_mensaj(Integer ti_mensaj) {
        this.ti_mensaj = ti_mensaj;
    }

    public Integer getVa_puntaj() {
        return va_puntaj;
    }

    public void setVa_puntaj(Integer va_puntaj) {
        this.va_puntaj = va_puntaj;
    }

    public String getDs_txtrpt() {
        return ds_txtrpt;
    }

    public void setDs_txtrpt(String ds_txtrpt) {
        this.ds_txtrpt = ds_txtrpt;
    }

    public JSONObject getJson ()
    {
        return json;
    }

    public void setJson (JSONObject json)
    {
        this.json = json;
    }
}
