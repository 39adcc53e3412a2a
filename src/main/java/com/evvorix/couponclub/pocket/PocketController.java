/*
 * Fetches the user's pocket balance, requests a payout and lists past payments from a REST backend
 * through Volley, then hands the parsed results to callbacks. Each public request method builds an
 * endpoint URL from the configured API base and version, adds an Auth-Token header, tags the
 * request with this controller and queues it on a shared request queue. stop cancels every request
 * carrying that tag. Each method stores its caller's callback in a field that the matching inner
 * response listener reads only when Volley delivers a reply. Replies are checked for status 200
 * and a result object before becoming PocketModel or PaymentModel values; anything else reaches
 * the callback as a localized error string.
 */
package com.evvorix.couponclub.pocket;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evvorix.couponclub.ErrorLocalization;
import com.evvorix.couponclub.account.Account;
import com.evvorix.couponclub.payout.PaymentModel;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.CustomJsonObjectRequest;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PocketController {

    private static final String TAG = "PocketController";

    /**
     * Used for configuration, auth tokens, the request queue and error localization.
     */
    protected Context mContext;
    /**
     * Only the most recent callback is kept, and the listener reads this field at reply time, so a
     * second getPocket call made before the first reply arrives sends both replies to the newer
     * callback.
     */
    protected GetPocketListener mGetPocketListener;
    protected PayoutPocketListener mPayoutPocketListener;
    protected GetPayoutsListener mGetPayoutsListener;

    public PocketController(Context context) {
        mContext = context;
    }

    /**
     * Cancels all queued and in-flight requests tagged with this controller; Volley delivers no
     * response for cancelled requests, so no callback fires afterwards.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void getPocket(GetPocketListener listener) {
        mGetPocketListener = listener;

        // The configured API URL is used as a format pattern with the API version substituted in,
        // and the resource path is then appended as a segment.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        builder.appendPath("pocket");
        // The token is read once here and captured by the request, so the header carries this
        // value even if the account token changes before the request is sent.
        final String authToken = Account.getAuthToken(mContext);

        GetPocketResponseListener getPocketResponseListener = new GetPocketResponseListener();
        // A single listener object receives both the success reply and the error; the null
        // argument means the GET sends no JSON body.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, getPocketResponseListener, getPocketResponseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map holding only the auth header replaces the headers the base class
                // would supply.
                Map<String, String> params = new HashMap<>();
                params.put("Auth-Token", authToken);
                return params;
            }
        };

        // The tag is what lets stop find and cancel this request.
        request.setTag(this);

        // Access the RequestQueue through your singleton class.
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Posts the password hash to pocket/pay; the reply arrives as raw text and
     * PayoutPocketResponseListener parses it itself.
     */
    public void payout(final String passwordHash, PayoutPocketListener listener) {
        mPayoutPocketListener = listener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        builder.appendPath("pocket");
        builder.appendPath("pay");
        final String authToken = Account.getAuthToken(mContext);

        // Request a string response from the provided URL.
        PayoutPocketResponseListener responseListener = new PayoutPocketResponseListener();
        // StringRequest is used so the body can come from getParams, which Volley sends
        // form-encoded.
        StringRequest request = new StringRequest(Request.Method.POST, builder.toString(), responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Auth-Token", authToken);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("passwordHash", passwordHash);
                return params;
            }
        };

        request.setTag(this);

        // Access the RequestQueue through your singleton class.
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Lists past payments from the payment endpoint and delivers them in server order.
     */
    public void getPayouts(GetPayoutsListener listener) {

        mGetPayoutsListener = listener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        builder.appendPath("payment");

        GetPayoutsResponseListener getPayoutsResponseListener = new GetPayoutsResponseListener();
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, getPayoutsResponseListener, getPayoutsResponseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Unlike the other two requests, the token is fetched from SXAuth each time Volley
                // asks for headers, not captured when the request is built.
                params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return params;
            }
        };

        request.setTag(this);

        // Access the RequestQueue through your singleton class.
        RequestManager.getRequestQueue(mContext).add(request);
    }

    public interface GetPocketListener {
        void onCompleted(PocketModel pocketModel);
        void onFailed(String errorMessage);
    }

    public interface PayoutPocketListener {
        void onCompleted(PocketModel pocketModel, long timestamp);
        void onFailed(String errorMessage);
    }

    public interface GetPayoutsListener {
        void onCompleted(ArrayList<PaymentModel> payouts);
        void onFailed(String errorMessage);
    }

    protected class GetPocketResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Utils.parseVolleyError reduces the transport error to a string, which is then
            // localized for display.
            mGetPocketListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // getInt throws if status is missing or not numeric, so such replies end in the
                // catch and are reported as a connection error.
                int status = jsonObject.getInt("status");
                if (status == 200) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    JSONObject pocket = result.optJSONObject("pocket");

                    PocketModel pocketModel = new PocketModel();
                    // Missing fields fall back to a balance of 0, an unclaimed balance of 0 and no
                    // cashback.
                    pocketModel.balance = pocket.optInt("balance", 0);
                    pocketModel.unclaimedBalance = pocket.optInt("unclaimedBalance", 0);
                    pocketModel.canCashback = pocket.optBoolean("canCashback", false);

                    mGetPocketListener.onCompleted(pocketModel);

                } else {
                    // The server's message is used as the localization key; if message is absent,
                    // getString throws and the catch reports a connection error.
                    mGetPocketListener.onFailed(ErrorLocalization.localize(mContext, jsonObject.getString("message")));
                }
            } catch (JSONException e) {
                mGetPocketListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    protected class PayoutPocketResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // networkResponse is null when no HTTP reply arrived. An HTTP 400 is reported as an
            // invalid password, and every other error is parsed generically.
            if (error.networkResponse != null && error.networkResponse.statusCode == 400)
                mPayoutPocketListener.onFailed(ErrorLocalization.localize(mContext, "Invalid Password"));
            else
                mPayoutPocketListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                // Malformed text makes the JSONObject constructor throw, which lands in the catch
                // below.
                JSONObject jsonResult = new JSONObject(response);
                int status = jsonResult.getInt("status");
                if (status == 200) {
                    JSONObject result = jsonResult.getJSONObject("result");
                    JSONObject pocket = result.optJSONObject("pocket");
                    // Defaults to 0 when absent; this value is passed to the callback as its
                    // timestamp argument.
                    long expectedPaymentDate = result.optLong("expectedPaymentDate");

                    PocketModel pocketModel = new PocketModel();
                    pocketModel.balance = pocket.optInt("balance", 0);
                    pocketModel.unclaimedBalance = pocket.optInt("unclaimedBalance", 0);
                    pocketModel.canCashback = pocket.optBoolean("canCashback", false);

                    mPayoutPocketListener.onCompleted(pocketModel, expectedPaymentDate);

                } else {
                    // A non-200 status and a parse failure both reach the callback with the same
                    // generic message; only the parse failure is also logged.
                    mPayoutPocketListener.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            } catch (JSONException e) {
                mPayoutPocketListener.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }
        }
    }

    protected class GetPayoutsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mGetPayoutsListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                int status = jsonObject.getInt("status");
                if (status == 200) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    // Each element of payments becomes one PaymentModel, added in array order.
                    JSONArray payments = result.optJSONArray("payments");

                    ArrayList<PaymentModel> payoutsArrayList = new ArrayList<>();

                    for (int i = 0; i < payments.length(); i++) {
                        // getJSONObject throws if an element is not an object, which abandons the
                        // whole list; the callback then gets a connection error, not a partial
                        // list.
                        JSONObject payment = payments.getJSONObject(i);

                        PaymentModel paymentModel = new PaymentModel();
                        // Missing fields default to state toBePaid, amount 0, an empty IBAN and
                        // paymentDate 0.
                        paymentModel.state = payment.optString("state", "toBePaid");
                        paymentModel.amount = payment.optInt("amount", 0);
                        paymentModel.IBAN = payment.optString("IBAN", "");
                        paymentModel.paymentDate = payment.optLong("paymentDate", 0);

                        payoutsArrayList.add(paymentModel);
                    }

                    mGetPayoutsListener.onCompleted(payoutsArrayList);

                } else {
                    mGetPayoutsListener.onFailed(ErrorLocalization.localize(mContext, jsonObject.getString("message")));
                }
            } catch (JSONException e) {
                mGetPayoutsListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

}
