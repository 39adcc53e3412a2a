/*
 * Hosts ReceiptTutorialFragment full screen with the action bar hidden; the receipt scanner starts
 * this activity once over its camera screen.
 */
package com.evvorix.couponclub.receipt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

public class ReceiptTutorialActivity extends GATrackedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().hide();
        setContentView(R.layout.receipt_tutorial_activity);

        // A recreated activity keeps its restored tutorial and the page it showed.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ReceiptTutorialFragment();
            fragmentTransaction.replace(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The home item closes the tutorial; every other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the menu key stops the hardware menu key from opening an options menu on the
        // tutorial.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
