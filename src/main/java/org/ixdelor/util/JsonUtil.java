/*
 * Reads typed fields from a JSONObject with a caller-given fallback, and writes only non-null
 * values. Every getter returns the default in three cases: the key is absent, its string form is
 * "null" (a JSON null or that literal text), or the conversion throws.
 */
package org.ixdelor.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
	public static Integer getIntFromJson(JSONObject j, String name, Integer default_value){
		Integer i = default_value;
		try{
			if(j.has(name) && !j.getString(name).equals("null"))
				i = j.getInt(name);
		}catch (Exception e) {}
		
		return i;
	}
	
	public static String getStringFromJson(JSONObject j, String name, String default_value){
		String s = default_value;
		try{
			if(j.has(name) && !j.getString(name).equals("null"))
				s = j.getString(name);
		}catch (Exception e) {}
		
		return s;
	}
	
	public static Boolean getBooleanFromJson(JSONObject j, String name, Boolean default_value){
		Boolean b = default_value;
		try{
			if(j.has(name) && !j.getString(name).equals("null"))
				b = j.getBoolean(name);
		}catch (Exception e) {}
		
		return b;
	}
	
	public static Long getLongFromJson(JSONObject j, String name, Long default_value){
		Long l = default_value;
		try{
			if(j.has(name) && !j.getString(name).equals("null"))
				l = j.getLong(name);
		}catch (Exception e) {}
		
		return l;
	}
	
	public static Float getFloatFromJson(JSONObject j, String name, Float default_value){
		Float f = default_value;
		try{
			// Parses the string form, so both 1.5 and "1.5" give 1.5f, while text like "abc"
			// yields the default.
			if(j.has(name) && !j.getString(name).equals("null"))
				f = Float.parseFloat(j.getString(name));
		}catch (Exception e) {}
		
		return f;
	}
	
	
	public static JSONArray getJsonArrayFromJson(JSONObject j, String name, JSONArray default_value){
		JSONArray a = default_value;
		try{
			if(j.has(name) && !j.getString(name).equals("null"))
				a = j.getJSONArray(name);
		}catch (Exception e) {}
		
		return a;
	}
	
	/**
	 * Null values are skipped, so no entry is written for them. Put failures, such as a NaN
	 * number, are silently ignored.
	 */
	public static void putIntoJson(JSONObject j, String name, Object value){
		if(value != null){
			try {
				j.put(name, value);
			} catch (Exception e) {}
		}
	}
}
