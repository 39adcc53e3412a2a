/*
 * Lets the app replace library screens with its own. Each method swaps a fixed package name string
 * in the given intent target, fragment class or dialog class name for the running app's package
 * name, and uses the renamed class when it exists. getIntent checks through the package manager
 * that the renamed activity resolves, while the fragment and dialog methods look the renamed class
 * up by reflection. When no replacement is found, the original intent, class or object is
 * returned.
 */
package com.evvorix.stdlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class LinkingFactory {

    protected static String TAG = "LinkFactory";

    public static Intent getIntent(Context context, Intent intent) {

        // String.valueOf on the ComponentName gives its flattened text in braces; the part after
        // the last slash is cut out below and the slash and closing brace stripped, leaving the
        // class name.
        String intentName = String.valueOf(intent.getComponent());

        String packageAppName = intentName.replace("com.evvorix.loyaltyapp", context.getPackageName());

        int index = packageAppName.lastIndexOf("/");

        intentName = packageAppName.substring(index).replace("/", "").replace("}", "");

        Log.d(TAG, "Intent name " + intentName);

        Intent newIntent = new Intent("android.intent.action.MAIN");
        // The rebuilt intent names that class inside the app's own package and keeps the original
        // extras and flags.
        newIntent.setComponent(new ComponentName(context.getPackageName(), intentName));

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            newIntent.putExtras(bundle);
        }

        newIntent.setFlags(intent.getFlags());

        // check whether we can resolve it
        if (isIntentAvailable(context, newIntent)) {
            // we got it within the current package
            Log.d(TAG, "Got activity from package");
        } else {
            // if not return original state
            Log.d(TAG, "Got activity from library");
            // The caller's own intent object is returned, not the rebuilt one.
            newIntent = intent;
        }

        return newIntent;
    }

    public static Class<?> getFragmentClass(Context context, Class<?> fragmentClass) {

        String packageName = fragmentClass.getName();
        String packageAppName = packageName.replace("com.evvorix.loyaltyapp", context.getPackageName());

        Log.d(TAG, "Fragment name " + packageAppName);
        try {
            // Throws ClassNotFoundException when the app has no class of that name, which leaves
            // fragmentClass as passed in.
            fragmentClass = Class.forName(packageAppName);
            Log.d(TAG, "Got fragment from package");
        } catch (ClassNotFoundException ignored) {
            Log.d(TAG, "Got fragment from library");
        }

        return fragmentClass;
    }

    public static Fragment getFragment(Context context, Class<?> fragmentClass)  {

        Fragment fragment = null;
        try {
            Class<?> appFragmentClass = getFragmentClass(context, fragmentClass);
            // Needs an accessible no-argument constructor; on instantiation or access failure the
            // trace is printed and null is returned.
            fragment = (Fragment) appFragmentClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    public static Object getDialog(Context context, Object dialogObject) {

        Object gotObject;

        String packageName = dialogObject.getClass().getName();
        String packageAppName = packageName.replace("com.evvorix.loyaltyapp", context.getPackageName());

        try {
            Class<?> appDialogClass = Class.forName(packageAppName);

            // Preset so the passed object is returned if the reflective construction below fails.
            gotObject = dialogObject;
            Log.d(TAG, "Got dialog from package");


            try {
                // A new instance is built whenever the renamed class loads, even when the name was
                // unchanged and it is the same class as dialogObject, so the passed object itself
                // is then not returned.
                gotObject = appDialogClass.getConstructor().newInstance();

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        } catch (ClassNotFoundException ignored) {
            gotObject = dialogObject;

            Log.d(TAG, "Got dialog from library");
        }



        return gotObject;
    }
    private static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches with MATCH_DEFAULT_ONLY, meaning one that
        // accepts the default category.
        return list.size() > 0;
    }

}
