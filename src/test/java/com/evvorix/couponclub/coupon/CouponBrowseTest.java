/*
 * Walks the coupon screens against the ApiServer: the home screen's all tab and its paging, the
 * list a logged-in user sees, a group card leading to the group screen, and a coupon's
 * description. Each test builds its activities with Robolectric and waits on the server's answers
 * through ApiStandIn.waitFor. It reads the lists through the CouponLists helpers, so a list counts
 * only once its grid is visible.
 */
package com.evvorix.couponclub.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.HomeFragment;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.retailer.RetailerController;
import com.evvorix.stdlib.LocalLinkMovementMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;

import static com.evvorix.couponclub.coupon.CouponLists.*;

/** Browsing the coupons from the home screen's tabs, the group screen and the description. */
@RunWith(RobolectricTestRunner.class)
public class CouponBrowseTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // The retailer cache is static and would outlive the app data of an earlier test.
        RetailerController.mRetailers = null;
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void theAllTabLoadsItsNextPageWhenScrolled() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CouponListFragment all = list(home, "all");
        // The first page of the all tab holds six items: two groups, then four coupons.
        ApiStandIn.waitFor(() -> ids(all).size() == 6);
        assertEquals(Arrays.asList("g1", "g2", "c11", "c12", "c13", "c14"), ids(all));
        // Group cards tell how many products they hold; the retailer cache gives the logos.
        assertTrue(texts(grid(all)).contains("in 8 uitvoeringen"));
        // Loading the tab also filled the retailer cache, for which the server answers with six
        // retailers.
        assertTrue(RetailerController.getRetailers(home).size() == 6);

        final List<String> told = new ArrayList<>();
        // Records where rows are inserted and removed, so the loading row can be told apart from
        // the page that replaces it.
        grid(all).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int positionStart, int itemCount) {
                told.add("inserted " + positionStart);
            }

            public void onItemRangeRemoved(int positionStart, int itemCount) {
                told.add("removed " + positionStart);
            }
        });
        scrollDown(all);
        // The loading row came and went as the seventh item.
        assertEquals(Arrays.asList("inserted 6", "removed 6"), told);
        // After the scroll the second page adds six coupons and no loading row remains: 6 + 6 = 12
        // adapter items.
        assertEquals(Arrays.asList("g1", "g2", "c11", "c12", "c13", "c14", "c15", "c16", "c17", "c18", "c19", "c20"), ids(all));
        assertEquals(12, grid(all).getAdapter().getItemCount());
    }

    @Test
    public void aLoggedInUserSeesPocketCardsWithoutPaidQueuedOrEndedCoupons() throws Exception {
        // With the saved token the lists are fetched for a user, whose states change which cards
        // show.
        logIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CouponListFragment all = list(home, "all");
        ApiStandIn.waitFor(() -> ids(all).size() == 6);
        // Position 2 is c11, drawn as a pocket card whose price text has a non-breaking space
        // after the euro sign.
        assertEquals("€\u00a01,25 retour", ((TextView) grid(all).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.couponlist_item_pocket_price)).getText().toString());
        scrollDown(all);
        // c16 is paid, c17 queued for payment and c18 ended for jan.
        assertEquals(Arrays.asList("g1", "g2", "c11", "c12", "c13", "c14", "c15", "c19", "c20"), ids(all));
        RecyclerView grid = grid(all);
        // The view types agree with that: c11 at position 2 is a pocket card, and c19 at position
        // 7 is a plain coupon card.
        assertEquals(CouponListFragment.VIEW_TYPE_POCKET, grid.getAdapter().getItemViewType(2));
        assertEquals(CouponListFragment.VIEW_TYPE_COUPON, grid.getAdapter().getItemViewType(7));
    }

    @Test
    public void aGroupCardOpensTheGroupScreenWithItsSecondPage() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CouponListFragment all = list(home, "all");
        ApiStandIn.waitFor(() -> ids(all).size() == 6);
        // Tapping g1, the first card, starts the group screen. The started intent is read back and
        // used to build that screen.
        grid(all).findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        CouponGroupActivity groupScreen = Robolectric.buildActivity(CouponGroupActivity.class, next).setup().get();
        assertEquals("Douwe Egberts Aroma Rood", groupScreen.getSupportActionBar().getTitle().toString());
        CouponListFragment group = (CouponListFragment) groupScreen.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The group's first page holds six coupons, and one scroll brings the two that remain, c7
        // and c8.
        ApiStandIn.waitFor(() -> ids(group).size() == 6);
        scrollDown(group);
        assertEquals(Arrays.asList("c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8"), ids(group));

        // The Up item closes the group screen.
        shadowOf(groupScreen).clickMenuItem(android.R.id.home);
        assertTrue(groupScreen.isFinishing());
    }

    @Test
    public void theDescriptionShowsTheRetailersAndTheHtml() throws Exception {
        // Opened straight from an intent carrying the coupon id, without going through a list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponDetailActivity.class).putExtra("couponId", "c15");
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, intent).setup().get();
        // The detail loads the retailer cache when it is empty; the info button works once the
        // coupon is there.
        ApiStandIn.waitFor(() -> RetailerController.getRetailer(detail, "r3") != null);
        // The click sits inside the condition, so it is repeated on each check until an activity
        // start is recorded. peek leaves that intent in place for getNextStartedActivity to take
        // below.
        ApiStandIn.waitFor(() -> {
            detail.findViewById(R.id.coupon_detail_info).performClick();
            return shadowOf(detail).peekNextStartedActivity() != null;
        });

        CouponDescriptionActivity description = Robolectric.buildActivity(CouponDescriptionActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("Lipton", description.getSupportActionBar().getTitle().toString());
        assertEquals("Lipton Ice Tea Sparkling 1,5 liter", text(description, R.id.coupon_description_name));
        // The retailer names from the cache are joined with bullet characters.
        assertEquals("Deze coupon is exclusief geldig voor aankopen bij \u2022 Jumbo \u2022 Plus", text(description, R.id.coupon_description_retailers));
        TextView html = (TextView) description.findViewById(R.id.coupon_description_description);
        assertTrue(html.getText().toString().startsWith("Koop Lipton Ice Tea Sparkling 1,5 liter en krijg"));
        // The HTML description keeps exactly one link, and taps on it go through
        // LocalLinkMovementMethod.
        assertEquals(1, html.getUrls().length);
        assertEquals("https://example.org/c15", html.getUrls()[0].getURL());
        assertTrue(html.getMovementMethod() instanceof LocalLinkMovementMethod);
    }
}
