/*
 * Hosts ReceiptScannerFragment full screen with the action bar hidden. The fragment is added only
 * when none with its tag exists yet, so a recreated activity keeps the restored fragment instead
 * of stacking a second one. The menu key is consumed so it opens no options menu.
 */
package com.evvorix.couponclub.receipt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

public class ReceiptScannerActivity extends GATrackedActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Full-screen flags are set before setContentView.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getSupportActionBar().hide();
    setContentView(R.layout.receipt_scanner_activity);

    if (getSupportFragmentManager().findFragmentByTag("receiptScannerFragment") == null) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ReceiptScannerFragment();
        ft.replace(R.id.fragment, fragment, "receiptScannerFragment").commit();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU: {
        // Returning true swallows the menu key.
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

}
