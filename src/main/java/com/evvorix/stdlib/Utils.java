package com.evvorix.stdlib;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.evvorix.couponclub.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers shared by the screens: input locking, error keys, fonts, formatting, analytics.
 */
public class Utils {
    protected static final String TAG = "Utils";

    /**
     * Error key for a request that got no answer; ErrorLocalization knows it.
     */
    public static final String CONNECTION_ERROR = "Connection Error";

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Enables or disables every view below root, so no input reaches the screen while a request
     * runs.
     */
    public static void disableUserInteraction(ViewGroup root, boolean disable) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            child.setEnabled(!disable);
            if (child instanceof ViewGroup)
                disableUserInteraction((ViewGroup) child, disable);
        }
    }

    /**
     * Returns the server's error key (the "message" of its error body) for ErrorLocalization,
     * or the connection-error key when no answer came.
     */
    public static String parseVolleyError(Context context, VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null || response.data == null)
            return CONNECTION_ERROR;
        try {
            return new JSONObject(new String(response.data, Charset.forName("UTF-8"))).optString("message", null);
        } catch (JSONException e) {
            return CONNECTION_ERROR;
        }
    }

    /**
     * No analytics library is part of the app; screen views are only logged.
     */
    public static void createGAScreenView(Context context, String screenName) {
        Log.d(TAG, "screen view: " + screenName);
    }

    public static void createGAEventButtonPress(Context context, String label) {
        Log.d(TAG, "button press: " + label);
    }

    public static NumberFormat getEuroFormatter() {
        return NumberFormat.getCurrencyInstance(new Locale("nl", "NL"));
    }

    /**
     * Sets typeface on every TextView below view, and selectedTypeface on the one at
     * selectedIndex (the selected tab of a tab indicator).
     */
    public static void changeFonts(ViewGroup view, Typeface typeface, int selectedIndex, Typeface selectedTypeface) {
        int textIndex = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(textIndex == selectedIndex ? selectedTypeface : typeface);
                textIndex++;
            } else if (child instanceof ViewGroup) {
                changeFonts((ViewGroup) child, typeface, selectedIndex - textIndex, selectedTypeface);
                textIndex += countTextViews((ViewGroup) child);
            }
        }
    }

    private static int countTextViews(ViewGroup view) {
        int count = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child instanceof TextView)
                count++;
            else if (child instanceof ViewGroup)
                count += countTextViews((ViewGroup) child);
        }
        return count;
    }

    /**
     * The server answered 503: it is down for maintenance.
     */
    public static void showMaintenance(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.mg_maintenance_title)
                .setMessage(R.string.mg_maintenance_message)
                .setCancelable(false)
                .show();
    }

    /**
     * View.generateViewId for API levels below 17.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue))
                return result;
        }
    }

    public static int dpToPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
