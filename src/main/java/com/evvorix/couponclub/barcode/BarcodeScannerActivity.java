package com.evvorix.couponclub.barcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

/**
 * Full-screen host with no action bar for BarcodeScannerFragment, which reads the "couponId" extra
 * from this activity's intent and sets RESULT_OK itself once the barcode is accepted.
 */
public class BarcodeScannerActivity extends GATrackedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the status bar and the action bar are removed, so the scanner gets the whole
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.barcode_scanner_activity);

        // The manager restores the fragment after recreation, so it is added only once.
        if (getSupportFragmentManager().findFragmentByTag("barcodeScannerFragment") == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new BarcodeScannerFragment();
            // This tag has to match the one looked up above, or the fragment would be added again
            // after every recreation.
            ft.replace(R.id.fragment, fragment, "barcodeScannerFragment").commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The menu key is consumed so it has no effect on this screen.
            case KeyEvent.KEYCODE_MENU: {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
