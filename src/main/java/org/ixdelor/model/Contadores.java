/*
 * Holds three integer counters read from a JSON object; each counter stays null when its key is
 * missing.
 */
package org.ixdelor.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Contadores
{
    private Integer ca_public;
    private Integer ca_reserv;
    private Integer ca_refere;

    public Contadores ()
    {
    }

    public Contadores (JSONObject json) throws JSONException
    {
        // has() guards each read, so a missing key gives null. A present value that is not a
        // number makes getInt throw JSONException, which propagates out of the constructor.
        this.ca_public = json.has("ca_public") ? json.getInt("ca_public") : null;
        this.ca_reserv = json.has("ca_reserv") ? json.getInt("ca_reserv") : null;
        this.ca_refere = json.has("ca_refere") ? json.getInt("ca_refere") : null;
    }

    public Integer getCa_public() {
        return ca_public;
    }

    public void setCa_public(Integer ca_public) {
        this.ca_public = ca_public;
    }

    public Integer getCa_reserv() {
        return ca_reserv;
    }

    public void setCa_reserv(Integer ca_reserv) {
        this.ca_reserv = ca_reserv;
    }

    public Integer getCa_refere() {
        return ca_refere;
    }

    public void setCa_refere(Integer ca_refere) {
        this.ca_refere = ca_refere;
    }
}
