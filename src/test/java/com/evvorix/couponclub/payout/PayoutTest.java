package com.evvorix.couponclub.payout;

import static com.evvorix.couponclub.pocket.PocketScreen.dialog;
import static com.evvorix.couponclub.pocket.PocketScreen.text;
import static com.evvorix.couponclub.pocket.PocketScreen.texts;
import static com.evvorix.couponclub.pocket.PocketScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.pocket.PocketFragment;
import com.evvorix.couponclub.pocket.PocketScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PayoutTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = PocketScreen.startStandIn();
        // The back office approves jan's receipt of c12: his pocket reaches € 5,20.
        mServer.coupons.setState("jan@example.org", "c12", "receiptApproved", null);
        PocketScreen.logIn("token-jan");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The payout screen as the pocket's payout button and its dialog open it. */
    private PayoutActivity openPayout() throws Exception {
        PocketFragment pocket = PocketScreen.openHome();
        pocket.getView().findViewById(R.id.pocket_payout_button).performClick();
        // The dialog gives the part still claimable from current coupons: 360 cents once c12 is
        // approved, matching PocketRulesTest's unclaimedBalance.
        assertEquals("Je kunt nog € 3,60 uit je huidige coupons halen.", text(dialog(pocket.getActivity()).getView(), R.id.pocket_dialog_message));
        dialog(pocket.getActivity()).getView().findViewById(R.id.pocket_dialog_ok_button).performClick();

        // The dialog's OK starts the payout screen with the balance in cents as extra "amount":
        // 520 is € 5,20.
        Intent intent = shadowOf(pocket.getActivity()).getNextStartedActivity();
        assertEquals(520, intent.getIntExtra("amount", 0));
        PayoutActivity payout = Robolectric.buildActivity(PayoutActivity.class, intent).setup().get();
        waitFor(() -> text(payout.getWindow().getDecorView(), R.id.payout_iban).length() > 0);
        return payout;
    }

    /**
     * Only types and taps; the pay request it starts runs asynchronously, so callers wait for its
     * outcome.
     */
    private void payWith(PayoutActivity payout, String password) {
        ((TextView) payout.findViewById(R.id.payout_password)).setText(password);
        payout.findViewById(R.id.payout_button).performClick();
    }

    @Test
    public void theRightPasswordPaysTheApprovedCouponsOutAndShowsTheDate() throws Exception {
        PayoutActivity payout = openPayout();
        assertEquals("€ 5,20", text(payout.findViewById(R.id.fragment), R.id.payout_amount));
        assertEquals("NL91ABNA0417164300", text(payout.findViewById(R.id.fragment), R.id.payout_iban));

        payWith(payout, "Geheim123");
        // peek leaves the started intent in place, so getNextStartedActivity below still returns
        // it.
        waitFor(() -> shadowOf(payout).peekNextStartedActivity() != null);
        Intent completed = shadowOf(payout).getNextStartedActivity();
        assertEquals(PayoutCompletedActivity.class.getName(), completed.getComponent().getClassName());
        assertTrue(payout.isFinishing());

        // The four approved coupons, 170 + 150 + 100 + 100 = 520 cents, are queued; c11, only
        // scanned, keeps its state.
        for (String coupon : new String[] {"c2", "c12", "c13", "c15"})
            assertEquals("queuedForPayment", mServer.coupons.userState("jan@example.org", coupon).state);
        assertEquals("barcodeScanned", mServer.coupons.userState("jan@example.org", "c11").state);
        assertEquals(0, mServer.pockets.balance("jan@example.org"));
        // The seed already has two payments for jan (the wrong-password test counts 2), so the new
        // one is at index 2.
        assertEquals(520, mServer.pockets.payments("jan@example.org").get(2).amount);

        long timestamp = completed.getLongExtra("timestamp", 0);
        // The timestamp is in seconds and should be five days, 432000 s, after now, within 60 s
        // for the test's own run time.
        assertEquals(5 * 24 * 3600, timestamp - System.currentTimeMillis() / 1000, 60);
        PayoutCompletedActivity done = Robolectric.buildActivity(PayoutCompletedActivity.class, completed).setup().get();
        // The expected text formats the seconds times 1000 as a date in the default locale, with
        // any dot, as after an abbreviated month, dropped.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date(timestamp * 1000)).replace(".", ""),
                text(done.findViewById(R.id.fragment), R.id.payout_completed_date));
        done.findViewById(R.id.payout_completed_payout_status).performClick();
        assertEquals(PayoutOverviewActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
        done.findViewById(R.id.payout_completed_coupons).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsItsErrorAndPaysNothing() throws Exception {
        PayoutActivity payout = openPayout();

        // Differs from the right password Geheim123 only by its last digit.
        payWith(payout, "Geheim12");
        assertEquals("Het wachtwoord is onjuist\n", texts(dialog(payout).getView().findViewById(R.id.custom_dialog_message)));
        // A failed payout starts no screen, so no completed activity is queued.
        assertNull(shadowOf(payout).getNextStartedActivity());
        assertEquals("receiptApproved", mServer.coupons.userState("jan@example.org", "c12").state);
        // Still only the two seeded payments.
        assertEquals(2, mServer.pockets.payments("jan@example.org").size());
        assertTrue(payout.findViewById(R.id.payout_button).isEnabled());
    }
}
