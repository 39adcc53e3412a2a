/*
 * Runs the login form. It checks that the username is an e-mail address and that the password is
 * filled in, then passes both to SXAuth.loginUser with a LoginListener that handles the result.
 * While a login is in progress, the views under mView are locked and the progress bar is shown.
 * Each outcome (failed validation, failed login, success) unlocks them again. On success the
 * account is marked logged in and active, coupon data is cleared, and the activity finishes with
 * RESULT_OK; errors appear in a CustomDialog obtained through LinkingFactory.
 */
package com.evvorix.couponclub.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MGValidate;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

public class LoginFragment extends GATrackedFragment
{
	protected final String TAG = "LoginFragment";
	
	protected View mView;
	protected ProgressBar mProgressBar;
	protected TextView mInfoTextView;
	protected EditText mUserNameEditText;
	protected EditText mPasswordEditText;
	protected Button mLoginButton;
	protected Button mCreateAccountButton;
	protected Button mForgotPasswordButton;
	protected TextView mAccountCreatedTextView;
	
	/**
	 * Created in onCreateView and stopped in onPause. It carries out the login request.
	 */
	protected SXAuth mSXAuth;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.login_account_fragment, null);
		
		mView = view.findViewById(R.id.login_view);
		mProgressBar = (ProgressBar)view.findViewById(R.id.login_progressbar);
		mInfoTextView = (TextView)view.findViewById(R.id.login_info);
		mUserNameEditText = (EditText)view.findViewById(R.id.login_username);
		mPasswordEditText = (EditText)view.findViewById(R.id.login_password);
		mLoginButton = (Button)view.findViewById(R.id.login_login);
		mCreateAccountButton = (Button)view.findViewById(R.id.login_create_account);
		mForgotPasswordButton = (Button)view.findViewById(R.id.login_forgot_password);
		mAccountCreatedTextView = (TextView)view.findViewById(R.id.login_acount_created_info);
		
		mProgressBar.setVisibility(View.INVISIBLE);
		
		mLoginButton.setOnClickListener(new LoginClickListener());
		mCreateAccountButton.setOnClickListener(new CreateAccountClickListener());
		mForgotPasswordButton.setOnClickListener(new ForgotPasswordClickListener());
		
		mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mUserNameEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		mPasswordEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		
		mLoginButton.setTypeface(FontUtil.LatoLight(getActivity()));
		mCreateAccountButton.setTypeface(FontUtil.LatoLight(getActivity()));
		mAccountCreatedTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mForgotPasswordButton.setTypeface(FontUtil.LatoLight(getActivity()));
		
		mSXAuth = new SXAuth(getActivity());
		
		// The accountCreated extra swaps the create-account button for a notice that an account
		// was just created. The extra defaults to false.
		boolean accountCreated = getActivity().getIntent().getBooleanExtra("accountCreated", false);
		if(accountCreated) {
			mAccountCreatedTextView.setVisibility(View.VISIBLE);
			mCreateAccountButton.setVisibility(View.GONE);
		}
		else {
			mAccountCreatedTextView.setVisibility(View.GONE);
			mCreateAccountButton.setVisibility(View.VISIBLE);
		}
	

		
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Unlocks the form on each resume, for example on return from the forgot-password screen,
		// so a form locked before a pause is usable again.
		Utils.disableUserInteraction((ViewGroup)mView, false);	
		
		Utils.createGAScreenView(getActivity(), "login");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		mSXAuth.stop();
	}
	
	/**
	 * Checks both fields in order and returns false if either fails. Only the first failing check
	 * sets the message and takes focus, so the username error wins. For example, a username of abc
	 * with an empty password focuses the username and shows
	 * er_is_geen_geldige_gebruikersnaam_ingevuld. On failure this method shows the message in a
	 * dialog and unlocks the form itself, because the caller locked it before calling.
	 */
	protected Boolean validate()
	{
		Boolean result = true;
		Integer resourceId  = null;
		Boolean requestedFocus = false;
		
		//to remove the focus from editext 
		Activity activity = getActivity();
		if (activity != null)
		{
			View currentFocus = activity.getCurrentFocus();
			if(currentFocus != null) {
				currentFocus.clearFocus();
			}
		}
		
		 // The length check comes first, so an empty field counts as invalid whatever
		 // MGValidate.isEmail returns for it.
		 if (mUserNameEditText.getText().toString().length() == 0
				|| !MGValidate.isEmail(mUserNameEditText.getText().toString())) {
			 if(!requestedFocus) {
	        	 mUserNameEditText.requestFocus();
	         }
	         if(resourceId == null) {
	        	 // Text that is not an email is invalid; empty text gets the missing message.
	        	 if (mUserNameEditText.getText().toString().length() != 0) {
					 resourceId = R.string.er_is_geen_geldige_gebruikersnaam_ingevuld;
	        	 } else {
	        		 resourceId = R.string.er_is_geen_gebruikersnaam_ingevuld;
	        	 }
	         }
	         result = false;
	         requestedFocus = true;
		 }

         if (mPasswordEditText.getText().toString().length() == 0) 
         {
        	 if(!requestedFocus) {
        		 mPasswordEditText.requestFocus();
	         }
	         if(resourceId == null) {
	        	 resourceId = R.string.er_is_geen_wachtwoord_ingevuld;
	         }
	         result = false;
	         requestedFocus = true;
	    } 
         
         if (!result) 
         {
        	// The factory is given a new CustomDialog and its result is cast back, so it has to
        	// return a CustomDialog.
        	final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog());
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
			{
				@Override
				public void onClick()
				{
					dialog.dismiss();
					// Closing the error dialog also sets the window's soft keyboard to stay
					// hidden.
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			});
			
			dialog.setMessage(getResources().getString(resourceId));
						
			dialog.setTitle(getResources().getString(R.string.alerttitle));
			
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	        
        	Utils.disableUserInteraction((ViewGroup)mView, false);	            
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        
        return result;
	}
	
	/**
	 * Locks the form and shows the progress bar before validating. validate undoes both on
	 * failure; on success they stay until a LoginListener callback runs.
	 */
	protected class LoginClickListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			Utils.disableUserInteraction((ViewGroup)mView, true);	
		
			mProgressBar.setVisibility(View.VISIBLE);
			
			if (LoginFragment.this.validate()) {
				mSXAuth.loginUser(mUserNameEditText.getText().toString(), mPasswordEditText.getText().toString(), new LoginListener());
			}
		}
	}
	
		 
	protected class CreateAccountClickListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{		
			// Only finishes this activity, returning to the screen below it.
			getActivity().finish();
		}
	}
	
	protected class ForgotPasswordClickListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			Intent forgotPassword = new Intent(getActivity(),ForgotPasswordActivity.class); 
			// Prefills the forgot-password screen with whatever is typed as username, even if it
			// is empty or not an e-mail address.
			forgotPassword.putExtra("username",mUserNameEditText.getText().toString());		
			startActivity(forgotPassword);
		}
	}
	
	protected class LoginListener implements SXAuth.SXAuthResponse
	{
		
		@Override
		public void onLoginFailed(String message)
		{		
			Utils.disableUserInteraction((ViewGroup)mView, false);
		
			mProgressBar.setVisibility(View.INVISIBLE);			
			
			final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog());
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
			{
				@Override
				public void onClick()
				{
					dialog.dismiss();
				}
			});
			
			dialog.setMessage(message);
			
			// A message equal to the inactive_account string gets a fixed title; any other message
			// gets the general alert title.
			if(message.equals( getActivity().getResources().getString(R.string.inactive_account)))
			{
				dialog.setTitle("Nog \u00E9\u00E9n ding ...");
			}			
			else
			{
				dialog.setTitle(getResources().getString(R.string.alerttitle));
			}
			
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");			
		}

		@Override
		public void onUserLoggedIn()
		{		
			Utils.disableUserInteraction((ViewGroup)mView, false);
			
			mProgressBar.setVisibility(View.INVISIBLE);
			
			// Records the login, clears the inactive flag and drops cached coupon data, all before
			// the result is set and the activity finishes.
			Account account = new Account(getActivity());
			account.onLoginComplete();
			
			Account.setInactiveAccount(false, getActivity());
			CouponController couponController = new CouponController(getActivity());
			couponController.clearData();
			
			Intent intent = new Intent();
			// Defaults to false when the starting intent has no finishOnLogin extra.
			intent.putExtra("finishOnLogin", getActivity().getIntent().getBooleanExtra("finishOnLogin", false));
			// The intent hands finishOnLogin back to the screen that started the login.
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	}
	
}
