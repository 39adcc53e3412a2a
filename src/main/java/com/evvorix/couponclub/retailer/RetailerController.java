/*
 * Manages the retailer list and the user's chosen retailers. loadRetailers fetches the list from
 * the API through Volley. On a 200 status, the response listener empties the local SQLite table,
 * writes each retailer into it, and then tells the caller through LoadListInterface. getRetailer
 * and getRetailers read a static in-memory map, filled from the table when it is null or empty.
 * The chosen ids live separately in shared preferences as one semicolon-joined string: the add and
 * remove helpers edit it, and storeSelectedRetailers posts it to the API when the user is logged
 * in.
 */
package com.evvorix.couponclub.retailer;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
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

public class RetailerController {
    private static final String TAG = RetailerController.class.getSimpleName();

    /**
     * A static cache of retailers by id, shared by all instances. It is refilled from the table
     * only when null or empty, so a later download does not change it while it holds entries.
     */
    public static Map<String, RetailerModel> mRetailers;

    protected Context mContext;

    /**
     * Set by loadRetailers and read by the response listener. A second load before the first
     * answers replaces it, so both answers reach the newer listener.
     */
    private LoadListInterface mLoadListHandler;

    private static final String PREFS_NAME = "RetailerPrefs";
    /**
     * Key of the semicolon-joined id string, such as "3;17;42". An empty string means that nothing
     * is selected.
     */
    private static final String PREFS_SELECTED_RETAILERS = "SelectedRetailers";

    public interface LoadListInterface {
        void onLoaded();
        void onFailed(String message);
    }

    /**
     * Owns the retailer table. Each method opens the database through getDatabase and closes it
     * before returning, so the next call opens it again.
     */
    protected static class SqlRetailer {
        private static final int DATABASE_VERSION = 1;

        private static final String TABLE_NAME = "retailer";
        private static final String DATABASE_NAME = "retailer.db";

        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String IMAGE_URL = "imageUrl";
        private static final String NR_COUPONS = "nrCoupons";

        private static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        ID + " TEXT NOT NULL, " +
                        NAME + " TEXT, " +
                        IMAGE_URL + " TEXT, " +
                        NR_COUPONS + " INTEGER " +
                        " );";

        /**
         * This is an instance field, so each new SqlRetailer opens its own connection.
         */
        private SQLiteDatabase mDatabase = null;

        protected void clear(Context context) {
            SQLiteDatabase db =  getDatabase(context);

            String deleteSQL = "DELETE FROM " + TABLE_NAME;

            db.execSQL(deleteSQL);

            db.close();
        }

        protected void insert(Context context, RetailerModel retailer) {
            SQLiteDatabase db =  getDatabase(context);

            String replaceSQL = "REPLACE INTO " + TABLE_NAME + " (" +
                    ID + ", " +
                    NAME + ", " +
                    IMAGE_URL + ", " +
                    NR_COUPONS + " " +
                    ") VALUES (?, ?, ?, ?)";

            SQLiteStatement insertSQLiteStatement = db.compileStatement(replaceSQL);

            // The transaction wraps a single row, so each retailer is committed on its own.
            db.beginTransaction();

            insertSQLiteStatement.bindString(1, retailer.id);
            insertSQLiteStatement.bindString(2, retailer.name);
            insertSQLiteStatement.bindString(3, retailer.imageUrl);
            insertSQLiteStatement.bindLong(4, retailer.nrCoupons);

            insertSQLiteStatement.executeInsert();
            insertSQLiteStatement.clearBindings();
            insertSQLiteStatement.close();

            db.setTransactionSuccessful(); //commit your changes
            db.endTransaction();

            db.close();
        }

        public HashMap<String, RetailerModel> loadFromDatabase(Context context) {
            SQLiteDatabase db =  getDatabase(context);

            String [] columns = {
                    ID,
                    NAME,
                    IMAGE_URL,
                    NR_COUPONS
            };

            Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, null);

