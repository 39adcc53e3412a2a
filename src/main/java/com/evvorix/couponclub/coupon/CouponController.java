/*
 * Client side of the coupon REST API, plus two local stores: SharedPreferences holds sent receipts
 * and a sync timestamp, and a SQLite table holds per-coupon user state. Each request method builds
 * a URL from the configured API base and version, adds the Auth-Token header (couponViewed is the
 * one exception), tags the request with this instance's random tag and queues it on the shared
 * Volley queue. The matching inner response listener parses the reply and calls back the listener
 * that the request method stored in a field. User-state sync is incremental: getUserState sends
 * the stored timestamp; the response listener compares new states with stored rows to set
 * notification flags, saves the new timestamp and writes the rows. Several error handlers reset
 * that timestamp to 0 on HTTP 409, so the next sync carries no lower bound.
 */
package com.evvorix.couponclub.coupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.couponclub.ErrorLocalization;
import com.evvorix.couponclub.Utils.CameraUtils;
import com.evvorix.couponclub.question.CouponQuestionAnswerModel;
import com.evvorix.couponclub.question.CouponQuestionModel;
import com.evvorix.couponclub.receipt.ReceiptModel;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.CustomJsonObjectRequest;
import com.evvorix.stdlib.CustomStringRequest;
import com.evvorix.stdlib.MultiPartRequest;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps one listener field per request kind, and starting a request replaces the
 * listener for its kind. If two requests of the same kind are in flight, both replies reach the
 * listener set by the later call.
 */
public class CouponController {

    private static final String TAG = "CouponController";
    /**
     * SharedPreferences file shared by the static receipt methods and the instance timestamp
     * methods; all of them open it in private mode.
     */
    public static final String PREFS_NAME = "coupons";
    /**
     * Key of the string set that lists the normalized receipt keys; each listed key K has
     * companion entries NAME_K, URI_LIST_K and TIMESTAMP_K.
     */
    public static final String PREFS_KEY_RECEIPTS = "receipts";
    /**
     * The value under this key is stored as a string, not an int, and getTimestamp parses it with
     * Integer.parseInt. Anything written here must therefore be a decimal integer string.
     */
    public static final String PREFS_KEY_TIMESTAMP = "timestamp";

    /**
     * Used for SharedPreferences, the Volley request queue and the SQLite helper, so it must stay
     * valid for as long as requests can still deliver replies.
     */
    protected Context mContext;
    /**
     * Random per-instance tag set on every queued request, so stop() cancels only this
     * controller's requests and leaves other users of the shared queue untouched.
     */
    protected String mRequestTag;
    /**
     * Each listener field is set by the request method of the same kind and read by the matching
     * inner response listener. No code sets them back to null, so a late reply still reaches the
     * last listener assigned.
     */
    protected GetCouponsListener mGetCouponsListener;
    protected GetCouponListener mGetCouponListener;
    protected DeleteCouponListener mDeleteCouponListener;
    protected GetCouponsUserStateListener mCouponsUserStateListener;
    protected GetCouponBarcodeListener mBarcodeListener;
    protected PostReceiptListener mPostReceiptListener;
    protected PostQuestionReservationListener mPostQuestionReservationListener;
    protected DeleteQuestionReservationListener mDeleteQuestionReservationListener;
    protected GetQuestionListener mQuestionListener;
    protected QuestionAnswerListener mQuestionAnswerListener;
    protected PostReviewReservationListener mPostReviewReservationListener;
    protected DeleteReviewReservationListener mDeleteReviewReservationListener;
    protected ReviewListener mReviewListener;
    protected CouponViewedListener mCouponViewedListener;
    /**
     * Receipt upload in flight, set by sendReceipts and set to null only by
     * PostReceiptResponseListener.onResponse. After a failed upload it still refers to the failed
     * request.
     */
    @Nullable Request<?> mActiveUpload;

    public CouponController(Context context) {
        mContext = context;
        // A fresh UUID per instance keeps tags of separate controllers distinct on the shared
        // queue.
        mRequestTag = UUID.randomUUID().toString();
    }

    /**
     * Compares object identity with the stored upload; the tag argument is not consulted. A
     * request matches only if it is the exact object sendReceipts queued and no successful reply
     * has cleared the field since.
     */
    public boolean isActiveUploadRequest(Object tag, Request<?> request) {
        return (mActiveUpload == request);
    }

    public String getRequestTag() {
        return mRequestTag;
    }

    /**
     * Cancels every queued or running request with this instance's tag. Volley does not deliver
     * responses for cancelled requests, so none of this controller's listeners are called for
     * them.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(mRequestTag);
    }

    /**
     * Plain group listing: no groupId and no filter lists are passed on.
     */
    public void getCoupons(String group, String _after, Integer _limit, GetCouponsListener listener) {
        _getCoupons(group, _after, _limit, null, null, null, listener);
    }

    /**
     * group is fixed to "filter", the only value for which _getCoupons adds retailerIdList and
     * categoryIdList to the query.
     */
    public void getCouponsFiltered(String _after, Integer _limit, ArrayList<String> retailerIdList, ArrayList<String> categoryIdList, GetCouponsListener listener) {
        _getCoupons("filter", _after, _limit, null, retailerIdList, categoryIdList, listener);
    }

    /**
     * groupId reaches the query only when group is exactly "group"; with any other group it is not
     * sent.
     */
    public void getCoupons(String group, String _after, Integer _limit, String groupId, GetCouponsListener listener) {
        _getCoupons(group, _after, _limit, groupId, null, null, listener);
    }

