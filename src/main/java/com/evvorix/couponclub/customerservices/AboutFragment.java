/*
 * Shows a static about screen. It sets the action bar title in the Lato Light typeface and fills
 * the content view with HTML taken from a string resource. No request is made, so the progress bar
 * is hidden straight away.
 */
package com.evvorix.couponclub.customerservices;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.MovementCheck;
import com.evvorix.stdlib.Utils;

public class AboutFragment extends GATrackedFragment {

	protected ScrollView mScrollView;
	protected ProgressBar mProgressBar;
	protected TextView mTitleTextView;
	protected TextView mContentTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.about_fragment, null);
	    SpannableString t = new SpannableString(getString(R.string.over_couponclub));
	    // The span runs from index 0 to t.length(), so every character of the title takes the
	    // typeface.
	    t.setSpan(new CustomTypefaceSpan("",FontUtil.LatoLight(getActivity())),0,t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(t);

		mScrollView = (ScrollView) view.findViewById(R.id.about_scrollview);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.about_progressbar);
		mTitleTextView = (TextView) view.findViewById(R.id.about_title);
		mContentTextView = (TextView) view.findViewById(R.id.about_content);

		mTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mContentTextView.setTypeface(FontUtil.LatoLight(getActivity()));

		// Html.fromHtml turns the resource's markup into styled text. Setting a movement method on
		// the next line is what lets a TextView respond to touches on the link spans in that text.
		mContentTextView.setText(Html.fromHtml(getResources().getString(R.string.about_couponclub_content)));
		mContentTextView.setMovementMethod(MovementCheck.getInstance());

		// The content is local and already set by this point, so there is nothing to wait for.
		mProgressBar.setVisibility(View.INVISIBLE);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This runs on every resume, not once per creation, so each return to the screen is
		// reported again.
		Utils.createGAScreenView(getActivity(),"about");
	}	
		
}