            HashMap<String, RetailerModel> retailers = new HashMap<String, RetailerModel>();
            if (cursor == null || cursor.getCount() == 0) {
                cursor.close();
                db.close();
            } else {
                // Rows are keyed by id, so when two rows share an id, the one read later replaces
                // the earlier in the map.
                if (cursor.moveToFirst()) {
                    do {
                        RetailerModel retailerModel = new RetailerModel();

                        retailerModel.id = cursor.getString(cursor.getColumnIndex(ID));
                        retailerModel.name = cursor.getString(cursor.getColumnIndex(NAME));
                        retailerModel.imageUrl = cursor.getString(cursor.getColumnIndex(IMAGE_URL));
                        // nrCoupons is stored as INTEGER, read as a long and narrowed back to int.
                        retailerModel.nrCoupons = (int) cursor.getLong(cursor.getColumnIndex(NR_COUPONS));

                        retailers.put(retailerModel.id, retailerModel);
                    } while (cursor.moveToNext());
                }

                cursor.close();
                db.close();
            }

            return retailers;
        }

        /**
         * Opens a new handle when none is cached or the cached one was closed by an earlier call.
         * It is synchronized, so two threads using the same instance do not both open one.
         */
        public synchronized SQLiteDatabase getDatabase(Context context) {
            if (mDatabase == null || !mDatabase.isOpen()) {
                DatabaseHelper helper = new DatabaseHelper(context);
                mDatabase = helper.getWritableDatabase();
            }

            return mDatabase;
        }

