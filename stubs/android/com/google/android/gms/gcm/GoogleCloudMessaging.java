package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client: register hands out a registration id
 * ("regid-" + senderId + "-" + a random UUID) kept in the "gcm_standin" preferences, so every
 * registration for the same sender on this install returns the same id; getMessageType reads the
 * "message_type" extra of a received GCM broadcast (absent means a normal message).
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String PREFERENCE_NAME = "gcm_standin";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String senderId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String regid = prefs.getString(senderId, null);
        if (regid == null) {
            regid = "regid-" + senderId + "-" + UUID.randomUUID();
            prefs.edit().putString(senderId, regid).commit();
        }
        return regid;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
