/*
 * Volley request that hands the raw NetworkResponse (status, headers and bytes) to the listener
 * without decoding the body. The constructor fixes everything the request reports: the App session
 * token goes into the crd header, and the params map and priority are stored, so the getters only
 * return them. parseNetworkResponse attaches cache metadata parsed from the headers, and
 * deliverResponse passes the result on.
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

public class BasicVolleyRequest extends Request<NetworkResponse>{
	private static final String TAG = "BasicVolleyRequest";
	
	private Map<String,String> m_header = new HashMap<String,String>();
    /**
     * May be null; Volley then builds no form body from it.
     */
    private Map<String,String> m_params = null;
    private Priority priority = Priority.NORMAL;
    
    private final Response.Listener<NetworkResponse> listener;

    /**
     * The context must yield the App as its application context, because the token is read from
     * its session; a null priority keeps NORMAL.
     */
    public BasicVolleyRequest(String url, int req_type, Priority priority,  Context context, Map<String,String> params, Response.Listener<NetworkResponse> listener,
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
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
    	Response<NetworkResponse> result = null;
    	
    	// Any failure while reading the cache headers becomes a ParseError, which Volley sends to
    	// the error listener instead of the listener.
    	try {
    		result = Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
        	Log.e(TAG, "Error", e);
        	result = Response.error(new ParseError(e));
    	}
    	
    	return result;
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