        /**
         * Version 1 creates the table. Any version change, up or down, drops the table and
         * recreates it empty, so cached retailers are gone until the next load.
         */
        protected class DatabaseHelper extends SQLiteOpenHelper {
            DatabaseHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }
        }
    }

    public RetailerController(Context context) {
        mContext = context;
    }

    /**
     * Cancels every queued request tagged with this controller, that is, its pending loadRetailers
     * calls. Volley then does not call their listeners.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void loadRetailers(LoadListInterface listener) {
        mLoadListHandler = listener;

        // API_URL is a format pattern that receives API_VERSION; "retailer" is then added as a
        // path segment.
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();

        uriBuilder.appendPath("retailer");

        LoadListResponseListener responseListener = new LoadListResponseListener();
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, uriBuilder.build().toString(), null, responseListener, responseListener);

        // This tag is what lets stop find and cancel the request.
        request.setTag(this);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    static public void addSelectedRetailer(Context context, String retailerId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String selectedRetailersId = prefs.getString(PREFS_SELECTED_RETAILERS,"");

        // compare whole ids, not substrings of the joined list
        if (!Arrays.asList(selectedRetailersId.split(";")).contains(retailerId)) {
            // An empty stored string splits into one empty element, so the first id is stored
            // alone rather than after a separator. For example, "12;7" plus "1" gives "12;7;1",
            // and adding "7" again changes nothing.
            if (selectedRetailersId.length() == 0) {
                selectedRetailersId = retailerId;
            } else {
                selectedRetailersId += ";" + retailerId;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_SELECTED_RETAILERS, selectedRetailersId);

            // commit writes synchronously and returns false on failure. A failure is only logged;
            // the caller is not told.
            if (!editor.commit()) {
                Log.e(TAG, "Failed to store retailer preferences");
            }
        }
    }

    static public void removeSelectedRetailer(Context context, String retailerId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String selectedRetailersId = prefs.getString(PREFS_SELECTED_RETAILERS,"");

        // The substring test only decides whether to rewrite, while the loop compares whole ids.
        // Removing "1" from "12;7" keeps both entries, and removing "7" from "12;7;1" stores
        // "12;1".
        if (selectedRetailersId.contains(retailerId)) {
            String[] retailerIdList = selectedRetailersId.split(";");
            String newSelectedRetailersId = "";

            for (String selectedRetailerId : retailerIdList) {
                if (!selectedRetailerId.equals(retailerId)) {
                    if (newSelectedRetailersId.length() == 0) {
                        newSelectedRetailersId = selectedRetailerId;
                    } else {
                        newSelectedRetailersId += ";" + selectedRetailerId;
                    }
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_SELECTED_RETAILERS, newSelectedRetailersId);

            if (!editor.commit()) {
                Log.e(TAG, "Failed to store retailer preferences");
            }
        }
    }

    static public ArrayList<String> getSelectedRetailerIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String selectedRetailersId = prefs.getString(PREFS_SELECTED_RETAILERS,"");

        ArrayList<String> retailerList = new ArrayList<String>();

        // This guard is needed because splitting an empty string yields one empty element, which
        // would come back as a blank id.
        if (selectedRetailersId.length() != 0) {
            String[] retailerIdList = selectedRetailersId.split(";");

            for (String retailerId : retailerIdList) {
                retailerList.add(retailerId);
            }
        }

        return retailerList;
    }

    /**
     * Posts the locally stored selection to the API, and does nothing when the user is not logged
     * in. StoreRetailerResponseListener only logs the result.
     */
    static public void storeSelectedRetailers(final Context context) {
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(context).API_URL(), Config.getInstance(context).API_VERSION())).buildUpon();

        uriBuilder.appendPath("retailer");

        if (SXAuth.isLoggedIn(context)) {
            // The array is built before the request, so the ids are fixed now rather than when
            // Volley later asks for the body.
            final JSONArray retailerIdArray = new JSONArray();

            ArrayList<String> selectedRetailerIds = RetailerController.getSelectedRetailerIds(context);

            for (String retailerId : selectedRetailerIds) {
                retailerIdArray.put(retailerId);
            }

            final RetailerController.StoreRetailerResponseListener responseListener = new RetailerController.StoreRetailerResponseListener();
            CustomStringRequest request = new CustomStringRequest(Request.Method.POST, uriBuilder.build().toString(), responseListener, responseListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The auth token is read at the moment Volley builds the headers.
                    params.put("Auth-Token", Account.getAuthToken(context));
                    return params;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();

                    // The ids go in one form field holding the text of a JSON array, for example
                    // ["12","1"] for the stored string "12;1".
                    params.put("retailerIdList", retailerIdArray.toString());

                    return params;
                }
            };

            RequestManager.getRequestQueue(context).add(request);
        }
    }

    /**
     * Returns null for an unknown id or when the table is empty.
     */
    public static RetailerModel getRetailer(Context context, String id) {
        if (mRetailers == null || mRetailers.isEmpty()) {
            SqlRetailer sqlRetailer = new SqlRetailer();

            mRetailers = sqlRetailer.loadFromDatabase(context);
        }

        return mRetailers.get(id);
    }

    public static ArrayList<RetailerModel> getRetailers(Context context) {
        if (mRetailers == null || mRetailers.isEmpty()) {
            SqlRetailer sqlRetailer = new SqlRetailer();

            mRetailers = sqlRetailer.loadFromDatabase(context);
        }

        // Returns a new list, so callers can change it without touching the cache. The order
        // follows the HashMap, not the table.
        return new ArrayList<RetailerModel>(mRetailers.values());
    }

    /**
     * An inner class, so it reaches mContext and mLoadListHandler of the controller that made the
     * request.
     */
    protected class LoadListResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley errors are parsed into a message and localized before they reach the caller.
            mLoadListHandler.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");

                // The HTTP call can succeed while the body's status reports failure. A status
                // other than 200 passes the body's message to onFailed.
                if (status == 200) {
                    JSONObject result = response.getJSONObject("result");

                    JSONArray retailerArray = result.getJSONArray("retailers");

                    SqlRetailer sqlRetailers = new SqlRetailer();

                    // The table is cleared before parsing. A JSON error partway through therefore
                    // leaves it holding only the retailers parsed so far, and onFailed gets the
                    // localized fatal message.
                    sqlRetailers.clear(mContext);

                    for (int i = 0; i < retailerArray.length(); i++) {
                        JSONObject retailerObject = retailerArray.getJSONObject(i);
                        RetailerModel retailer = new RetailerModel();

                        retailer.id = retailerObject.getString("id");
                        retailer.name = retailerObject.getString("name");
                        retailer.imageUrl = retailerObject.getString("imageUrl");
                        retailer.nrCoupons = retailerObject.getInt("nrCoupons");

                        sqlRetailers.insert(mContext, retailer);
                    }

                    // Only the table is refreshed here; mRetailers keeps whatever entries it
                    // already had.
                    mLoadListHandler.onLoaded();

                } else {
                    String message = response.getString("message");

                    mLoadListHandler.onFailed(ErrorLocalization.localize(mContext, message));
                }
            } catch (JSONException e) {
                mLoadListHandler.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }

    /**
     * Static, because storeSelectedRetailers is static. It has no caller to notify, so it only
     * logs.
     */
    static protected class StoreRetailerResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Failed to store retailers " + error.toString());
        }

        @Override
        public void onResponse(String response) {
            try {
                // This request returns text, so the body is parsed here; a malformed body is
                // logged just like a failed status.
                JSONObject responseObj = new JSONObject(response);

                int status = responseObj.getInt("status");
                if (status != 200) {
                    Log.e(TAG, "Failed to store retailers status: " + status);
                } else {
                    Log.d(TAG, "Stored retailers");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to store retailers " + e.toString());
            }
        }
    }
}
