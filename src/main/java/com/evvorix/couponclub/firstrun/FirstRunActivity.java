/*
 * Shows a full-screen walkthrough with no action bar by hosting FirstRunFragment in the layout's
 * fragment container. The Up item closes the screen, and the hardware menu key is swallowed.
 */
package com.evvorix.couponclub.firstrun;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

public class FirstRunActivity extends GATrackedActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstrun_activity);

        // Full screen is set after the content view, and the action bar is hidden, so the
        // walkthrough pages get the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();

        // A recreated activity keeps its restored walkthrough and the page it showed.
        if (savedInstanceState == null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new FirstRunFragment();
            transaction.replace(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up has no parent to go to here; it just closes the walkthrough and returns to
            // whatever started it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the menu key, so no options menu can open over the walkthrough;
        // every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }
}
