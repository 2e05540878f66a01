package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager: logInWithReadPermissions shows no login screen; it
 * answers at once, as the login screen would, with an activity result (REQUEST_CODE, RESULT_OK,
 * extras "access_token" and "user_id") delivered on the main thread to the activity's
 * onActivityResult, which hands it to CallbackManager.onActivityResult and so to the registered
 * FacebookCallback. The account's user id is the system property facebook.id (default "1000").
 */
public class LoginManager {

    private static final String TAG = "LoginManager";
    public static final int REQUEST_CODE = 0xFACE;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED)
                    callback.onCancel();
                else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null)
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"))));
                else
                    callback.onError(new FacebookException("Resultado de login no valido"));
                return true;
            }
        });
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        String userId = System.getProperty("facebook.id", "1000");
        final Intent data = new Intent();
        data.putExtra("access_token", "fbtoken-" + userId + "-" + UUID.randomUUID());
        data.putExtra("user_id", userId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
                } catch (Exception ex) {
                    Log.e(TAG, "Error entregando el resultado del login", ex);
                }
            }
        });
    }
}
