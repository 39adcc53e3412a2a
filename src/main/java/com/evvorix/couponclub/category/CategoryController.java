/*
 * Loads the category list from the API and hands it, parsed into CategoryModel objects, to a
 * LoadListInterface listener. It also keeps the user's selected category ids in SharedPreferences
 * as one semicolon-joined string, and can post that list to the same endpoint. loadCategories
 * stores its listener in mLoadListHandler, which LoadListResponseListener reads when the reply
 * arrives. Requests from loadCategories are tagged with the controller so that stop() can cancel
 * them. The static methods share only the preferences file and key, so they work without an
 * instance.
 */
package com.evvorix.couponclub.category;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.couponclub.ErrorLocalization;
import com.evvorix.couponclub.account.Account;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.CustomJsonObjectRequest;
import com.evvorix.stdlib.CustomStringRequest;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryController {
    // Constants //
    private static final String TAG = CategoryController.class.getSimpleName();
    /**
     * Preferences file and key holding the selected ids, stored as one string such as "3;7;12".
     */
    private static final String PREFS_NAME = "CategoryPrefs";
    private static final String PREFS_SELECTED_CATEGORIES = "SelectedCategories";

    /**
     * Used for the request queue, Config lookups and error localization in the response listener.
     */
    protected Context mContext;

    /**
     * Set by each loadCategories call and read when a reply arrives, so a later call redirects
     * replies still in flight to the newest listener.
     */
    private LoadListInterface mLoadListHandler;

    /////////////////// with context ///////////////////
    public CategoryController(Context context) {
        mContext = context;
    }

    public void stop() {
        // Cancels only requests tagged with this instance, which are those from loadCategories;
        // the untagged POST from storeSelectedCategories keeps running.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    ////////////////////// with get //////////////////////

    /** Load categories **/
    public void loadCategories(LoadListInterface listener) {
        mLoadListHandler = listener;

        // Create category url
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        builder.appendPath("category");

        LoadListResponseListener responseListener = new LoadListResponseListener();
        // A GET with no body, where one listener object handles both the success and the error
        // callbacks.
        CustomJsonObjectRequest jsonObjRequest = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, responseListener, responseListener);
        // The tag is what stop() matches on.
        jsonObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsonObjRequest);
    }

    ////////////////////// with post //////////////////////

    /** Store selected categories on server **/
    public static void storeSelectedCategories(final Context context) {
        // Create category url
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(context).API_URL(), Config.getInstance(context).API_VERSION())).buildUpon();
        // The same category URL as the load, but sent as a POST.
        builder.appendPath("category");

        // When not logged in, nothing is sent and no callback fires, so the selection stays only
        // on the device.
        if(SXAuth.isLoggedIn(context)) {
            final JSONArray categoryIdArray = new JSONArray();
            // Ids are sent in the order they were stored.
            ArrayList<String> selectedCategoriesIds = getSelectedCategoriesIds(context);
            for(String categoryId : selectedCategoriesIds) {
                categoryIdArray.put(categoryId);
            }

            // The token is read once here and captured by the anonymous request, so the value at
            // call time is the one sent.
            final String authToken = Account.getAuthToken(context);

            StoreCategoriesResponseListener responseListener = new StoreCategoriesResponseListener();
            CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, builder.build().toString(), responseListener, responseListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Auth-Token", authToken);
                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Sent as a form field holding JSON text, so stored ids "3" and "7" become
                    // ["3","7"].
                    params.put("categoryIdList", categoryIdArray.toString());
                    return params;
                }
            };
            RequestManager.getRequestQueue(context).add(stringRequest);
        }
    }

    ////////////////////// Category methods //////////////////////

    /** Add a category id **/
    public static void addSelectedCategory(Context context, String categoryId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String selectedcategoriesId = prefs.getString(PREFS_SELECTED_CATEGORIES, "");
        // This is an exact match on the split pieces, which keeps duplicates out: with "3;7"
        // stored, adding "7" changes nothing and adding "12" gives "3;7;12".
        if(!Arrays.asList(selectedcategoriesId.split(";")).contains(categoryId)) {
            // Append preference
            selectedcategoriesId = (selectedcategoriesId.length() != 0) ? selectedcategoriesId + ";" + categoryId : categoryId;

            // Store preference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_SELECTED_CATEGORIES, selectedcategoriesId);
            // commit writes synchronously, and a failure is only logged, with no error reported to
            // the caller.
            if(!editor.commit()) {
                Log.e(TAG, "Failed to store category preferences");
            }
        }
    }

    /** Remove a category id **/
    public static void removeSelectedCategory(Context context, String categoryId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String selectedCategoriesId = prefs.getString(PREFS_SELECTED_CATEGORIES, "");
        // This is a substring test, so with "12" stored, removing "1" passes here; the rebuild
        // below then keeps "12" because it compares whole ids with equals.
        if(selectedCategoriesId.contains(categoryId)) {
            String[] categoryIdList = selectedCategoriesId.split(";");
            // Rebuild preference
            String newSelectedCategoriesId = "";
            for(String selectedCategoryId: categoryIdList) {
                if(!selectedCategoryId.equals(categoryId)) {
                    // Rebuilds without a leading separator and drops every exact match, so
                    // removing "7" from "3;7;12" gives "3;12".
                    newSelectedCategoriesId = (newSelectedCategoriesId.length() == 0) ? selectedCategoryId : newSelectedCategoriesId + ";" + selectedCategoryId;
                }
            }

            // Store preference
            SharedPreferences.Editor editor = prefs.edit();
            // Removing the last id writes an empty string, which getSelectedCategoriesIds reads as
            // an empty list.
            editor.putString(PREFS_SELECTED_CATEGORIES, newSelectedCategoriesId);
            if(!editor.commit()) {
                Log.e(TAG, "Failed to store category preferences");
            }
        }
    }

    /** Get selected category ids **/
    public static ArrayList<String> getSelectedCategoriesIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String selectedCategoriesId = prefs.getString(PREFS_SELECTED_CATEGORIES, "");

        ArrayList<String> categoryIdList = new ArrayList<>();
        // This guard is needed because "".split(";") returns one empty element, which would give
        // [""] instead of an empty list.
        if (selectedCategoriesId.length() != 0) {
            String[] categoryIdArray = selectedCategoriesId.split(";");
            for(String categoryId:categoryIdArray) {
                categoryIdList.add(categoryId);
            }
        }
        return categoryIdList;
    }

    ////////////////////// Sub classes //////////////////////

    /** List load listener **/
    public interface LoadListInterface {
        /**
         * Called with the parsed categories in the order the server sent them.
         */
        public void onLoaded(ArrayList<CategoryModel> categoryList);
        /**
         * Receives an already localized message for network errors, non-200 statuses and parse
         * failures.
         */
        public void onFailed(String message);
    }

    /** Listener for load list **/
    protected class LoadListResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The Volley error is turned into a message by Utils, then localized, before it
            // reaches the listener.
            mLoadListHandler.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Success is decided by the "status" field in the JSON body, and only 200 counts.
                int status = response.getInt("status");

                if (status == 200) {
                    // A successful reply is expected to hold result.categories as an array.
                    JSONObject categoryResultObject = response.getJSONObject("result");
                    JSONArray categoriesArray = categoryResultObject.getJSONArray("categories");

                    // Parse category list
                    ArrayList<CategoryModel> categoryList = new ArrayList<>(categoriesArray.length());
                    for (int iCount = 0; iCount < categoriesArray.length(); iCount++) {
                        JSONObject categoryObject = categoriesArray.getJSONObject(iCount);

                        // Create category model
                        CategoryModel category = new CategoryModel();
                        category.id         = categoryObject.getString("id");
                        category.name       = categoryObject.getString("name");
                        // Any missing or mistyped field throws a JSONException, which fails the
                        // whole list rather than skipping that one entry.
                        category.nrCoupons  = categoryObject.getInt("nrCoupons");

                        categoryList.add(category);
                    }

                    mLoadListHandler.onLoaded(categoryList);
                }
                else {
                    // For a non-200 status, the server's "message" is localized and passed on.
                    mLoadListHandler.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                // A parse failure is reported as the fixed "Fatal Error" key, passed through
                // localization.
                mLoadListHandler.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }

    /** Listener for store categories **/
    protected static class StoreCategoriesResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The store request has no caller callback, so failures are only logged.
            Log.e(TAG, "Failed to store categories " + error.toString());
        }

        @Override
        public void onResponse(String response) {
            try {
                // The reply is a string body parsed as JSON, and its "status" of 200 marks
                // success.
                JSONObject reply = new JSONObject(response);
                int status = reply.getInt("status");
                if(status == 200) {
                    Log.d(TAG, "Stored categories");
                }
                else {
                    Log.e(TAG, "Failed to store categories status: " + status);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to store categories " + e.toString());
            }
        }
    }
}
