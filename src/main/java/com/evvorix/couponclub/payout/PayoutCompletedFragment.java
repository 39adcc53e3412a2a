/*
 * Shows a payout-completed screen: a title, info text, the payout date, and two buttons. One
 * button opens the payout overview and the other opens the home screen, and each also finishes the
 * current activity. The date comes from a timestamp in seconds, taken from saved state or else
 * from the host activity's intent. It is kept across recreation and formatted into the date view
 * once the views are found.
 */
package com.evvorix.couponclub.payout;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PayoutCompletedFragment extends GATrackedFragment
{
    protected static final String TAG = "PayoutCompletedFragment";

    protected TextView mTitleTextView;
    protected TextView mInfoTextView;
    protected TextView mTimestampTextView;

    protected Button mPayoutStatusButton;
    protected Button mCouponsButton;
    /**
     * Seconds since the epoch. It stays 0 when neither the saved state nor the intent supplies a
     * value.
     */
    protected long mTimestamp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.payout_completed_fragment, null);

        // Saved state comes first, so a recreated fragment keeps its value even if the intent has
        // changed. Next comes the intent extra; if both are absent, the error is logged and the
        // field keeps its current value.
        if(savedInstanceState != null && savedInstanceState.containsKey("timestamp"))
        {
            mTimestamp = savedInstanceState.getLong("timestamp");
        }
        else
        {
            if (getActivity().getIntent().hasExtra("timestamp"))
            {
                mTimestamp = getActivity().getIntent().getLongExtra("timestamp", 0);
            }
            else
            {
                Log.e(TAG, "no timestamp set");
            }
        }

        // Set up the views.
        mTitleTextView = (TextView) view.findViewById(R.id.payout_completed_title);
        mInfoTextView = (TextView) view.findViewById(R.id.payout_completed_info);
        mTimestampTextView = (TextView) view.findViewById(R.id.payout_completed_date);
        mPayoutStatusButton = (Button) view.findViewById(R.id.payout_completed_payout_status);
        mCouponsButton = (Button) view.findViewById(R.id.payout_completed_coupons);

        mTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mTitleTextView.setTypeface(FontUtil.LatoBold(getActivity()));
        mPayoutStatusButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mCouponsButton.setTypeface(FontUtil.LatoLight(getActivity()));

        mPayoutStatusButton.setOnClickListener(new PayoutStatusClickListener());
        mCouponsButton.setOnClickListener(new CouponOverviewClickListener());

        // This must run after the date view is looked up, because parseDate writes straight into
        // it.
        parseDate();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The analytics screen view is sent on every resume, not just the first display.
        Utils.createGAScreenView(getActivity(), "pay_out_completed");
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // This is read back in onCreateView so recreation doesn't depend on the intent.
        outState.putLong("timestamp", mTimestamp);
    }

    protected void parseDate()
    {
        // The timestamp is in seconds
        Date date = new Date(mTimestamp * 1000);
        // The pattern uses the default locale's month abbreviation. Any dots the locale adds to
        // that abbreviation are then removed.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        String text = sdf.format(date).replace(".", "");

        mTimestampTextView.setText(text);
    }

    protected class PayoutStatusClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The completed screen is finished, so Back from the overview doesn't return here.
            Intent intent = new Intent(getActivity(), PayoutOverviewActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    protected class CouponOverviewClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // A new home activity is started and this one is finished. Back then doesn't lead back
            // to this screen.
            Intent intent = new Intent(getActivity(), HomeActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }
}
