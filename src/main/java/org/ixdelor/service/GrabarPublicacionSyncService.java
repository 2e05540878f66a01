/*
 * Uploads one publication as a queued SyncService job, and keeps its post data in fields that
 * round-trip through JSON both when built from a JSONObject and when rebuilt from a Parcel.
 * doAction runs in two steps. If a local file path is set, it first posts that file as multipart
 * data to the "archiv" endpoint and keeps the numeric id that comes back. It then posts the
 * form-encoded publication to "post/create" and attaches that id when there is one. A failed file
 * step returns false before the publication is sent, any non-200 reply throws NetworkException,
 * and on success the reply's "res" object is stored in the inherited response field.
 */
package org.ixdelor.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.ixdelor.util.ImageUtil;
import org.ixdelor.App;
import org.ixdelor.util.JsonUtil;
import org.ixdelor.util.NetworkException;
import org.ixdelor.util.Util;
import org.json.JSONObject;

public class GrabarPublicacionSyncService extends SyncService {

        /**
         * Exactly 23 characters, which is the longest tag older Android Log versions accept, so
         * the class name is cut short here.
         */
        private final String TAG = "GrabarPublicacionSyncSe";



        /**
         * Sets the display name, turns on progress notification and marks the job with this
         * service's type constant.
         */
        public GrabarPublicacionSyncService() {
                super();
                name = "Registro de publicacion";
                notification_progress = true;
                tipo_serv = SERVICIO_GRABAR_PUBLICACION;
        }
        private Integer coUsuari;
        private Integer coEtique;
        private String dsTitulo;
        private String dsConten;
        private Integer coPrivac;
        private Boolean ilAnonim;
        private String urArchiv;
        private String dxTxtrpt;
        private Integer nu_diavig;
        private Integer nu_horvig;
        private Integer nu_minvig;

        /**
         * Set only during doAction and never written by getJson, so an instance rebuilt from a
         * Parcel or JSON has no id and uploads the file again on its next doAction.
         */
        private transient Integer idArcadj;

        /* metodo para recuperar el servicio desde un parcel */
        private GrabarPublicacionSyncService(Parcel in) {
                // The parent's state is read first and then a single JSON string, mirroring the
                // order in writeToParcel. If parsing fails, the error is logged and every field of
                // this class stays null.
                super(in);
                try {
                        instanceFromJson(new JSONObject(in.readString()));
                } catch (Exception ex) {
                        Log.e(TAG, "", ex);
                }
        }

        public GrabarPublicacionSyncService(JSONObject j_service) {
                super(j_service);
                instanceFromJson(j_service);
        }

        /* metodo para instanciar el objeto desde un jsonsource */
        private void instanceFromJson(JSONObject j_service) {
                // Each missing key falls back to null, which is why the optional values below are
                // only sent when they are non-null.
                coUsuari = Util.getIntFromJson(j_service, "coUsuari", null);
                coEtique = Util.getIntFromJson(j_service, "coEtique", null);
                dsTitulo = Util.getStringFromJson(j_service, "dsTitulo", null);
                dsConten = Util.getStringFromJson(j_service, "dsConten", null);
                coPrivac = Util.getIntFromJson(j_service, "coPrivac", null);
                ilAnonim = Util.getBooleanFromJson(j_service, "ilAnonim", null);
                urArchiv = Util.getStringFromJson(j_service, "urArchiv", null);
                dxTxtrpt = Util.getStringFromJson(j_service, "dxTxtrpt", null);
                nu_diavig = Util.getIntFromJson(j_service, "nu_diavig", null);
                nu_horvig = Util.getIntFromJson(j_service, "nu_horvig", null);
                nu_minvig = Util.getIntFromJson(j_service, "nu_minvig", null);
        }

        /**
         * Writes the same keys that instanceFromJson reads. It returns null instead of throwing if
         * building the object fails.
         */
        private JSONObject getJson() {
                JSONObject j_service = null;
                try {
                        j_service = new JSONObject();
                        JsonUtil.putIntoJson(j_service, "coUsuari", coUsuari);
                        JsonUtil.putIntoJson(j_service, "coEtique", coEtique);
                        JsonUtil.putIntoJson(j_service, "dsTitulo", dsTitulo);
                        JsonUtil.putIntoJson(j_service, "dsConten", dsConten);
                        JsonUtil.putIntoJson(j_service, "coPrivac", coPrivac);
                        JsonUtil.putIntoJson(j_service, "ilAnonim", ilAnonim);
                        JsonUtil.putIntoJson(j_service, "urArchiv", urArchiv);
                        JsonUtil.putIntoJson(j_service, "dxTxtrpt", dxTxtrpt);
                        JsonUtil.putIntoJson(j_service, "nu_diavig", nu_diavig);
                        JsonUtil.putIntoJson(j_service, "nu_horvig", nu_horvig);
                        JsonUtil.putIntoJson(j_service, "nu_minvig", nu_minvig);
                } catch (Exception ex) {
                        Log.e(TAG, "Error al convertir servicio en JSON", ex);
                        j_service = null;
                }
                return j_service;
        }

