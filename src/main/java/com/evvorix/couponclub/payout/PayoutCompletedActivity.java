/*
 * Hosts PayoutCompletedFragment in the layout's fragment container and shows an Up arrow in the
 * action bar that simply closes the screen.
 */
package com.evvorix.couponclub.payout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

public class PayoutCompletedActivity extends GATrackedActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payout_completed_activity);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment reads its timestamp from this activity's intent, so the starting intent
        // should carry the "timestamp" extra.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new PayoutCompletedFragment();
        transaction.replace(R.id.fragment, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up finishes this activity rather than building a parent stack, so the user returns
            // to whatever screen lies beneath it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
