/*
 * Holds one comment, built in one of three ways: from a server JSON object, from a
 * GrabarComentarioSyncService using the signed-in user's data from the session, or empty.
 * Parceling carries only the backing JSON string, which createFromParcel parses again through the
 * JSON constructor. estadoEnvio and idServicio are set only by the service constructor or their
 * setters. getDescripcionEstado turns estadoEnvio into the text shown for a send state.
 */
package org.ixdelor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ixdelor.App;
import org.ixdelor.service.GrabarComentarioSyncService;
import org.ixdelor.service.SyncService;
import org.ixdelor.util.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comentario implements Parcelable
{
    private Integer id_coment;
    private Integer co_usuari;
    private Integer co_fotper;
    private String ds_coment;
    private Date fe_regist;
    private List<Integer> js_archiv;

    private String no_usuari;
    private Especialidad especialidad;
    private String no_especi;
    private String no_cenest;

    private Integer estadoEnvio;
    private Integer idServicio;

    /**
     * Kept so writeToParcel can send it; the service constructor and the empty constructor leave
     * it null.
     */
    private JSONObject json;

    public static final Parcelable.Creator<Comentario> CREATOR = new Parcelable.Creator<Comentario>() {
        @Override
        public Comentario createFromParcel(Parcel input) {
            // A null string (written when the source had no JSON) and unparsable JSON both end in
            // an empty Comentario whose fields are all null.
            String j = input.readString();
            if( j != null ) {
                try {
                    return new Comentario(
                            new JSONObject(j)
                    );
                }
                catch( JSONException e ) {
                    // JSON inválido: se devuelve un comentario vacío
                }
            }

            return new Comentario();
        }

        @Override
        public Comentario[] newArray(int size) {
            return new Comentario[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        JSONObject json = getJson();
        // Only the JSON is written, so values set through setters or the service constructor
        // travel only insofar as they are present in that JSON.
        dest.writeString( json != null ? json.toString() : null );
    }

    public Comentario ()
    {
    }

    public Comentario (JSONObject json) throws JSONException {
        this.json = json;

        this.id_coment = Util.getIntFromJson(json, "id_coment", null);
        this.co_usuari = Util.getIntFromJson(json, "co_usuari", null);
        this.co_fotper = Util.getIntFromJson(json, "co_fotper", null);
        this.ds_coment = Util.getStringFromJson(json, "ds_coment", null);
        this.fe_regist = new Date(Util.getLongFromJson(json, "fe_regist", null));
        this.no_usuari = Util.getStringFromJson(json, "no_usuari", null);
        // The Especialidad is resolved from the app's catalog by co_especi instead of being parsed
        // from the JSON.
        this.especialidad =  ((App) App.getContext()).getCatalogos().getEspecialidad(Util.getIntFromJson(json, "co_especi", null));
        this.no_especi = Util.getStringFromJson(json, "no_especi", null);
        this.no_cenest = Util.getStringFromJson(json, "no_cenest", null);

        // When the array is absent, js_archiv stays null rather than becoming an empty list. Each
        // element is read with getInt, which throws JSONException for a non-numeric entry and
        // aborts the constructor.
        if (Util.getJsonArrayFromJson(json, "js_archiv", null) != null)
        {
            JSONArray arr_archivs = Util.getJsonArrayFromJson(json, "js_archiv", null);
            this.js_archiv = new ArrayList<Integer>();
            for (int a = 0; a < arr_archivs.length(); a++)
            {
                this.js_archiv.add(arr_archivs.getInt(a));
            }
        }
    }

    public Comentario (GrabarComentarioSyncService service)
    {
        // id_coment is left null here; the JSON constructor and the setter are what fill it.
        this.id_coment = null;
        // The author data all comes from the current session user, so getSesion().getUsuario() and
        // its getCenest() must not be null, since each is dereferenced.
        this.co_usuari = ((App)App.getContext()).getSesion().getUsuario().getCo_usuari();
        this.co_fotper = ((App)App.getContext()).getSesion().getUsuario().getCo_fotper();
        this.ds_coment = service.getDsComent();
        // getFecha_inicio is taken as milliseconds since the epoch, which is what new Date(long)
        // expects.
        this.fe_regist = new Date(service.getFecha_inicio());
        this.no_usuari = ((App)App.getContext()).getSesion().getUsuario().getNo_person();
        this.especialidad = ((App)App.getContext()).getSesion().getUsuario().getEspecialidad();
        this.no_especi = ((App)App.getContext()).getSesion().getUsuario().getNo_especi();
        this.no_cenest = ((App)App.getContext()).getSesion().getUsuario().getCenest().getNo_cenest();
        // The send state and the service id tie this comment to the service that built it;
        // getDescripcionEstado reads estadoEnvio.
        this.estadoEnvio = service.getEstado();
        this.idServicio = service.getId();
    }

    public Integer getId_coment() {
        return id_coment;
    }

    public void setId_coment(Integer id_coment) {
        this.id_coment = id_coment;
    }

    public Integer getCo_usuari() {
        return co_usuari;
    }

    public void setCo_usuari(Integer co_usuari) {
        this.co_usuari = co_usuari;
    }

    public Integer getCo_fotper() {
        return co_fotper;
    }

    public void setCo_fotper(Integer co_fotper) {
        this.co_fotper = co_fotper;
    }

    public String getDs_coment() {
        return ds_coment;
    }

    public void setDs_coment(String ds_coment) {
        this.ds_coment = ds_coment;
    }

    public Date getFe_regist() {
        return fe_regist;
    }

    public void setFe_regist(Date fe_regist) {
        this.fe_regist = fe_regist;
    }

    public String getNo_usuari() {
        return no_usuari;
    }

    public void setNo_usuari(String no_usuari) {
        this.no_usuari = no_usuari;
    }

    public Especialidad getEspecialidad() {
        return especialidad;
    }

    public void setEspecialidad(Especialidad especialidad) {
        this.especialidad = especialidad;
    }

    public String getNo_especi() {
        return no_especi;
    }

    public void setNo_especi(String no_especi) {
        this.no_especi = no_especi;
    }

    public String getNo_cenest() {
        return no_cenest;
    }

    public void setNo_cenest(String no_cenest) {
        this.no_cenest = no_cenest;
    }

    public List<Integer> getJs_archiv() {
        return js_archiv;
    }

    public void setJs_archiv(List<Integer> js_archiv) {
        this.js_archiv = js_archiv;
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

    public JSONObject getJson ()
    {
        return json;
    }

    public void setJson (JSONObject json)
    {
        this.json = json;
    }

    /**
     * Maps each SyncService state constant to a user message, e.g. ESTADO_FALLIDO gives "Hubo un
     * error". A null estadoEnvio, as after the JSON constructor, or any other value returns null.
     */
    public String getDescripcionEstado() {
        if(estadoEnvio!=null) {
            switch (estadoEnvio) {
                case SyncService.ESTADO_PENDIENTE:
                    return "En espera";
                case SyncService.ESTADO_EN_PROCESO:
                    return "Enviando comentario";
                case SyncService.ESTADO_FINALIZADO:
                    return "Se envió exitosamente";
                case SyncService.ESTADO_FALLIDO:
                    return "Hubo un error";
                case SyncService.ESTADO_PENDIENTE_REINTENTO:
                    return "Se reenviará cuando tengas conexión";
                case SyncService.ESTADO_EN_PROCESO_REINTENTO:
                    return "Enviando";
            }
        }
        return null;
    }
}
