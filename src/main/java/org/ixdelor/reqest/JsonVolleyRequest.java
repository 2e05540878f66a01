/*
 * Volley request whose response body is decoded as UTF-8 and parsed into a JSONObject for the
 * listener. The constructor stores params and priority and, when the App session has a token,
 * sends it in the crd header. getHeaders, getParams and getPriority return those stored values.
 * Both the URL and the full response body are written to the debug log.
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
import org.json.JSONObject;

public class JsonVolleyRequest extends Request<JSONObject>{
	private static final String TAG = "JsonVolleyRequest";
	
	private Map<String,String> m_header = new HashMap<String,String>();
    private Map<String,String> m_params = null;
    private Priority priority = Priority.NORMAL;
    
    private final Response.Listener<JSONObject> listener;

    /**
     * The application context must be the App instance, and a null priority keeps NORMAL. The
     * debug line "Con token" marks requests that carry the header.
     */
    public JsonVolleyRequest(String url, int req_type, Priority priority, Context context, Map<String,String> params, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(req_type, url, errorListener);
        this.listener = listener;
        this.m_params = params;
        if(priority != null)
        	this.priority = priority;
        
        Log.d(TAG, "A consultar URL: "+url);
        String token = ((App) context.getApplicationContext()).getSesion().getToken();
        
        if (token != null){
        	m_header.put("crd", token);
        	Log.d(TAG, "Con token");
        }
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
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    	Response<JSONObject> result = null;
    	
    	// The body must be a JSON object: an array or plain text makes the JSONObject constructor
    	// throw. That failure, like a failed charset or header parse, is turned into a ParseError.
    	try {
    		String jsonString = new String(response.data, "UTF-8");
    		Log.d(TAG, "Retorno: "+jsonString);
    		result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
        	Log.e(TAG, "Error", e);
        	result = Response.error(new ParseError(e));
    	}
    	
    	return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
