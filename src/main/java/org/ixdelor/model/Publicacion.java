/*
 * Holds one publication, either parsed from a server JSON object or built locally from a
 * GrabarPublicacionSyncService that is still sending it. Tag, privacy and specialty codes are
 * turned into catalog objects through the App context. The JSON constructor keeps its source
 * object, and updateJson later writes counters, flags, text and answers back into that same
 * object, so the stored JSON follows changes made through setters or actualizarActividad.
 * Parceling carries only that stored JSON string and rebuilds through the JSON constructor, so the
 * catalog lookups run again on the receiving side. getDescripcionEstado turns the sync state
 * copied from the service into a user-facing text.
 */
package org.ixdelor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ixdelor.App;
import org.ixdelor.service.GrabarPublicacionSyncService;
import org.ixdelor.service.SyncService;
import org.ixdelor.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publicacion implements Parcelable {

    private static final String TAG = "Publicacion";
    private Integer co_public;

    private Integer co_usuari;
    /**
     * These hold resolved catalog objects, not codes: the constructors look up co_etique,
     * co_privac and co_especi in the app catalogs, and updateJson never writes these three back
     * into json.
     */
    private Etiqueta etiqueta;
    private String ds_titulo;
    private String ds_conten;
    private Date fe_regist;
    private Date fe_ultact;
    private Privacidad privacidad;
    private String no_usuari;
    private Boolean il_valida;
    private Especialidad especialidad;
    private String no_especi;
    private Integer co_fotper;
    private String no_cenest;
    private String no_corper;
    /**
     * The JSON constructor passes 0 as the default argument for every ca_ counter and va_puntaj,
     * while identifiers, names and texts get null.
     */
    private Integer ca_shares;
    private Integer ca_consul;
    private Integer ca_recome;
    private Integer ca_puntua;
    private Integer ca_respon;
    private Date fe_expira;
    private Integer va_puntaj;
    private Integer ca_coment;
    /**
     * Flags get false as the default argument when parsed, except il_activo, which gets true; the
     * sync-service constructor sets il_shares to true and the rest to false.
     */
    private Boolean il_shares;
    private Boolean il_consul;
    private Boolean il_activo;
    private Boolean il_btncon;
    private Boolean il_coment;
    private Boolean il_btnpun;
    private Boolean il_puntua;
    private Boolean il_respon;
    private String co_colhex;

    /**
     * Both lists stay null, not empty, when the JSON has no such array; js_archiv holds plain
     * integers read with getInt, and js_pubrpt holds one PublicacionRespuesta per array element.
     */
    private List<Integer> js_archiv;
    private List<PublicacionRespuesta> js_pubrpt;

    /**
     * No constructor assigns these, updateJson never writes them, and a parcel does not carry
     * them; they hold values only after their setters are called.
     */
    private Boolean youtube;
    private String youtubeTitle;
    private String youtubeDescription;
    private String youtubeThumbUrl;
    private String youtubeId;
    private String youtubeUrl;

    /**
     * Assigned only by the sync-service constructor or the setters; a publication parsed from JSON
     * keeps null here, so getDescripcionEstado returns null for it.
     */
    private Integer estadoEnvio;
    private Integer idServicio;

    /**
     * The object given to the JSON constructor is stored by reference, not copied, so updateJson
     * also changes the caller's object. It stays null for instances made by the other two
     * constructors.
     */
    private JSONObject json;

    public Publicacion() {}

    /**
     * Each key is read through the Util helpers, and the three catalog codes are resolved via
     * App.getContext(), so the app catalogs must already be usable when this runs. A JSONException
     * from an array element propagates out to the caller.
     */
    public Publicacion(JSONObject json) throws JSONException {
        this.json = json;
        co_public = Util.getIntFromJson(json, "co_public", null);
        co_usuari = Util.getIntFromJson(json, "co_usuari", null);
        etiqueta = ((App)App.getContext()).getCatalogos().getEtiqueta(Util.getIntFromJson(json, "co_etique", null));
        ds_titulo = Util.getStringFromJson(json, "ds_titulo", null);
        ds_conten = Util.getStringFromJson(json, "ds_conten", null);
        fe_regist = new Date(Util.getLongFromJson(json, "fe_regist", null));
        fe_ultact = new Date(Util.getLongFromJson(json, "fe_ultact", null));
        privacidad = ((App)App.getContext()).getCatalogos().getPrivacidad(Util.getIntFromJson(json, "co_privac", null));
        no_usuari = Util.getStringFromJson(json, "no_usuari", null);
        il_valida = Util.getBooleanFromJson(json, "il_valida", null);
        especialidad = ((App)App.getContext()).getCatalogos().getEspecialidad(Util.getIntFromJson(json, "co_especi", null));
        no_especi = Util.getStringFromJson(json, "no_especi", null);
        co_fotper = Util.getIntFromJson(json, "co_fotper", null);
        no_cenest = Util.getStringFromJson(json, "no_cenest", null);
        no_corper = Util.getStringFromJson(json, "no_corper", null);
        ca_shares = Util.getIntFromJson(json, "ca_shares", 0);
        ca_consul = Util.getIntFromJson(json, "ca_consul", 0);
        ca_recome = Util.getIntFromJson(json, "ca_recome", 0);
        ca_puntua = Util.getIntFromJson(json, "ca_puntua", 0);
        ca_respon = Util.getIntFromJson(json, "ca_respon", 0);
        // fe_expira gets 0 as its default argument, so the resulting Date can fall at the epoch;
        // the sync-service constructor sets it to null instead.
        fe_expira = new Date(Util.getLongFromJson(json, "fe_expira", 0l));
        va_puntaj = Util.getIntFromJson(json, "va_puntaj", 0);
        ca_coment = Util.getIntFromJson(json, "ca_coment", 0);
        il_shares = Util.getBooleanFromJson(json, "il_shares", false);
        il_consul = Util.getBooleanFromJson(json, "il_consul", false);
        il_activo = Util.getBooleanFromJson(json, "il_activo", true);
        il_btncon = Util.getBooleanFromJson(json, "il_btncon", false);
        il_coment = Util.getBooleanFromJson(json, "il_coment", false);
        il_btnpun = Util.getBooleanFromJson(json, "il_btnpun", false);
        il_puntua = Util.getBooleanFromJson(json, "il_puntua", false);
        il_respon = Util.getBooleanFromJson(json, "il_respon", false);
        co_colhex = Util.getStringFromJson(json, "co_colhex", null);

        // The array is looked up twice, once to test and once to use; when the lookup yields null,
        // js_archiv keeps its earlier value, which is null here.
        if(Util.getJsonArrayFromJson(json, "js_archiv", null) != null){
            JSONArray arr_archivs = Util.getJsonArrayFromJson(json, "js_archiv", null);
            js_archiv = new ArrayList<Integer>();
            for(int i = 0; i < arr_archivs.length(); i++) {
                js_archiv.add(arr_archivs.getInt(i));
            }
        }
        if(Util.getJsonArrayFromJson(json, "js_pubrpt", null) != null){
            JSONArray arr_respuestas = Util.getJsonArrayFromJson(json, "js_pubrpt", null);
            js_pubrpt = new ArrayList<PublicacionRespuesta>();
            for(int i = 0; i < arr_respuestas.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, and so does
                // getInt in the loop above for a non-numeric element.
                js_pubrpt.add(new PublicacionRespuesta(arr_respuestas.getJSONObject(i)));
            }
        }
    }

    /**
     * Builds a publication that has not been published yet, for display while the sync service
     * sends it. Text and codes come from the service, and author data comes from the current
     * session user. co_public stays null, counters start at 0, il_shares starts at true, and json
     * is left null.
     */
    public Publicacion(GrabarPublicacionSyncService service) {
        co_public = null;
        co_usuari = ((App)App.getContext()).getSesion().getUsuario().getCo_usuari();
        etiqueta = ((App)App.getContext()).getCatalogos().getEtiqueta(service.getCoEtique());
        ds_titulo = service.getDsTitulo();
        ds_conten = service.getDsConten();
        // Both dates use the service start time; the Date constructor reads it as milliseconds
        // since the epoch.
        fe_regist = new Date(service.getFecha_inicio());
        fe_ultact = new Date(service.getFecha_inicio());
        privacidad = ((App)App.getContext()).getCatalogos().getPrivacidad(service.getCoPrivac());
        no_usuari = ((App)App.getContext()).getSesion().getUsuario().getNo_person();
        il_valida = ((App)App.getContext()).getSesion().getUsuario().isVerified();
        especialidad = ((App)App.getContext()).getSesion().getUsuario().getEspecialidad();
        no_especi = ((App)App.getContext()).getSesion().getUsuario().getNo_especi();
        co_fotper = ((App)App.getContext()).getSesion().getUsuario().getCo_fotper();
        no_cenest = ((App)App.getContext()).getSesion().getUsuario().getCenest().getNo_cenest();
        no_corper = ((App)App.getContext()).getSesion().getUsuario().getNo_corper();
        ca_shares = 0;
        ca_consul = 0;
        ca_recome = 0;
        ca_puntua = 0;
        ca_respon = 0;
        fe_expira = null;
        va_puntaj = 0;
        ca_coment = 0;
        il_shares = true;
        il_consul = false;
        il_activo = true;
        il_btncon = false;
        il_coment = false;
        il_btnpun = false;
        il_puntua = false;
        il_respon = false;
        co_colhex = null;

        // Copying the service state and id here is what links this item to the service run that is
        // sending it.
        this.estadoEnvio = service.getEstado();
        this.idServicio = service.getId();
    }

    /**
     * Copies mutable state back into the json kept by the parse constructor: every counter and
     * flag is always written, title and content only when non-null, and the answers only when the
     * list exists. The catch logs any exception, so a failure keeps the puts made before it and
     * skips the rest; with a null json the very first put throws.
     */
    public void updateJson(){
        try {
            json.put("ca_shares", ca_shares);
            json.put("ca_consul", ca_consul);
            json.put("ca_recome", ca_recome);
            json.put("ca_puntua", ca_puntua);
            json.put("ca_respon", ca_respon);
            json.put("va_puntaj", va_puntaj);
            json.put("ca_coment", ca_coment);
            json.put("il_shares", il_shares);
            json.put("il_consul", il_consul);
            json.put("il_activo", il_activo);
            json.put("il_btncon", il_btncon);
            json.put("il_coment", il_coment);
            json.put("il_btnpun", il_btnpun);
            json.put("il_puntua", il_puntua);
            json.put("il_respon", il_respon);
            // With org.json, putting a null value removes the key, so a null co_colhex, or a
            // counter or flag set to null, deletes the entry instead of storing a JSON null.
            json.put("co_colhex", co_colhex);

            if(ds_titulo != null)
                json.put("ds_titulo", ds_titulo);

            if(ds_conten != null)
                json.put("ds_conten", ds_conten);

            if(js_pubrpt != null){
                // Gson serializes PublicacionRespuesta by its field names, and these match the
                // keys its constructor reads, so the written array can be parsed back later.
                JSONArray arr_respuestas = new JSONArray(new Gson().toJson(js_pubrpt));
                json.put("js_pubrpt", arr_respuestas);
            }
        } catch (Exception ex){
            Log.e(TAG, "Error updeteando json", ex);
        }
    }

    public Integer getCo_public() {
        return co_public;
    }

    public void setCo_public(Integer co_public) {
        this.co_public = co_public;
    }

    public Integer getCo_usuari() {
        return co_usuari;
    }

    public void setCo_usuari(Integer co_usuari) {
        this.co_usuari = co_usuari;
    }

    public Etiqueta getEtiqueta() {
        return etiqueta;
    }

    public void setEtiqueta(Etiqueta etiqueta) {
        this.etiqueta = etiqueta;
    }

    public String getDs_titulo() {
        return ds_titulo;
    }

    public void setDs_titulo(String ds_titulo) {
        this.ds_titulo = ds_titulo;
    }

    public String getDs_conten() {
        return ds_conten;
    }

    public void setDs_conten(String ds_conten) {
        this.ds_conten = ds_conten;
    }

    public Date getFe_regist() {
        return fe_regist;
    }

    public void setFe_regist(Date fe_regist) {
        this.fe_regist = fe_regist;
    }

    public Privacidad getPrivacidad() {
        return privacidad;
    }

    public void setPrivacidad(Privacidad privacidad) {
        this.privacidad = privacidad;
    }

    public String getNo_usuari() {
        return no_usuari;
    }

    public void setNo_usuari(String no_usuari) {
        this.no_usuari = no_usuari;
    }

    public Boolean getIl_valida() {
        return il_valida;
    }

    public void setIl_valida(Boolean il_valida) {
        this.il_valida = il_valida;
    }

    public Especialidad getEspecialidad() {
        return especialidad;
    }

    public void setEspecialidad(Especialidad especialidad) {
        this.especialidad = especialidad;
    }

    public Integer getCo_fotper() {
        return co_fotper;
    }

    public void setCo_fotper(Integer co_fotper) {
        this.co_fotper = co_fotper;
    }

    public String getNo_cenest() {
        return no_cenest;
    }

    public void setNo_cenest(String no_cenest) {
        this.no_cenest = no_cenest;
    }

    public Integer getCa_shares() {
        return ca_shares;
    }

    public void setCa_shares(Integer ca_shares) {
        this.ca_shares = ca_shares;
    }

    public Integer getCa_consul() {
        return ca_consul;
    }

    public void setCa_consul(Integer ca_consul) {
        this.ca_consul = ca_consul;
    }

    public Integer getCa_recome() {
        return ca_recome;
    }

    public void setCa_recome(Integer ca_recome) {
        this.ca_recome = ca_recome;
    }

    public Integer getCa_puntua() {
        return ca_puntua;
    }

    public void setCa_puntua(Integer ca_puntua) {
        this.ca_puntua = ca_puntua;
    }

    public Integer getCa_respon() {
        return ca_respon;
    }

    public void setCa_respon(Integer ca_respon) {
        this.ca_respon = ca_respon;
    }

    public Date getFe_expira() {
        return fe_expira;
    }

    public void setFe_expira(Date fe_expira) {
        this.fe_expira = fe_expira;
    }

    public Integer getVa_puntaj() {
        return va_puntaj;
    }

    public void setVa_puntaj(Integer va_puntaj) {
        this.va_puntaj = va_puntaj;
    }

    public Boolean getIl_shares() {
        return il_shares;
    }

    public void setIl_shares(Boolean il_shares) {
        this.il_shares = il_shares;
    }

    public Boolean getIl_consul() {
        return il_consul;
    }

    public void setIl_consul(Boolean il_consul) {
        this.il_consul = il_consul;
    }

    public String getNo_corper() {
        return no_corper;
    }

    public void setNo_corper(String no_corper) {
        this.no_corper = no_corper;
    }

    public Date getFe_ultact() {
        return fe_ultact;
    }

    public void setFe_ultact(Date fe_ultact) {
        this.fe_ultact = fe_ultact;
    }

    /**
     * Returns the live object, not a copy, so changes made through it show up in later updateJson
     * results and in parcels.
     */
    public JSONObject getJson() {
        return json;
    }

    public Boolean getIl_activo() {
        return il_activo;
    }

    public void setIl_activo(Boolean il_activo) {
        this.il_activo = il_activo;
    }

    public Boolean getIl_btncon() {
        return il_btncon;
    }

    public void setIl_btncon(Boolean il_btncon) {
        this.il_btncon = il_btncon;
    }

    public String getCo_colhex() {
        return co_colhex;
    }

    public void setCo_colhex(String co_colhex) {
        this.co_colhex = co_colhex;
    }

    public String getNo_especi() {
        return no_especi;
    }

    public void setNo_especi(String no_especi) {
        this.no_especi = no_especi;
    }

    public Boolean getIl_coment() {
        return il_coment;
    }

    public void setIl_coment(Boolean il_coment) {
        this.il_coment = il_coment;
    }

    public Boolean getIl_btnpun() {
        return il_btnpun;
    }

    public void setIl_btnpun(Boolean il_btnpun) {
        this.il_btnpun = il_btnpun;
    }

    public Boolean getIl_puntua() {
        return il_puntua;
    }

    public void setIl_puntua(Boolean il_puntua) {
        this.il_puntua = il_puntua;
    }

    public Boolean getIl_respon() {
        return il_respon;
    }

    public void setIl_respon(Boolean il_respon) {
        this.il_respon = il_respon;
    }

    public Integer getCa_coment() {
        return ca_coment;
    }

    public void setCa_coment(Integer ca_coment) {
        this.ca_coment = ca_coment;
    }

    public List<Integer> getJs_archiv() {
        return js_archiv;
    }

    public void setJs_archiv(List<Integer> js_archiv) {
        this.js_archiv = js_archiv;
    }

    public List<PublicacionRespuesta> getJs_pubrpt() {
        return js_pubrpt;
    }

    public void setJs_pubrpt(List<PublicacionRespuesta> js_pubrpt) {
        this.js_pubrpt = js_pubrpt;
    }

    public Boolean getYoutube() {
        return youtube;
    }

    public void setYoutube(Boolean youtube) {
        this.youtube = youtube;
    }

    public String getYoutubeTitle() {
        return youtubeTitle;
    }

    public void setYoutubeTitle(String youtubeTitle) {
        this.youtubeTitle = youtubeTitle;
    }

    public String getYoutubeDescription() {
        return youtubeDescription;
    }

    public void setYoutubeDescription(String youtubeDescription) {
        this.youtubeDescription = youtubeDescription;
    }

    public String getYoutubeThumbUrl() {
        return youtubeThumbUrl;
    }

    public void setYoutubeThumbUrl(String youtubeThumbUrl) {
        this.youtubeThumbUrl = youtubeThumbUrl;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
    }

    public Integer getEstadoEnvio() {
        return estadoEnvio;
    }

    public void setEstadoEnvio(Integer estadoEnvio) {
        this.estadoEnvio = estadoEnvio;
    }

    public Integer getIdServicio() {
        return idServicio;
    }

    public void setIdServicio(Integer idServicio) {
        this.idServicio = idServicio;
    }


    //Recupera la descripción del estado de envío
    public String getDescripcionEstado() {
        // The null check is needed because switching on an Integer unboxes it. Values outside the
        // six SyncService states fall through to the final null.
        if (estadoEnvio != null) {
            switch (estadoEnvio) {

                case SyncService.ESTADO_PENDIENTE:
                    return "En espera";
                case SyncService.ESTADO_EN_PROCESO:
                    return "Enviando publicación";
                case SyncService.ESTADO_FALLIDO:
                    return "Hubo un error";
                case SyncService.ESTADO_PENDIENTE_REINTENTO:
                    return "Se reenviará cuando tengas conexión";
                case SyncService.ESTADO_FINALIZADO:
                    return "Se envió exitosamente";
                case SyncService.ESTADO_EN_PROCESO_REINTENTO:
                    return "Enviando";
            }
        }
        return null;
    }

    /**
     * Applies an activity response. The seven scalar keys are read with strict getInt and
     * getBoolean, so a missing key throws and the catch stops there, leaving the earlier setters
     * applied. For example, if il_btncon is absent, ca_consul, il_consul, il_shares and ca_shares
     * are updated, but va_puntaj, ca_respon and the answers keep their old values. Only fields
     * change; json stays as it was until updateJson runs.
     */
    public void actualizarActividad(JSONObject j_res){
        try {
            setCa_consul(j_res.getInt("ca_consul"));
            setIl_consul(j_res.getBoolean("il_consul"));
            setIl_shares(j_res.getBoolean("il_shares"));
            setCa_shares(j_res.getInt("ca_shares"));
            setIl_btncon(j_res.getBoolean("il_btncon"));
            setVa_puntaj(j_res.getInt("va_puntaj"));
            setCa_respon(j_res.getInt("ca_respon"));
            // The answers are replaced as a whole only when the response carries js_pubrpt;
            // otherwise the old list is kept.
            if(Util.getJsonArrayFromJson(j_res, "js_pubrpt", null) != null){
                JSONArray arr_respuestas = Util.getJsonArrayFromJson(j_res, "js_pubrpt", null);
                js_pubrpt = new ArrayList<PublicacionRespuesta>();
                for(int i = 0; i < arr_respuestas.length(); i++) {
                    js_pubrpt.add(new PublicacionRespuesta(arr_respuestas.getJSONObject(i)));
                }
            }
        } catch(Exception ex){
            Log.e(TAG, "Error al actualizar pulicacion", ex);
        }
    }

    //Parcelable
    public static final Creator<Publicacion> CREATOR = new Creator<Publicacion>() {
        @Override
        public Publicacion createFromParcel(Parcel source) {
            // The instance is rebuilt through the JSON constructor. A null string, or a
            // JSONException from parsing or from that constructor, yields an instance from the
            // no-arg constructor with every field null.
            String j = source.readString();
            if(j != null)
                try {
                    return new Publicacion(new JSONObject(j));
                } catch (JSONException e) {
                    return new Publicacion();
                }
            else
                return new Publicacion();
        }

        @Override
        public Publicacion[] newArray(int size) {
            return new Publicacion[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes just json.toString(). Fields missing from json, such as estadoEnvio, idServicio
        // and the youtube fields, are not carried. A null json produces an empty Publicacion on
        // the other side.
        dest.writeString(getJson() != null ? getJson().toString() : null);
    }
}
