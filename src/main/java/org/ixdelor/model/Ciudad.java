/*
 * Builds a Ciudad from a server JSON object and resolves its Pais through the application's
 * catalog by the co_pais code, instead of reading a nested object. The copy constructor resolves
 * the Pais again the same way. toString puts the country name before the city name.
 */
package org.ixdelor.model;

import android.util.Log;

import java.io.Serializable;

import org.ixdelor.App;
import org.ixdelor.util.Util;
import org.json.JSONObject;

public class Ciudad implements Serializable
{
    private Integer co_ciudad;
    private String no_ciudad;
    private Pais pais;
    private Boolean il_activo;

    /**
     * Transient, so Java serialization drops it and a deserialized Ciudad returns null from
     * getJson.
     */
    private transient JSONObject json;

    public Ciudad(JSONObject json) {
        this.json = json;

        this.co_ciudad = Util.getIntFromJson(json, "co_ciudad", null);
        this.no_ciudad = Util.getStringFromJson(json, "no_ciudad", null);
        Log.d("Ciudad", "A obtener pais con cod: " + Util.getIntFromJson(json, "co_pais", null));
        // App.getContext() must return the App instance, or this cast fails with
        // ClassCastException before the lookup runs.
        this.pais =  ((App) App.getContext()).getCatalogos().getPais(Util.getIntFromJson(json, "co_pais", null));
        il_activo = Util.getBooleanFromJson(json, "il_activo", false);
    }

    public Ciudad (Ciudad c)
    {
        this.co_ciudad = c.getCo_ciudad();
        this.no_ciudad = c.getNo_ciudad();
        // c must have a non-null Pais, since its code is read in order to look the Pais up again.
        this.pais =  ((App) App.getContext()).getCatalogos().getPais(c.getPais().getCo_pais());
        this.il_activo = c.getIl_activo();
    }

    public Integer getCo_ciudad() {
        return co_ciudad;
    }

    public void setCo_ciudad(Integer co_ciudad) {
        this.co_ciudad = co_ciudad;
    }

    public Pais getPais() {
        return pais;
    }

    public void setPais(Pais pais) {
        this.pais = pais;
    }

    public String getNo_ciudad() {
        return no_ciudad;
    }

    public void setNo_ciudad(String no_ciudad) {
        this.no_ciudad = no_ciudad;
    }

    public Boolean getIl_activo() {
        return il_activo;
    }

    public void setIl_activo(Boolean il_activo) {
        this.il_activo = il_activo;
    }

    public JSONObject getJson ()
    {
        return this.json;
    }

    public void setJson (JSONObject json)
    {
        this.json = json;
    }

    @Override
    public String toString()
    {
        // e.g. no_pais "Perú" and no_ciudad "Lima" give "Perú, Lima".
        return pais.getNo_pais () + ", "+no_ciudad;
    }
}
