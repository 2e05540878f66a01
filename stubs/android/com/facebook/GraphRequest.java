package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph "me" request: answers, on the main thread, the stand-in
 * account {"id","name","email"}: id from the access token, name and email from the system
 * properties facebook.name / facebook.email (defaults "Ana Prueba" / "ana@fb.example"; an empty
 * facebook.email leaves email out, as for an account without one).
 */
public class GraphRequest {

    private static final String TAG = "GraphRequest";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        GraphResponse response;
        JSONObject me = null;
        if (accessToken == null) {
            response = new GraphResponse(new FacebookRequestError(new FacebookException("No hay access token")));
        } else {
            try {
                me = new JSONObject();
                me.put("id", accessToken.getUserId());
                me.put("name", System.getProperty("facebook.name", "Ana Prueba"));
                String email = System.getProperty("facebook.email", "ana@fb.example");
                if (!email.isEmpty())
                    me.put("email", email);
                response = new GraphResponse(null);
            } catch (JSONException ex) {
                Log.e(TAG, "Error armando la cuenta", ex);
                me = null;
                response = new GraphResponse(new FacebookRequestError(new FacebookException(ex.getMessage())));
            }
        }
        final JSONObject f_me = me;
        final GraphResponse f_response = response;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(f_me, f_response);
            }
        });
    }
}
