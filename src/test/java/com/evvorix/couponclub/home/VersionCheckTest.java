/*
 * Runs the start-up version check against each kind of server answer. A listener on the Volley
 * request queue counts finished requests tagged VersionCheck.TAG. start() launches home and waits
 * until that count grows, so every assertion sees the answer handled. Each test sets the server's
 * version fields, then reads the dialog fragment with the VersionCheck tag, or the latest
 * AlertDialog for maintenance. The listener is added in setUp and removed in tearDown.
 */
package com.evvorix.couponclub.home;

import static com.evvorix.couponclub.home.Home.dialog;
import static com.evvorix.couponclub.home.Home.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.R;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.VersionCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import apistub.ApiServer;

/** The version check at start, for each answer of the server (the app is 1.6.12). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private ApiServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Number of finished version requests so far; start() compares against it.
     */
    private final AtomicInteger mAnswers = new AtomicInteger();
    /**
     * Only REQUEST_FINISHED events for requests tagged VersionCheck.TAG count, so other start-up
     * requests cannot end the wait early.
     */
    private final RequestQueue.RequestEventListener mListener = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && VersionCheck.TAG.equals(request.getTag()))
            mAnswers.incrementAndGet();
    };

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
        mContext.getSharedPreferences("firstRun", 0).edit().putBoolean("firstRunHome", true).commit();
        RequestManager.getRequestQueue(mContext).addRequestEventListener(mListener);
    }

    @After
    public void tearDown() {
        RequestManager.getRequestQueue(mContext).removeRequestEventListener(mListener);
        mServer.stop();
    }

    /** Starts home and waits until the version answer has been handled. */
    private HomeActivity start() throws Exception {
        // The count is taken before the start, so only this start's answer ends the wait: with 2
        // answers so far, it waits for a third.
        int answers = mAnswers.get();
        HomeActivity home = Home.start().get();
        Home.waitFor(() -> mAnswers.get() > answers);
        return home;
    }

    @Test
    public void mandatoryUpdateBlocksTheAppAndItsOneButtonOpensTheStore() throws Exception {
        // A lowest version of 1.7.0 is above the app's 1.6.12, so the update is mandatory.
        mServer.version.lowest = "1.7.0";
        HomeActivity home = start();

        Fragment dialog = dialog(home, VersionCheck.TAG);
        assertEquals("Update nodig", text(dialog, R.id.custom_dialog_title));
        assertEquals(mServer.version.updateMessage, text(dialog, R.id.custom_dialog_message));
        // A mandatory update hides the Later button and the dialog cannot be cancelled.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.custom_dialog_cancel_button).getVisibility());
        assertFalse(((DialogFragment) dialog).isCancelable());

        Home.tap(dialog, R.id.custom_dialog_ok_button);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.evvorix.couponclub", store.getDataString());
        // Opening the store leaves the dialog showing, so the app stays blocked.
        assertTrue(((DialogFragment) dialog).getDialog().isShowing());
    }

    @Test
    public void availableUpdateOffersTheStoreOrLater() throws Exception {
        // A current version of 1.6.13 is newer than 1.6.12, while the lowest allowed version is
        // left as it was, so the update is only offered.
        mServer.version.current = "1.6.13";
        HomeActivity home = start();

        Fragment dialog = dialog(home, VersionCheck.TAG);
        assertEquals("Nieuwe versie", text(dialog, R.id.custom_dialog_title));
        assertEquals("Later", text(dialog, R.id.custom_dialog_cancel_button));
        Home.tap(dialog, R.id.custom_dialog_cancel_button);
        // Later closes the dialog without starting the store.
        assertNull(dialog(home, VersionCheck.TAG));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aMessageShowsOnceOrAtEveryStart() throws Exception {
        mServer.version.setMessage("m1", "Welkom bij de nieuwe CouponClub", "once");
        HomeActivity home = start();
        assertEquals("Welkom bij de nieuwe CouponClub", text(dialog(home, VersionCheck.TAG), R.id.custom_dialog_message));
        Home.tap(dialog(home, VersionCheck.TAG), R.id.custom_dialog_ok_button);
        assertNull(dialog(home, VersionCheck.TAG));
        // A second start with the same "once" message m1 shows nothing, so the shown message is
        // remembered from one start to the next.
        assertNull(dialog(start(), VersionCheck.TAG));

        // A new id with "always" shows at each of the next two starts, including after it has been
        // seen.
        mServer.version.setMessage("m2", "Vandaag dubbele cashback", "always");
        assertEquals("Vandaag dubbele cashback", text(dialog(start(), VersionCheck.TAG), R.id.custom_dialog_message));
        assertEquals("Vandaag dubbele cashback", text(dialog(start(), VersionCheck.TAG), R.id.custom_dialog_message));
    }

    @Test
    public void upToDateAppShowsNothingAndMaintenanceIsShown() throws Exception {
        // Before any server field is changed, the first start shows no version dialog.
        assertNull(dialog(start(), VersionCheck.TAG));

        mServer.version.maintenance = true;
        start();
        // Maintenance shows as a plain AlertDialog, not as the tagged fragment, so the test reads
        // it through ShadowDialog.
        AlertDialog maintenance = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(maintenance.isShowing());
        assertEquals(mContext.getString(R.string.mg_maintenance_message),
                ((TextView) maintenance.findViewById(android.R.id.message)).getText().toString());
    }
}
