/*
 * Handles GCM callbacks for the app. A new registration id is saved and sent to the server through
 * MGPushMessaging.updateDeviceToken, unregistration clears the enabled flag, each message is
 * logged and shown as a notification, and errors are only logged. The sender id comes from Config.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class MGPushMessagingIntentService extends GCMBaseIntentService {

    @Override
    protected String[] getSenderIds(Context context) {
        return new String[] { Config.getInstance(context).SENDER_ID() };
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(MGPushMessaging.class.getSimpleName(), "Got an error!");
        Log.e(MGPushMessaging.class.getSimpleName(), " " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        Log.d(MGPushMessaging.class.getSimpleName(), "Got a message!");

        // Each key is logged through getString, which gives null for any value that is not a
        // string.
        Bundle extras = intent.getExtras();

        for (String key : extras.keySet()) {
            Log.d(MGPushMessaging.class.getSimpleName(),
                    String.format("Parameter: %s = %s", key,
                            extras.getString(key)));
        }

        // ttl becomes the title and msg the body, and the whole extras bundle rides along so
        // MGPushMessagingActivity can read ilt and il when the notification is tapped.
        MGPushMessaging.showNotification(intent.getStringExtra("ttl"), intent
                .getStringExtra("msg"), extras, context);


    }

    @Override
    protected void onRegistered(Context context, String id) {
        Log.d(MGPushMessaging.class.getSimpleName(), "Just registered!");
        Log.d(MGPushMessaging.class.getSimpleName(), " " + id);
        MGPushMessaging.updateDeviceToken(id, context);
    }

    @Override
    protected void onUnregistered(Context context, String id) {
        Log.d(MGPushMessaging.class.getSimpleName(), "Just unregistered!");
        Log.d(MGPushMessaging.class.getSimpleName(), " " + id);
        // Clears only the enabled flag; the saved token stays.
        MGPushMessaging.removeDeviceToken(context);
    }

}
