/*
 * Keeps two lists of SyncService records in one private preferences file, each stored as a JSON
 * array string under its own key. The historical list grows one entry at a time, while the pending
 * list is replaced whole. Writes serialize with Gson and reads rebuild entries with
 * SyncService.fromJson, so the two must agree on field names. Every write uses commit, which
 * blocks until the file is saved. Getters return null, not an empty list, when the key is absent
 * or the stored text fails to parse.
 */
package org.ixdelor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixdelor.service.SyncService;
import org.json.JSONArray;
import org.json.JSONObject;

public class PreferencesManager{
	
	private static final String TAG = "PreferencesManager";
	
	private static final String SERVICE_PREF_FILE = "sitramobi.user.preference";
	private static final String HISTORICAL_SERVICE_PREF_KEY = "historical_service";
	private static final String PENDING_SERVICE_PREF_KEY = "pending_service";
	
    public static List<SyncService> getHistoricalService(Context c){ 
    	SharedPreferences preferences = c.getSharedPreferences(SERVICE_PREF_FILE, Context.MODE_PRIVATE);
		// Returns null both for a missing key and for a parse failure, while an empty stored array
		// gives an empty list.
		if(preferences.contains(HISTORICAL_SERVICE_PREF_KEY))
			try{
				JSONArray ja = new JSONArray(preferences.getString(HISTORICAL_SERVICE_PREF_KEY, null));
				List<SyncService> list = new ArrayList<SyncService>();
				for(int i=0;i<ja.length();i++){
					SyncService serv = SyncService.fromJson(ja.getJSONObject(i));
					list.add(serv);
				}
				return list;
			}catch (Exception ex) {
				Log.e(TAG, "Error en getHistoricalService", ex);
			}
			
	    return null;
	}
    
    public static SyncService getFromHistoricalService(Context c, int id){ 
    	SharedPreferences preferences = c.getSharedPreferences(SERVICE_PREF_FILE, Context.MODE_PRIVATE);
		if(preferences.contains(HISTORICAL_SERVICE_PREF_KEY))
			try{
				JSONArray ja = new JSONArray(preferences.getString(HISTORICAL_SERVICE_PREF_KEY, null));
				// Linear scan that returns the first entry with a matching id, or null if there is
				// none.
				for(int i=0;i<ja.length();i++){
					SyncService service = SyncService.fromJson(ja.getJSONObject(i));
					if(service.getId() == id)
						return service;
				}
			}catch (Exception ex) {
				Log.e(TAG, "Error en getFromHistoricalService", ex);
			}
			
	    return null;
	}

    public static void saveToHistoricalService(Context c, SyncService value){
		SharedPreferences preferences = c.getSharedPreferences(SERVICE_PREF_FILE, Context.MODE_PRIVATE);
		
		// Appends to the stored array. If the stored text cannot be parsed, the error is logged,
		// the new entry is dropped and the old value stays in place.
		if(preferences.contains(HISTORICAL_SERVICE_PREF_KEY))
			try{
				JSONArray ja = new JSONArray(preferences.getString(HISTORICAL_SERVICE_PREF_KEY, null));
				ja.put(new JSONObject(new Gson().toJson(value)));
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(HISTORICAL_SERVICE_PREF_KEY, ja.toString());
				editor.commit();
			}catch (Exception ex) {
				Log.e(TAG, "Error en saveToHistoricalService", ex);
			}
		else{
			// First save: writes a one-element array.
			List<SyncService> servs = new ArrayList<SyncService>();
			servs.add(value);
			SharedPreferences.Editor editor = preferences.edit();
    		editor.putString(HISTORICAL_SERVICE_PREF_KEY, new Gson().toJson(servs));
			editor.commit();
		}
	}
    
    public static void removeFromHistoricalService(Context c, int id){
		SharedPreferences preferences = c.getSharedPreferences(SERVICE_PREF_FILE, Context.MODE_PRIVATE);
		// Reuses getHistoricalService, so a missing or unparseable list makes this a no-op. Only
		// the first entry with the id is removed, and the remaining entries are rewritten.
		List<SyncService> historial = getHistoricalService(c);

		if(historial != null){
			SyncService srv = null;
			for(SyncService s: historial)
				if(s.getId() == id){
					srv = s;
					break;
				}
			if(srv != null){
				historial.remove(srv);
				SharedPreferences.Editor editor = preferences.edit();
	    		editor.putString(HISTORICAL_SERVICE_PREF_KEY, new Gson().toJson(historial));
				editor.commit();
			}
		}
    }
    
    
    /**
     * After this, historical reads return null and the next save starts a fresh one-element list.
     */
    public static void removeHistoricalService(Context c){
		SharedPreferences preferences = c.getSharedPreferences(SERVICE_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(HISTORICAL_SERVICE_PREF_KEY);
		editor.commit();
	}

    public static List<SyncService> getPendingService(Context c){ 
    	SharedPreferences preferences = c.getSharedPreferences(SERVICE_PREF_FILE, Context.MODE_PRIVATE);
		if(preferences.contains(PENDING_SERVICE_PREF_KEY))
			try{
				JSONArray ja = new JSONArray(preferences.getString(PENDING_SERVICE_PREF_KEY, null));
				List<SyncService> list = new ArrayList<SyncService>();
				for(int i=0;i<ja.length();i++){
					SyncService serv = SyncService.fromJson(ja.getJSONObject(i));
					list.add(serv);
				}
				return list;
			}catch (Exception ex) {
				Log.e(TAG, "Error en getPendingService", ex);
			}
			
	    return null;
	}

    /**
     * Overwrites the whole pending list with the given one.
     */
    public static void savePendingService(Context c, List<SyncService> value){
		SharedPreferences preferences = c.getSharedPreferences(SERVICE_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PENDING_SERVICE_PREF_KEY, new Gson().toJson(value));
		editor.commit();
	}

    /**
     * After removal, getPendingService returns null.
     */
    public static void removePendingService(Context c){
		SharedPreferences preferences = c.getSharedPreferences(SERVICE_PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(PENDING_SERVICE_PREF_KEY);
		editor.commit();
	}

}
