/*
 * Stand-in for the GCM client library (com.google.android.gcm), which is not served.
 * Only the members the app calls. register asks no server: the registration id arrives the way
 * GCM delivers it, as a com.google.android.c2dm.intent.REGISTRATION broadcast to the app's
 * receiver, which a test or a run sends in Google's place.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GCMRegistrar {

    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device cannot run GCM (below Android 2.2). */
    public static void checkDevice(Context context) {
        // Only the API level is checked here; the library also throws when the Google Services
        // Framework package is not installed.
        if (Build.VERSION.SDK_INT < 8)
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
    }

    /**
     * Throws IllegalStateException unless the manifest declares the package's C2D_MESSAGE
     * permission and a receiver, guarded by the GCM send permission, for both GCM actions.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
        PackageInfo receiversInfo;
        try {
            receiversInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        ActivityInfo[] receivers = receiversInfo.receivers;
        if (receivers == null || receivers.length == 0)
            throw new IllegalStateException("No receiver for package " + packageName);
        Set<String> allowedReceivers = new HashSet<String>();
        for (ActivityInfo receiver : receivers) {
            if (PERMISSION_GCM_INTENTS.equals(receiver.permission))
                allowedReceivers.add(receiver.name);
        }
        if (allowedReceivers.isEmpty())
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
        checkReceiver(context, allowedReceivers, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        checkReceiver(context, allowedReceivers, INTENT_FROM_GCM_MESSAGE);
    }

    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty())
            throw new IllegalStateException("No receivers for action " + action);
        for (ResolveInfo receiver : receivers) {
            if (!allowedReceivers.contains(receiver.activityInfo.name))
                throw new IllegalStateException("Receiver " + receiver.activityInfo.name + " is not set with permission " + PERMISSION_GCM_INTENTS);
        }
    }

    /** The registration id that the last REGISTRATION intent brought, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        // The library also returns "" once the app's version code differs from the one stored with
        // the id; this stub keeps the id across app updates.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    /** Asks no server; the REGISTRATION intent that answers it is sent in Google's place. */
    public static void register(Context context, String... senderIds) {
        Log.d(TAG, "register for senders " + Arrays.toString(senderIds));
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    static String clearRegistrationId(Context context) {
        String oldRegId = getRegistrationId(context);
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
        return oldRegId;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
