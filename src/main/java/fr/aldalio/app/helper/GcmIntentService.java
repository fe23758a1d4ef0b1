/*
 * Handles incoming push messages delivered through a wakeful broadcast receiver. Each message with
 * a non-empty bundle becomes a notification that opens SplashScreenActivity, passing the message's
 * "target" and "value" as "urlSchemeAction" and "urlSchemeValue". IntentService runs
 * onHandleIntent on a worker thread, one intent at a time. The wake lock taken for the intent is
 * released after handling, including for empty messages.
 */
package fr.aldalio.app.helper;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.splashscreen.SplashScreenActivity;

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;

    private static final String TAG = "GCM";
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    public int currentNotificationID = 0;


    public GcmIntentService() {
        // The string names the worker thread that IntentService creates.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        gcm.getMessageType(intent);


        if (!extras.isEmpty()) { // has effect of unparcelling Bundle

                // Post notification of received message.
                sendNotification(extras);

        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(final Bundle msg) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // setup intent extras for scheme data if exists
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Missing keys yield null extras, which the splash screen receives as is.
        intent.putExtra("urlSchemeAction", msg.getString("target"));
        intent.putExtra("urlSchemeValue", msg.getString("value"));

        // Aldalio.notificationId serves as both the PendingIntent request code and the
        // notification id. FLAG_CANCEL_CURRENT replaces only a pending intent with the same
        // request code, so earlier notifications keep their own target and value.
        PendingIntent pIntent = PendingIntent.getActivity(this, Aldalio.notificationId,
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // build notification

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(msg.getString("title"))
                .setContentText(msg.getString("message"))
                .setAutoCancel(true);

        mBuilder.setContentIntent(pIntent);

        // The title and message come straight from the bundle; a missing key leaves that line of
        // the notification empty.
        mNotificationManager.notify(Aldalio.notificationId, mBuilder.build());

        // Incrementing after posting gives the next message a new id, so notifications stack
        // instead of replacing one another. The counter is a static on Aldalio, shared across the
        // whole process.
        Aldalio.notificationId++;
    }
}
