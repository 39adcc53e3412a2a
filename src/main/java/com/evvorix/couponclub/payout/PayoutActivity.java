package com.evvorix.couponclub.payout;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

public class PayoutActivity extends GATrackedActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payout_activity);

        // Shows the Up arrow, handled below by navigating to the declared parent activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new PayoutFragment();
        transaction.replace(R.id.fragment, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {

        switch (item.getItemId())
        {
            case android.R.id.home:
                // The parent comes from the activity's declared parent in the manifest.
                Intent upIntent = NavUtils.getParentActivityIntent(this);

                if (NavUtils.shouldUpRecreateTask(this, upIntent))
                {
                    /*
                     * This activity is NOT part of this app's task, so create a new task when navigating up, with a
                     * synthesized back stack.
                     */
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                }
                else
                {
                    /*
                     * This activity is part of this app's task, so simply navigate up to the logical parent activity.
                     */
                    upIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Single-top plus clear-top reuses the existing parent instance and drops the
                    // activities above it instead of stacking a new copy.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
