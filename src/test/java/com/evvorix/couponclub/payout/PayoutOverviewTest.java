/*
 * Checks the payout overview for a logged-in user, both in the home drawer and as its own
 * activity. The first test uses an account with two payments and compares each list row with the
 * server's payment dates, formatted as the rows show them. The second test starts from an account
 * with nothing approved. It approves coupons on the server and resumes the activity, so the empty
 * view moves from its start text to the below-€5 text and then to the payout offer. PocketScreen
 * provides the server, the login and the waits.
 */
package com.evvorix.couponclub.payout;

import static com.evvorix.couponclub.pocket.PocketScreen.texts;
import static com.evvorix.couponclub.pocket.PocketScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.home.Home;
import com.evvorix.couponclub.pocket.PocketScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PayoutOverviewTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = PocketScreen.startStandIn();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Payment dates come in seconds; multiplying by 1000 gives the milliseconds that Date expects,
     * formatted day-month-year as the rows show them.
     */
    private static String day(long seconds) {
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(seconds * 1000));
    }

    @Test
    public void theDrawerShowsThePaymentsNewestFirstWithStateDateIbanAndAmount() throws Exception {
        PocketScreen.logIn("token-jan");
        HomeActivity home = Home.start().get();
        Home.tapMenu(home, "Uitbetaald");
        // The rows fill in after the payments load, so the wait needs both the fragment and two
        // list children.
        waitFor(() -> Home.content(home) instanceof PayoutOverviewFragment && ((ListView) home.findViewById(R.id.payout_overview_listview)).getChildCount() == 2);

        ListView list = (ListView) home.findViewById(R.id.payout_overview_listview);
        // The server's second payment, still to be paid, must show in the first row, and its
        // first, processed payment in the second row: newest first.
        long toBePaid = mServer.pockets.payments("jan@example.org").get(1).paymentDate;
        long paid = mServer.pockets.payments("jan@example.org").get(0).paymentDate;
        assertEquals("Verwacht op " + day(toBePaid) + "\nRekening\nNL91ABNA0417164300\n€ 1,75\n", texts(list.getChildAt(0)));
        assertEquals("Verwerkt op " + day(paid) + "\nRekening\nNL91ABNA0417164300\n€ 2,00\n", texts(list.getChildAt(1)));
        assertEquals("Uitbetaald", home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void withoutPaymentsTheOverviewTellsWhatThePocketAllows() throws Exception {
        PocketScreen.logIn("token-anna");
        ActivityController<PayoutOverviewActivity> controller = Robolectric.buildActivity(PayoutOverviewActivity.class).setup();
        PayoutOverviewActivity overview = controller.get();
        View empty = overview.findViewById(R.id.payout_overview_layout);

        // Nothing earned yet: back to the coupons
        waitFor(() -> empty.isShown());
        // texts gives the title, the explanation and the button label, each followed by a newline.
        assertEquals("Start nu met verdienen\nAls je € 5 of meer bij elkaar hebt gespaard, kun je kiezen voor uitbetalen.\nKies een coupon\n", texts(empty));
        overview.findViewById(R.id.payout_overview_button).performClick();
        // resolve names the activity that the started intent would open, so an implicit link
        // passes as well.
        assertEquals(HomeActivity.class.getName(), resolve(shadowOf(overview).getNextStartedActivity()));

        // € 1,00 approved: not enough yet
        mServer.coupons.setState("anna@example.org", "c13", "receiptApproved", null);
        // The state changed only on the server; pausing and resuming makes the activity load it
        // again.
        controller.pause().resume();
        waitFor(() -> texts(empty).startsWith("Je bent er bijna!"));
        assertEquals("Je bent er bijna!\nJe kunt je uit laten betalen als je minimaal € 5 bij elkaar hebt gespaard.\n", texts(empty));

        // € 6,00 approved: the payout
        for (String coupon : new String[] {"c3", "c12", "c25"})
            mServer.coupons.setState("anna@example.org", coupon, "receiptApproved", null);
        // With c13 already approved, c3, c12 and c25 make four approved coupons; this resume
        // reloads them.
        controller.pause().resume();
        waitFor(() -> texts(empty).startsWith("Gefeliciteerd"));
        assertEquals("Gefeliciteerd, je geld ligt klaar!\nJe hebt genoeg geld bij elkaar gespaard om je nu uit te laten betalen.\nUitbetalen\n", texts(empty));
        overview.findViewById(R.id.payout_overview_button).performClick();
        Intent payout = shadowOf(overview).getNextStartedActivity();
        assertEquals(PayoutActivity.class.getName(), resolve(payout));
        // The amount extra is in cents: the €6,00 saved arrives as 600.
        assertEquals(600, payout.getIntExtra("amount", 0));
    }

    private static String resolve(Intent link) {
        // Names the activity that the package manager would start for the intent, matching only
        // filters with the default category.
        return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
    }
}
