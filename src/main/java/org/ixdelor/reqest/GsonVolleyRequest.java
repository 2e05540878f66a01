/*
 * Volley request that decodes the response body as UTF-8 JSON into an instance of clazz with Gson
 * and delivers that object to the listener. Headers, params and priority are set once in the
 * constructor, where the App session token, when present, becomes the crd header. The overridden
 * getters just return those values.
 */
package org.ixdelor.reqest;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.ixdelor.App;

public class GsonVolleyRequest<T> extends Request<T>{
	private static final String TAG = "GsonVolleyRequest";
	
	private Map<String,String> m_header = new HashMap<String,String>();
    private Map<String,String> m_params = null;
    private Priority priority = Priority.NORMAL;
    
    private final Response.Listener<T> listener;
    /**
     * The target type for Gson, needed at runtime because the generic T is erased.
     */
    private Class<T> clazz;

    /**
     * The application context must be the App instance, and a null priority leaves NORMAL in
     * place.
     */
    public GsonVolleyRequest(String url, int req_type, Priority priority, Context context, Class<T> clazz, Map<String,String> params, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(req_type, url, errorListener);
        this.listener = listener;
        this.m_params = params;
        this.clazz = clazz;
        if(priority != null)
        	this.priority = priority;
        
        String token = ((App) context.getApplicationContext()).getSesion().getToken();
        if (token != null)
        	m_header.put("crd", token);
        Log.d(TAG, "A consultar URL: "+url);
    }
    
    @Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return m_header;
	}
    
    @Override
    public Map<String,String> getParams() throws AuthFailureError {
        return m_params;
    }

    @Override
	public Priority getPriority() {
		return priority;
	}
                           
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
    	Response<T> result = null;
    	
    	// A new Gson is created for each response. A body that is not valid JSON for clazz, or a
    	// header parsing failure, ends as a ParseError for the error listener.
    	try {
    		String jsonString = new String(response.data, "UTF-8");
    		result = Response.success(new Gson().fromJson(jsonString, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
        	Log.e(TAG, "Error", e);
        	result = Response.error(new ParseError(e));
    	}
    	
    	return result;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
