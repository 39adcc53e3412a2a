/*
 * Shows one coupon's group name, name, retailer list and HTML description. The coupon comes from
 * saved state first, or else from the "coupon" intent extra. onCreate then builds the action bar
 * and binds the views, and both steps read mCoupon. onSaveInstanceState writes the coupon back
 * under the same key, so recreating the activity restores it without the intent.
 */
package com.evvorix.couponclub.coupon;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.retailer.RetailerController;
import com.evvorix.couponclub.retailer.RetailerModel;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedActivity;
import com.evvorix.stdlib.HtmlTextView;
import com.evvorix.stdlib.Utils;

public class CouponDescriptionActivity extends GATrackedActivity {
    // Constants //
    private static final String TAG = CouponDescriptionActivity.class.getSimpleName();

    // Variables //
    private CouponModel mCoupon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bind view //
        setContentView(R.layout.coupon_description_activity);

        ////////////////////// Get coupon //////////////////////
        if (savedInstanceState!=null && savedInstanceState.containsKey("coupon")) {
            mCoupon = savedInstanceState.getParcelable("coupon");
        } else if (getIntent().hasExtra("coupon")) {
            mCoupon = getIntent().getParcelableExtra("coupon");
        } else {
            // This is only logged, and the action bar and binding steps below still run.
            Log.e(TAG, "No coupon set");
        }

        ////////////////////// Set actionbar //////////////////////
        updateActionBar();

        ////////////////////// Set data //////////////////////
        bindData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "coupon" key that onCreate checks first.
        outState.putParcelable("coupon", mCoupon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends an analytics screen view on every resume, not only on the first show.
        Utils.createGAScreenView(this, "coupon_description");
    }

    ////////////////////// Update methods //////////////////////

    protected void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set font
        SpannableString s = new SpannableString((mCoupon.brandName == null) ? actionBar.getTitle() : mCoupon.brandName);
        s.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(this)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    ////////////////////// Bind methods //////////////////////

    protected void bindData() {
        // Group name
        TextView groupNameTextView = (TextView)findViewById(R.id.coupon_description_group_name);
        groupNameTextView.setText(mCoupon.groupName);
        groupNameTextView.setTypeface(FontUtil.LatoLight(this));

        // Name
        TextView nameTextView = (TextView)findViewById(R.id.coupon_description_name);
        nameTextView.setText(mCoupon.name);
        nameTextView.setTypeface(FontUtil.LatoLight(this));

        // Retailers
        TextView retailersTextView = (TextView)findViewById(R.id.coupon_description_retailers);
        retailersTextView.setTypeface(FontUtil.LatoLight(this));

        // An empty retailer list hides the line completely instead of showing an empty sentence.
        if(mCoupon.retailerIdList.size() == 0) {
            // If there are no retailers disable the retailers textview
            retailersTextView.setVisibility(View.GONE);
        }
        else {
            // Load retailer and create text
            String retailerListText = "";
            for(String retailerId : mCoupon.retailerIdList) {
                // Ids with no locally known retailer are skipped; two found retailers A and B
                // build " • A • B", and trim turns that into "• A • B" for the format string.
                RetailerModel retailer = RetailerController.getRetailer(this, retailerId);
                if(retailer != null) {
                    retailerListText += " \u2022 " + retailer.name;
                }
            }
            retailersTextView.setText(getString(R.string.deze_coupon_is_exclusief_geldig_voor_aankopen_bij, retailerListText.trim()));
        }

        // Description
        HtmlTextView descriptionTextView = (HtmlTextView)findViewById(R.id.coupon_description_description);
        // The description is rendered as HTML rather than as plain text.
        descriptionTextView.setHtmlFromString(mCoupon.description);
        descriptionTextView.setTypeface(FontUtil.LatoLight(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        // Home/up simply finishes this activity, and other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }
}