        /* metodo para serializar en parcel */
        public
        @Override
        void writeToParcel(Parcel out, int flags) {
                // The parent writes its state before the JSON string so that the private Parcel
                // constructor can read both back in the same order.
                super.writeToParcel(out, flags);
                out.writeString(getJson().toString());
        }

        @Override
        public boolean doAction() throws Exception {
                // With a file path, the upload must return an id before the publication is posted.
                // For example, a missing file gives null here and the action ends with false.
                // Without a path, only the publication request runs.
                if (urArchiv != null) {
                        idArcadj = doActionSendFile();
                        if (idArcadj==null) {
                                return false;
                        }
                }

                return doActionSendPublicacion();
        }


        private Integer doActionSendFile() throws Exception {

                // Nine dashes plus the current epoch milliseconds. The same string must appear in
                // the Content-Type header set below, or the server cannot split the parts.
                String boundary = "---------" + new Date().getTime();

                File file = new File(urArchiv);

                // A missing file returns null instead of throwing, so doAction reports false and
                // no publication is created.
                if (!file.exists()) {
                        Log.e(TAG, "El archivo a enviar no existe");
                        return null;
                }


                MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
                reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.setBoundary(boundary);


                try {
                        // Sends the bitmap bytes that ImageUtil returns, with an empty file name.
                        // If that step throws for any reason, the raw file is attached under the
                        // same part name instead.
                        reqEntity.addPart("archiv", new ByteArrayBody(ImageUtil.reduceBitmapToArray(urArchiv), ""));
                } catch (Exception ex) {
                        Log.e(TAG, "Error insertando el parametro de imagen", ex);
                        reqEntity.addPart("archiv", new FileBody(file));
                }

                URL url = new URL(App.SERVER_URL + "archiv");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                try {

                        urlConnection.setRequestMethod("POST");
                        // Only the connect timeout is set to 60 seconds; reading the reply uses
                        // the connection's default.
                        urlConnection.setConnectTimeout(60000);
                        urlConnection.setRequestProperty("Connection", "Keep-Alive");
                        urlConnection.setRequestProperty("Cache-Control", "no-cache");
                        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        urlConnection.setRequestProperty("crd", token);

                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        // Streaming in 1024-byte chunks lets the body go out without a
                        // Content-Length being known in advance.
                        urlConnection.setChunkedStreamingMode(1024);

                        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The whole multipart body is built in memory first and then handed to the
                        // inherited writeStream in one call.
                        reqEntity.build().writeTo(baos);
                        baos.close();
                        writeStream(out, baos.toByteArray());

                        // The id comes from "res" as a string, so "res":"42" yields 42. If meta.ok
                        // is false or "res" is absent, control falls through to return null, and a
                        // non-numeric value throws NumberFormatException.
                        if (urlConnection.getResponseCode() == 200) {
                                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                String str_res = readStream(in);
                                if (str_res != null) {
                                        JSONObject j_res = new JSONObject(str_res);
                                        if (j_res.getJSONObject("meta").getBoolean("ok")) {
                                                if (j_res.has("res")) {
                                                        return Integer.parseInt(j_res.getString("res"));
                                                }
                                        }
                                }
                        } else {
                                throw new NetworkException(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
                        }
                } finally {
                        // Runs on every exit, including a thrown NetworkException, so the
                        // connection is always released.
                        urlConnection.disconnect();
                }


                return null;
        }


        private boolean doActionSendPublicacion() throws Exception {


                Map<String, String> m_params = new HashMap<>();
                // Concatenating with "" turns a null field into the text "null", for example an
                // unset coUsuari is sent as "null". ds_conten is stored without this, so its value
                // can be null.
                m_params.put("co_usuari", coUsuari + "");
                m_params.put("co_etique", coEtique + "");
                m_params.put("ds_titulo", dsTitulo + "");
                m_params.put("ds_conten", dsConten);
                m_params.put("co_privac", coPrivac + "");
                m_params.put("il_anonim", ilAnonim + "");
                // The publication date sent to the server is the inherited fecha_inicio value, not
                // the current time.
                m_params.put("fe_public", fecha_inicio + "");
                if (dxTxtrpt != null)
                        m_params.put("dx_txtrpt", dxTxtrpt + "");
                if (idArcadj != null) {
                        // The single uploaded id is wrapped as a one-element array, so id 42 is
                        // sent as "[42]".
                        m_params.put("js_archiv", "[" + idArcadj + "]");
                }
                if (nu_diavig != null)
                        m_params.put("nu_diavig", nu_diavig + "");
                if (nu_horvig != null)
                        m_params.put("nu_horvig", nu_horvig + "");

                if (nu_minvig != null)
                        m_params.put("nu_minvig", nu_minvig + "");

                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                byte[] content = Util.getUrlQueryString(m_params).getBytes();

                URL url = new URL(App.SERVER_URL + "post/create");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("crd", token);


                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // A chunk length of 0 asks HttpURLConnection to use its default chunk size.
                urlConnection.setChunkedStreamingMode(0);

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                writeStream(out, content);

                // Only a 200 reply whose meta.ok is true counts as success. A 200 with meta.ok
                // false, or with an empty body, returns false and does not throw.
                if (urlConnection.getResponseCode() == 200) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        String str_res = readStream(in);
                        if (str_res != null) {
                                JSONObject j_res = new JSONObject(str_res);
                                if (j_res.getJSONObject("meta").getBoolean("ok")) {
                                        // The "res" object is kept as text in the inherited
                                        // response field. If it is missing, getJSONObject throws
                                        // instead of returning true.
                                        response = j_res.getJSONObject("res").toString();
                                        return true;
                                }
                        }
                } else {
                        throw new NetworkException(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
                }

                return false;

        }

        /**
         * Rebuilds instances through the private Parcel constructor. It is typed to SyncService so
         * this job can be unparcelled wherever the base type is expected.
         */
        public static final Parcelable.Creator<SyncService> CREATOR = new Parcelable.Creator<SyncService>() {
                @Override
                public SyncService createFromParcel(Parcel source) {
                        return new GrabarPublicacionSyncService(source);
                }

                @Override
                public SyncService[] newArray(int size) {
                        return new SyncService[size];
                }
        };

        @Override
        public int describeContents() {
                // No file descriptors are written into the Parcel, so no content flags are
                // reported.
                return 0;
        }

        public Integer getCoUsuari() {
                return coUsuari;
        }

        public void setCoUsuari(Integer coUsuari) {
                this.coUsuari = coUsuari;
        }

        public Integer getCoEtique() {
                return coEtique;
        }

        public void setCoEtique(Integer coEtique) {
                this.coEtique = coEtique;
        }

        public String getDsTitulo() {
                return dsTitulo;
        }

        public void setDsTitulo(String dsTitulo) {
                this.dsTitulo = dsTitulo;
        }

        public String getDsConten() {
                return dsConten;
        }

        public void setDsConten(String dsConten) {
                this.dsConten = dsConten;
        }

        public Integer getCoPrivac() {
                return coPrivac;
        }

        public void setCoPrivac(Integer coPrivac) {
                this.coPrivac = coPrivac;
        }

        public Boolean getIlAnonim() {
                return ilAnonim;
        }

        public void setIlAnonim(Boolean ilAnonim) {
                this.ilAnonim = ilAnonim;
        }

        public String getUrArchiv() {
                return urArchiv;
        }

        /**
         * A non-null path here makes doAction run the file upload step before the publication is
         * posted.
         */
        public void setUrArchiv(String urArchiv) {
                this.urArchiv = urArchiv;
        }

        public String getDxTxtrpt() {
                return dxTxtrpt;
        }

        public void setDxTxtrpt(String dxTxtrpt) {
                this.dxTxtrpt = dxTxtrpt;
        }

        public Integer getNu_diavig() {
                return nu_diavig;
        }

        public void setNu_diavig(Integer nu_diavig) {
                this.nu_diavig = nu_diavig;
        }

        public Integer getNu_horvig() {
                return nu_horvig;
        }

        public void setNu_horvig(Integer nu_horvig) {
                this.nu_horvig = nu_horvig;
        }

        public Integer getNu_minvig() {
                return nu_minvig;
        }

        public void setNu_minvig(Integer nu_minvig) {
                this.nu_minvig = nu_minvig;
        }
}
