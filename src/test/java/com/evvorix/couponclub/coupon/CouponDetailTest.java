/*
 * Checks the coupon detail screen through DetailScreen: what it shows for a coupon, and the viewed
 * count on the server. It also covers the pop-ups for approval, rejection and a first visit, each
 * shown once. The colours of the four step tiles, and whether each opens, are checked as they
 * follow each user state. Logged out, tapping a step asks the user to create an account instead of
 * opening it, and a paid coupon closes the screen at once with RESULT_OK.
 */
package com.evvorix.couponclub.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.account.CreateAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CouponDetailTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void detailShowsTheCouponSendsViewedAndShowsTheApprovalOnce() throws Exception {
        // The saved token makes the screen load the user's state for the coupon.
        CouponLists.logIn();
        DetailScreen detail = DetailScreen.open("c13");

        assertEquals("Andrélon", detail.activity.getSupportActionBar().getTitle().toString());
        assertEquals("Andrélon shampoo Oil & Care 300 ml", detail.text(R.id.coupon_detail_name));
        // Opening the screen sends one viewed report, which the server counts per coupon.
        ApiStandIn.waitFor(() -> mServer.coupons.views("c13") == 1);
        assertEquals("€ 0,25", detail.text(R.id.coupon_detail_question_text));
        assertEquals("Goedgekeurd!\nJe kunt nog meer verdienen door een vraag te beantwoorden en een review te geven.", detail.popUp());
        assertTrue(detail.opens("question"));
        assertTrue(detail.opens("review"));
        detail.closePopUp();
        assertNull(detail.popUp());

        // A second screen for the same coupon shows no pop-up, since the first one was already
        // seen, yet it still counts a second view.
        DetailScreen again = DetailScreen.open("c13");
        assertNull(again.popUp());
        ApiStandIn.waitFor(() -> mServer.coupons.views("c13") == 2);

        // back, with the pocket closed, and Up close the screen
        detail.activity.onBackPressed();
        assertTrue(detail.activity.isFinishing());
        // Up is delivered to onOptionsItemSelected as a home menu item.
        again.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(again.activity.isFinishing());
    }

    @Test
    public void theStepTilesFollowTheUserState() throws Exception {
        CouponLists.logIn();
        // coupon: the colours of the tiles barcode, receipt, question, review, and which of them open
        String[][] expected = {
                {"c22", "open closed closed closed", "1000"},
                {"c11", "done open closed closed", "0100"},
                {"c12", "done waiting closed closed", "0000"},
                {"c14", "done failed closed closed", "0100"},
                {"c13", "done done open open", "0011"},
                {"c15", "done done done open", "0001"},
                {"c2", "done done done done", "0000"},
                {"c21", "done open closed closed", "0000"},
        };
        // For each coupon the four tiles are read in step order. The result is a space-separated
        // list of colour names and a string of 1s and 0s for whether each tile opens. For example,
        // c13 gives done done open open and 0011, so only question and review open.
        for (String[] row : expected) {
            DetailScreen detail = DetailScreen.open(row[0]);
            StringBuilder colours = new StringBuilder();
            StringBuilder opens = new StringBuilder();
            for (String step : new String[]{"barcode", "receipt", "question", "review"}) {
                colours.append(colours.length() == 0 ? "" : " ").append(name(detail, detail.colour(step)));
                opens.append(detail.opens(step) ? "1" : "0");
            }
            // The coupon id is the assert message, so a failure names the row that differs.
            assertEquals(row[0], row[1], colours.toString());
            assertEquals(row[0], row[2], opens.toString());
        }
        // c21 has ended: its steps are dimmed
        assertEquals(0.5f, DetailScreen.open("c21").activity.findViewById(R.id.coupon_detail_bottom_view).getAlpha(), 0.01f);
    }

    @Test
    public void aRejectedReceiptShowsItsReasonOnceAndAPaidCouponClosesTheScreen() throws Exception {
        CouponLists.logIn();
        // The rejection reason shows on the first visit to c14 only; the second open finds no
        // pop-up.
        assertEquals("Mislukt\nDe kassabon is onleesbaar. Maak een nieuwe foto waarop de hele bon te zien is.", DetailScreen.open("c14").popUp());
        assertNull(DetailScreen.open("c14").popUp());

        // A coupon that is already paid finishes its detail screen as it opens, handing RESULT_OK
        // back.
        DetailScreen paid = DetailScreen.open("c16");
        assertTrue(paid.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paid.activity).getResultCode());
    }

    @Test
    public void loggedOutTheFirstVisitExplainsOnceAndAStepInvitesToCreateAnAccount() throws Exception {
        // Without a login, the first visit explains the first step, once.
        DetailScreen detail = DetailScreen.open("c22");
        assertEquals("Je eerste coupon\nStarten met sparen is makkelijk: scan de streepjescode van jouw Senseo Classic koffiepads 36 stuks.", detail.popUp());
        assertNull(DetailScreen.open("c22").popUp());

        // Tapping the barcode tile while logged out shows a confirmation dialog. Its OK button
        // starts CreateAccountActivity with finishOnLogin set to true.
        detail.tile("barcode").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = detail.activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Streepjescode scannen?", ((TextView) dialog.getView().findViewById(R.id.custom_dialog_title)).getText().toString());
        dialog.getView().findViewById(R.id.custom_dialog_ok_button).performClick();
        Intent next = shadowOf(detail.activity).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("finishOnLogin", false));

        // c21 has ended: without a user state too, its steps are dimmed and none opens
        DetailScreen ended = DetailScreen.open("c21");
        assertEquals(0.5f, ended.activity.findViewById(R.id.coupon_detail_bottom_view).getAlpha(), 0.01f);
        assertTrue(!ended.opens("barcode"));
    }

    /**
     * Maps a tile colour to a name by comparing it with the colour resources, in order. A colour
     * that matches none comes back as its hex digits, so 0xff336699 gives ff336699 and a failing
     * row shows the value found.
     */
    private static String name(DetailScreen detail, int colour) {
        if (colour == detail.colourOf(R.color.cc_light_blue))
            return "open";
        if (colour == detail.colourOf(R.color.cc_transparent_light_blue))
            return "closed";
        if (colour == detail.colourOf(R.color.cc_checked_green))
            return "done";
        if (colour == detail.colourOf(R.color.cc_waiting_orange))
            return "waiting";
        if (colour == detail.colourOf(R.color.cc_red))
            return "failed";
        return Integer.toHexString(colour);
    }
}
