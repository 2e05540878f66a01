/*
 * Holds one answer option of a publication, read from a JSON object by key, with null as the
 * default argument for each value and false for il_respond. The winner flag is never read from
 * JSON; it starts false and changes only through setGanador.
 */
package org.ixdelor.model;

import java.io.Serializable;

import org.ixdelor.util.Util;
import org.json.JSONObject;

public class PublicacionRespuesta implements Serializable {

    /**
     * Field names equal the JSON keys the constructor reads. Publicacion.updateJson relies on this
     * when it writes the list back with Gson, so renaming a field changes the stored key.
     */
    private Integer co_numrpt;
    private String ds_txtrpt;
    private Integer va_puntaj;
    private Integer co_public;
    private boolean il_respond;
    private Double va_porcen;

    /**
     * Gson serializes this field along with the others, so it appears in Publicacion's json after
     * updateJson, but the constructor ignores it when the json is parsed again.
     */
    private boolean ganador = false;


    public PublicacionRespuesta(JSONObject json){
        co_numrpt = Util.getIntFromJson(json, "co_numrpt", null);
        ds_txtrpt = Util.getStringFromJson(json, "ds_txtrpt", null);
        va_puntaj = Util.getIntFromJson(json, "va_puntaj", null);
        co_public = Util.getIntFromJson(json, "co_public", null);
        il_respond = Util.getBooleanFromJson(json, "il_respond", false);
        va_porcen = Util.getDoubleFromJson(json, "va_porcen", null);
    }

    public Integer getCo_numrpt() {
        return co_numrpt;
    }

    public void setCo_numrpt(Integer co_numrpt) {
        this.co_numrpt = co_numrpt;
    }

    public String getDs_txtrpt() {
        return ds_txtrpt;
    }

    public void setDs_txtrpt(String ds_txtrpt) {
        this.ds_txtrpt = ds_txtrpt;
    }

    public Integer getVa_puntaj() {
        return va_puntaj;
    }

    public void setVa_puntaj(Integer va_puntaj) {
        this.va_puntaj = va_puntaj;
    }

    public Integer getCo_public() {
        return co_public;
    }

    public void setCo_public(Integer co_public) {
        this.co_public = co_public;
    }

    public boolean isIl_respond() {
        return il_respond;
    }

    public void setIl_respond(boolean il_respond) {
        this.il_respond = il_respond;
    }

    public Double getVa_porcen() {
        return va_porcen;
    }

    public void setVa_porcen(Double va_porcen) {
        this.va_porcen = va_porcen;
    }

    public boolean isGanador() {
        return ganador;
    }

    public void setGanador(boolean ganador) {
        this.ganador = ganador;
    }
}
