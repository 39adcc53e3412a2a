package com.evvorix.couponclub.pocket;

import static com.evvorix.couponclub.pocket.PocketScreen.dialog;
import static com.evvorix.couponclub.pocket.PocketScreen.image;
import static com.evvorix.couponclub.pocket.PocketScreen.rows;
import static com.evvorix.couponclub.pocket.PocketScreen.text;
import static com.evvorix.couponclub.pocket.PocketScreen.texts;
import static com.evvorix.couponclub.pocket.PocketScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.coupon.CouponDetailActivity;
import com.evvorix.couponclub.home.Home;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PocketTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = PocketScreen.startStandIn();
        // anna has two coupons in progress: one scanned, one with its receipt approved
        mServer.coupons.setState("anna@example.org", "c11", "barcodeScanned", null);
        mServer.coupons.setState("anna@example.org", "c13", "receiptApproved", null);
        PocketScreen.logIn("token-anna");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void pocketShowsTheBalanceTheCouponsInProgressWithTheirStepsAndTheBadge() throws Exception {
        PocketFragment pocket = PocketScreen.openHome();
        View screen = pocket.getView();
        // Tapping the pocket expands the sliding panel; drawUntil draws until the panel reports
        // itself expanded, because texts returns "" for views that are not shown.
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) pocket.getActivity().findViewById(R.id.home_slidingpanel);
        pocket.getActivity().findViewById(R.id.pocket).performClick();
        Home.drawUntil(pocket.getActivity(), panel::isPanelExpanded);

        // € 1,00 is what c13 earned; c11 has earned nothing yet.
        assertEquals("Mijn pocket € 1,00", text(screen, R.id.pocket_header_title));
        // One badge count per coupon in progress.
        assertEquals("2\n", texts(screen.findViewById(R.id.pocket_badge_view)));
        // What is still claimable: (1,25 − 0,00) for c11 plus (1,50 − 1,00) for c13 = € 1,75.
        assertEquals("Nog meer verdienen? Je kunt nog € 1,75 uit onderstaande coupons halen.\n", texts(screen.findViewById(R.id.pocket_info_view)));
        // A balance of € 1,00 is below the € 5,00 payout threshold.
        assertEquals("Je kunt uitbetalen vanaf € 5,00.\n", texts(screen.findViewById(R.id.pocket_payout_view)));
        assertEquals(2, rows(pocket).size());
        View scanned = rows(pocket).get(0);
        View approved = rows(pocket).get(1);
        assertEquals("Coca-Cola Zero 1,5 liter\n€ 0,00 van de € 1,25 verdiend\n€ 0,00\n", texts(scanned));
        assertEquals("Andrélon shampoo Oil & Care 300 ml\n€ 1,00 van de € 1,50 verdiend\n€ 1,00\n", texts(approved));
        // A finished step shows the completed dot, and the next step shows its number: the receipt
        // step (2) for the scanned coupon, the question step (3) for the approved one.
        assertEquals(R.drawable.ic_coupon_dot_completed, image(scanned.findViewById(R.id.pocket_list_item_step_barcode)));
        assertEquals(R.drawable.ic_coupon_dot_2, image(scanned.findViewById(R.id.pocket_list_item_step_receipt)));
        assertEquals(R.drawable.ic_coupon_dot_completed, image(approved.findViewById(R.id.pocket_list_item_step_receipt)));
        assertEquals(R.drawable.ic_coupon_dot_3, image(approved.findViewById(R.id.pocket_list_item_step_question)));

        ListView list = (ListView) screen.findViewById(R.id.pocket_listview);
        // Taps position 1, the approved row, with id 0; the detail intent must carry that row's
        // coupon id.
        list.performItemClick(approved, 1, 0);
        Intent detail = shadowOf(pocket.getActivity()).getNextStartedActivity();
        assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("c13", detail.getStringExtra("couponId"));
    }

    @Test
    public void theFirstRunLegendIsNoRowAndRecycledRowsKeepOneOptionsButton() throws Exception {
        PocketFragment pocket = PocketScreen.openHome();
        ListView list = (ListView) pocket.getView().findViewById(R.id.pocket_listview);

        // A tap on the legend read past the end of the coupon list; a list taps only enabled rows.
        assertEquals(3, list.getAdapter().getCount());
        // Two coupon rows take positions 0 and 1, so the legend is position 2 of 3.
        View legend = list.getAdapter().getView(2, null, list);
        assertEquals("Zo werkt je pocket", text(legend, R.id.pocket_firstrun_header_title));
        assertFalse(list.getAdapter().isEnabled(2));

        View row = list.getAdapter().getView(0, null, list);
        // Rebinds one view for positions 0, 1 and 0; a row rebound this way must still hold
        // exactly one overflow button.
        for (int i = 0; i < 3; i++)
            row = list.getAdapter().getView(i % 2, row, list);
        assertEquals(1, PocketScreen.optionsButtons(row).size());
    }

    @Test
    public void aScannedCouponCanBeRemovedOneWithAnApprovedReceiptNot() throws Exception {
        PocketFragment pocket = PocketScreen.openHome();

        // Row 1 is c13, with its receipt approved, so removal is refused with a dialog.
        PocketScreen.menu(rows(pocket).get(1), "Verwijderen");
        assertEquals("Dat zou zonde zijn!\nJe kunt deze coupon niet meer verwijderen: je kassabon is ingestuurd of je hebt er al geld mee verdiend.\nOK\n",
                texts(dialog(pocket.getActivity()).getView()));
        // The dialog is dismissed before the next menu is opened.
        dialog(pocket.getActivity()).getView().findViewById(R.id.custom_dialog_ok_button).performClick();

        PocketScreen.menu(rows(pocket).get(0), "Verwijderen");
        waitFor(() -> rows(pocket).size() == 1);
        assertNull(mServer.coupons.userState("anna@example.org", "c11"));
        assertTrue(texts(rows(pocket).get(0)).startsWith("Andrélon"));
        assertEquals("1\n", texts(pocket.getView().findViewById(R.id.pocket_badge_view)));
    }
}
