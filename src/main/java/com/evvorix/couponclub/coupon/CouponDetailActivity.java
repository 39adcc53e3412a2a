package com.evvorix.couponclub.coupon;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

/**
 * Hosts one CouponDetailFragment, which reads the "couponId" extra from this activity's intent.
 * Back is offered to the fragment first (it collapses an open pocket); Up closes the screen.
 */
public class CouponDetailActivity extends GATrackedActivity {

    /**
     * Always set in onCreate, either to the restored fragment or to a new one, so onBackPressed
     * can use it without a null check.
     */
    protected CouponDetailFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_detail_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the manager restores the fragment, so it is only looked up.
        mFragment = (CouponDetailFragment) getSupportFragmentManager().findFragmentByTag("couponDetailFragment");
        if (mFragment == null) {
            mFragment = new CouponDetailFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // This tag has to match the findFragmentByTag lookup above.
            transaction.replace(R.id.fragment, mFragment, "couponDetailFragment").commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it handled Back itself, for example by collapsing the
        // pocket. Only false closes the screen.
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up does not go through the fragment, so it closes the screen even while a pocket
                // is open.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
