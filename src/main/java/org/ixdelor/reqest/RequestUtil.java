/*
 * Handles an authentication failure reported by the server in one place. A 401 status logs the
 * user out through App, opens StartActivity on its login screen with any response body passed as
 * param_men, and finishes the calling activity. One overload takes a Volley error and the other an
 * Apache HttpResponse. Both return true only when they took this route, so callers handle every
 * other error themselves.
 */
package org.ixdelor.reqest;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.android.volley.VolleyError;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.ixdelor.App;
import org.ixdelor.StartActivity;

public class RequestUtil {

	/**
	 * Returns false without side effects when the status is not 401 or the context is null.
	 */
	public static boolean validateErrorResponse(final VolleyError error, final Activity context){
		// Errors without a server response (timeouts, no connection) are not handled here
		if(error.networkResponse == null){
			Log.d("App", "Error", error);
			return false;
		}
		Log.d("App", "Error (code: "+error.networkResponse.statusCode+")", error);
		
		boolean procesado = false;
		
        if(error.networkResponse.statusCode == 401 && context != null){
        	((App)context.getApplicationContext()).logout();
        	Intent i = new Intent(context, StartActivity.class);
        	i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
        	// The body is attached only when it is non-empty. If decoding fails, the error is
        	// ignored and the login screen opens without a message.
        	if(error.networkResponse.data.length > 0)
	        	try {
	        		i.putExtra("param_men", new String(error.networkResponse.data, "UTF-8"));
				} catch (Exception e) {}
        	// NEW_TASK together with CLEAR_TASK on API 11 and above makes the login screen the
        	// only activity of its task; older versions get only CLEAR_TOP and NEW_TASK.
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
	        context.finish();
	        procesado = true;
        }
		
		return procesado;
	}
	
	/**
	 * Unlike the Volley overload, this one uses context without a null check on a 401, so the
	 * context must not be null.
	 */
	public static boolean validateErrorResponse(final HttpResponse response, final Activity context){
		Log.d("App", "Error (code: "+response.getStatusLine().getStatusCode()+")");
		
        boolean procesado = false;
		
        if(response.getStatusLine().getStatusCode() == 401){
        	((App)context.getApplicationContext()).logout();
        	Intent i = new Intent(context, StartActivity.class);
        	i.putExtra(StartActivity.PARAM_PANTALLA_INICIAL, StartActivity.PANTALLA_INGRESA);
        	HttpEntity res_entity = response.getEntity(); 
        	if(res_entity != null)
	        	try {
	        		String res = EntityUtils.toString(res_entity);
	        		i.putExtra("param_men", res);
				} catch (Exception e) {}
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(i);
	        context.finish();
	        procesado = true;
        }
		
		return procesado;
	}
	
}
