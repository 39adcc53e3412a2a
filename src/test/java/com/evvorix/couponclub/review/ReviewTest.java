/*
 * Tests the review step from the coupon detail: a rating and text sent with the menu's submit
 * item, and the amount the detail screen reports afterwards. A second test shows that text that is
 * too short is refused with a dialog while the step's server reservation is kept. That reservation
 * survives a pause and is released only when the screen finishes. Each test starts ApiServer and
 * logs in before any screen opens.
 */
package com.evvorix.couponclub.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.coupon.CouponLists;
import com.evvorix.couponclub.coupon.DetailScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiServer;
import apistub.StepApi;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    private static final String JAN = "jan@example.org";
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
        // Logs in the user so the steps are filed under JAN on the server.
        CouponLists.logIn();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void theReviewIsSentWithTheMenuAndTheDetailShowsTheAmountEarned() throws Exception {
        DetailScreen detail = DetailScreen.open("c15");
        Intent step = detail.tap("review");
        ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class, step).setup().get();

        ((RatingBar) review.findViewById(R.id.review_rating)).setRating(4);
        ((TextView) review.findViewById(R.id.review_content)).setText("  Lekker schuimend, ruikt fris.  ");
        shadowOf(review).clickMenuItem(R.id.action_review_menu_submit);
        // Submission is asynchronous; the activity finishes once the server has accepted it.
        ApiStandIn.waitFor(review::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        StepApi.Review sent = mServer.steps.reviewOf(JAN, "c15");
        assertEquals(4, sent.rating);
        // The text is sent with its leading and trailing spaces removed.
        assertEquals("Lekker schuimend, ruikt fris.", sent.text);
        assertEquals(125, mServer.coupons.userState(JAN, "c15").claimedAmount);
        // Returning RESULT_OK makes the detail screen show the earnings popup and colour the step
        // green.
        detail.returnFrom(step, Activity.RESULT_OK);
        assertEquals("Gelukt!\nJe hebt met deze review € 0,25 verdiend.", detail.popUp());
        assertEquals(detail.colourOf(R.color.cc_checked_green), detail.colour("review"));
    }

    @Test
    public void aShortTextIsRefusedAndLeavingReleasesTheReservation() throws Exception {
        DetailScreen detail = DetailScreen.open("c13");
        Intent step = detail.tap("review");
        ActivityController<ReviewActivity> controller = Robolectric.buildActivity(ReviewActivity.class, step).setup();
        ReviewActivity review = controller.get();

        ((RatingBar) review.findViewById(R.id.review_rating)).setRating(3);
        ((TextView) review.findViewById(R.id.review_content)).setText("Te kort");
        shadowOf(review).clickMenuItem(R.id.action_review_menu_submit);
        // Lets the posted error dialog appear.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = review.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Je review is te kort. Gebruik minimaal 10 tekens.",
                ((TextView) dialog.getView().findViewById(R.id.custom_dialog_message)).getText().toString());
        assertFalse(review.isFinishing());
        // Opening the review screen reserved the step on the server.
        assertTrue(mServer.steps.isReserved(JAN, "c13", "review"));

        // Another app in front keeps the reservation; leaving the screen releases it.
        controller.pause();
        // Real time passes so that any release started by the pause would reach the server before
        // the check.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mServer.steps.isReserved(JAN, "c13", "review"));
        controller.resume();
        review.finish();
        // Pausing while finishing is what releases the reservation.
        controller.pause();
        // The release runs asynchronously, so the test polls the server.
        ApiStandIn.waitFor(() -> !mServer.steps.isReserved(JAN, "c13", "review"));
        assertNull(mServer.steps.reviewOf(JAN, "c13"));
        assertFalse(mServer.coupons.userState(JAN, "c13").reviewDone);
    }
}
