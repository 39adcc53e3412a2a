/*
 * Tests the search screen's retailer and category choices, which are kept in prefs and sent to the
 * server, and the selection tab on the home screen that lists coupons for them. The first test
 * goes from the tab's feedback button into search, picks one retailer, closes search and checks
 * the stored ids, the server's copy and the reloaded tab. The other tests toggle categories
 * through taps and check the add and remove calls on exact ids. Rows are looked up by their
 * visible text through the list's adapter.
 */
package com.evvorix.couponclub.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.category.CategoryController;
import com.evvorix.couponclub.coupon.CouponLists;
import com.evvorix.couponclub.retailer.RetailerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import apistub.ApiServer;

/** The retailer and category choice of the search screen, and the "Jouw selectie" tab it drives. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // The retailer list is held statically, so a list loaded in an earlier test is cleared
        // before this one.
        RetailerController.mRetailers = null;
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void choosingOneRetailerFiltersTheSelectionTab() throws Exception {
        CouponLists.logIn();
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        // Waits until the retailer list has loaded all six entries.
        ApiStandIn.waitFor(() -> RetailerController.getRetailers(home).size() == 6);
        ((ViewPager) home.findViewById(R.id.home_viewpager)).setCurrentItem(2);
        View selection = CouponLists.list(home, "filter").getView();
        ApiStandIn.waitFor(() -> selection.findViewById(R.id.couponlist_filter_feedback).getVisibility() == View.VISIBLE);

        selection.findViewById(R.id.couponlist_filter_feedback_button).performClick();
        // Home is paused and stopped as it would be behind the search screen it starts.
        homeController.pause().stop();
        Intent next = shadowOf(home).getNextStartedActivity();
        ActivityController<SearchActivity> searchController = Robolectric.buildActivity(SearchActivity.class, next).setup();
        SearchActivity search = searchController.get();
        ListView retailers = (ListView) search.findViewById(R.id.search_retailer_list_view);
        int lidl = row(retailers, "Lidl");
        assertTrue(CouponLists.texts(row(retailers, lidl)).contains("6 coupons"));
        // A click selects the retailer; the row is then rebuilt so its icon shows the new state.
        retailers.performItemClick(row(retailers, lidl), lidl, lidl);
        assertEquals(R.drawable.ic_search_select, shadowOf(((ImageView) row(retailers, lidl)
                .findViewById(R.id.search_retailer_item_selected)).getDrawable()).getCreatedFromResId());

        shadowOf(search).clickMenuItem(R.id.seach_close);
        assertTrue(search.isFinishing());
        // Search is taken through destroy after the close item finishes it.
        searchController.pause().stop().destroy();
        // The selection is stored under the retailer's id, r4, and is readable from home's
        // context.
        assertEquals(Collections.singletonList("r4"), RetailerController.getSelectedRetailerIds(home));
        // The choice reaches the server asynchronously, so the test polls for it.
        ApiStandIn.waitFor(() -> Collections.singletonList("r4").equals(mServer.coupons.chosenRetailers.get("jan@example.org")));

        // Returning to home reloads the selection tab for the new choice.
        homeController.restart().resume();
        // Lidl's coupons: the Lay's group, c11, c24 and c25; c16 is left out because jan was paid.
        ApiStandIn.waitFor(() -> CouponLists.ids(CouponLists.list(home, "filter")).size() == 4);
        assertEquals(Arrays.asList("g2", "c11", "c24", "c25"), CouponLists.ids(CouponLists.list(home, "filter")));
    }

    @Test
    public void aTapTogglesTheCategoryInThePrefs() throws Exception {
        // Started without an intent; page 1 of its pager is the category list.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((ViewPager) search.findViewById(R.id.search_view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView categories = (ListView) search.findViewById(R.id.search_category_list_view);
        // Waits until the six categories have loaded into the adapter.
        ApiStandIn.waitFor(() -> categories.getAdapter().getCount() == 6);
        int coffee = row(categories, "Koffie & thee");
        assertTrue(CouponLists.texts(row(categories, coffee)).contains("10 coupons"));

        categories.performItemClick(row(categories, coffee), coffee, coffee);
        int dairy = row(categories, "Zuivel");
        categories.performItemClick(row(categories, dairy), dairy, dairy);
        // Ids are kept in the order they were chosen: coffee first gives k1, then dairy gives k6.
        assertEquals(Arrays.asList("k1", "k6"), CategoryController.getSelectedCategoriesIds(search));
        categories.performItemClick(row(categories, coffee), coffee, coffee);
        // A second tap on a chosen category removes it.
        assertEquals(Collections.singletonList("k6"), CategoryController.getSelectedCategoriesIds(search));
    }

    @Test
    public void removingAnIdKeepsTheIdsThatContainIt() {
        Context context = RuntimeEnvironment.getApplication();
        RetailerController.addSelectedRetailer(context, "r11");
        RetailerController.addSelectedRetailer(context, "r1");
        // Adding r1 a second time leaves one r1 in the list.
        RetailerController.addSelectedRetailer(context, "r1");
        assertEquals(Arrays.asList("r11", "r1"), RetailerController.getSelectedRetailerIds(context));
        // Removing r1 leaves r11 in place although it contains r1, since only the whole id
        // matches.
        RetailerController.removeSelectedRetailer(context, "r1");
        assertEquals(Collections.singletonList("r11"), RetailerController.getSelectedRetailerIds(context));
        // Removing an id that is no longer present changes nothing.
        RetailerController.removeSelectedRetailer(context, "r1");
        assertEquals(Collections.singletonList("r11"), RetailerController.getSelectedRetailerIds(context));

        CategoryController.addSelectedCategory(context, "k12");
        // Removing k1 when only k12 is stored leaves k12.
        CategoryController.removeSelectedCategory(context, "k1");
        assertEquals(Collections.singletonList("k12"), CategoryController.getSelectedCategoriesIds(context));
        CategoryController.removeSelectedCategory(context, "k12");
        // Removing the last id leaves an empty list rather than null.
        assertEquals(Collections.emptyList(), CategoryController.getSelectedCategoriesIds(context));
    }

    /** The position of the row that shows this name. */
    private static int row(ListView list, String name) {
        // Rows are built one by one through the adapter until the text matches; if none matches,
        // an AssertionError names the row.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (CouponLists.texts(row(list, i)).startsWith(name + "\n"))
                return i;
        throw new AssertionError("no row " + name);
    }

    /** The row as the list shows it at this position. */
    private static View row(ListView list, int position) {
        // A fresh view every call, never recycled, so a row fetched after a click shows the
        // current state.
        return list.getAdapter().getView(position, null, list);
    }
}
