/*
 * Stand-in for Crashlytics' core kit (com.crashlytics.android.core), which is not served.
 * Only the members the app calls, writing to android.util.Log.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";

    public void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public void log(String msg) {
        Log.i(TAG, msg);
    }
}
