/*
 * Routes incoming GCM broadcasts to MGPushMessagingIntentService by returning that service's fully
 * qualified class name.
 */
package com.evvorix.stdlib;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MGPushMessagingBroadcastReciever extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "com.evvorix.stdlib.MGPushMessagingIntentService";
    }
}
