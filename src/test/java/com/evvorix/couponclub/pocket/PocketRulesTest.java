package com.evvorix.couponclub.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.stdlib.SXAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiServer;

/** The pocket's rules as the app's controllers get them from the stand-in, for jan@example.org. */
@RunWith(RobolectricTestRunner.class)
public class PocketRulesTest {
    /**
     * Robolectric's application context, shared by each controller and by SXAuth.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = PocketScreen.startStandIn();
        PocketScreen.logIn("token-jan");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private PocketModel pocket() throws Exception {
        // The anonymous listener can only write to an effectively final local, so the result is
        // carried out in an AtomicReference.
        final AtomicReference<PocketModel> pocket = new AtomicReference<>();
        new PocketController(mContext).getPocket(new PocketController.GetPocketListener() {
            @Override
            public void onCompleted(PocketModel pocketModel) {
                pocket.set(pocketModel);
            }

            // A failure leaves the reference null, so a failed fetch ends in waitFor's ten-second
            // timeout, not in a null pocket.
            @Override
            public void onFailed(String errorMessage) {
            }
        });
        PocketScreen.waitFor(() -> pocket.get() != null);
        return pocket.get();
    }

    @Test
    public void theBalanceCountsApprovedCouponsNotPaidOutAndCashbackStartsAtFiveEuros() throws Exception {
        // c2 170 + c13 100 + c15 100 approved; c16 paid and c17 queued no longer count; the
        // claimable rest of c11, c12, c13, c14 and c15, not of the ended c21
        PocketModel pocket = pocket();
        assertEquals(370, pocket.balance);
        assertEquals(510, pocket.unclaimedBalance);
        assertFalse(pocket.canCashback);

        // Approving c12 moves its 150 cents from unclaimed to balance: 370 + 150 = 520 and 510 −
        // 150 = 360.
        mServer.coupons.setState("jan@example.org", "c12", "receiptApproved", null);
        pocket = pocket();
        assertEquals(520, pocket.balance);
        assertEquals(360, pocket.unclaimedBalance);
        // 520 reaches the five-euro threshold where 370 did not.
        assertTrue(pocket.canCashback);
    }

    @Test
    public void belowTheThresholdAPayoutIsRefusedAndAnApprovedCouponCannotBeRemoved() throws Exception {
        final AtomicReference<String> failed = new AtomicReference<>();
        // Jan's right password is used, so the refusal comes from the 370-cent balance being under
        // 500 rather than from the password.
        String hash = new SXAuth(mContext).hashPassword("Geheim123", "jan@example.org", 1);
        new PocketController(mContext).payout(hash, new PocketController.PayoutPocketListener() {
            @Override
            public void onCompleted(PocketModel pocketModel, long timestamp) {
                // A marker no error message equals, so the assertion below tells success from any
                // failure.
                failed.set("paid");
            }

            @Override
            public void onFailed(String errorMessage) {
                failed.set(errorMessage);
            }
        });
        PocketScreen.waitFor(() -> failed.get() != null);
        assertFalse(failed.get().equals("paid"));
        // The refused payout leaves c13 approved and adds no payment to the seeded two.
        assertEquals("receiptApproved", mServer.coupons.userState("jan@example.org", "c13").state);
        assertEquals(2, mServer.pockets.payments("jan@example.org").size());

        final AtomicReference<String> refused = new AtomicReference<>();
        new CouponController(mContext).deleteCoupon("c13", new CouponController.DeleteCouponListener() {
            @Override
            public void onCompleted() {
                refused.set("removed");
            }

            @Override
            public void onFailed(String errorMessage) {
                refused.set(errorMessage);
            }
        });
        PocketScreen.waitFor(() -> refused.get() != null);
        assertFalse(refused.get().equals("removed"));
        assertEquals("receiptApproved", mServer.coupons.userState("jan@example.org", "c13").state);
    }
}
