/*
 * Handles GCM intents that GcmBroadcastReceiver passes along with a held wake lock, and releases
 * that lock once the intent is handled. Send-error, deleted-message and unknown types are only
 * logged. A regular message has a JSON string in its json extra; its tipo field chooses which
 * activity the notification opens, and its msg field gives the notification text. Any failure
 * while reading the JSON or building the notification is logged, and nothing is shown.
 */
package org.ixdelor.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.ixdelor.FeedActivity;
import org.ixdelor.MessagingActivity;
import org.ixdelor.PublishingActivity;
import org.ixdelor.R;
import org.ixdelor.adapter.MessagingAdapter;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * A fixed id, so each new notification replaces the one before it instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    /**
     * Values of the tipo field in the payload. TYPE_INFO, like any value with no case below, opens
     * FeedActivity.
     */
    public static final int TYPE_INFO = 1;
    public static final int TYPE_MENSAJERIA = 2;
    public static final int TYPE_NOTIFICACIONES = 3;
    public static final int TYPE_PUBLICACION = 4;

    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // With no extras, nothing is logged or shown, but the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             **/

            Log.i(TAG, "Tiene algo...");
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.e(TAG, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.d(TAG, "Hay data!!! (" + extras.toString() + ")" + "se hara una notificacion de esto !!");
                // Post notification of received message.
                sendNotification(extras);
            } else {
                Log.e(TAG, "unknow message type :" + messageType + " with data:" + extras.toString());
            }

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Put the GCM message into a notification and post it.
     */
    private void sendNotification(Bundle extras) {
        try {
            // A missing or malformed json extra throws here and goes to the catch below, so no
            // notification is posted.
            JSONObject json = new JSONObject(extras.getString("json"));

            Log.d(TAG, "Notification Json: " + json);
            if (json != null) {
                Intent resultIntent;
                switch (json.getInt("tipo")) {
                    // The two numbering schemes differ: tipo 2 opens messaging mode
                    // (TYPE_MESSAGING, 1) and tipo 3 opens notification mode (TYPE_NOTIFICATION,
                    // 2).
                    case TYPE_MENSAJERIA:
                        resultIntent = new Intent(this, org.ixdelor.MessagingActivity.class);
                        resultIntent.putExtra(MessagingActivity.PARAM_TYPE, MessagingAdapter.TYPE_MESSAGING);
                        resultIntent.putExtra("first", true);
                        break;
                    case TYPE_NOTIFICACIONES:
                        resultIntent = new Intent(this, org.ixdelor.MessagingActivity.class);
                        resultIntent.putExtra(MessagingActivity.PARAM_TYPE, MessagingAdapter.TYPE_NOTIFICATION);
                        resultIntent.putExtra("first", true);
                        break;
                    case TYPE_PUBLICACION:
                        resultIntent = new Intent(this, PublishingActivity.class);
                        // pub must be an integer in the payload, or getInt throws and the
                        // notification is dropped.
                        resultIntent.putExtra("co_public", json.getInt("pub"));
                        resultIntent.putExtra("first", true);
                        break;
                    default:
                        resultIntent = new Intent(this, org.ixdelor.FeedActivity.class);
                }

                // A payload without msg also throws, even after the target activity has been
                // chosen.
                String message = (json.getString("msg"));

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_notificacion)
                                .setContentText(message)
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setAutoCancel(true)
                                .setContentTitle("Ixdelor");

                // Only the result intent is added, with no parent stack, so the opened activity is
                // the whole stack built here.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with those of the latest message.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error creando notificacion", ex);
        }
    }
}
