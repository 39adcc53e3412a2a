/*
 * Fetches the privacy policy, the terms and the FAQ tree from the JSON API through a shared Volley
 * request queue, and passes the results to listeners supplied by the caller. Each get method
 * stores its listener in a field and builds the URL by formatting the configured API URL with the
 * API version, then appending one path segment. It queues a GET request tagged with this
 * controller. Replies go to an inner listener class that reads the stored field only when the
 * callback runs, so a second call of the same kind sends any later reply to the newer listener.
 * stop cancels every request that carries this tag.
 */
package com.evvorix.couponclub.customerservices;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.couponclub.ErrorLocalization;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.CustomJsonObjectRequest;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServicesController {

	protected static final String TAG = "CustomerServicesController";
	protected Context mContext;
	protected GEtFAQListener mGetFAQListener;
	protected GetUserAgreementListener mGetUserAgreementListener;
	protected GetPrivacyPolicyListener mGetPrivacyPolicyListener;

	public CustomerServicesController(Context context) {
		mContext = context;
	}

	/**
	 * Only requests tagged with this instance are cancelled; requests from other controllers on
	 * the shared queue keep running. The fragments call this from onPause.
	 */
	public void stop() {
		RequestManager.getRequestQueue(mContext).cancelAll(this);
	}

	
	public void getPrivacyPolicy(GetPrivacyPolicyListener listener) {
		mGetPrivacyPolicyListener = listener;
		// API_URL acts as a format string, and the API version is its argument; "privacypolicy" is
		// then appended as a single path segment.
		Uri.Builder uriBuilder = Uri
				.parse(String.format(Config.getInstance(mContext).API_URL(),
						Config.getInstance(mContext).API_VERSION()))
				.buildUpon();
		uriBuilder.appendPath("privacypolicy");

		// One object serves as both the success and the error listener, so one inner class handles
		// every outcome of the request.
		GetPrivacyPolicyResponseListener responseListener = new GetPrivacyPolicyResponseListener();
		// The empty braces create an anonymous subclass that overrides nothing. The null body
		// means the GET sends no JSON.
		CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(
				Request.Method.GET, uriBuilder.build().toString(),
				null,
				responseListener,
				responseListener) {
		};
		// stop() matches on this tag when it cancels requests.
		getRequest.setTag(this);
		RequestManager.getRequestQueue(mContext).add(getRequest);
	}
	
	/**
	 * Follows the same flow as getPrivacyPolicy, using the path segment "terms".
	 */
	public void getUserAgreement(GetUserAgreementListener listener) {
		mGetUserAgreementListener = listener;
		Uri.Builder uriBuilder = Uri
				.parse(String.format(Config.getInstance(mContext).API_URL(),
						Config.getInstance(mContext).API_VERSION()))
				.buildUpon();
		uriBuilder.appendPath("terms");

		GetUserAgreementResponseListener responseListener = new GetUserAgreementResponseListener();
		CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(
				Request.Method.GET, uriBuilder.build().toString(),
				null,
				responseListener,
				responseListener) {
		};
		getRequest.setTag(this);
		RequestManager.getRequestQueue(mContext).add(getRequest);
	}

	/**
	 * Follows the same flow as getPrivacyPolicy, using the path segment "faq".
	 */
	public void getFAQ(GEtFAQListener listener) {
		mGetFAQListener = listener;
		Uri.Builder uriBuilder = Uri
				.parse(String.format(Config.getInstance(mContext).API_URL(),
						Config.getInstance(mContext).API_VERSION()))
				.buildUpon();
		uriBuilder.appendPath("faq");

		GetFAQResponseListener responseListener = new GetFAQResponseListener();
		CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(
				Request.Method.GET, uriBuilder.build().toString(),
				null,
				responseListener,
				responseListener) {
		};
		getRequest.setTag(this);
		RequestManager.getRequestQueue(mContext).add(getRequest);
	}

	/**
	 * Parses each element of the top-level "faqNode" array in server order. A JSONException from
	 * getJSONObject propagates to GetFAQResponseListener, which reports it as "ConnectionError".
	 */
	protected ArrayList<FAQModel> parseResult(JSONObject result)
			throws JSONException {
		JSONArray faqObjectList = result.optJSONArray("faqNode");
		ArrayList<FAQModel> faqModelList = new ArrayList<FAQModel>();
		for (int i = 0; i < faqObjectList.length(); i++) {
			FAQModel faq = parseFaqNode(faqObjectList.getJSONObject(i));
			faqModelList.add(faq);
		}
		return faqModelList;
	}

	/**
	 * Builds a node recursively, and a missing id, question or answer becomes an empty string.
	 * children stays null when there is no "children" array, and FaqDetailActivity uses that to
	 * tell a leaf from a branch. An empty array gives an empty list, which still counts as a
	 * branch. For example, {"question":"Q","children":[{"question":"A"}]} gives a node with one
	 * child, and that child's children is null.
	 */
	protected FAQModel parseFaqNode(JSONObject faqNode) throws JSONException {
		FAQModel faq = new FAQModel();
		faq.id = faqNode.optString("id", "");
		faq.question = faqNode.optString("question", "");
		faq.answer = faqNode.optString("answer", "");
		JSONArray faqChildObjectList = faqNode.optJSONArray("children");
		ArrayList<FAQModel> faqChildModelList = new ArrayList<FAQModel>();
		if (faqChildObjectList != null) {
			for (int i = 0; i < faqChildObjectList.length(); i++) {
				faqChildModelList.add(parseFaqNode(faqChildObjectList
						.getJSONObject(i)));
			}
			faq.children = faqChildModelList;
		}
		return faq;
	}

	protected class GetPrivacyPolicyResponseListener implements
	Response.Listener<JSONObject>, Response.ErrorListener {
		
		/**
		 * Transport failures are turned into a string by Utils.parseVolleyError and then passed
		 * through ErrorLocalization before reaching onFailed.
		 */
		@Override
		public void onErrorResponse(VolleyError error) {
			mGetPrivacyPolicyListener.onFailed(ErrorLocalization
					.localize(mContext, Utils.parseVolleyError(
							mContext, error)));
		}

		/**
		 * The request succeeds only when "status" is 200; otherwise the server's "message" is
		 * localized and passed to onFailed. A missing status, result or message throws
		 * JSONException, which is reported as "ConnectionError". A missing "privacypolicy" key
		 * gives an empty string rather than an error.
		 */
		@Override
		public void onResponse(JSONObject responseObject) {
			try {
				if (responseObject.getInt("status") == 200) {
					JSONObject result = responseObject.getJSONObject("result");
					String privacyPolicy = result.optString("privacypolicy", "");
					mGetPrivacyPolicyListener.onCompleted(privacyPolicy);
				} else {
					mGetPrivacyPolicyListener.onFailed(ErrorLocalization
							.localize(mContext, responseObject
									.getString("message")));
				}
			} catch (JSONException e) {
				mGetPrivacyPolicyListener
						.onFailed(ErrorLocalization.localize(mContext,
								"ConnectionError"));
			}
		}
	}
	
	protected class GetUserAgreementResponseListener implements
	Response.Listener<JSONObject>, Response.ErrorListener {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			mGetUserAgreementListener.onFailed(ErrorLocalization
					.localize(mContext, Utils.parseVolleyError(
							mContext, error)));
		}

		/**
		 * Handled the same way as the privacy policy reply, reading the "terms" key instead.
		 */
		@Override
		public void onResponse(JSONObject responseObject) {
			try {
				if (responseObject.getInt("status") == 200) {
					JSONObject result = responseObject.getJSONObject("result");
					String userAgreements = result.optString("terms", "");
					mGetUserAgreementListener.onCompleted(userAgreements);
				} else {
					mGetUserAgreementListener.onFailed(ErrorLocalization
							.localize(mContext, responseObject
									.getString("message")));
				}
			} catch (JSONException e) {
				mGetUserAgreementListener
						.onFailed(ErrorLocalization.localize(mContext,
								"ConnectionError"));
			}
		}
	}
	
	protected class GetFAQResponseListener implements
			Response.Listener<JSONObject>, Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			mGetFAQListener.onFailed(ErrorLocalization
					.localize(mContext, Utils.parseVolleyError(
							mContext, error)));
		}

		/**
		 * Parsing runs inside the try, so a malformed FAQ node also ends in the "ConnectionError"
		 * message.
		 */
		@Override
		public void onResponse(JSONObject responseObject) {
			try {
				if (responseObject.getInt("status") == 200) {
					JSONObject result = responseObject
							.getJSONObject("result");
					ArrayList<FAQModel> faqList = parseResult(result);
					mGetFAQListener.onCompleted(faqList);
				} else {
					mGetFAQListener.onFailed(ErrorLocalization
							.localize(mContext, responseObject
									.getString("message")));
				}
			} catch (JSONException e) {
				mGetFAQListener
						.onFailed(ErrorLocalization.localize(mContext,
								"ConnectionError"));
			}
		}
	}

	public interface GetPrivacyPolicyListener {
		void onCompleted(String privacyPolicy);

		void onFailed(String errorString);
	}
	
	public interface GetUserAgreementListener {
		void onCompleted(String userAgreement);

		void onFailed(String errorString);
	}
	
	public interface GEtFAQListener {
		void onCompleted(ArrayList<FAQModel> faqList);

		void onFailed(String errorString);
	}
}