    /**
     * Shared worker for the three getCoupons variants. group must be non-null because equals is
     * called on it. Optional values are added only when non-null, and filter lists only when
     * non-empty. Example: group "filter", _after "abc", _limit 20, retailers [r1, r2] and no
     * categories give group=filter&_after=abc&_limit=20&retailerIdList=["r1","r2"], with the
     * builder URL-encoding the JSON text.
     */
    protected void _getCoupons(String group, String _after, Integer _limit, String groupId, ArrayList<String> retailerIdList, ArrayList<String> categoryIdList, GetCouponsListener listener) {
        // The listener is stored before the request is queued, so it is already in place when
        // Volley delivers the reply on a later callback.
        mGetCouponsListener = listener;

        // The configured API_URL is a format template into which API_VERSION is substituted; the
        // path segments and query parameters are appended to the result.
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");

        uriBuilder.appendQueryParameter("group", group);
        if(group.equals("group") && groupId != null) {
            uriBuilder.appendQueryParameter("groupId", groupId);
        }
        if(_after != null) {
            uriBuilder.appendQueryParameter("_after", _after);
        }
        if(_limit != null) {
            uriBuilder.appendQueryParameter("_limit", String.valueOf(_limit));
        }
        if(group.equals("filter")) {

            // Each list is sent as one JSON array string rather than as repeated parameters. An
            // empty or null list adds nothing to the query.
            if(retailerIdList != null && retailerIdList.size() != 0) {
                JSONArray retailerJSONArray = new JSONArray();
                for(String retailerId : retailerIdList) {
                    retailerJSONArray.put(retailerId);
                }
                uriBuilder.appendQueryParameter("retailerIdList", retailerJSONArray.toString());

            }

            if(categoryIdList != null && categoryIdList.size() != 0) {
                JSONArray categoryJSONArray = new JSONArray();
                for(String categoryId : categoryIdList) {
                    categoryJSONArray.put(categoryId);
                }
                uriBuilder.appendQueryParameter("categoryIdList", categoryJSONArray.toString());
            }
        }

        // The token is read once here and captured by the anonymous request, so getHeaders sends
        // the token that was current when this method ran.
        final String authToken = SXAuth.getAuthToken(mContext);

        // One object serves as both the success listener and the error listener of this request.
        final GetCouponsResponseListener responseListener = new GetCouponsResponseListener();
        CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(Request.Method.GET, uriBuilder.build().toString(), null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

        };

        // The tag is what lets stop() cancel this request. Unlike getCoupon, no cache entry is
        // removed before queuing.
        getRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).add(getRequest);

    }

    /**
     * GET of coupon/<id>; the reply's result.coupon object is parsed by GetCouponResponseListener
     * with parseCoupon.
     */
    public void getCoupon(String couponId, GetCouponListener listener) {
        mGetCouponListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);

        final String authToken = SXAuth.getAuthToken(mContext);

        final GetCouponResponseListener responseListener = new GetCouponResponseListener();
        CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(Request.Method.GET, uriBuilder.build().toString(), null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }
        };

        getRequest.setTag(mRequestTag);
        // Removing any cached response for this URL before queuing keeps the queue from answering
        // with a stored copy of the coupon.
        RequestManager.getRequestQueue(mContext).getCache().remove(getRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(getRequest);

    }

    /**
     * DELETE of coupon/<id>. A 409 reply also resets the sync timestamp, in
     * DeleteCouponResponseListener.
     */
    public void deleteCoupon(String couponId, DeleteCouponListener listener) {
        mDeleteCouponListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);

        final String authToken = SXAuth.getAuthToken(mContext);

        final DeleteCouponResponseListener responseListener = new DeleteCouponResponseListener();
        CustomJsonObjectRequest deleteRequest = new CustomJsonObjectRequest(Request.Method.DELETE, uriBuilder.build().toString(), null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }
        };

        deleteRequest.setTag(mRequestTag);
        // The cache entry is dropped first, so a previously cached reply for this URL is not
        // reused.
        RequestManager.getRequestQueue(mContext).getCache().remove(deleteRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(deleteRequest);

    }

    /**
     * Incremental sync. A positive stored timestamp is sent as "from"; 0, which is both the
     * default and the value removeTimeStamp writes, leaves the parameter out. The response
     * listener saves the new timestamp and the rows.
     */
    public void getUserState(GetCouponsUserStateListener listener) {
        mCouponsUserStateListener = listener;

        int timestamp = getTimestamp();

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath("userstate");
        // A negative stored value is also left out, because only values above zero are sent.
        if(timestamp > 0) {
            uriBuilder.appendQueryParameter("from", String.valueOf(timestamp));
        }

        final String authToken = SXAuth.getAuthToken(mContext);

        final GetCouponsUserStateResponseListener responseListener = new GetCouponsUserStateResponseListener();
        CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(Request.Method.GET, uriBuilder.build().toString(), null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

        };

        getRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).add(getRequest);

    }

    /**
     * PUT to coupon/<id>/barcode. couponId appears in the path and again, together with the
     * barcode, in the form body supplied by getParams. A 412 reply is routed to onError, not
     * onFailed.
     */
    public void scanBarcode(String barcode, String couponId, GetCouponBarcodeListener listener) {
        mBarcodeListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("barcode");

        final String authToken = SXAuth.getAuthToken(mContext);

        final GetBarcodeResponseListener responseListener = new GetBarcodeResponseListener();
        // CustomStringRequest delivers the raw body as a String; GetBarcodeResponseListener parses
        // it as JSON itself.
        CustomStringRequest putRequest = new CustomStringRequest(Request.Method.PUT, uriBuilder.toString(), responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            // getParams supplies the form fields of the PUT body. It reads the method parameters
            // captured by the anonymous class.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("couponId", couponId);
                params.put("barcode", barcode);
                return params;
            }

        };

        putRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).getCache().remove(putRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(putRequest);

    }

    /**
     * Saves a sent receipt under a key derived from its name: the name is uppercased and every
     * character outside A-Z and 0-9 is removed. Example: "My receipt 2" gives key MYRECEIPT2 and
     * entries NAME_MYRECEIPT2, URI_LIST_MYRECEIPT2 and TIMESTAMP_MYRECEIPT2. Names that normalize
     * to the same key, such as "my-receipt" and "My Receipt", share one slot, and the later call
     * overwrites the earlier name, URIs and timestamp. receipt.name, uriList and created must be
     * non-null.
     */
    public static void storeSendReceipts(Context context, ReceiptModel receipt) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // The set returned by getStringSet is copied into a new set rather than changed in place,
        // because SharedPreferences requires that returned sets not be modified.
        Set<String> receiptsPrefNameList = settings.getStringSet(PREFS_KEY_RECEIPTS, new HashSet<String>());
        Set<String> newReceiptsPrefNameList = new HashSet<>();

        // Locale.US keeps the uppercasing independent of the device language before the character
        // filter runs.
        String newPrefsKey = receipt.name.toUpperCase(Locale.US).replaceAll("[^a-zA-Z0-9]", "");
        String newPrefsKeyName = "NAME_" + newPrefsKey;
        String newPrefsKeyUriList = "URI_LIST_" + newPrefsKey;
        String newPrefsKeyTimestamp = "TIMESTAMP_" + newPrefsKey;

        for(String receiptPrefName : receiptsPrefNameList) {
            newReceiptsPrefNameList.add(receiptPrefName);
        }
        if(!newReceiptsPrefNameList.contains(newPrefsKey)) {
            newReceiptsPrefNameList.add(newPrefsKey);
        }

        // URIs are stored as strings in a set, so duplicates collapse and order is lost;
        // retrieveSendReceipts sorts them again when it reads them.
        Set<String> uriSet = new HashSet<>();
        for(Uri uri : receipt.uriList) {
            uriSet.add(uri.toString());
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(PREFS_KEY_RECEIPTS, newReceiptsPrefNameList);
        editor.putString(newPrefsKeyName, receipt.name);
        editor.putStringSet(newPrefsKeyUriList, uriSet);
        editor.putLong(newPrefsKeyTimestamp, receipt.created.getTime());
        // commit writes synchronously on the calling thread and returns once the change is stored.
        editor.commit();

    }

    /**
     * Rebuilds receipts from the keys listed under PREFS_KEY_RECEIPTS and keeps only receipts
     * whose every URI can still be opened through the ContentResolver. A receipt with any
     * unopenable URI is dropped: its three entries are removed and its key is left out of the
     * rewritten key set, so later calls no longer see it. The result is sorted newest first. A
     * missing timestamp yields the epoch date, which sorts last.
     */
    public static ArrayList<ReceiptModel> retrieveSendReceipts(Context context) {

        ArrayList<ReceiptModel> receiptList = new ArrayList<>();

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> receiptsPrefsNameList = settings.getStringSet(PREFS_KEY_RECEIPTS, new HashSet<String>());
        // Collects the keys that survive the check; this set replaces the stored key list at the
        // end.
        HashSet<String> newReceiptPrefsNameList = new HashSet<>();

        // One editor is shared by the whole loop, so removals made in the loop and the final
        // key-set write go through the same pending edit.
        SharedPreferences.Editor editor = settings.edit();

        for(String receiptPrefName : receiptsPrefsNameList) {

            String newPrefsKeyName = "NAME_" + receiptPrefName;
            String newPrefsKeyUriList = "URI_LIST_" + receiptPrefName;
            String newPrefsKeyTimestamp = "TIMESTAMP_" + receiptPrefName;

            ReceiptModel receipt = new ReceiptModel();

            // When NAME_ is missing, the field keeps the value ReceiptModel gives it on
            // construction.
            receipt.name = settings.getString(newPrefsKeyName, receipt.name);
            receipt.created = new Date(settings.getLong(newPrefsKeyTimestamp, 0));

            receipt.uriList = new ArrayList<>();
            // Declared inside the loop, so each receipt starts unmarked and one broken receipt
            // does not affect the next.
            boolean failedToOpen = false;

            Set<String> uriList = settings.getStringSet(newPrefsKeyUriList, new HashSet<String>());
            for(String uriString : uriList) {
                Uri uri = Uri.parse(uriString);

                try {
                    // Opening and closing the stream at once only checks that the content still
                    // exists and can be opened; nothing is read.
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    inputStream.close();
                }
                catch (FileNotFoundException e) {
                    failedToOpen = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    failedToOpen = true;
                }

                // Stops at the first failure, so the remaining URIs of a receipt that will be
                // discarded are not probed.
                if(failedToOpen) {
                    break;
                }

                // Inserting at the front reverses the iteration order, but the case-insensitive
                // sort after the loop sets the final order.
                receipt.uriList.add(0, uri);

            }

            if(!failedToOpen) {
                receiptList.add(receipt);
                newReceiptPrefsNameList.add(receiptPrefName);
            }
            else {
                // Removes only this receipt's data entries; its key leaves the stored list because
                // it is never added to newReceiptPrefsNameList.
                editor.remove(newPrefsKeyName);
                editor.remove(newPrefsKeyUriList);
                editor.remove(newPrefsKeyTimestamp);
                editor.commit();
            }

            // Sorting after the receipt was added still changes the returned list, because the
            // list holds the same receipt object.
            Collections.sort(receipt.uriList, new ReceiptUriListSort());

        }

        // Writes the surviving keys and any pending removals. With nothing stored, this writes an
        // empty set.
        editor.putStringSet(PREFS_KEY_RECEIPTS, newReceiptPrefsNameList);
        editor.commit();

        Collections.sort(receiptList, new ReceiptModelDateSort());

        return receiptList;
    }

    /**
     * Newest first, because lhs and rhs are swapped in compareTo. Example: created times of 1000
     * ms for lhs and 2000 ms for rhs give a positive result, so the 2000 ms receipt is placed
     * first. created must be non-null on both sides.
     */
    public static class ReceiptModelDateSort implements Comparator<ReceiptModel> {

        @Override
        public int compare(ReceiptModel lhs, ReceiptModel rhs) {

            // reverse order
            return rhs.created.compareTo(lhs.created);
        }

    }

    /**
     * Orders URIs by their string form, ignoring case. "img/a" therefore sorts before "img/B",
     * although plain string order puts 'B' before 'a'.
     */
    public static class ReceiptUriListSort implements Comparator<Uri> {

        @Override
        public int compare(Uri s1, Uri s2) {
            return s1.toString().compareToIgnoreCase(s2.toString());
        }

    }

    /**
     * Multipart POST to coupon/<id>/receipt: the two indicator strings go as text parts and there
     * is one file part per URI. Part names count from 1 because i is pre-incremented, so three
     * URIs give receipt-1, receipt-2 and receipt-3. Every URI is resolved to a file path by
     * CameraUtils.getRealPathFromURI before anything is queued.
     */
    public void sendReceipts(String couponId, ArrayList<Uri> uriList, String indicatorIndex, String indicatorPercentage, PostReceiptListener listener) {
        mPostReceiptListener = listener;

        final Map<String, String> stringMap =  new HashMap<String, String>();
        stringMap.put("indicatorIndex", indicatorIndex);
        stringMap.put("indicatorPercentage", indicatorPercentage);

        int i = 0;
        final Map<String, File> fileMap =  new HashMap<String, File>();
        for(Uri uri : uriList) {
            fileMap.put("receipt-" + (++i), new File(CameraUtils.getRealPathFromURI(uri, mContext)));
        }

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("receipt");

        final PostReceiptResponseListener responseListener = new PostReceiptResponseListener();

        final String authToken = SXAuth.getAuthToken(mContext);

        MultiPartRequest postRequest = new MultiPartRequest(Request.Method.POST, uriBuilder.toString(), stringMap, fileMap, responseListener, responseListener)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

        };

        postRequest.setTag(mRequestTag);
        // The receipt upload is the active upload whose progress isActiveUploadRequest matches.
        mActiveUpload = postRequest;
        // Clearing any cached entry for this URL before queuing keeps a stored reply from being
        // delivered in place of the upload result.
        RequestManager.getRequestQueue(mContext).getCache().remove(postRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(postRequest);

    }

    /**
     * POST to coupon/<id>/question/reserve, with couponId also sent as a form field. Success
     * depends on the status field inside the JSON body, not only on the HTTP code.
     */
    public void makeQuestionReservation(String couponId, PostQuestionReservationListener listener) {

        mPostQuestionReservationListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("question");
        uriBuilder.appendPath("reserve");

        final String authToken = SXAuth.getAuthToken(mContext);

        final PostQuestionReservationResponseListener responseListener = new PostQuestionReservationResponseListener();
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, uriBuilder.toString(), responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("couponId", couponId);
                return params;
            }

        };

        postRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).getCache().remove(postRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(postRequest);

    }

    /**
     * DELETE of the same path that makeQuestionReservation posts to; the two differ only in HTTP
     * method, listener field and response listener class.
     */
    public void deleteQuestionReservation(String couponId, DeleteQuestionReservationListener listener) {

        mDeleteQuestionReservationListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("question");
        uriBuilder.appendPath("reserve");

        final String authToken = SXAuth.getAuthToken(mContext);

        final DeleteQuestionReservationResponseListener responseListener = new DeleteQuestionReservationResponseListener();
        CustomStringRequest deleteRequest = new CustomStringRequest(Request.Method.DELETE, uriBuilder.toString(), responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("couponId", couponId);
                return params;
            }

        };

        deleteRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).getCache().remove(deleteRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(deleteRequest);

    }

    /**
     * GET of coupon/<id>/question; the reply becomes a CouponQuestionModel. No cache entry is
     * removed before queuing, unlike the write requests.
     */
    public void getQuestion(String couponId, GetQuestionListener listener) {

        mQuestionListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("question");

        final String authToken = SXAuth.getAuthToken(mContext);

        final GetQuestionResponseListener responseListener = new GetQuestionResponseListener();
        CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(Request.Method.GET, uriBuilder.build().toString(), null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

        };

        getRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).add(getRequest);

    }

    /**
     * PUT to coupon/<id>/question, the same path getQuestion reads, with couponId and answerId as
     * form fields.
     */
    public void addQuestionAnswer(String couponId, String answerId, QuestionAnswerListener listener) {

        mQuestionAnswerListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("question");

        final String authToken = SXAuth.getAuthToken(mContext);

        final QuestionAnswerResponseListener responseListener = new QuestionAnswerResponseListener();
        CustomStringRequest putRequest = new CustomStringRequest(Request.Method.PUT, uriBuilder.toString(), responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("couponId", couponId);
                params.put("answerId", answerId);
                return params;
            }

        };

        putRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).getCache().remove(putRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(putRequest);

    }

    /**
     * POST to coupon/<id>/review/reserve; it mirrors makeQuestionReservation under the review
     * path.
     */
    public void makeReviewReservation(String couponId, PostReviewReservationListener listener) {

        mPostReviewReservationListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("review");
        uriBuilder.appendPath("reserve");

        final String authToken = SXAuth.getAuthToken(mContext);

        final PostReviewReservationResponseListener responseListener = new PostReviewReservationResponseListener();
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, uriBuilder.toString(), responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("couponId", couponId);
                return params;
            }

        };

        postRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).getCache().remove(postRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(postRequest);

    }

    /**
     * DELETE of the path makeReviewReservation posts to, with couponId repeated as a form field.
     */
    public void deleteReviewReservation(String couponId, DeleteReviewReservationListener listener) {

        mDeleteReviewReservationListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("review");
        uriBuilder.appendPath("reserve");

        final String authToken = SXAuth.getAuthToken(mContext);

        final DeleteReviewReservationResponseListener responseListener = new DeleteReviewReservationResponseListener();
        CustomStringRequest deleteRequest = new CustomStringRequest(Request.Method.DELETE, uriBuilder.toString(), responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("couponId", couponId);
                return params;
            }

        };

        deleteRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).getCache().remove(deleteRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(deleteRequest);

    }

    /**
     * PUT to coupon/<id>/review. rating is sent as its decimal string (4 becomes "4") and review
     * as given. ReviewResponseListener reports a 412 reply with the InvalidReview key.
     */
    public void setReview(String couponId, int rating, String review, ReviewListener listener) {

        mReviewListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("review");

        final String authToken = SXAuth.getAuthToken(mContext);

        final ReviewResponseListener responseListener = new ReviewResponseListener();
        CustomStringRequest putRequest = new CustomStringRequest(Request.Method.PUT, uriBuilder.toString(), responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("couponId", couponId);
                params.put("rating", String.valueOf(rating));
                params.put("review", review);
                return params;
            }

        };

        putRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).getCache().remove(putRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(putRequest);

    }

    /**
     * POST to coupon/<id>/viewed. Unlike every other request here, this one sets no Auth-Token
     * header of its own.
     */
    public void couponViewed(String couponId, CouponViewedListener listener) {

        mCouponViewedListener = listener;

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("coupon");
        uriBuilder.appendPath(couponId);
        uriBuilder.appendPath("viewed");

        final CouponViewedResponseListener responseListener = new CouponViewedResponseListener();
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, uriBuilder.toString(), responseListener, responseListener) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("couponId", couponId);
                return params;
            }

        };

        postRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).getCache().remove(postRequest.getCacheKey());
        RequestManager.getRequestQueue(mContext).add(postRequest);

    }

    /**
     * Counts stored user states whose showNotification flag is set, reading SQLite synchronously
     * on the calling thread. An empty table makes loadFromDatabase return null, which yields 0.
     */
    public int getBadges() {

        SqlCouponUserState sqlCouponUserState = new SqlCouponUserState();
        HashMap<String, CouponUserState> userStates = sqlCouponUserState.loadFromDatabase();

        int count = 0;
        if(userStates != null) {
            for(CouponUserState userState : userStates.values()) {
                if(userState.showNotification) {
                    count++;
                }
            }
        }

        return count;

    }

    /**
     * Clears the flag on the passed object and writes the whole row back. insert binds every
     * string field with bindString, which rejects null, so couponId, state and unapprovedReason
     * must be non-null.
     */
    public void removeNotificationForUserState(CouponUserState userState) {
        userState.showNotification = false;

        SqlCouponUserState sqlCouponUserState = new SqlCouponUserState();
        sqlCouponUserState.insert(userState);
    }

    /**
     * Fields read with get* are required and throw JSONException when they are missing or have the
     * wrong type; the calling listener then reports the ConnectionError key. description,
     * groupName and brandName default to empty strings, and a missing retailerIdList leaves an
     * empty list.
     */
    protected CouponModel parseCoupon(JSONObject couponObject) throws JSONException {

        CouponModel coupon = new CouponModel();
        coupon.id = couponObject.getString("id");
        coupon.state = couponObject.getString("state");
        coupon.expirationDate = couponObject.getLong("expirationDate");
        coupon.stockPercentage = couponObject.getInt("stockPercentage");
        coupon.thumbUrl = couponObject.getString("thumbUrl");
        coupon.imageUrl = couponObject.getString("imageUrl");
        coupon.name = couponObject.getString("name");
        coupon.description = couponObject.optString("description", "");
        coupon.totalAmount = couponObject.getInt("totalAmount");
        coupon.receiptAmount = couponObject.getInt("receiptAmount");
        coupon.reviewAmount = couponObject.getInt("reviewAmount");
        coupon.questionAmount = couponObject.getInt("questionAmount");
        coupon.retailerIdList = new ArrayList<>();
        JSONArray retailerArray = couponObject.optJSONArray("retailerIdList");
        if(retailerArray != null) {
            for(int j = 0; j < retailerArray.length(); j++) {
                coupon.retailerIdList.add(retailerArray.getString(j));
            }
        }
        coupon.groupName = couponObject.optString("groupName", "");
        coupon.brandName = couponObject.optString("brandName", "");

        return coupon;
    }

    /**
     * Same pattern as parseCoupon for "group" entries: id, imageUrl, name, totalAmount and
     * nrProducts are required, and retailerIdList is optional and empty when absent.
     */
    protected GroupModel parserGroup(JSONObject groupObject) throws JSONException {
        GroupModel groupModel = new GroupModel();
        groupModel.id = groupObject.getString("id");
        groupModel.imageUrl = groupObject.getString("imageUrl");
        groupModel.name = groupObject.getString("name");
        groupModel.totalAmount = groupObject.getInt("totalAmount");
        groupModel.nrProducts = groupObject.getInt("nrProducts");
        groupModel.retailerIdList = new ArrayList<>();
        JSONArray retailerArray = groupObject.optJSONArray("retailerIdList");
        if(retailerArray != null) {
            for(int j = 0; j < retailerArray.length(); j++) {
                groupModel.retailerIdList.add(retailerArray.getString(j));
            }
        }

        return groupModel;
    }

    /**
     * Empties the user-state table and resets the sync timestamp together, so the next
     * getUserState sends no from bound for rows that no longer exist locally.
     */
    public void clearData() {
        SqlCouponUserState sqlCouponUserState = new SqlCouponUserState();
        sqlCouponUserState.clear();
        removeTimeStamp();
    }

    /**
     * Deletes the rows for one coupon only; the stored sync timestamp is left unchanged.
     */
    public void clearCoupon(String couponId) {
        SqlCouponUserState sqlCouponUserState = new SqlCouponUserState();
        sqlCouponUserState.clearCoupon(couponId);
    }

    /**
     * A missing key yields "0" and therefore 0. A stored value that is not an int string makes
     * Integer.parseInt throw NumberFormatException.
     */
    protected int getTimestamp() {
        return Integer.parseInt(mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY_TIMESTAMP, "0"));
    }

    /**
     * Stores the server's timestamp as a string, matching the format getTimestamp parses.
     */
    protected void updateTimestamp(int timestamp) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_TIMESTAMP, String.valueOf(timestamp));
        editor.commit();
    }

    /**
     * Writes "0" instead of removing the key, so getTimestamp returns 0 and getUserState leaves
     * out the from parameter on its next call.
     */
    protected void removeTimeStamp() {
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_KEY_TIMESTAMP, "0");
        editor.commit();
    }

    /**
     * Writes each row, then reports the full table contents rather than only the received rows, so
     * the listener sees merged state. With nothing stored at all, the callback receives null.
     */
    protected void storeResults(ArrayList<CouponUserState> userStateList) {

        SqlCouponUserState sqlCouponUserState = new SqlCouponUserState();

        for(CouponUserState userState : userStateList) {
            sqlCouponUserState.insert(userState);
        }

        mCouponsUserStateListener.onCompleted(sqlCouponUserState.loadFromDatabase());

    }

    // Local SQLite store of the per-coupon user state
    protected class SqlCouponUserState {

        /**
         * A DatabaseHelper is built with this file name by each SqlCouponUserState instance; all
         * instances open the same database file.
         */
        private static final String DATABASE_NAME = "coupon_user_state.db";
        /**
         * Changing this number triggers onUpgrade or onDowngrade, and both drop and recreate the
         * table, discarding all stored states.
         */
        private static final int DATABASE_VERSION = 2;
        private static final String TABLE_NAME = "userstate";
        private static final String COUPON_ID = "couponId";
        private static final String STATE = "state";
        private static final String REVIEW_DONE = "reviewDone";
        private static final String QUESTION_DONE = "questionDone";
        private static final String CLAIMED_AMOUNT = "claimedAmount";
        private static final String UNAPPROVED_REASON = "unapprovedReason";
        private static final String SHOW_NOTIFICATION = "showNotification";
        /**
         * Every column is TEXT. Booleans are stored as the strings "true" and "false" and
         * claimedAmount as its decimal string; loadFromDatabase converts them back.
         */
        private static final String TABLE_CREATE = "CREATE TABLE userstate (couponId TEXT NOT NULL, state TEXT, reviewDone TEXT, questionDone TEXT, claimedAmount TEXT, unapprovedReason TEXT, showNotification TEXT   );";

        /**
         * Connection cached per instance. Each operation closes it after use, and getDatabase
         * reopens it when it finds it closed. Callers create a new SqlCouponUserState for each
         * operation, so the cache rarely lasts past one call.
         */
        private SQLiteDatabase mDatabase = null;

        protected void clear() {
            SQLiteDatabase db = getDatabase(mContext);
            String deleteSQL = "DELETE FROM " + TABLE_NAME;
            // Deletes every row but keeps the table, so later inserts need no schema setup.
            db.execSQL(deleteSQL);
            db.close();
        }

        protected void clearCoupon(String couponId) {
            SQLiteDatabase db = getDatabase(mContext);
            // The id is bound as a parameter, not concatenated into the SQL. String.valueOf turns
            // a null id into the text "null", which then matches only a row stored with that text.
            db.delete(TABLE_NAME, COUPON_ID + " = ?", new String[]{String.valueOf(couponId)});
            db.close();
        }

        /**
         * Writes one row with REPLACE INTO inside a transaction, turning booleans into "true" or
         * "false" and claimedAmount into its decimal string. bindString rejects null, so every
         * string field of userState must be non-null.
         */
        protected void insert(CouponUserState userState) {
            SQLiteDatabase db = getDatabase(mContext);
            SQLiteStatement insertSQLiteStatement = db.compileStatement("REPLACE INTO userstate (couponId, state, reviewDone, questionDone, claimedAmount, unapprovedReason, showNotification ) VALUES (?, ?, ?, ?, ?, ?, ?)");

            db.beginTransaction();
            insertSQLiteStatement.bindString(1, userState.couponId);
            insertSQLiteStatement.bindString(2, userState.state);
            insertSQLiteStatement.bindString(3, userState.reviewDone ? "true" : "false");
            insertSQLiteStatement.bindString(4, userState.questionDone ? "true" : "false");
            insertSQLiteStatement.bindString(5, String.valueOf(userState.claimedAmount));
            insertSQLiteStatement.bindString(6, userState.unapprovedReason);
            insertSQLiteStatement.bindString(7, userState.showNotification ? "true" : "false");
            insertSQLiteStatement.executeInsert();
            insertSQLiteStatement.clearBindings();
            insertSQLiteStatement.close();
            // Marking the transaction successful before endTransaction is what commits the row;
            // without it, endTransaction rolls the insert back.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }

        /**
         * Reads every row into a map keyed by couponId, so rows sharing a couponId collapse to the
         * one the cursor returns last. Returns null, not an empty map, when the table has no rows,
         * so callers must check for null. Flag columns count as true only for the exact text
         * "true".
         */
        public HashMap<String, CouponUserState> loadFromDatabase() {
            SQLiteDatabase db = getDatabase(mContext);
            Cursor cursor = db.query(TABLE_NAME,
                    new String[]{COUPON_ID, STATE, REVIEW_DONE, QUESTION_DONE, CLAIMED_AMOUNT, UNAPPROVED_REASON, SHOW_NOTIFICATION},
                    null, null, null, null, null);

            HashMap<String, CouponUserState> userStateHashMap;
            if(cursor != null && cursor.getCount() != 0) {
                userStateHashMap = new HashMap<>();
                if(cursor.moveToFirst()) {
                    do {
                        // Column indices are looked up on every row, though they are the same for
                        // the whole cursor.
                        int couponIdIndex = cursor.getColumnIndex(COUPON_ID);
                        int stateIndex = cursor.getColumnIndex(STATE);
                        int reviewDoneIndex = cursor.getColumnIndex(REVIEW_DONE);
                        int questionDoneIndex = cursor.getColumnIndex(QUESTION_DONE);
                        int claimedAmountIndex = cursor.getColumnIndex(CLAIMED_AMOUNT);
                        int unapprovedReasonIndex = cursor.getColumnIndex(UNAPPROVED_REASON);
                        int showNotificationIndex = cursor.getColumnIndex(SHOW_NOTIFICATION);

                        CouponUserState userState = new CouponUserState();
                        userState.couponId = cursor.getString(couponIdIndex);
                        userState.state = cursor.getString(stateIndex);
                        userState.reviewDone = cursor.getString(reviewDoneIndex).equals("true");
                        userState.questionDone = cursor.getString(questionDoneIndex).equals("true");
                        // claimedAmount is stored as TEXT; getInt lets SQLite convert the decimal
                        // string back to an integer.
                        userState.claimedAmount = cursor.getInt(claimedAmountIndex);
                        userState.unapprovedReason = cursor.getString(unapprovedReasonIndex);
                        userState.showNotification = cursor.getString(showNotificationIndex).equals("true");

                        userStateHashMap.put(userState.couponId, userState);
                    } while(cursor.moveToNext());
                }
                cursor.close();
                db.close();
            }
            else {
                if(cursor != null) {
                    cursor.close();
                }
                db.close();
                userStateHashMap = null;
            }

            return userStateHashMap;
        }

        /**
         * Opens a writable database through DatabaseHelper on first use, which creates the file
         * and table if needed, and reopens it after an earlier call closed it. synchronized keeps
         * concurrent callers of this instance from both opening a connection.
         */
        public synchronized SQLiteDatabase getDatabase(Context context) {
            if(mDatabase == null || !mDatabase.isOpen()) {
                DatabaseHelper helper = new DatabaseHelper(context);
                mDatabase = helper.getWritableDatabase();
                if(mDatabase != null) {
                    mDatabase.setLockingEnabled(true);
                }
            }
            return mDatabase;
        }

        /**
         * Creates the schema on first open; any version change, in either direction, drops the
         * table and creates it again empty.
         */
        protected class DatabaseHelper extends SQLiteOpenHelper {

            DatabaseHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Runs only when the database file is first created.
                db.execSQL(TABLE_CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Drops and recreates the table, so all stored states are lost on an upgrade.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Same handling as onUpgrade. Without this override, SQLiteOpenHelper throws when
                // the stored version is newer than DATABASE_VERSION.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }

        }

    }

    /**
     * Turns a coupon listing into CouponUnion entries: type "group" becomes a GroupModel and
     * "product" becomes a CouponModel. The "_last" value is passed to onCompleted as last, or an
     * empty string when absent.
     */
    protected class GetCouponsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            // Network and HTTP errors are turned into text by Utils.parseVolleyError and then
            // localized before reaching the listener.
            mGetCouponsListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject responseObject) {
            try {
                // A reply with a successful HTTP code can still carry a non-200 status field; its
                // message is then localized and reported.
                if(responseObject.getInt("status") == 200) {
                    JSONObject resultObject = responseObject.getJSONObject("result");

                    // A missing "coupons" throws JSONException, which reports the failure.
                    JSONArray couponsArray = resultObject.getJSONArray("coupons");

                    ArrayList<CouponUnion> couponList = new ArrayList<>();
                    for(int i = 0; i < couponsArray.length(); i++) {
                        JSONObject couponObject = couponsArray.getJSONObject(i);
                        String type = couponObject.getString("type");
                        if(type.equals("group")) {
                            GroupModel groupModel = parserGroup(couponObject);
                            CouponUnion<GroupModel> couponUnion = new CouponUnion<>(groupModel);
                            couponList.add(couponUnion);
                        }
                        else if(type.equals("product")){
                            CouponModel coupon = parseCoupon(couponObject);
                            CouponUnion<CouponModel> couponUnion = new CouponUnion<>(coupon);
                            couponList.add(couponUnion);
                        }
                        else {
                            // An unknown type stops the parse, and entries already parsed are
                            // discarded; the catch reports ConnectionError.
                            throw new JSONException("invalid type");
                        }

                    }

                    // optString keeps a missing cursor from failing the whole listing.
                    String _last = resultObject.optString("_last", "");

                    mGetCouponsListener.onCompleted(couponList, _last);

                }
                else {
                    mGetCouponsListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }

            } catch (JSONException e) {
                // Every parse failure, including a missing status, result or required coupon
                // field, is reported with the ConnectionError key.
                mGetCouponsListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * Expects result.coupon and parses it with parseCoupon; failures map to listener calls the
     * same way as in the listing listener.
     */
    protected class GetCouponResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            mGetCouponListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject responseObject) {
            try {
                if(responseObject.getInt("status") == 200) {
                    JSONObject couponObject = responseObject.getJSONObject("result").optJSONObject("coupon");
                    CouponModel coupon = parseCoupon(couponObject);
                    mGetCouponListener.onCompleted(coupon);
                }
                else {
                    mGetCouponListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }

            }
            catch (JSONException e) {
                mGetCouponListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * A 409 reply resets the sync timestamp before the failure is reported; all other errors are
     * only reported.
     */
    protected class DeleteCouponResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener  {
        @Override
        public void onErrorResponse(VolleyError error) {

            // 409 is HTTP Conflict. Resetting the timestamp to 0 makes the next getUserState send
            // no from bound.
            if(error.networkResponse != null && error.networkResponse.statusCode == 409) {
                //  Timestamp issue
                removeTimeStamp();
            }

            mDeleteCouponListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject responseObject) {
            try {
                if(responseObject.getInt("status") == 200) {
                    mDeleteCouponListener.onCompleted();
                }
                else {
                    mDeleteCouponListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            }
            catch (JSONException e) {
                mDeleteCouponListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * Compares server states with stored rows to set showNotification, saves the server's
     * timestamp, then writes the rows and calls back through storeResults.
     */
    protected class GetCouponsUserStateResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener  {

        @Override
        public void onErrorResponse(VolleyError error) {

            mCouponsUserStateListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject responseObject) {
            try {
                if(responseObject.getInt("status") == 200) {

                    SqlCouponUserState sqlCouponUserState = new SqlCouponUserState();
                    // Loaded before anything is written, so each coupon's previous state is still
                    // available for comparison; null when the table is empty.
                    HashMap<String, CouponUserState> oldUserStates = sqlCouponUserState.loadFromDatabase();

                    JSONObject resultObject = responseObject.getJSONObject("result");
                    JSONArray userStateArray = resultObject.optJSONArray("userState");

                    ArrayList<CouponUserState> userStateList = new ArrayList<>();
                    for(int i = 0; i < userStateArray.length(); i++) {
                        JSONObject userStateObject = userStateArray.getJSONObject(i);
                        CouponUserState userState = new CouponUserState();
                        // Missing fields get defaults: empty couponId and reason, state
                        // "unclaimed", false flags and a claimed amount of 0.
                        userState.couponId = userStateObject.optString("couponId", "");
                        userState.state = userStateObject.optString("state", "unclaimed");
                        userState.reviewDone = userStateObject.optBoolean("reviewDone", false);
                        userState.questionDone = userStateObject.optBoolean("questionDone", false);
                        userState.claimedAmount = userStateObject.optInt("claimedAmount", 0);
                        userState.unapprovedReason = userStateObject.optString("unapprovedReason", "");

                        // Notification rule. Example: a stored state "receiptScanned" followed by
                        // a server state "receiptApproved" or "receiptUnapproved" sets the flag.
                        // Any other transition keeps the stored flag, so a flag cleared by
                        // removeNotificationForUserState stays cleared. A coupon with no stored
                        // row is always flagged, which covers every coupon on the first sync and
                        // after clearData.
                        if(oldUserStates != null && oldUserStates.containsKey(userState.couponId)) {
                            CouponUserState oldUserState = oldUserStates.get(userState.couponId);
                            if(oldUserState.state.equals("receiptScanned") && (userState.state.equals("receiptApproved") || userState.state.equals("receiptUnapproved"))) {
                                userState.showNotification = true;
                            }
                            else {
                                userState.showNotification = oldUserState.showNotification;
                            }
                        }
                        else {
                            userState.showNotification = true;
                        }

                        userStateList.add(userState);

                    }

                    // A missing timestamp stores 0, which makes the next request leave out from.
                    // The timestamp is saved before the rows are written.
                    int timestamp = resultObject.optInt("timestamp", 0);
                    updateTimestamp(timestamp);

                    // storeResults writes the rows and also makes the success callback, so no
                    // other completion call is needed here.
                    storeResults(userStateList);

                }
                else {
                    mCouponsUserStateListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            }
            catch (JSONException e) {
                mCouponsUserStateListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * Handles the string reply of scanBarcode, where a body status of 200 counts as success.
     */
    protected class GetBarcodeResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            // 412 is HTTP Precondition Failed. It goes to onError with no message; every other
            // error goes to onFailed, and a 409 first resets the timestamp.
            if(error.networkResponse != null && error.networkResponse.statusCode == 412) {
                mBarcodeListener.onError();
            }
            else {

                if(error.networkResponse != null && error.networkResponse.statusCode == 409) {
                    //  Timestamp issue
                    removeTimeStamp();
                }

                mBarcodeListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }

        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject responseObject = new JSONObject(response);
                // A body that is not JSON, or whose status is not 200, is reported with an empty
                // error key instead of a server message.
                if(responseObject.getInt("status") == 200) {

                    mBarcodeListener.onCompleted();

                }
                else {
                    mBarcodeListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            }
            catch (JSONException e) {
                mBarcodeListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }

        }

    }

    /**
     * Handles the upload reply: a 409 error resets the timestamp before the failure is reported.
     */
    protected class PostReceiptResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if(error.networkResponse != null && error.networkResponse.statusCode == 409) {
                //  Timestamp issue
                removeTimeStamp();
            }

            // The error path leaves mActiveUpload set, so isActiveUploadRequest still matches the
            // failed request.
            mPostReceiptListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            // Any successful HTTP reply counts as success; the body is not parsed. The listener
            // runs before mActiveUpload is cleared, so during onCompleted isActiveUploadRequest
            // still matches this request.
            mPostReceiptListener.onCompleted();

            mActiveUpload = null;

        }

    }

    /**
     * Success requires a JSON body whose status is 200; no status code triggers a timestamp reset
     * here.
     */
    protected class PostQuestionReservationResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mPostQuestionReservationListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject responseObject = new JSONObject(response);
                // Non-200 statuses and unparsable bodies are both reported with an empty error
                // key; parse errors are also logged.
                if(responseObject.getInt("status") == 200) {

                    mPostQuestionReservationListener.onCompleted();

                }
                else {
                    mPostQuestionReservationListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            }
            catch (JSONException e) {
                mPostQuestionReservationListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }

        }

    }

    /**
     * Same body handling as the question reservation listener, reporting to the delete listener.
     */
    protected class DeleteQuestionReservationResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mDeleteQuestionReservationListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject responseObject = new JSONObject(response);
                if(responseObject.getInt("status") == 200) {

                    mDeleteQuestionReservationListener.onCompleted();

                }
                else {
                    mDeleteQuestionReservationListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            }
            catch (JSONException e) {
                mDeleteQuestionReservationListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }

        }

    }

    /**
     * Builds a CouponQuestionModel from result.question. A 409 error resets the sync timestamp
     * before the failure is reported.
     */
    protected class GetQuestionResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if(error.networkResponse != null && error.networkResponse.statusCode == 409) {
                //  Timestamp issue
                removeTimeStamp();
            }

            mQuestionListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject responseObject) {
            try {
                if(responseObject.getInt("status") == 200) {
                    // result and question are both required; getJSONObject throws when either is
                    // missing, and the catch reports ConnectionError.
                    JSONObject questionObject = responseObject.getJSONObject("result").getJSONObject("question");
                    CouponQuestionModel question = new CouponQuestionModel();
                    question.question = questionObject.optString("question", "");

                    // A missing "answers" throws JSONException, which reports the failure.
                    JSONArray answersArray = questionObject.getJSONArray("answers");

                    ArrayList<CouponQuestionAnswerModel> answers = new ArrayList<>();
                    for(int i = 0; i < answersArray.length(); i++) {
                        JSONObject answerObject = answersArray.getJSONObject(i);
                        CouponQuestionAnswerModel answer = new CouponQuestionAnswerModel();
                        // optString without a default yields an empty string when an answer has no
                        // id.
                        answer.id = answerObject.optString("id");
                        answer.answer = answerObject.optString("answer", "");

                        answers.add(answer);
                    }

                    question.answers = answers;

                    mQuestionListener.onCompleted(question);
                }
                else {
                    mQuestionListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }

            } catch (JSONException e) {
                mQuestionListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * Handles the answer PUT: a 409 resets the timestamp, and success requires a body status of
     * 200.
     */
    protected class QuestionAnswerResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if(error.networkResponse != null && error.networkResponse.statusCode == 409) {
                //  Timestamp issue
                removeTimeStamp();
            }

            mQuestionAnswerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject responseObject = new JSONObject(response);
                if(responseObject.getInt("status") == 200) {

                    mQuestionAnswerListener.onCompleted();

                }
                else {
                    mQuestionAnswerListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            }
            catch (JSONException e) {
                mQuestionAnswerListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }

        }

    }

    /**
     * Handles the review reservation POST; errors are only localized and reported, with no
     * timestamp handling.
     */
    protected class PostReviewReservationResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mPostReviewReservationListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject responseObject = new JSONObject(response);
                if(responseObject.getInt("status") == 200) {

                    mPostReviewReservationListener.onCompleted();

                }
                else {
                    mPostReviewReservationListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            }
            catch (JSONException e) {
                mPostReviewReservationListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }

        }

    }

    /**
     * Handles the review reservation DELETE with the same body check as its POST counterpart.
     */
    protected class DeleteReviewReservationResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mDeleteReviewReservationListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject responseObject = new JSONObject(response);
                if(responseObject.getInt("status") == 200) {

                    mDeleteReviewReservationListener.onCompleted();

                }
                else {
                    mDeleteReviewReservationListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            }
            catch (JSONException e) {
                mDeleteReviewReservationListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }

        }

    }

    /**
     * A 409 resets the timestamp and reports the parsed error. A 412 reports the InvalidReview key
     * instead of the server's text. Any other error reports the parsed error.
     */
    protected class ReviewResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if(error.networkResponse != null && error.networkResponse.statusCode == 409) {
                //  Timestamp issue
                removeTimeStamp();

                mReviewListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }
            else if(error.networkResponse != null && error.networkResponse.statusCode == 412) {
                //  Invalid Review
                mReviewListener.onFailed(ErrorLocalization.localize(mContext, "InvalidReview"));
            }
            else {
                mReviewListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }

        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject responseObject = new JSONObject(response);
                // Success still requires a body status of 200 even when the HTTP reply succeeded.
                if(responseObject.getInt("status") == 200) {

                    mReviewListener.onCompleted();

                }
                else {
                    mReviewListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            }
            catch (JSONException e) {
                mReviewListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }

        }

    }

    /**
     * Handles the unauthenticated viewed POST, with the same status check and empty-key failures
     * as the other string replies.
     */
    protected class CouponViewedResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mCouponViewedListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            try {
                JSONObject responseObject = new JSONObject(response);
                if(responseObject.getInt("status") == 200) {

                    mCouponViewedListener.onCompleted();

                }
                else {
                    mCouponViewedListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            }
            catch (JSONException e) {
                mCouponViewedListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }

        }

    }

    /**
     * last is the "_last" value from the listing reply, or an empty string when the reply has
     * none.
     */
    public interface GetCouponsListener {
        void onCompleted(ArrayList<CouponUnion> couponList, String last);
        void onFailed(String message);
    }

    /**
     * onCompleted receives the coupon parsed from result.coupon.
     */
    public interface GetCouponListener {
        void onCompleted(CouponModel coupon);
        void onFailed(String message);
    }

    /**
     * userState is the whole stored table keyed by couponId after the sync, or null when nothing
     * is stored.
     */
    public interface GetCouponsUserStateListener {
        void onCompleted(HashMap<String, CouponUserState> userState);
        void onFailed(String message);
    }

    /**
     * onError signals a 412 reply and carries no message; onFailed carries a localized message for
     * every other failure.
     */
    public interface GetCouponBarcodeListener {
        void onCompleted();
        void onError();
        void onFailed(String message);
    }

    /**
     * onCompleted fires for any successful HTTP reply to the upload, without the body being
     * checked.
     */
    public interface PostReceiptListener {
        void onCompleted();
        void onFailed(String message);
    }

    public interface PostQuestionReservationListener {
        void onCompleted();
        void onFailed(String message);
    }

    public interface DeleteQuestionReservationListener {
        void onCompleted();
        void onFailed(String message);
    }

    /**
     * onCompleted receives the question text and its answers in reply order.
     */
    public interface GetQuestionListener {
        void onCompleted(CouponQuestionModel question);
        void onFailed(String message);
    }

    public interface QuestionAnswerListener {
        void onCompleted();
        void onFailed(String message);
    }

    public interface PostReviewReservationListener {
        void onCompleted();
        void onFailed(String message);
    }

    public interface DeleteReviewReservationListener {
        void onCompleted();
        void onFailed(String message);
    }

    public interface ReviewListener {
        void onCompleted();
        void onFailed(String message);
    }

    /**
     * onCompleted requires a JSON reply whose status field is 200.
     */
    public interface DeleteCouponListener {
        void onCompleted();
        void onFailed(String message);
    }

    public interface CouponViewedListener {
        void onCompleted();
        void onFailed(String message);
    }

}
