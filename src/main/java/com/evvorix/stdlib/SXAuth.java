/*
 * Talks to a remote account service through Volley to log users in, reset passwords, create
 * accounts and persons, finish a person's profile and change credentials, and keeps the resulting
 * auth token in private SharedPreferences. Login is a chain of calls. loginUser asks the server
 * which hash function and delay to use, HashResponseListener hashes the password and schedules
 * mDelayedResponder after that delay, getDirectAuthToken posts the hashes, and
 * TokenResponseListener stores the token and reports success. Each public operation stores its
 * callback in a field that its matching listener class reads when Volley answers, so an instance
 * holds one pending callback per kind of operation. Every request that sets a tag uses "SXAuth",
 * which stop() cancels along with any pending delayed login step.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources.NotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evvorix.couponclub.ErrorLocalization;
import com.evvorix.couponclub.person.PersonModel;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SXAuth
{
	/**
	 * Names the private SharedPreferences file that holds the "authtoken" key. storeAuthToken,
	 * isLoggedIn, logout and getAuthToken all read this same name, so changing it makes a stored
	 * token unreachable.
	 */
	private static final String PREFS_NAME = "SXAuthPrefs";
	private static final String TAG = "SXAuth";
	/**
	 * Used to read Config, reach the shared request queue, open preferences and localize error
	 * messages.
	 */
	protected Context mContext;
	/**
	 * Lower-cased name set by loginUser or resetPassword. It is read when the hash-id and token
	 * requests are built and is an input to hash id 2. storeAuthToken clears it once a token is
	 * saved.
	 */
	private String mUsername;
	/**
	 * Plain password held from loginUser until a token is stored, because hashing has to wait for
	 * the server to name the hash function.
	 */
	private String mPassword;
	/**
	 * Set by the hash-id listeners and read by mDelayedResponder when it asks for the token.
	 */
	private String mHashedPassword;
	/**
	 * Null when the server reports no legacy hash function id; getDirectAuthToken then leaves the
	 * legacy field out of the request body.
	 */
	private String mHashedLegacyPassword;


	/**
	 * One callback slot per operation. Each public method overwrites its slot before sending, and
	 * the listener reads the slot only when the response arrives. If two calls of the same kind
	 * overlap, both responses go to the callback of the later call.
	 */
	protected SXAuthResponse mResponse;
	protected SXAuthPasswordResetResponse mPasswordResetResponse;
	protected SXAuthCreateAccountResponse mCreateAccountResponse;
	protected SXAuthCreatePersonResponse mCreatePersonResponse;
	protected SXAuthFinalizePersonResponse mFinalizePersonResponse;
	protected SXAuthUpdateUserNameResponse mUpdateUserNameResponse;
	protected SXAuthUpdatePasswordResponse mUpdatePasswordResponse;
	protected SXAuthGetHashFunctionIdResponse mGetHashFunctionIdResponse;

	/**
	 * Created on the first successful login hash-id response and null before that, which is why
	 * stop() checks it before removing callbacks.
	 */
	private Handler mDelayHandler;

	public SXAuth(Context context)
	{
		this.mContext = context;
	}

	/**
	 * Removes a scheduled token step and cancels queued requests tagged "SXAuth". Requests from
	 * updateUserName and updatePassword carry no tag, so this does not cancel them.
	 */
	public void stop()
	{
		if (mDelayHandler != null)
		{
			mDelayHandler.removeCallbacks(mDelayedResponder);
		}

		RequestManager.getRequestQueue(mContext).cancelAll("SXAuth");
	}

	/**
	 * Second step of login, run after the server-supplied delay. It relies on mHashedPassword and
	 * mHashedLegacyPassword having been set by HashResponseListener just before it was scheduled.
	 * Either checked exception is reported as the same "UnknownError" failure.
	 */
	protected Runnable mDelayedResponder = new Runnable() {
		@Override
		public void run()
		{
			try {
				getDirectAuthToken(mHashedPassword, mHashedLegacyPassword);
			} catch (NotFoundException notFoundException) {
				mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
			} catch (UnsupportedEncodingException encodingException) {
				mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
			}
		}
	};

	/**
	 * The outcome arrives later through onLogin: onUserLoggedIn after a token is stored, or
	 * onLoginFailed from any step of the chain.
	 */
	public void loginUser(String username, String password, SXAuthResponse onLogin)
	{
		// Lower-casing with Locale.ROOT keeps the result the same on every device locale. This
		// matters because the name goes into hash id 2, so "Ann" and "ann" produce the same hash.
		mUsername = username.toLowerCase(Locale.ROOT);
		mPassword = password;
		mResponse = onLogin;

		try
		{
			// Only the hash-id request is sent here. Hashing and the token request happen in
			// HashResponseListener and mDelayedResponder.
			getHashFunction();
		}
		catch (NotFoundException notFoundException)
		{
			Log.d(TAG, "NotFoundException " + notFoundException.getMessage());
			mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
		}
		catch (UnsupportedEncodingException encodingException)
		{
			Log.d(TAG, "UnsupportedEncodingException " + encodingException.getMessage());
			mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
		}
	}

	/**
	 * Sends a reset mail request and reports the result through onPasswordReset. An address the
	 * pattern rejects fails at once, without a network call.
	 */
	public void resetPassword(String email, SXAuthPasswordResetResponse onPasswordReset)
	{
		mUsername = email.toLowerCase(Locale.ROOT);
		mPasswordResetResponse = onPasswordReset;

		Matcher emailMatcher = Pattern.compile(".+@.+[.].+").matcher(mUsername);

		if (!emailMatcher.matches())
		{
			mPasswordResetResponse.onFailed(ErrorLocalization.localize(mContext, "NoValidEmail"));
		}
		else
		{
			Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).AUTH_URL(), Config.getInstance(mContext).AUTH_VERSION())).buildUpon();
			uriBuilder.appendPath("account");
			uriBuilder.appendPath("password");
			uriBuilder.appendPath("reset");
			uriBuilder.appendPath("sendmail");
			uriBuilder.appendQueryParameter("userName", email);

			PasswordResetResponseListener responseListener = new PasswordResetResponseListener();
			// A PUT with a null JSON body and an empty header map. The user name travels only in
			// the query string.
			JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, uriBuilder.toString(), null, responseListener, responseListener) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					return params;
				}
			};

			jsObjRequest.setTag("SXAuth");
			RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
		}
	}

	/**
	 * Posts new account credentials and reports through onCreateAccount. Only the first entry of
	 * credentials.misc is read, and it is cast to CredentialsPassword.
	 */
	public void createAccount(final Credentials credentials, SXAuthCreateAccountResponse onCreateAccount)
	{
		mCreateAccountResponse = onCreateAccount;

		final JSONObject credentialsObject = new JSONObject();

		try
		{
			CredentialsPassword cp = (CredentialsPassword) credentials.misc.get(0);

			JSONArray misc = new JSONArray();

			JSONObject credentialsPasswordObject = new JSONObject();
			// putOpt leaves out any key whose value is null, so a missing field is absent from the
			// JSON rather than sent as null.
			credentialsPasswordObject.putOpt("userName", cp.userName);
			credentialsPasswordObject.putOpt("passwordHash", cp.passwordHash);
			credentialsPasswordObject.putOpt("hashFunctionId", cp.hashFunctionId);

			misc.put(credentialsPasswordObject);

			credentialsObject.putOpt("type", credentials.type);
			credentialsObject.putOpt("misc", misc);
		}
		catch (JSONException exception) {
			// After this failure the method returns, so no request is queued with half-built JSON.
			Log.e(TAG, "Failed to create credentials JSON Object");
			mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
			return;
		}

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
		uriBuilder.appendPath("account");

		CreateAccountResponseListener responseListener = new CreateAccountResponseListener();
		// StringRequest sends getParams as a form-encoded body. The whole credentials JSON goes as
		// the text of one "credentials" field, and the reply is parsed as JSON by the listener.
		StringRequest postRequest = new StringRequest(Request.Method.POST, uriBuilder.toString(), responseListener, responseListener)
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("credentials", credentialsObject.toString());
				return params;
			}
		};

		postRequest.setTag(TAG);
		// 20000 ms timeout with zero retries, so this POST is sent at most once.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));

		Log.d(TAG, "CreateAccountRequest");
		RequestManager.getRequestQueue(this.mContext).add(postRequest);
	}

	/**
	 * Posts the person's details, authorized by the temporary token that createAccount passes to
	 * onSuccessComplete.
	 */
	public void createPerson(final PersonModel person, final String tempAuthToken, SXAuthCreatePersonResponse onCreatePerson)
	{
		mCreatePersonResponse = onCreatePerson;

		final JSONObject personObject = new JSONObject();

		try
		{
			personObject.putOpt("accountId", person.accountId);
			personObject.putOpt("firstName", person.firstName);

			// infix is sent only when it is non-empty. It is read with length(), so it must not be
			// null.
			if (person.infix.length() > 0)
			{
				personObject.putOpt("infix", person.infix);
			}

			personObject.putOpt("lastName", person.lastName);
			personObject.putOpt("email", person.email);
			// Lower-case letters in the IBAN become upper-case before sending; Locale.ROOT keeps
			// the mapping the same on every device.
			personObject.putOpt("IBAN", person.IBAN.toUpperCase(Locale.ROOT));
		}
		catch (JSONException exception)
		{
			Log.e(TAG, "Failed to create credentials JSON Object");
			mCreatePersonResponse.onFailed(ErrorLocalization.localize(mContext, ""));
			return;
		}

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
		uriBuilder.appendPath("person");

		CreatePersonResponseListener responseListener = new CreatePersonResponseListener();
		StringRequest postRequest = new StringRequest(Request.Method.POST, uriBuilder.toString(), responseListener, responseListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Auth-Token", tempAuthToken);
				return params;
			}

			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("person", personObject.toString());
				return params;
			}
		};

		postRequest.setTag(TAG);
		postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));

		Log.d(TAG, "CreateAccountRequest");
		RequestManager.getRequestQueue(this.mContext).add(postRequest);
	}

	/**
	 * Sends age, postal code and gender as form fields in a PUT, authorized by the same temporary
	 * token used for createPerson.
	 */
	public void finalizePerson(final String age, final String postalCode, final String gender, final String tempAuthToken, SXAuthFinalizePersonResponse listener)
	{
		mFinalizePersonResponse = listener;

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
		uriBuilder.appendPath("person");
		uriBuilder.appendPath("finalize");

		FinalizePersonResponseListener responseListener = new FinalizePersonResponseListener();
		StringRequest postRequest = new StringRequest(Request.Method.PUT, uriBuilder.toString(), responseListener, responseListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Auth-Token", tempAuthToken);
				return params;
			}

			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("age", age);
				params.put("postalCode", postalCode);
				params.put("gender", gender);
				return params;
			}
		};

		postRequest.setTag(TAG);
		postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));

		Log.d(TAG, "FinalizeAccountRequest");
		RequestManager.getRequestQueue(this.mContext).add(postRequest);
	}

	/**
	 * Sends the new user name with a password hash, authorized by the stored auth token rather
	 * than a temporary one.
	 */
	public void updateUserName(final String userName, final String passwordHash, final int hashId, SXAuthUpdateUserNameResponse listener)
	{
		mUpdateUserNameResponse = listener;

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
		uriBuilder.appendPath("account");
		uriBuilder.appendPath("password");
		uriBuilder.appendPath("update");
		uriBuilder.appendPath("username");

		UpdateUserNameResponseListener responseListener = new UpdateUserNameResponseListener();
		StringRequest postRequest = new StringRequest(Request.Method.PUT, uriBuilder.toString(), responseListener, responseListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// getHeaders runs when Volley sends the request, so the token is read at send
				// time. If none is stored, the header is the empty string that getAuthToken
				// returns.
				params.put("Auth-Token", getAuthToken(mContext));
				return params;
			}

			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("userName", userName);
				params.put("passwordHash", passwordHash);
				return params;
			}
		};

		RequestManager.getRequestQueue(this.mContext).add(postRequest);
	}

	/**
	 * Both hashes must already be computed by the caller. This method only forwards them as form
	 * fields under the stored auth token.
	 */
	public void updatePassword(final String oldPasswordHash, final String newPasswordHash, final SXAuthUpdatePasswordResponse listener)
	{
		mUpdatePasswordResponse = listener;

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).API_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
		uriBuilder.appendPath("account");
		uriBuilder.appendPath("password");
		uriBuilder.appendPath("update");

		UpdatePasswordResponseListener responseListener = new UpdatePasswordResponseListener();
		StringRequest postRequest = new StringRequest(Request.Method.PUT, uriBuilder.toString(), responseListener, responseListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Auth-Token", getAuthToken(mContext));
				return params;
			}

			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("oldPasswordHash", oldPasswordHash);
				params.put("newPasswordHash", newPasswordHash);
				return params;
			}
		};

		RequestManager.getRequestQueue(this.mContext).add(postRequest);
	}

	/**
	 * First request of the login chain. Its answer goes to HashResponseListener, which continues
	 * the chain.
	 */
	private void getHashFunction() throws NotFoundException, UnsupportedEncodingException
	{
		// Seconds since the epoch, appended under an empty parameter name. Requests made in
		// different seconds therefore have different URLs.
		long unixTime = System.currentTimeMillis() / 1000L;

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).AUTH_URL(), Config.getInstance(mContext).AUTH_VERSION())).buildUpon();
		uriBuilder.appendPath("auth");
		uriBuilder.appendPath("password");
		uriBuilder.appendPath("login");
		uriBuilder.appendPath("hashfunctionid");
		uriBuilder.appendQueryParameter("userName", mUsername);
		uriBuilder.appendQueryParameter("", String.valueOf(unixTime));

		String urlString = uriBuilder.toString();
		HashResponseListener responseListener = new HashResponseListener();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlString, null, responseListener, responseListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};

		jsObjRequest.setTag("SXAuth");
		RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
	}

	/**
	 * Sends the same request as getHashFunction, but the listener reports the hash id and delay to
	 * the caller instead of continuing a login.
	 */
	public void getHashFunctionId(String userName, SXAuthGetHashFunctionIdResponse listener){

		mGetHashFunctionIdResponse = listener;
		long unixTime = System.currentTimeMillis() / 1000L;

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).AUTH_URL(), Config.getInstance(mContext).AUTH_VERSION())).buildUpon();
		uriBuilder.appendPath("auth");
		uriBuilder.appendPath("password");
		uriBuilder.appendPath("login");
		uriBuilder.appendPath("hashfunctionid");
		uriBuilder.appendQueryParameter("userName", userName);
		uriBuilder.appendQueryParameter("", String.valueOf(unixTime));

		String urlString = uriBuilder.toString();
		HashFunctionIdResponseListener responseListener = new HashFunctionIdResponseListener();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlString, null, responseListener, responseListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};

		jsObjRequest.setTag("SXAuth");
		RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
	}

	/**
	 * Last request of the login chain, sent by mDelayedResponder. On success TokenResponseListener
	 * stores the token.
	 */
	private void getDirectAuthToken(String passwordHash, String legacyPasswordHash) throws NotFoundException, UnsupportedEncodingException
	{
		long unixTime = System.currentTimeMillis() / 1000L;

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).AUTH_URL(), Config.getInstance(mContext).AUTH_VERSION())).buildUpon();
		uriBuilder.appendPath("auth");
		uriBuilder.appendPath("password");
		uriBuilder.appendPath("login");
		uriBuilder.appendPath("directauthtoken");
		// The credentials go in the form body of a POST, so no log of URLs holds the hash.
		Uri.Builder bodyBuilder = new Uri.Builder();
		bodyBuilder.appendQueryParameter("userName", mUsername);
		bodyBuilder.appendQueryParameter("passwordHash", passwordHash);

		// The legacy hash is set only when the server named a non-zero legacy hash function id.
		if (legacyPasswordHash != null)
		{
			bodyBuilder.appendQueryParameter("legacyPasswordHash", legacyPasswordHash);
		}

		// getEncodedQuery yields percent-encoded "userName=…&passwordHash=…" pairs, which is the
		// form-urlencoded format declared in getBodyContentType.
		final String body = bodyBuilder.build().getEncodedQuery();
		// The timestamp goes on the URL, not into the body built above.
		uriBuilder.appendQueryParameter("", String.valueOf(unixTime));

		String urlString = uriBuilder.toString();
		TokenResponseListener responseListener = new TokenResponseListener();
		// The JSON body argument is null, but getBody replaces it with the form body, while the
		// reply is still parsed as a JSONObject.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, urlString, null, responseListener, responseListener) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}

			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}

			@Override
			public byte[] getBody() {
				return body.getBytes();
			}
		};

		jsObjRequest.setTag("SXAuth");
		RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
	}

	/**
	 * Saves the token, then clears the name and password, then reports success. Because commit
	 * writes synchronously before onLoginComplete runs, isLoggedIn already returns true inside
	 * onUserLoggedIn.
	 */
	private void storeAuthToken(String authToken){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("authtoken", authToken);
		editor.commit();
		mUsername = null;
		mPassword = null;

		onLoginComplete();
	}

	/**
	 * A protected hook, so a subclass can act on login before or instead of notifying mResponse.
	 */
	protected void onLoginComplete()
	{
		mResponse.onUserLoggedIn();
	}

	/**
	 * Checks only that a token key exists; it does not check whether the server still accepts it.
	 */
	public static boolean isLoggedIn(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.contains("authtoken");
	}

	/**
	 * Removes only the local token; no request is sent to the server.
	 */
	public static void logout(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("authtoken");
		editor.commit();
	}

	/**
	 * Returns an empty string when no token is stored.
	 */
	public static String getAuthToken(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString("authtoken", "");
	}

	/**
	 * Handles the login hash-id reply. It turns the server's choice of function into hashes and
	 * schedules the token step.
	 */
	protected class HashResponseListener implements Listener<JSONObject>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			Log.d(TAG, "HashResponseListener :: onErrorResponse");
			mResponse.onLoginFailed(ErrorLocalization.localize(mContext,Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				// Both the JSON "status" and the HTTP result count. A JSON status other than 200
				// is reported as InvalidCredentials, and a missing key throws JSONException, which
				// is reported as UnknownError.
				int status = response.getInt("status");
				
				if(status == 200)
				{
					JSONObject result = response.getJSONObject("result");
					int delay = result.getInt("delay");
					int hashID = result.getInt("hashFunctionId");
					// optInt with default 0 treats an absent legacy id as "no legacy hash".
					int legacyHashID = result.optInt("legacyHashFunctionId", 0);
					
					// hashPassword returns null for any id other than 1 or 2.
					mHashedPassword = hashPassword(mPassword, mUsername, hashID);
					if(legacyHashID == 0)
					{
						mHashedLegacyPassword = null;
					}else{
						mHashedLegacyPassword = hashPassword(mPassword, mUsername, legacyHashID);
					}

					// new Handler() binds to the looper of the thread delivering this response. A
					// fresh handler replaces the old one, so stop() can only remove callbacks
					// posted on the latest handler.
					mDelayHandler = new Handler();
					// postDelayed takes milliseconds. For example, a delay of 1000 runs
					// mDelayedResponder 1050 ms after this response.
					mDelayHandler.postDelayed(mDelayedResponder, delay + 50);
				}
				else
				{
					mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "InvalidCredentials"));
				}
			}
			catch (JSONException malformedException)
			{
				mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
			} catch (NotFoundException e) {
				mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
			}
		}
	}

	/**
	 * Handles the reply for getHashFunctionId. It computes hashes from mPassword and mUsername as
	 * they currently stand on this instance, then hands hashID and delay to the caller without
	 * scheduling anything.
	 */
	protected class HashFunctionIdResponseListener implements Listener<JSONObject>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			Log.d(TAG, "HashFunctionIdResponseListener :: onErrorResponse");
			mGetHashFunctionIdResponse.onFailed(ErrorLocalization.localize(mContext,Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				int status = response.getInt("status");
				
				if(status == 200)
				{
					JSONObject result = response.getJSONObject("result");
					int delay = result.getInt("delay");
					int hashID = result.getInt("hashFunctionId");
					int legacyHashID = result.optInt("legacyHashFunctionId", 0);
					
					mHashedPassword = hashPassword(mPassword, mUsername, hashID);
					if(legacyHashID == 0)
					{
						mHashedLegacyPassword = null;
					}else{
						mHashedLegacyPassword = hashPassword(mPassword, mUsername, legacyHashID);
					}

					mGetHashFunctionIdResponse.onCompleted(hashID, delay);
				}
				else
				{
					mGetHashFunctionIdResponse.onFailed(ErrorLocalization.localize(mContext, "InvalidCredentials"));
				}
			}
			catch (JSONException malformedException)
			{
				mGetHashFunctionIdResponse.onFailed(ErrorLocalization.localize(mContext, "UnknownError"));
			} catch (NotFoundException e) {
				mGetHashFunctionIdResponse.onFailed(ErrorLocalization.localize(mContext, "UnknownError"));
			}
		}
	}

	/**
	 * Handles the token reply. Only a JSON status of 200 with result.authToken leads to
	 * storeAuthToken; every other path reports onLoginFailed.
	 */
	protected class TokenResponseListener implements Listener<JSONObject>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			mResponse.onLoginFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				int status = response.getInt("status");
				if(status == 200)
				{
					JSONObject result = response.getJSONObject("result");
					String authToken = result.getString("authToken");
					storeAuthToken(authToken);
				}
				else
				{
					mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "InvalidCredentials"));
				}
			}
			catch (JSONException malformedException)
			{
				mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
				Log.d(TAG, "JSONException " + malformedException.getMessage());
			}
		}
	}

	/**
	 * Handles the reset-mail reply. On success it passes the server's message, or an empty string
	 * if the message is absent.
	 */
	protected class PasswordResetResponseListener implements Listener<JSONObject>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			mPasswordResetResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(JSONObject response)
		{
			try
			{
				int status = response.getInt("status");
				if(status == 200)
				{
					String message = response.optString("message");
					mPasswordResetResponse.onCompleted(message);
				}
				else
				{
					// The fallback covers a missing "message" key, and the equals check below
					// covers a message that is present but empty. Both paths end in the localized
					// UnknownError text.
					String message = response.optString("message", ErrorLocalization.localize(mContext, "UnknownError"));

					if (message.equals(""))
					{
						message = ErrorLocalization.localize(mContext, "UnknownError");
					}

					mPasswordResetResponse.onFailed(message);
				}
			}
			catch (JSONException exception)
			{
				mPasswordResetResponse.onFailed(ErrorLocalization.localize(mContext, "UnknownError"));
				Log.d(TAG, "JSONException " + exception.getMessage());
			}
		}
	}

	/**
	 * Parses the string reply as JSON. Absent fields get defaults: id "", state "new" and
	 * tempAuthToken "".
	 */
	protected class CreateAccountResponseListener implements Listener<String>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response)
		{
			try
			{
				// A body that is not valid JSON throws JSONException here and is reported through
				// onFailed.
				JSONObject responseObject = new JSONObject(response);
				int status = responseObject.getInt("status");
				if (status == 200)
				{
					JSONObject result = responseObject.getJSONObject("result");
					JSONObject accountObject = result.getJSONObject("account");
					Account account = new Account();
					account.id = accountObject.optString("id", "");
					account.accountState = accountObject.optString("state", "new");
					String tempAuthToken = result.optString("tempAuthToken", "");
					mCreateAccountResponse.onSuccessComplete(account, tempAuthToken);
				}
				else
				{
					mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				}
			}
			catch (JSONException exception)
			{
				mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				Log.d(TAG, "JSONException " + exception.getMessage());
			}
		}
	}

	/**
	 * Handles the person reply. The presence of result.personErrors decides between
	 * onErrorComplete with field-level messages and onSuccessComplete with the saved person.
	 */
	protected class CreatePersonResponseListener implements Listener<String>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			mCreatePersonResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response)
		{
			try
			{
				JSONObject responseObject = new JSONObject(response);
				int status = responseObject.getInt("status");
				if (status == 200)
				{
					JSONObject result = responseObject.getJSONObject("result");
					// result.person is required even when errors are returned; without it the
					// JSONException path reports onFailed.
					JSONObject personObject = result.getJSONObject("person");
					JSONObject errorsObject = null;

					try
					{
						errorsObject = result.getJSONObject("personErrors");
					}
					catch(JSONException exception){
						// No personErrors in the result
					}

					if (errorsObject != null){
						// The error messages are carried in a PersonModel, one string per field,
						// with "" for fields that have no error.
						PersonModel personErrors = new PersonModel();
						personErrors.id = errorsObject.optString("id", "");
						personErrors.accountId = errorsObject.optString("accountId", "");
						personErrors.firstName = errorsObject.optString("firstName", "");
						personErrors.infix = errorsObject.optString("infix", "");
						personErrors.lastName = errorsObject.optString("lastName", "");
						personErrors.email = errorsObject.optString("email", "");
						personErrors.IBAN = errorsObject.optString("IBAN", "");
						mCreatePersonResponse.onErrorComplete(personErrors);
					}else{
						PersonModel person = new PersonModel();
						person.id = personObject.optString("id", "");
						person.accountId = personObject.optString("accountId", "");
						person.firstName = personObject.optString("firstName", "");
						person.infix = personObject.optString("infix", "");
						person.lastName = personObject.optString("lastName", "");
						person.email = personObject.optString("email", "");
						person.IBAN = personObject.optString("IBAN", "");
						mCreatePersonResponse.onSuccessComplete(person);
					}
				}
				else
				{
					mCreatePersonResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				}
			}
			catch (JSONException exception)
			{
				mCreatePersonResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				Log.d(TAG, "JSONException " + exception.getMessage());
			}
		}
	}

	/**
	 * Handles the finalize reply. Only a JSON status of 200 that also contains a result object
	 * counts as success.
	 */
	protected class FinalizePersonResponseListener implements Listener<String>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			mFinalizePersonResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response)
		{
			try
			{
				JSONObject responseObject = new JSONObject(response);
				int status = responseObject.getInt("status");
				if (status == 200)
				{
					JSONObject result = responseObject.getJSONObject("result");
					mFinalizePersonResponse.onSuccessComplete();
				}
				else
				{
					mFinalizePersonResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				}
			}
			catch (JSONException exception)
			{
				mFinalizePersonResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				Log.d(TAG, "JSONException " + exception.getMessage());
			}
		}
	}

	/**
	 * Handles the user-name update reply.
	 */
	protected class UpdateUserNameResponseListener implements Listener<String>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			if (error.networkResponse != null)
			{
				// An HTTP 400 is reported as "Invalid Password" before the general Volley error
				// parsing is reached.
				if (error.networkResponse.statusCode == 400)
				{
					mUpdateUserNameResponse.onFailed(ErrorLocalization.localize(mContext, "Invalid Password"));
					return;
				}
			}

			mUpdateUserNameResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response)
		{
			try
			{
				JSONObject responseObject = new JSONObject(response);
				int status = responseObject.getInt("status");
				if (status == 200)
				{
					mUpdateUserNameResponse.onSuccessComplete();
				}
				else
				{
					mUpdateUserNameResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				}
			}
			catch (JSONException exception)
			{
				mUpdateUserNameResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				Log.d(TAG, "JSONException " + exception.getMessage());
			}
		}
	}

	/**
	 * Handles the password update reply with the same rules as the user-name update: HTTP 400
	 * means "Invalid Password", and JSON status 200 means success.
	 */
	protected class UpdatePasswordResponseListener implements Listener<String>, ErrorListener
	{
		@Override
		public void onErrorResponse(VolleyError error)
		{
			if (error.networkResponse != null)
			{
				if (error.networkResponse.statusCode == 400)
				{
					mUpdatePasswordResponse.onFailed(ErrorLocalization.localize(mContext, "Invalid Password"));
					return;
				}
			}

			mUpdatePasswordResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response)
		{
			try
			{
				JSONObject responseObject = new JSONObject(response);
				int status = responseObject.getInt("status");
				if (status == 200)
				{
					mUpdatePasswordResponse.onSuccessComplete();
				}
				else
				{
					mUpdatePasswordResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				}
			}
			catch (JSONException exception)
			{
				mUpdatePasswordResponse.onFailed(ErrorLocalization.localize(mContext, ""));
				Log.d(TAG, "JSONException " + exception.getMessage());
			}
		}
	}

	/**
	 * Callbacks for the login chain. Each login attempt is expected to end in exactly one of these
	 * calls, from whichever step stops the chain.
	 */
	public interface SXAuthResponse
	{
		public void onUserLoggedIn();
		public void onLoginFailed(String error);
	}

	public interface SXAuthPasswordResetResponse
	{
		public void onCompleted(String message);
		public void onFailed(String error);
	}

	public interface SXAuthCreateAccountResponse
	{
		public void onSuccessComplete(Account account, String tempToken);
		public void onFailed(String error);
	}

	/**
	 * onErrorComplete carries field-level messages from the server, and onFailed carries a single
	 * message for transport or parse failures.
	 */
	public interface SXAuthCreatePersonResponse
	{
		public void onSuccessComplete(PersonModel person);
		public void onErrorComplete(PersonModel errors);
		public void onFailed(String error);
	}

	public interface SXAuthFinalizePersonResponse
	{
		public void onSuccessComplete();
		public void onErrorComplete(PersonModel errors);
		public void onFailed(String error);
	}

	public interface SXAuthUpdateUserNameResponse
	{
		public void onSuccessComplete();
		public void onFailed(String error);
	}

	public interface SXAuthUpdatePasswordResponse
	{
		public void onSuccessComplete();
		public void onFailed(String error);
	}

	/**
	 * Gets the server's hash function id and the delay in milliseconds that it asks clients to
	 * wait.
	 */
	public interface SXAuthGetHashFunctionIdResponse
	{
		public void onCompleted(int hashFunction, int delay);
		public void onFailed(String error);
	}

	/**
	 * Maps a server hash id to a hex SHA-256 digest. Id 1 hashes the password followed by a fixed
	 * string. Id 2 hashes the fixed string, then the user name, then the password, so it changes
	 * whenever the lower-cased name changes. Any other id returns null.
	 */
	public String hashPassword(String password, String userName, int hashID)
	{
		String hash = null;
		
		switch(hashID)
		{
			case 1:
				hash = SHA256Password(password + "company.example");	break;
			case 2:
				hash = SHA256Password("company.example" + userName + password); break;
		}
			
		return hash;
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns 64 lower-case hex
	 * characters.
	 */
	private String SHA256Password(String password)
	{
		MessageDigest digest = null;
		
		try
		{
			digest = MessageDigest.getInstance("SHA-256");
			digest.update(password.getBytes());
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		return bytesToHexString(digest.digest());
	}
	
	/**
	 * Converts each byte to two lower-case hex digits.
	 */
	private String bytesToHexString(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < bytes.length; i++)
		{
			// The 0xFF mask turns a negative byte into 0–255, so -1 becomes "ff" instead of a
			// sign-extended "ffffffff".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			// Values below 16 give one digit and are padded. For example, 10 gives "a", which
			// becomes "0a", so every byte takes exactly two characters.
			if (hex.length() == 1)
				sb.append('0');
			
			sb.append(hex);
		}
		
		return sb.toString();
	}
}
