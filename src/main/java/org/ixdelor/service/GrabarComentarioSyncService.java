/*
 * Posts a comment, optionally with one attached file, as a queued sync task. When urArchiv holds a
 * path, doAction first uploads that file as multipart data to "archiv" and keeps the returned
 * integer id. Only after that does it post the comment form to "post/comentario", sending the id
 * as js_archiv; if the upload yields no id, the comment is not sent. Four values travel through
 * JSON in parcels, but the upload id does not, so a rebuilt task uploads its file again on the
 * next doAction.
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

public class GrabarComentarioSyncService extends SyncService
{
	
	private final String TAG = "GrabarComentarioSyncSe";
	private Integer coUsuari;
	private Integer coPublic;
	private String dsComent;
	private String urArchiv;
	/**
	 * Set by doActionSendFile and read by doActionSendComentario within one doAction call; it is
	 * transient and left out of getJson, so it never survives a parcel.
	 */
	private transient Integer idArcadj;
	
	public GrabarComentarioSyncService()
	{
		this.name = "Registro de comentario";
		this.notification_progress = true;
		this.tipo_serv = SERVICIO_GRABAR_COMENTARIO;
	}
	
	/**
	 * Reads the superclass data, then the JSON string that writeToParcel appended; on a parse
	 * error it logs and leaves the values null.
	 */
	private GrabarComentarioSyncService(Parcel pc)
	{
		super(pc);
		try
		{
			instanceFromJson(new JSONObject(pc.readString()));
		}
		catch (Exception ex)
		{
			Log.e(TAG, "", ex);
		}
	}
	
	public GrabarComentarioSyncService(JSONObject json)
	{
		super(json);
		instanceFromJson(json);
	}
	
	private void instanceFromJson(JSONObject json)
	{
		this.coUsuari = Util.getIntFromJson(json, "coUsuari", null);
		this.coPublic = Util.getIntFromJson(json, "coPublic", null);
		this.dsComent = Util.getStringFromJson(json, "dsComent", null);
		this.urArchiv = Util.getStringFromJson(json, "urArchiv", null);
	}
	
	private JSONObject getJson()
	{
		JSONObject object = null;
		try
		{
			object = new JSONObject();
			JsonUtil.putIntoJson(object, "coUsuari", this.coUsuari);
			JsonUtil.putIntoJson(object, "coPublic", this.coPublic);
			JsonUtil.putIntoJson(object, "dsComent", this.dsComent);
			JsonUtil.putIntoJson(object, "urArchiv", this.urArchiv);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error al convertir servicio en JSON", ex);
			object = null;
		}
		return object;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeString(getJson().toString());
	}
	
	@Override
	public boolean doAction() throws Exception
	{
		// The upload must finish first, because the comment request needs its id; a null id ends
		// the whole action with false.
		if (this.urArchiv != null)
		{
			this.idArcadj = doActionSendFile();
			if (this.idArcadj == null)
				return false;
		}
		
		return this.doActionSendComentario();
	}
	
	@SuppressWarnings("resource")
	private Integer doActionSendFile() throws Exception
	{
		// The same boundary string is given to the builder and to the Content-Type header, so the
		// server can split the parts.
		final String boundary = "---------" + new Date().getTime();
		File f = new File(this.urArchiv);
		// A missing file returns null, which makes doAction return false without sending the
		// comment.
		if (!f.exists())
		{
			Log.e(TAG, "El archivo a enviar no existe");
			return null;
		}
		
		//Construye el request
		MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
		reqEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		reqEntity.setBoundary(boundary);
		try
		{
			// It first tries a reduced bitmap as bytes with an empty file name; any exception
			// there, such as a file that is not an image, falls back to sending the raw file.
			reqEntity.addPart("archiv", new ByteArrayBody(ImageUtil.reduceBitmapToArray(this.urArchiv), ""));
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Error insertando el parametro de imagen", ex);
			reqEntity.addPart("archiv", new FileBody(f));
		}
		URL url = new URL(App.SERVER_URL + "archiv");
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try
		{
			//Envio
			urlConnection.setRequestMethod("POST");
			// Allows 60000 ms, or 60 seconds, to connect, since the body can be large.
			urlConnection.setConnectTimeout(60000);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Cache-Control", "no-cache");
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			urlConnection.setRequestProperty("crd", token);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setChunkedStreamingMode(1024);
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			
			// The whole multipart body is rendered into memory before anything is written to the
			// connection.
			ByteArrayOutputStream byos = new ByteArrayOutputStream();
			reqEntity.build().writeTo(byos);
			byos.close();
			
			writeStream(out, byos.toByteArray());
			if (urlConnection.getResponseCode() == 200)
			{
				//Lee resultado
				InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
				String response = readStream(responseStream);
				if (response != null)
				{
					JSONObject j_res = new JSONObject(response);
					// An id is returned only when meta.ok is true and "res" exists; "res" is read
					// as a string and parsed, so a non-numeric value throws NumberFormatException.
					if (j_res.getJSONObject("meta").getBoolean("ok") && j_res.has("res"))
						return Integer.parseInt(j_res.getString("res"));
				}
			}
			else
			{
				// A non-200 status throws, and the finally block still disconnects on this path as
				// well as on success.
				throw new NetworkException(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
			}
		}
		finally
		{
			urlConnection.disconnect();
		}
		
		// Reached when the body is empty, meta.ok is false or "res" is missing, so doAction treats
		// the upload as failed.
		return null;
	}
	
	private boolean doActionSendComentario() throws Exception
	{
		Map<String, String> m_params = new HashMap<String, String>();
		m_params.put("co_usuari", this.coUsuari + "");
		m_params.put("co_public", this.coPublic + "");
		m_params.put("ds_coment", this.dsComent + "");
		// fecha_inicio is an inherited field, sent as its string form.
		m_params.put("fe_coment", this.fecha_inicio + "");
		if (this.idArcadj != null)
			m_params.put("js_archiv", "[" + this.idArcadj + "]");
		
		byte[] payload = Util.getUrlQueryString(m_params).getBytes();
		
		URL url = new URL(App.SERVER_URL + "post/comentario");
		
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		urlConnection.setRequestProperty("crd", token);
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setChunkedStreamingMode(0);
		OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		
		writeStream(out, payload);
		if (urlConnection.getResponseCode() == 200)
		{
			//Lee resultado
			InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
			String response = readStream(responseStream);
			if (response != null)
			{
				JSONObject j_res = new JSONObject(response);
				// Succeeds only when meta.ok is true, keeping the "res" object text as the
				// response.
				if (j_res.getJSONObject("meta").getBoolean("ok"))
				{
					this.response = j_res.getJSONObject("res").toString();
					return true;
				}
			}
			
			return false;
		}
		else
		{
			throw new NetworkException(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * Rebuilds the task from a parcel as a SyncService, going through the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<SyncService> CREATOR = new Parcelable.Creator<SyncService>()
	{
		
		@Override
		public SyncService createFromParcel(Parcel pc)
		{
			return new GrabarComentarioSyncService(pc);
		}
		
		@Override
		public SyncService[] newArray(int size)
		{
			return new SyncService[size];
		}
	};
	
	public Integer getCoUsuari()
	{
		return coUsuari;
	}
	
	public void setCoUsuari(Integer coUsuari)
	{
		this.coUsuari = coUsuari;
	}
	
	public Integer getCoPublic()
	{
		return coPublic;
	}
	
	public void setCoPublic(Integer coPublic)
	{
		this.coPublic = coPublic;
	}
	
	public String getDsComent()
	{
		return dsComent;
	}
	
	public void setDsComent(String dsComent)
	{
		this.dsComent = dsComent;
	}
	
	public String getUrArchiv()
	{
		return urArchiv;
	}
	
	public void setUrArchiv(String urArchiv)
	{
		this.urArchiv = urArchiv;
	}
	
}
