/*
 * Keeps the signed-in user's person record in three tiers: the in-memory mPerson, a one-table
 * SQLite cache, and the server's person endpoint. Loading checks memory first, then the table, and
 * only then issues an authenticated GET. A successful GET or PUT replaces mPerson, empties the
 * table and inserts the new record. Every request carries the stored auth token in an Auth-Token
 * header, is tagged with this controller so stop() can cancel it, and has its Volley cache entry
 * removed before it is queued. Each operation stores its listener in a field, so callbacks report
 * to the listener passed by the most recent call of that kind.
 */
package com.evvorix.couponclub.person;

import android.content.Context;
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
import com.android.volley.toolbox.StringRequest;
import com.evvorix.couponclub.ErrorLocalization;
import com.evvorix.couponclub.account.Account;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.CustomJsonObjectRequest;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonController {
    private static final String TAG = "PersonController";

    private Context mContext = null;
    /**
     * Stays null until loadPerson, getLoadedPerson or a 200 response fills it; clearData empties
     * only the table, not this field.
     */
    protected PersonModel mPerson = null; // In memory storage, filled from the server or by SqlPersonModel

// Database model, cache
    protected class SqlPersonModel {
        /**
         * Changing this number makes the helper drop and recreate the table, since both onUpgrade
         * and onDowngrade do so, which discards any cached person.
         */
        private static final int DATABASE_VERSION = 2;
        /**
         * Reused by getDatabase while it is still open; clear, insert and loadFromDatabase each
         * close it after use, so the next call opens it again through a new helper.
         */
        private SQLiteDatabase mDatabase = null;
        private static final String DATABASE_NAME = "person.db";
        private static final String TABLE_NAME = "person";

        private static final String ID             = "id"           ;
        private static final String ACCOUNT_ID     = "accountId"    ;
        private static final String FIRST_NAME     = "firstName"    ;
        private static final String INFIX          = "infix"        ;
        private static final String LAST_NAME      = "lastName"     ;
        private static final String EMAIL          = "email"        ;
        private static final String IBAN           = "IBAN"         ;
        private static final String AGE            = "age"          ;
        private static final String POSTALCODE     = "ppostalCode"  ;
        private static final String GENDER         = "gender"       ;

        /**
         * Every column is TEXT, age included: insert writes the int with String.valueOf and
         * loadFromDatabase parses it back with Integer.valueOf, so 34 becomes "34" and then 34
         * again. Only id is NOT NULL, and the schema does not limit the table to one row.
         */
        private static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        ID +          " TEXT NOT NULL, " +
                        ACCOUNT_ID +  " TEXT, " +
                        FIRST_NAME +  " TEXT, " +
                        INFIX +       " TEXT, " +
                        LAST_NAME +   " TEXT, " +
                        EMAIL +       " TEXT, " +
                        IBAN +        " TEXT, " +
                        AGE +         " TEXT, " +
                        POSTALCODE +  " TEXT, " +
                        GENDER +      " TEXT   " +
                        ");";


        /**
         * Deletes all rows, so the next loadFromDatabase returns false; mPerson itself is not
         * touched.
         */
        protected  void clear() {
            SQLiteDatabase db = getDatabase(mContext);
            String deleteSQL = "DELETE FROM " + TABLE_NAME;
            db.execSQL(deleteSQL);
            db.close();
        }

        /**
         * Appends one row without removing earlier ones, so callers run clear first to keep a
         * single cached person. bindString throws IllegalArgumentException on a null value, so
         * every String field of person must be set; the response parsers use optString with
         * empty-string fallbacks, which never yields null.
         */
        protected void insert(final PersonModel person) {
            SQLiteDatabase db = getDatabase(mContext);
            SQLiteStatement insertSQLiteStatment = db.compileStatement("INSERT INTO " + TABLE_NAME + " (" +
                    ID +          ", " +
                    ACCOUNT_ID +  ", " +
                    FIRST_NAME +  ", " +
                    INFIX +       ", " +
                    LAST_NAME +   ", " +
                    EMAIL +       ", " +
                    IBAN +        ", " +
                    AGE +         ", " +
                    POSTALCODE +  ", " +
                    GENDER +
                    ") " +
                    "VALUES (" +
                    "?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                    ")");
            // The transaction is marked successful only after the statement has run and been
            // closed, and endTransaction then commits the row.
            db.beginTransaction();
            insertSQLiteStatment.bindString(1, person.id);
            insertSQLiteStatment.bindString(2, person.accountId);
            insertSQLiteStatment.bindString(3, person.firstName);
            insertSQLiteStatment.bindString(4, person.infix);
            insertSQLiteStatment.bindString(5, person.lastName);
            insertSQLiteStatment.bindString(6, person.email);
            insertSQLiteStatment.bindString(7, person.IBAN);
            insertSQLiteStatment.bindString(8, String.valueOf(person.age));
            insertSQLiteStatment.bindString(9, person.postalCode);
            insertSQLiteStatment.bindString(10, person.gender);

            insertSQLiteStatment.executeInsert();
            insertSQLiteStatment.clearBindings();
            insertSQLiteStatment.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }

        /**
         * Fills mPerson from the cached table. Returns true when at least one row exists and false
         * when the table is empty. With several rows an error is logged, and the loop leaves the
         * last row's values in mPerson.
         */
        public boolean loadFromDatabase() {

            boolean retVal;

            SQLiteDatabase db = getDatabase(mContext);

            Cursor cursor = db.query(TABLE_NAME, new String[]{ID, ACCOUNT_ID, FIRST_NAME, INFIX, LAST_NAME, EMAIL, IBAN, AGE, POSTALCODE, GENDER}, null, null, null, null,null);

            if (cursor == null || cursor.getCount() == 0) {
                cursor.close();
                db.close();
                retVal = false;
            } else {
                mPerson = new PersonModel();

                if (cursor.getCount() > 1)
                {
                    Log.e(TAG, "Multiple persons found in local database?!");
                }

                // Column indexes are looked up once, before the loop, and reused for each row.
                int id            = cursor.getColumnIndex(ID);
                int accountId     = cursor.getColumnIndex(ACCOUNT_ID);
                int firstName     = cursor.getColumnIndex(FIRST_NAME);
                int infix         = cursor.getColumnIndex(INFIX);
                int lastName      = cursor.getColumnIndex(LAST_NAME);
                int email         = cursor.getColumnIndex(EMAIL);
                int ibanIndex     = cursor.getColumnIndex(IBAN);
                int age           = cursor.getColumnIndex(AGE);
                int postalCode    = cursor.getColumnIndex(POSTALCODE);
                int gender        = cursor.getColumnIndex(GENDER);

                if (cursor.moveToFirst()) {
                    do {
                        mPerson = new PersonModel();

                        mPerson.id         = cursor.getString(id)        ;
                        mPerson.accountId  = cursor.getString(accountId) ;
                        mPerson.firstName  = cursor.getString(firstName) ;
                        mPerson.infix      = cursor.getString(infix)     ;
                        mPerson.lastName   = cursor.getString(lastName)  ;
                        mPerson.email      = cursor.getString(email)     ;
                        mPerson.IBAN       = cursor.getString(ibanIndex) ;
                        // Integer.valueOf throws NumberFormatException if the stored text is not
                        // an integer; rows written by insert hold String.valueOf of an int.
                        mPerson.age        = Integer.valueOf(cursor.getString(age))       ;
                        mPerson.postalCode = cursor.getString(postalCode);
                        mPerson.gender     = cursor.getString(gender)    ;
                    } while(cursor.moveToNext());
                }

                cursor.close();
                db.close();
                retVal = true;
            }
            return retVal;
        }

        /**
         * Synchronized so concurrent callers share one open handle instead of each creating a
         * helper. Returns the writable database, and on first use the helper creates person.db
         * through onCreate.
         */
        public synchronized SQLiteDatabase getDatabase(Context context)
        {
            if (mDatabase == null || !mDatabase.isOpen())
            {
                DatabaseHelper helper = new DatabaseHelper(context);
                mDatabase = helper.getWritableDatabase();
                if (mDatabase != null)
                    mDatabase.setLockingEnabled(true);
            }

            return mDatabase;
        }

        /**
         * Ties the database file and version to the table: onCreate runs TABLE_CREATE for a new
         * file, and any version change in either direction drops the table and recreates it empty.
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
    /**
     * Created once in the constructor and kept for the controller's lifetime.
     */
    private SqlPersonModel mSqlPersonModel = null;


    /**
     * Reports the outcome of loadPerson; onFailed receives a message that has already passed
     * through ErrorLocalization.
     */
    public interface PersonControllerListener {
        void onCompleted();
        void onFailed(String errorMessage);
    }
    private PersonControllerListener mPersonListener = null;

    /**
     * Same shape as PersonControllerListener but held in its own field, so a pending update does
     * not report to a load's listener.
     */
    public interface UpdatePersonControllerListener {
        void onCompleted();
        void onFailed(String errorMessage);
    }
    private UpdatePersonControllerListener mUpdatePersonListener = null;

    /**
     * Reports the outcome of updateIBAN; an HTTP 400 from the server arrives as the localized
     * "Invalid Password" key.
     */
    public interface UpdateIBANListener {
        void onCompleted();
        void onFailed(String errorMessage);
    }
    private UpdateIBANListener mUpdateIBANListener = null;


    /**
     * Starts with no person in memory; nothing is read from the database until loadPerson or
     * getLoadedPerson runs.
     */
    public PersonController(Context context) {
        mContext = context;
        mPerson = null;
        mSqlPersonModel = new SqlPersonModel();
    }

    /**
     * Cancels every queued or running request tagged with this controller, which covers all three
     * request kinds. Volley delivers no callback for a cancelled request, so no listener is told.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Empties only the SQLite cache; mPerson stays set, so a later loadPerson still completes from
     * memory.
     */
    public void clearData() {
        mSqlPersonModel.clear();
    }

// Load
    public void loadPerson(PersonControllerListener listener)
    {
        // Kept in a field because the network path reports through PersonResponseListener, which
        // reads it later.
        mPersonListener = listener;

        if (mPerson == null) // If mPerson is not loaded, check if it's in the database
        {
            if (!mSqlPersonModel.loadFromDatabase())
            {
                // API_URL is used as a format string filled with API_VERSION before the path is
                // appended. On this path the listener is called asynchronously, while in the two
                // cache branches it is called before loadPerson returns.
                loadDataFromUrl(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION()) + "/person");
            }
            else
            {
                mPersonListener.onCompleted();
            }
        }
        else
        {
            mPersonListener.onCompleted();
        }
    }

    /**
     * Returns mPerson from memory or, failing that, from the table, and null when neither has one.
     * It never goes to the network, and the login check only logs.
     */
    public PersonModel getLoadedPerson() { // loadPerson must have already been called and succesfully loaded

        if (!Account.isLoggedIn(mContext))
        {
            Log.e(TAG, "Trying to get a person object while the user is not logged in");
        }

        if (mPerson == null) // If mPerson is not loaded, check if it's in the database
        {
            if (!mSqlPersonModel.loadFromDatabase())
            {
                Log.e(TAG, "Trying to get a person from local database, but person is not loaded");
            }
        }

        return mPerson;

    }

    /**
     * Queues an authenticated GET. The token is read once here, so a later token change does not
     * alter this request's header.
     */
    protected void loadDataFromUrl(String url) {

        final String authToken = Account.getAuthToken(mContext);

        PersonResponseListener personResposeListener = new PersonResponseListener();

        // One PersonResponseListener object serves as both the success listener and the error
        // listener.
        CustomJsonObjectRequest rq = new CustomJsonObjectRequest (Request.Method.GET, url, null, personResposeListener, personResposeListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Auth-Token", authToken);
                return headers;
            }
        };

        // stop() matches this tag when cancelling.
        rq.setTag(this);

        RequestManager.getRequestQueue(mContext).getCache().remove(rq.getCacheKey()); // No caching
        RequestManager.getRequestQueue(mContext).add(rq);

    }

    /**
     * Handles the GET reply; both paths report to mPersonListener.
     */
    protected class PersonResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mPersonListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {

                int status = response.getInt("status");

                // The status field inside the JSON body decides success, separately from the HTTP
                // code Volley already accepted.
                if (status == 200) {
                    // The table is emptied before the result is parsed, so a reply whose person is
                    // malformed leaves the cache empty while mPerson keeps its previous value.
                    clearData();
                    JSONObject result = response.getJSONObject("result");
                    JSONObject person = result.getJSONObject("person");


                    mPerson = new PersonModel();
                    mPerson.id =         person.optString("id", "");
                    mPerson.accountId =  person.optString("accountId", "");
                    mPerson.firstName =  person.optString("firstName", "");
                    mPerson.infix =      person.optString("infix", "");
                    mPerson.lastName =   person.optString("lastName", "");
                    mPerson.email =      person.optString("email", "");
                    mPerson.IBAN =       person.optString("IBAN", "");
                    // Missing keys become empty strings and an age of 0.
                    mPerson.age =        person.optInt("age", 0);
                    mPerson.postalCode = person.optString("postalCode", "");
                    mPerson.gender =     person.optString("gender", "");


                    // Written only after all fields are set and before the listener runs, so
                    // onCompleted sees both memory and table updated.
                    storeResults();

                    mPersonListener.onCompleted();
                } else {

                    Log.e(TAG, response.getString("message"));
                    mPersonListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                // A person value of false makes getJSONObject throw with exactly this message, and
                // that case logs the user out. Every JSONException, including this one, reports
                // the ConnectionError message.
                if (e.getMessage().equals("Value false at person of type java.lang.Boolean cannot be converted to JSONObject"))
                {
                    Account.logout(mContext);
                }
                mPersonListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

// Update
    public void updatePerson(final PersonModel person, UpdatePersonControllerListener listener ) {

        // Only these fields are sent; id, accountId and IBAN are not part of the body, and the
        // IBAN is changed through updateIBAN instead.
        JSONObject personBody = new JSONObject();
        mUpdatePersonListener = listener;

        try{
            personBody.put("firstName",  person.firstName);
            // infix must not be null; an empty infix is left out of the body.
            if ((person.infix.length()) > 0)
            {
                personBody.put("infix",      person.infix);
            }
            personBody.put("lastName",   person.lastName);
            personBody.put("email",      person.email);
            personBody.put("age",        person.age);
            personBody.put("postalCode", person.postalCode);
            personBody.put("gender",     person.gender);

        } catch (JSONException e) {
            // A JSONException is only printed, and the request is still sent with whatever was put
            // before it.
            e.printStackTrace();
        }


        final String authToken = Account.getAuthToken(mContext);

        // Uri.Builder appends "person" as an encoded path segment after the formatted base URL.
        Uri.Builder url = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        url.appendPath("person");

        UpdatePersonResponseListener resposeListener = new UpdatePersonResponseListener ();

        // The JSON body travels as one form parameter named person, because Volley encodes
        // getParams as the body of the PUT.
        StringRequest rq = new StringRequest(Request.Method.PUT, url.toString(), resposeListener, resposeListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("person", personBody.toString());
                return params;
            }
        };

        rq.setTag(this);

        RequestManager.getRequestQueue(mContext).getCache().remove(rq.getCacheKey()); // No caching
        RequestManager.getRequestQueue(mContext).add(rq);


    }

    /**
     * Parses the PUT reply itself because StringRequest delivers raw text.
     */
    protected class UpdatePersonResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            mUpdatePersonListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {

                JSONObject jres = new JSONObject(response);
                int status = jres.getInt("status");

                // On status 200 the server's copy of the person, not the submitted one, becomes
                // mPerson and the cached row.
                if (status == 200) {

                    JSONObject result = jres.getJSONObject("result");
                    JSONObject person = result.getJSONObject("person");


                    mPerson = new PersonModel();
                    mPerson.id =         person.optString("id", "");
                    mPerson.accountId =  person.optString("accountId", "");
                    mPerson.firstName =  person.optString("firstName", "");
                    mPerson.infix =      person.optString("infix", "");
                    mPerson.lastName =   person.optString("lastName", "");
                    mPerson.email =      person.optString("email", "");
                    mPerson.IBAN =       person.optString("IBAN", "");
                    mPerson.age =        person.optInt("age", 0);
                    mPerson.postalCode = person.optString("postalCode", "");
                    mPerson.gender =     person.optString("gender", "");


                    // The returned person replaces the cached one; the table is cleared first, as
                    // in the load path.
                    clearData();
                    storeResults();

                    mUpdatePersonListener.onCompleted();

                } else {
                    Log.e(TAG, jres.getString("message"));
                    mUpdatePersonListener.onFailed(ErrorLocalization.localize(mContext, jres.getString("message")));
                }
            } catch (JSONException e) {
                Log.d(TAG, "JSONException " + e.getMessage());
                // A malformed reply is reported with the localization of an empty key.
                mUpdatePersonListener.onFailed(ErrorLocalization.localize(mContext, ""));
            }
        }
    }

    /**
     * Sends the new IBAN together with the password hash as form parameters in a PUT to
     * person/iban; the hash is passed through exactly as given.
     */
    public void updateIBAN(final String passwordHash, final String IBAN, UpdateIBANListener listener) {

        mUpdateIBANListener = listener;

        final String authToken = Account.getAuthToken(mContext);

        Uri.Builder url = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        url.appendPath("person");
        url.appendPath("iban");

        UpdateIBANResponseListener updateIBANresponseListener = new UpdateIBANResponseListener ();

        StringRequest rq = new StringRequest(Request.Method.PUT, url.toString(), updateIBANresponseListener, updateIBANresponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                // Uppercased with Locale.ROOT so the result does not depend on the device
                // language, e.g. "ab12" becomes "AB12".
                params.put("IBAN", IBAN.toUpperCase(Locale.ROOT));
                params.put("passwordHash", passwordHash);
                return params;
            }
        };

        rq.setTag(this);

        RequestManager.getRequestQueue(mContext).getCache().remove(rq.getCacheKey()); // No caching
        RequestManager.getRequestQueue(mContext).add(rq);


    }
    /**
     * Only the status is checked; a success does not change mPerson or the cached row, which keep
     * the previous IBAN until a later server reply replaces them.
     */
    protected class UpdateIBANResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {

            // Volley routes HTTP 400 here rather than to onResponse. This controller treats that
            // code as a rejected password, and any other failure goes through the generic parser.
            if (error.networkResponse != null && error.networkResponse.statusCode == 400) // Wrong password
            {
                mUpdateIBANListener.onFailed(ErrorLocalization.localize(mContext, "Invalid Password"));
            }
            else
            {
                mUpdateIBANListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }

        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.getInt("status") == 200) {
                    mUpdateIBANListener.onCompleted();
                }
                else
                {
                    // A non-200 body status gives the localization of an empty key, unlike the
                    // person replies, which pass on the server message.
                    mUpdateIBANListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            } catch (JSONException e) {
                mUpdateIBANListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }
        }
    }

    // Save results local
    protected void storeResults() {
        // Appends mPerson as a row; callers clear the table first so that it holds one record.
        mSqlPersonModel.insert(mPerson);
    }

}
