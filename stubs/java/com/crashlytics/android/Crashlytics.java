/*
 * Stand-in for Crashlytics (com.crashlytics.android, Fabric kit 2.x), a crash-reporting service that
 * is not served. Only the members the app calls; reports go to android.util.Log instead of a server.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static final Crashlytics sInstance = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return sInstance;
    }
}
