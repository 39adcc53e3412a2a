/*
 * Lets the user rate a coupon and write a short review, then sends both through CouponController.
 * The coupon id comes from saved state or the host activity's intent. The submit menu item runs
 * validate, which shows one error dialog for the first failing field; when validation passes,
 * checkReview sends the rating and text with a ReviewResponseListener. That listener sets
 * isCompleted and finishes the activity with RESULT_OK, which tells onPause not to delete the
 * review reservation. Leaving without a completed review deletes the reservation through
 * DeleteReservationListener, which stops the controller on either outcome.
 */
package com.evvorix.couponclub.review;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MGValidate;
import com.evvorix.stdlib.Utils;

public class ReviewFragment extends GATrackedFragment
{
	protected static final String TAG = "ReviewFragment";

	protected CouponController mCouponController;

	protected ProgressBar mProgressBar;
	protected LinearLayout mReviewContentView;
	protected TextView mTitleTextView;
	protected TextView mRateTextView;
	protected RatingBar mRatingBar;
	protected TextView mReviewInfoTextView;
	protected TextView mReviewTextView;
	
	protected String mCouponId;
	
	/**
	 * Set only by a successful review response, and read by onPause to keep the reservation once
	 * the review has gone through.
	 */
	protected boolean isCompleted = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.review_fragment, null);

		setHasOptionsMenu(true);
		
		// Saved state wins over the intent, so a recreated fragment keeps the id written in
		// onSaveInstanceState; with neither source, no view is created.
		if (savedInstanceState != null && savedInstanceState.containsKey("couponId"))
        {
			mCouponId = savedInstanceState.getString("couponId");
        }
		else if (getActivity().getIntent().hasExtra("couponId"))
        {
			mCouponId = getActivity().getIntent().getStringExtra("couponId");
        } 
		else
		{
			Log.e(TAG, "no couponID set");
			return null;
		}

		mProgressBar = (ProgressBar) view.findViewById(R.id.review_progressbar);
		mReviewContentView = (LinearLayout) view.findViewById(R.id.review_content_view);
		mTitleTextView = (TextView) view.findViewById(R.id.review_title);
		mRateTextView = (TextView) view.findViewById(R.id.review_rate);
		mRatingBar = (RatingBar) view.findViewById(R.id.review_rating);
		mReviewInfoTextView = (TextView) view.findViewById(R.id.review_info);
		mReviewTextView = (TextView) view.findViewById(R.id.review_content);
		
		mProgressBar.setVisibility(View.INVISIBLE);
		mTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mRateTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mReviewInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mReviewTextView.setTypeface(FontUtil.LatoLight(getActivity()));



		mCouponController = new CouponController(getActivity());
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Utils.createGAScreenView(getActivity(), "coupon_detail_review");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mCouponController.stop();
		
		// reservering verwijderen wanneer de gebruiker de review niet voltooid heeft
		
		if (!isCompleted && getActivity().isFinishing())
		{
			// Runs when the screen is left before a review has been accepted. A pause that only
			// interrupts the screen (another app, rotation) keeps the reservation.
			mCouponController.deleteReviewReservation(mCouponId, new DeleteReservationListener());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Uses the same "couponId" key that onCreateView checks first.
		outState.putString("couponId", mCouponId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.review_menu, menu);
		
		MenuItem menuItem = menu.findItem(R.id.action_review_menu_submit);
	
	    // The Lato-styled title is applied only on API levels above JELLY_BEAN_MR2; older devices
	    // keep the plain title from the menu resource.
	    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2)
	    {
	        SpannableString s = new SpannableString(getString(R.string.verstuur));
	        s.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        menuItem.setTitle(s);
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
        {
            case R.id.action_review_menu_submit:
            	checkReview();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	protected void checkReview()
	{
		if (validate())
		{
			mProgressBar.setVisibility(View.VISIBLE);
			// The float rating is truncated, so a rating of 3.5 is sent as 3. The progress bar
			// stays visible until a ReviewResponseListener callback hides it.
			mCouponController.setReview(mCouponId, (int) mRatingBar.getRating(), mReviewTextView.getText().toString(), new ReviewResponseListener());
		}
	}
	
	protected boolean validate()
	{
		Boolean result = false;
		Boolean validationError = false;
		Integer errorMessageId = null;

		// focussed and errorMessageId make the first failing check win. With no rating and empty
		// text, the rating bar gets focus and the no-rating message is shown, while the text check
		// still marks the error.
		Boolean focussed = false;

		// rating
		if (mRatingBar.getRating() == 0)
		{
			if (!focussed)
			{
				mRatingBar.requestFocus();
			}
			if (errorMessageId == null)
			{
				errorMessageId = R.string.review_no_rating;
			}
			focussed = true;
			validationError = true;
		}

		// content
		mReviewTextView.setText(mReviewTextView.getText().toString().trim());

		// The trimmed text is written back before this check, so leading and trailing spaces
		// neither count toward the length nor get sent by checkReview.
		if (!MGValidate.hasLength(mReviewTextView.getText().toString(), 10, 250))
		{
			if (!focussed)
			{
				mReviewTextView.requestFocus();
			}
			if (errorMessageId == null)
			{
				// The message is picked from the trimmed length: 0 gives the no-content text, 1 to
				// 9 the too-short text, and 250 or more the too-long text.
				if (mReviewTextView.getText().toString().length() == 0)
				{
					errorMessageId = R.string.review_no_content;
				}
				else if (mReviewTextView.getText().toString().length() < 10)
				{
					errorMessageId = R.string.review_content_to_short;
				}
				else if (mReviewTextView.getText().toString().length() >= 250)
				{
					errorMessageId = R.string.review_content_to_long;
				}
			}
			focussed = true;
			validationError = true;
		}
		
		if (validationError)
		{
			final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
			{
				public void onClick()
				{
					dialog.dismiss();
					
					// After the dialog is dismissed, the window's soft input mode asks for the
					// keyboard to be visible.
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			});
			
			dialog.setMessage(getResources().getString(errorMessageId));
			dialog.setTitle(getResources().getString(R.string.alerttitle));
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
			
			Utils.disableUserInteraction(mReviewContentView, false);
			
		}
		else
		{
			result = true;
		}
		return result;
	}

	protected class ReviewResponseListener implements CouponController.ReviewListener
	{
		/**
		 * Shows the error text from the controller. isCompleted stays false, so leaving the screen
		 * afterwards still deletes the reservation.
		 */
		public void onFailed(String errorString)
		{
			mProgressBar.setVisibility(View.INVISIBLE);

			final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());

			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
			{
				public void onClick()
				{
					dialog.dismiss();
				}
			});

			dialog.setMessage(errorString);
			dialog.setTitle(getResources().getString(R.string.alerttitle));
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		}
		
		public void onCompleted()
		{
			mProgressBar.setVisibility(View.INVISIBLE);
			// Must be set before finish, because finishing pauses the fragment and onPause checks
			// this flag to skip deleting the reservation.
			isCompleted  = true;
			
			// RESULT_OK tells the calling activity that the review was reported completed.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			
		}
	}
	
	protected class DeleteReservationListener implements CouponController.DeleteReviewReservationListener
	{
		/**
		 * Both outcomes only stop the controller; a failed delete is not shown to the user.
		 */
		public void onFailed(String errorString)
		{
			mCouponController.stop();
		}

		public void onCompleted()
		{
			mCouponController.stop();
		}
	}
}
