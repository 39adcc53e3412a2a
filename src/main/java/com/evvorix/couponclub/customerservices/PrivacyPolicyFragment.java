/*
 * Fetches the privacy policy text on each resume and shows it in a scroll view that stays hidden
 * until the text arrives. onPause cancels the pending request through stop, so its callbacks are
 * not delivered after the fragment is paused. A failure hides the progress bar and shows an alert
 * dialog with the localized message.
 */
package com.evvorix.couponclub.customerservices;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

public class PrivacyPolicyFragment extends GATrackedFragment {

	protected CustomerServicesController mCustomerServicesController;
	protected ScrollView mScrollView;
	protected ProgressBar mProgressBar;
	protected TextView mTitleTextView;
	protected TextView mContentTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.privacy_policy_fragment, null);
	    SpannableString t = new SpannableString(getString(R.string.privacypolicy));
	    t.setSpan(new CustomTypefaceSpan("",FontUtil.LatoLight(getActivity())),0,t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(t);

		mScrollView = (ScrollView) view.findViewById(R.id.privacy_policy_scrollview);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.privacy_policy_progressbar);
		mTitleTextView = (TextView) view.findViewById(R.id.privacy_policy_title);
		mContentTextView = (TextView) view.findViewById(R.id.privacy_policy_content);

		mTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mContentTextView.setTypeface(FontUtil.LatoLight(getActivity()));

		// Hiding the scroll view, not the progress bar, means only the spinner shows while the
		// text loads.
		mScrollView.setVisibility(View.INVISIBLE);

		mCustomerServicesController = new CustomerServicesController(getActivity());
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume makes a new listener and request, and stop in onPause has cancelled the
		// earlier one, so returning to the screen reloads the text.
		mCustomerServicesController.getPrivacyPolicy(new PrivacyPolicyListener());
		Utils.createGAScreenView(getActivity(),"privacy_policy");
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		mCustomerServicesController.stop();
	}	
	
	protected class PrivacyPolicyListener implements CustomerServicesController.GetPrivacyPolicyListener {
		@Override
		public void onFailed(String errorString) {
			// After a failure the scroll view stays hidden and only the dialog's message is shown.
			// OK just dismisses the dialog.
			mProgressBar.setVisibility(View.INVISIBLE);
			final CustomDialog dialog = (CustomDialog) LinkingFactory
					.getDialog(getActivity(), new CustomDialog());
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
				@Override
				public void onClick() {
					dialog.dismiss();
				}
			});
			dialog.setMessage(errorString);
			dialog.setTitle(getResources().getString(R.string.alerttitle));
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		}

		@Override
		public void onCompleted(String privacyPolicy) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mScrollView.setVisibility(View.VISIBLE);
			// The text is set as plain text, unlike the HTML-parsed content of AboutFragment, so
			// any markup in it is shown literally.
			mContentTextView.setText(privacyPolicy);
		}
	}
}
