/*
 * Manages GCM push registration and turns incoming pushes into notifications. The device token and
 * an enabled flag live in a private shared-preferences file: registerDevice asks GCM for a token
 * only while the flag is off, updateDeviceToken saves a token, sets the flag and reports the token
 * to the server through PushMessageController, and removeDeviceToken clears just the flag.
 * registerAccount and unregisterAccount link or unlink the saved token and the user's account, and
 * act only when the flag is on and a token is saved. showNotification builds a notification whose
 * tap opens MGPushMessagingActivity, or the app's replacement found through LinkingFactory.
 */
package com.evvorix.stdlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.account.PushMessageController;

public class MGPushMessaging {

    private static final String TAG = MGPushMessaging.class.getSimpleName();
    /**
     * Sender id used for GCM registration, fixed by the first getInstance call.
     */
    private String mSenderId;

    private static final String PREFS_NAME = "pushMessage";
    private static final String PREFS_KEY_DEVICE_TOKEN = "deviceToken";
    private static final String PREFS_KEY_ENABLED_PUSH_MESSAGE = "hasPushMessageEnabled";

    private static MGPushMessaging msInstance;

    /**
     * Later calls return the first instance and ignore their senderId.
     */
    public static MGPushMessaging getInstance(String senderId) {

        if (msInstance == null) {
            msInstance = new MGPushMessaging(senderId);
        }

        return msInstance;
    }

    protected MGPushMessaging(String senderId) {

        mSenderId = senderId;
    }

    public void registerDevice(Context context) {

        if (!hasPushMessageEnabled(context)) {

            // These GCM helper checks throw when the device or manifest cannot support GCM, so the
            // steps below run only on a usable setup.
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);

            // verify that it was already registered or not
            String token = GCMRegistrar.getRegistrationId(context);

            // An empty id means GCM has none stored; register then finishes asynchronously and the
            // id arrives in MGPushMessagingIntentService.onRegistered, which calls
            // updateDeviceToken.
            if (token.length() == 0) {
                // not registered
                Log.d(TAG, "gcm: register with senderId : " + mSenderId);
                GCMRegistrar.register(context, mSenderId );
            } else {
                // already registered
                Log.d(TAG, "gcm: already registered, token: " + token);
                // update the token and register to server
                updateDeviceToken(token, context);
            }

        } else {
            Log.d(TAG, "gcm is already enabled");
        }
    }

    public static void registerAccount(Context context) {

        String token = getSavedDeviceToken(context);

        // The flag is checked as well as the token because removeDeviceToken clears the flag but
        // leaves the token saved.
        if (hasPushMessageEnabled(context)) {
            if (token.length() != 0) {
                PushMessageController pushMessageController = new PushMessageController(context);
                pushMessageController.registerDeviceAccount(token, new PushMessageController.RegisterDeviceAccountListener() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "gcm, register account");
                    }

                    @Override
                    public void onFailed(String errorString) {
                        Log.d(TAG, "gcm, failed register account");
                    }
                });
            }
        }

    }

    public static void unregisterAccount(Context context) {

        String token = getSavedDeviceToken(context);

        if (hasPushMessageEnabled(context)) {
            if (token.length() != 0) {
                PushMessageController pushMessageController = new PushMessageController(context);
                pushMessageController.unregisterDeviceAccount(token, new PushMessageController.UnregisterDeviceAccountListener() {

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "gcm, unregister account");
                    }

                    @Override
                    public void onFailed(String errorString) {
                        Log.d(TAG, "gcm, failed unregister account");
                    }
                });
            }
        }
    }

    /**
     * False until updateDeviceToken first runs, since the default is false.
     */
    protected static boolean hasPushMessageEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGE, false);
    }

    /**
     * Gives an empty string when no token has been saved, which the callers test with length.
     */
    protected static String getSavedDeviceToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PREFS_KEY_DEVICE_TOKEN, "");
    }

    public static void updateDeviceToken(String deviceToken, Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Token and flag are written in one synchronous commit before the server call, so the
        // local state reads enabled even if the server registration then fails.
        editor.putString(PREFS_KEY_DEVICE_TOKEN, deviceToken);
        editor.putBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGE, true);
        editor.commit();

        PushMessageController pushMessageController = new PushMessageController(context);

        // The server result is only logged; a failure is not retried.
        pushMessageController.registerDevice(deviceToken, new PushMessageController.RegisterDeviceListener() {

            @Override
            public void onCompleted() {
                Log.d(TAG, "gcm, register device");
            }

            @Override
            public void onFailed(String errorString) {
                Log.d(TAG, "gcm, failed register device");
            }
        });
    }

    public static void removeDeviceToken(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only the flag is cleared; the token stays saved, and with the flag off the next
        // registerDevice asks GCM again.
        editor.putBoolean(PREFS_KEY_ENABLED_PUSH_MESSAGE, false);
        editor.commit();
    }

    public static void showNotification(String title, String message, Bundle extras, Context context) {
        // A push with neither title nor message is dropped; a missing or empty title falls back to
        // the app name, while a null message is passed on as is.
        if (title != null || message != null) {
            // Check for empty push
            if (title == null || title.equals("")) {
                title = context.getResources().getString(
                        R.string.app_name);
            }

            int icon = R.drawable.ic_pushmessage;
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(context, MGPushMessagingActivity.class);
            notificationIntent.putExtras(extras);
            // Use system time as notification id
            int notificationId = (int) (System.currentTimeMillis() / 1000L);
            // The intent is passed through LinkingFactory so an app-specific subclass of the
            // activity can handle it. The notification id is the request code, so each
            // notification keeps its own pending intent.
            PendingIntent intent = PendingIntent.getActivity(context, notificationId, LinkingFactory.getIntent(context, notificationIntent), PendingIntent.FLAG_CANCEL_CURRENT);
            // BigTextStyle lets a long message expand, auto-cancel removes the notification once
            // tapped, and DEFAULT_ALL adds the default sound, vibration and lights.
            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(intent).setSmallIcon(icon)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults( Notification.DEFAULT_ALL).build();

            // The id is whole seconds since the epoch, so two pushes in the same second share an
            // id and the later notification replaces the earlier one.
            notificationManager.notify(notificationId, notification);
        }
    }
}
