/*
 * Registers this device's push token with the API and links or unlinks it to the logged-in
 * account, reporting each outcome to a caller-supplied listener. Each public method stores its
 * listener in a field, builds the URL from the configured API base and version plus path segments,
 * drops any cached entry for the request and queues it on the shared Volley queue tagged with this
 * controller, so stop() can cancel it. A matching response listener class parses the JSON body:
 * status 200 leads to onCompleted, any other status to onFailed with the localized server message,
 * and an unreadable body or a network error to onFailed with localized error text. The account
 * calls need a login and send an Auth-Token header; without a login they fail at once with an
 * empty error string.
 */
package com.evvorix.couponclub.account;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.couponclub.ErrorLocalization;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.CustomStringRequest;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageController {

	/**
	 * Used for the request queue, configuration, the login check and error localization, both when
	 * requests are built and when responses arrive.
	 */
	private Context mContext;
	/**
	 * These three fields hold the listener from the latest call to the matching method and are
	 * read only when a response arrives, so if the same method is called again before the first
	 * request answers, both answers go to the newer listener.
	 */
	private RegisterDeviceListener mRegisterDeviceListener;
	private RegisterDeviceAccountListener mRegisterDeviceAccountListener;
	private UnregisterDeviceAccountListener mUnregisterDeviceAccountListener;

	public PushMessageController(Context context) {
		this.mContext = context;
	}

	/**
	 * Every request built here is tagged with this controller, so this cancels all of them that
	 * are still pending and Volley delivers no callback for them.
	 */
	public void stop() {
		RequestManager.getRequestQueue(mContext).cancelAll(this);
	}

	public void registerDevice(final String deviceToken, RegisterDeviceListener listener) {
		mRegisterDeviceListener = listener;
		// API_URL is used as a format pattern with API_VERSION as its argument, and the segments
		// below are appended to give a URL ending in pushmessage/device.
		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
		uriBuilder.appendPath("pushmessage");
		uriBuilder.appendPath("device");
		RegisterDeviceResponeListener responeListener = new RegisterDeviceResponeListener();
		CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, uriBuilder.build().toString(), responeListener, responeListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String>params = new HashMap<String, String>();
				params.put("deviceToken", deviceToken);
				params.put("deviceType", "android");
				return params;
			}
		};
		postRequest.setTag(this);
		// Remove from cache
		RequestManager.getRequestQueue(mContext).getCache().remove(postRequest.getCacheKey());
		RequestManager.getRequestQueue(mContext).add(postRequest);

	}

	public void registerDeviceAccount(final String deviceToken, RegisterDeviceAccountListener listener) {
		mRegisterDeviceAccountListener = listener;
		// Without a login, no request is queued and the listener gets onFailed with an empty
		// string before this method returns.
		if (!SXAuth.isLoggedIn(mContext)) {
			mRegisterDeviceAccountListener.onFailed("");
		} else {
			Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
			uriBuilder.appendPath("pushmessage");
			uriBuilder.appendPath("device");
			uriBuilder.appendPath("account");
			RegisterDeviceAccountResponseListener responeListener = new RegisterDeviceAccountResponseListener();
			CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, uriBuilder.build().toString(), responeListener, responeListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("deviceToken", deviceToken);
					params.put("deviceType", "android");
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					// Volley calls this when the request is sent, so the token comes from the
					// account at that moment, not when the method was called.
					params.put("Auth-Token", Account.getAuthToken(mContext));
					return params;
				}
			};
			postRequest.setTag(this);
			// Remove from cache
			RequestManager.getRequestQueue(mContext).getCache().remove(postRequest.getCacheKey());
			RequestManager.getRequestQueue(mContext).add(postRequest);
		}
	}

	public void unregisterDeviceAccount(final String deviceToken, UnregisterDeviceAccountListener listener) {
		mUnregisterDeviceAccountListener = listener;		
		if (!SXAuth.isLoggedIn(mContext)) {
			mUnregisterDeviceAccountListener.onFailed("");
		} else {
			// The token is captured now, so the header holds the token of the session current at
			// call time even if it changes before the request is sent.
			final String authToken = Account.getAuthToken(mContext);
			Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
			uriBuilder.appendPath("pushmessage");
			uriBuilder.appendPath("device");
			uriBuilder.appendPath("account");
			UnregisterDeviceAccountResponseListener responeListener = new UnregisterDeviceAccountResponseListener();
			CustomStringRequest deleteRequest = new CustomStringRequest(Request.Method.DELETE, uriBuilder.build().toString(), responeListener, responeListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// Only the token is sent here, with no device type, unlike the two
					// registration requests.
					Map<String, String> params = new HashMap<String, String>();
					params.put("deviceToken", deviceToken);
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Auth-Token", authToken);
					return params;
				}
			};
			deleteRequest.setTag(this);
			// Remove from cache
			RequestManager.getRequestQueue(mContext).getCache().remove(deleteRequest.getCacheKey());
			RequestManager.getRequestQueue(mContext).add(deleteRequest);
		}
	}

	public interface RegisterDeviceAccountListener {
		void onCompleted();

		void onFailed(String error);
	}

	public interface RegisterDeviceListener {
		void onCompleted();

		void onFailed(String error);
	}

	public interface UnregisterDeviceAccountListener {
		void onCompleted();

		void onFailed(String error);
	}
	
	/**
	 * Handles both the success and the error callback for registerDevice and reports through
	 * mRegisterDeviceListener.
	 */
	protected class RegisterDeviceResponeListener implements Response.Listener<String>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Network and HTTP failures are first turned into an error key by parseVolleyError and
			// then into user text.
			mRegisterDeviceListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response) {
			JSONObject responseObject;
			try {
				responseObject = new JSONObject(response);
				// The status checked is the "status" field of the JSON body, not the HTTP code.
				// For example, {"status":400,"message":"X"} gives onFailed(localize("X")). A body
				// without "status", or a non-200 body without "message", throws JSONException and
				// ends in the ConnectionError branch.
				if (responseObject.getInt("status") == 200) {
					mRegisterDeviceListener.onCompleted();
				} else {
					mRegisterDeviceListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
				}
			} catch (JSONException e) {
				// Any body that is not valid JSON also ends here, so the caller sees the same text
				// as for a lost connection.
				mRegisterDeviceListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
		
	}

	/**
	 * Same parsing scheme as RegisterDeviceResponeListener, reporting to
	 * mRegisterDeviceAccountListener.
	 */
	protected class RegisterDeviceAccountResponseListener implements Response.Listener<String>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			mRegisterDeviceAccountListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response) {
			JSONObject responseObject;
			try {
				responseObject = new JSONObject(response);
				if (responseObject.getInt("status") == 200) {
					mRegisterDeviceAccountListener.onCompleted();
				} else {
					mRegisterDeviceAccountListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
				}
			} catch (JSONException e) {
				mRegisterDeviceAccountListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}

		}
		
	}

	/**
	 * Same parsing scheme as RegisterDeviceResponeListener, reporting to
	 * mUnregisterDeviceAccountListener.
	 */
	protected class UnregisterDeviceAccountResponseListener implements Response.Listener<String>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			mUnregisterDeviceAccountListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response) {
			JSONObject responseObject;
			try {
				responseObject = new JSONObject(response);
				if (responseObject.getInt("status") == 200) {
					mUnregisterDeviceAccountListener.onCompleted();
				} else {
					mUnregisterDeviceAccountListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
				}
			} catch (JSONException e) {
				mUnregisterDeviceAccountListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}

		}
		
	}
}
