/*
 * Builds the version-check URL from Config and the installed versionName, sends it as a GET
 * through the shared RequestManager queue, and turns the JSON reply into a call on the
 * VersionCheckComplete supplied at construction. The constructor resolves the version name that
 * checkVersion needs, and stop cancels whatever requests carry TAG. One private listener object
 * handles both success and failure. showOnce messages are remembered in the versionCheck
 * SharedPreferences file, so each one appears only once per result id.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether this app version is still accepted and reports the outcome through
 * exactly one VersionCheckComplete callback per response; a 503 (maintenance) shows the
 * maintenance dialog instead.
 */
public class VersionCheck {
    public final static String TAG = "VersionCheck";

    public final static String RESPONSE_SHOW_ONCE 	  = "showOnce";
    public final static String RESPONSE_SHOW_ALWAYS  = "showAlways";
    public final static String RESPONSE_OK           = "ok";
    public final static String RESPONSE_NO_CONNECTION		  = "NoConnection";
    public final static String RESPONSE_UPDATE_AVAILABLE 	  = "updateAvailable";
    public final static String RESPONSE_UPDATE_MANDATORY 	  = "updateMandatory";

    public final static String PREFS_NAME    = "versionCheck";
    private Context mContext;
    private String mVersionName;
    private VersionCheckComplete mCallback;

    /**
     * The version name falls back to unknown_version when the package cannot be looked up, so a
     * failed lookup still produces a request.
     */
    public VersionCheck(Context context, VersionCheckComplete callback) {
        mContext = context;
        mCallback = callback;

        try {
            mVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersionName = "unknown_version";
        }
    }

    public void checkVersion() {
        // API_URL is used as a format string that receives API_VERSION, and the result becomes the
        // prefix for the /version/android/<versionName> path.
        String baseUrl = String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION());
        String url = baseUrl + "/version/android/" + mVersionName;

        VersionResponeListener listener = new VersionResponeListener();
        // The same listener instance is passed as both the success and the error listener, so
        // every outcome ends up in one place.
        RetryJsonObjectRequest jsObjRequest = new RetryJsonObjectRequest(Request.Method.GET, url, null, listener, listener);
        // This tag is what stop uses to cancel the request.
        jsObjRequest.setTag(TAG);


        // Drop any cached response so the version info is always fetched fresh
		RequestManager.getRequestQueue(mContext).getCache().invalidate(jsObjRequest.getCacheKey(), true);

        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Cancels any pending version request by TAG, and Volley does not deliver responses for
     * cancelled requests.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(TAG);
    }

    /**
     * The success path needs status, result and version. A missing one throws JSONException and
     * ends in onNoConnection.
     */
    private class VersionResponeListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onResponse(JSONObject jsonResponse) {
            try {
                // A status other than 200 inside a successful HTTP reply is shown to the user as
                // the top-level message.
                if (jsonResponse.getInt("status") == 200) {
                    JSONObject result = jsonResponse.getJSONObject("result");
                    JSONObject version = result.getJSONObject("version");
                    // A version object without a type defaults to NoConnection, so it is reported
                    // as onNoConnection rather than as ok.
                    String type = version.optString("type", RESPONSE_NO_CONNECTION);

                    if (type.equalsIgnoreCase(RESPONSE_NO_CONNECTION)) {
                        mCallback.onNoConnection();
                    }
                    else if (type.equalsIgnoreCase(RESPONSE_UPDATE_AVAILABLE)) {
                        String message = version.optString("message");
                        mCallback.onUpdateAvailable(message);
                    }
                    else if (type.equalsIgnoreCase(RESPONSE_UPDATE_MANDATORY)) {
                        String message = version.optString("message");
                        mCallback.onMandatoryUpdate(message);
                    }
                    else if (type.equalsIgnoreCase(RESPONSE_SHOW_ONCE)) {
                        String message = version.optString("message");
                        // The key embeds the result id, so each new id from the server shows its
                        // message once more: id 7, for example, gives shown_message_once_7.
                        String key = ("shown_message_once_" + result.optString("id"));

                        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                        boolean hasShownMessage = settings.getBoolean(key, false);

                        // Once the flag is set, later responses with the same id fall through to
                        // onResponseOk.
                        if (!hasShownMessage) {
                            mCallback.onShowMessage(message);

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(key, true);
                            // commit writes synchronously before returning, so the flag is stored
                            // before this branch finishes.
                            editor.commit();
                        }
                        else
                            mCallback.onResponseOk();
                    }
                    else if (type.equalsIgnoreCase(RESPONSE_SHOW_ALWAYS)) {
                        String message = version.optString("message");
                        mCallback.onShowMessage(message);
                    }
                    else if (type.equals(RESPONSE_OK)) {
                        mCallback.onResponseOk();
                    }
                    else {
                        // Unknown types are treated as success.
                        mCallback.onResponseOk();
                    }
                }
                else {
                    String message = jsonResponse.optString("message");
                    mCallback.onShowMessage(message);
                }
            } catch (JSONException ex) {
                mCallback.onNoConnection();
            }
        }

        /**
         * Only an error carrying a network response with status 503 opens the maintenance screen,
         * and that path calls no callback. Timeouts, other status codes and missing connectivity
         * all become onNoConnection.
         */
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Check for maintenance
            if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 503)
                Utils.showMaintenance(mContext);
            else
                mCallback.onNoConnection();
        }
    }

    /**
     * Each attempt waits up to 10 seconds and the request is retried up to 3 times, so at most
     * four attempts are made, with the timeout grown by Volley's default backoff multiplier.
     */
    public class RetryJsonObjectRequest extends JsonObjectRequest {
        protected final static int TIMEOUT_MS = 10 * 1000;
        protected final static int MAX_RETRIES = 3;

        public RetryJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest,listener,errorListener);
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    /**
     * onShowMessage serves showOnce, showAlways and any non-200 status alike, so implementations
     * cannot tell these cases apart by method.
     */
    public interface  VersionCheckComplete {
        public void onShowMessage(String message);
        public void onMandatoryUpdate(String message);
        public void onUpdateAvailable(String message);
        public void onNoConnection();
        public void onResponseOk();
    }
}
