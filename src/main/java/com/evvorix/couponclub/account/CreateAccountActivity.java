package com.evvorix.couponclub.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

/**
 * Hosts the steps of account creation in R.id.fragment. Started plainly it shows step 1 (which
 * reads finishOnLogin from this intent); started by step 1 with accountId, email and
 * tempAuthToken it shows step 2, which goes on to step 3 and finishes with RESULT_OK.
 */
public class CreateAccountActivity extends GATrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_activity);

        // Up finishes without setting a result, so whoever started this activity gets
        // RESULT_CANCELED.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the step that was showing.
        if (savedInstanceState == null) {
            // Only the presence of accountId decides the step. The other extras are left for step
            // 2 to read.
            Fragment fragment = getIntent().hasExtra("accountId") ? new CreateAccountStep2Fragment() : new CreateAccountStep1Fragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
