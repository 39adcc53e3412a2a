/*
 * Hosts a ReviewFragment in the review layout and lets the action bar's Up button close the
 * screen. The fragment reads the coupon id from this activity's intent, so the caller must put a
 * "couponId" extra on it.
 */
package com.evvorix.couponclub.review;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

public class ReviewActivity extends GATrackedActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.review_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = new ReviewFragment();
		transaction.replace(R.id.fragment, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
        {
            case android.R.id.home:
            	// Finishing here without setResult leaves the caller with RESULT_CANCELED, unlike
            	// a completed review in ReviewFragment, which sets RESULT_OK.
            	finish(); 
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}
}
