/*
 * Volley request that delivers the response body as a String decoded with UTF-8, whatever charset
 * the response headers declare. The constructor fixes headers, params and priority, and the App
 * session token, when present, becomes the crd header. The overridden getters return those values
 * unchanged.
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

import java.util.HashMap;
import java.util.Map;

import org.ixdelor.App;

public class StringVolleyRequest extends Request<String>{
	private static final String TAG = "StringVolleyRequest";
	
	private Map<String,String> m_header = new HashMap<String,String>();
    private Map<String,String> m_params = null;
    private Priority priority = Priority.NORMAL;
    
    private final Response.Listener<String> listener;

    /**
     * The context must have the App as its application context. A null priority leaves NORMAL, and
     * params may be null for requests without form fields.
     */
    public StringVolleyRequest(String url, int req_type, Priority priority, Context context, Map<String,String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(req_type, url, errorListener);
        this.listener = listener;
        this.m_params = params;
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
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
    	Response<String> result = null;
    	
    	// Decoding and cache header parsing share one catch, so either failure reaches the error
    	// listener as a ParseError instead of the listener.
    	try {
    		String parsed = new String(response.data, "UTF-8");
    		result = Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
        	Log.e(TAG, "Error", e);
        	result = Response.error(new ParseError(e));
    	}
    	
    	return result;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
