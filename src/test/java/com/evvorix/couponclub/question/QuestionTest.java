package com.evvorix.couponclub.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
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
import org.robolectric.fakes.RoboMenuItem;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
    private static final String JAN = "jan@example.org";
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
        CouponLists.logIn();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void theChosenAnswerIsSentAndTheDetailShowsTheAmountEarned() throws Exception {
        DetailScreen detail = DetailScreen.open("c13");
        detail.closePopUp();
        Intent step = detail.tap("question");
        // The reservation exists as soon as the step is tapped, before the question screen runs.
        assertTrue(mServer.steps.isReserved(JAN, "c13", "question"));
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, step).setup().get();
        LinearLayout answers = (LinearLayout) question.findViewById(R.id.question_answers);
        ApiStandIn.waitFor(() -> answers.getChildCount() == 3);
        assertEquals("Waar koop je meestal je verzorgingsproducten?", ((TextView) question.findViewById(R.id.question_text)).getText().toString());

        Button drogist = (Button) answers.getChildAt(1);
        assertEquals("Drogist", drogist.getText().toString());
        drogist.performClick();
        // The screen finishes itself once the answer has been accepted.
        ApiStandIn.waitFor(question::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());
        assertEquals("c13-a2", mServer.steps.answerOf(JAN, "c13"));
        // 125 cents claimed, 25 above the 100 that c13's approved receipt already earned (as
        // PocketRulesTest counts it), hence € 0,25 in the pop-up.
        assertEquals(125, mServer.coupons.userState(JAN, "c13").claimedAmount);
        // Hands the step's result back to the detail screen, as its activity result.
        detail.returnFrom(step, Activity.RESULT_OK);
        assertEquals("Gelukt!\nJe hebt met deze vraag € 0,25 verdiend.", detail.popUp());
        // The answered question turns green and the next step, review, opens.
        assertEquals(detail.colourOf(R.color.cc_checked_green), detail.colour("question"));
        assertTrue(detail.opens("review"));
    }

    @Test
    public void leavingWithoutAnAnswerReleasesTheReservation() throws Exception {
        DetailScreen detail = DetailScreen.open("c13");
        Intent step = detail.tap("question");
        ActivityController<QuestionActivity> controller = Robolectric.buildActivity(QuestionActivity.class, step).setup();
        QuestionActivity question = controller.get();
        ApiStandIn.waitFor(() -> ((LinearLayout) question.findViewById(R.id.question_answers)).getChildCount() == 3);

        // The up button, which leaves without choosing an answer.
        question.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        controller.pause().stop().destroy();
        ApiStandIn.waitFor(() -> !mServer.steps.isReserved(JAN, "c13", "question"));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(question).getResultCode());
        // Leaving does not mark the question as done.
        assertFalse(mServer.coupons.userState(JAN, "c13").questionDone);
        detail.returnFrom(step, Activity.RESULT_CANCELED);
        assertTrue(detail.opens("question"));
    }
}
