/*
 * Puts a new PayoutOverviewFragment into the layout's fragment container and gives the action bar
 * an Up arrow that finishes the activity.
 */
package com.evvorix.couponclub.payout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

/**
 * The payout overview on its own screen, as opened from the payout confirmation.
 */
public class PayoutOverviewActivity extends GATrackedActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payout_overview_activity);

        // Shows the Up arrow; Up closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new PayoutOverviewFragment();
        // Replace, not add: after a recreation, super.onCreate has already restored the earlier
        // fragment into this container, and replace removes it so the container holds one
        // overview.
        transaction.replace(R.id.fragment, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // The Up arrow's item id; any other item goes on to the superclass below.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
