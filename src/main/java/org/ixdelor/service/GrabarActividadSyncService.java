/*
 * Records an activity result on the server as a queued sync task. Five Integer values are restored
 * either from a JSONObject or from a Parcel, both through instanceFromJson, and writeToParcel
 * saves them again through getJson after the superclass data. doAction sends the values as a
 * form-encoded POST to "activity/register". When the server answers 200 with meta.ok true, it
 * keeps the "res" object as the response and returns true; any other status raises
 * NetworkException.
 */
package org.ixdelor.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.ixdelor.App;
import org.ixdelor.util.JsonUtil;
import org.ixdelor.util.NetworkException;
import org.ixdelor.util.Util;
import org.json.JSONObject;

public class GrabarActividadSyncService extends SyncService
{
	
	private final String TAG = "GrabarActividadSyncSe";
	private Integer coUsuari;
	private Integer coPublic;
	private Integer coActivi;
	private Integer vaPuntaje;
	private Integer coNumrpt;
	
	/**
	 * Sets the display name, the progress-notification flag and the SERVICIO_GRABAR_ACTIVIDAD type
	 * tag; the five values stay null until their setters are called.
	 */
	public GrabarActividadSyncService()
	{
		this.name = "Registro de comentario";
		this.notification_progress = true;
		this.tipo_serv = SERVICIO_GRABAR_ACTIVIDAD;
	}
	
	/**
	 * The superclass reads its own part of the parcel first, then this reads the single JSON
	 * string that writeToParcel appended; a parse failure is logged and leaves every value null
	 * instead of failing creation.
	 */
	private GrabarActividadSyncService(Parcel pc)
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
	
	public GrabarActividadSyncService(JSONObject json)
	{
		super(json);
		instanceFromJson(json);
	}
	
	/**
	 * Each key is read with a null default, and the keys must match the ones getJson writes, or
	 * values are lost when a parcel round-trips.
	 */
	private void instanceFromJson(JSONObject json)
	{
		this.coUsuari = Util.getIntFromJson(json, "coUsuari", null);
		this.coPublic = Util.getIntFromJson(json, "coPublic", null);
		this.coActivi = Util.getIntFromJson(json, "coActivi", null);
		this.vaPuntaje = Util.getIntFromJson(json, "vaPuntaje", null);
		this.coNumrpt = Util.getIntFromJson(json, "coNumrpt", null);
	}
	
	private JSONObject getJson()
	{
		JSONObject object = null;
		try
		{
			object = new JSONObject();
			JsonUtil.putIntoJson(object, "coUsuari", this.coUsuari);
			JsonUtil.putIntoJson(object, "coPublic", this.coPublic);
			JsonUtil.putIntoJson(object, "coActivi", this.coActivi);
			JsonUtil.putIntoJson(object, "vaPuntaje", this.vaPuntaje);
			JsonUtil.putIntoJson(object, "coNumrpt", this.coNumrpt);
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
		// The order must mirror the Parcel constructor: superclass data first, then exactly one
		// JSON string.
		super.writeToParcel(out, flags);
		out.writeString(getJson().toString());
	}
	
	@Override
	public boolean doAction() throws Exception
	{
		// Concatenating with "" turns a null Integer into the text "null", so a task with
		// vaPuntaje unset sends va_puntaj=null rather than omitting the field.
		Map<String, String> m_params = new HashMap<String, String>();
		m_params.put("co_usuari", this.coUsuari + "");
		m_params.put("co_public", this.coPublic + "");
		m_params.put("co_activi", this.coActivi + "");
		m_params.put("va_puntaj", this.vaPuntaje + "");
		m_params.put("co_numrpt", this.coNumrpt + "");
		
		byte[] payload = Util.getUrlQueryString(m_params).getBytes();
		
		URL url = new URL(App.SERVER_URL + "activity/register");
		
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		urlConnection.setRequestProperty("crd", token);
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		// A chunk length of 0 asks HttpURLConnection for its default chunk size, so the body
		// length need not be declared up front.
		urlConnection.setChunkedStreamingMode(0);
		OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		
		writeStream(out, payload);
		// getResponseCode is read only after the payload is written, which completes the request.
		if (urlConnection.getResponseCode() == 200)
		{
			//Lee resultado
			InputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());
			String response = readStream(responseStream);
			if (response != null)
			{
				JSONObject j_res = new JSONObject(response);
				// getJSONObject throws if "meta" or "res" is absent, and that exception leaves
				// doAction instead of producing false.
				if (j_res.getJSONObject("meta").getBoolean("ok"))
				{
					this.response = j_res.getJSONObject("res").toString();
					return true;
				}
			}
			
			// Reached when the body is empty or meta.ok is false; the caller then sees a plain
			// failure, not an exception.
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
	 * Typed on the base SyncService so the parcel framework can rebuild the task wherever a
	 * SyncService is expected.
	 */
	public static final Parcelable.Creator<SyncService> CREATOR = new Parcelable.Creator<SyncService>()
	{
		
		@Override
		public SyncService createFromParcel(Parcel pc)
		{
			return new GrabarActividadSyncService(pc);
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
	
	public Integer getCoActivi()
	{
		return coActivi;
	}
	
	public void setCoActivi(Integer coActivi)
	{
		this.coActivi = coActivi;
	}
	
	public Integer getVaPuntaje()
	{
		return vaPuntaje;
	}
	
	public void setVaPuntaje(Integer vaPuntaje)
	{
		this.vaPuntaje = vaPuntaje;
	}
	
	public Integer getCoNumrpt()
	{
		return coNumrpt;
	}
	
	public void setCoNumrpt(Integer coNumrpt)
	{
		this.coNumrpt = coNumrpt;
	}
	
}
