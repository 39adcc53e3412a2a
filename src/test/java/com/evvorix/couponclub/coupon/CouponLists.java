/*
 * Helpers the coupon tests share to act as a user on the lists. logIn stores an auth token before
 * any screen is built, and list waits for a tab's CouponListFragment under the HomeFragment. ids,
 * grid and scrollDown read and move that fragment's grid, treating a null entry as the loading
 * row.
 */
package com.evvorix.couponclub.coupon;


import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeFragment;
import com.evvorix.couponclub.R;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What a user does with the coupon lists: find a tab's list, read it, scroll it. */
public class CouponLists {

    /**
     * commit writes the token synchronously, so a screen built right after finds the user logged
     * in.
     */
    public static void logIn() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SXAuthPrefs", Context.MODE_PRIVATE)
                .edit().putString("authtoken", "token-jan").commit();
    }

    /** The coupon list of one of the home screen's tabs. */
    public static CouponListFragment list(FragmentActivity home, String group) throws Exception {
        // The tab pages appear only after the home screen is set up, so the search is repeated
        // until a page with a view exists.
        ApiStandIn.waitFor(() -> find(home, group) != null);
        return find(home, group);
    }

    /**
     * Looks only one level down, in the child fragments of each HomeFragment. It skips a page
     * whose view is not created yet, so grid() can use the page it returns.
     */
    private static CouponListFragment find(FragmentActivity home, String group) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments())
            if (fragment instanceof HomeFragment)
                for (Fragment page : fragment.getChildFragmentManager().getFragments())
                    if (page instanceof CouponListFragment && group.equals(((CouponListFragment) page).mGroup) && page.getView() != null)
                        return (CouponListFragment) page;
        return null;
    }

    public static RecyclerView grid(CouponListFragment list) {
        return (RecyclerView) list.getView().findViewById(R.id.couponlist_gridview);
    }

    /** The ids of what the list holds: coupons, groups and "loader" for the loading row. */
    public static List<String> ids(CouponListFragment list) {
        // An empty list while the data is missing or the grid is hidden lets callers wait on the
        // size alone.
        List<String> ids = new ArrayList<>();
        if (list.mCouponList == null || list.mGridView.getVisibility() != View.VISIBLE)
            return ids;
        for (CouponUnion union : list.mCouponList)
            ids.add(union == null ? "loader" : union.getType() == CouponUnion.PRODUCT ? union.getCoupon().id : union.getGroup().id);
        return ids;
    }

    /** Scrolls to the end of the grid and waits until the next page replaced the loading row. */
    public static void scrollDown(CouponListFragment list) throws Exception {
        // Waiting for the loader to be gone is not enough, because there is no loader before the
        // scroll either. The size must also change, for example 6, then 7 with the loader, then
        // 12.
        int before = ids(list).size();
        grid(list).scrollBy(0, 100000);
        ApiStandIn.waitFor(() -> !ids(list).contains("loader") && ids(list).size() != before);
    }

    public static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects the text of every TextView under the view, depth first, one per line.
     */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
