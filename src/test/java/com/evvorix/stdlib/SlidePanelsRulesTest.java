/*
 * Checks two rules the app's start depends on. The first is which items of ConfigParser's menu
 * SlidePanels.getVisibleMenu keeps for a logged-out and for a logged-in user. The second is which
 * VersionCheckComplete callback VersionCheck calls for each answer of the ApiStandIn server,
 * including a message shown only once and a stopped server. Each version check is awaited until
 * the list of callbacks reaches its expected size.
 */
package com.evvorix.stdlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.evvorix.couponclub.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;

/** The rules the start rests on: which drawer items show, and what each version answer calls. */
@RunWith(RobolectricTestRunner.class)
public class SlidePanelsRulesTest {
    /**
     * A real Activity taken through its setup lifecycle, so that ConfigParser and VersionCheck get
     * a working context.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    private static List<String> ids(List<ConfigParser.MenuItem> items) {
        List<String> ids = new ArrayList<String>();
        for (ConfigParser.MenuItem item : items)
            ids.add(item.id);
        return ids;
    }

    @Test
    public void loggedInItemsShowOnlyLoggedInAndLoggedOutItemsOnlyLoggedOut() {
        ArrayList<ConfigParser.MenuItem> menu = ConfigParser.getIntance(mActivity).getMenu();
        assertEquals("logo", menu.get(0).style);

        // When logged out, menu_item_create takes the place that menu_item_account fills when
        // logged in; every other item appears in both lists in the same order.
        assertEquals(Arrays.asList("menu_item_logo", "menu_item_coupons", "menu_item_create", "menu_item_uitbetaald",
                "menu_item_about", "menu_item_faq", "menu_item_privacypolicy", "menu_item_rate"), ids(SlidePanels.getVisibleMenu(menu, false)));
        assertEquals(Arrays.asList("menu_item_logo", "menu_item_coupons", "menu_item_account", "menu_item_uitbetaald",
                "menu_item_about", "menu_item_faq", "menu_item_privacypolicy", "menu_item_rate"), ids(SlidePanels.getVisibleMenu(menu, true)));
    }

    @Test
    public void showOnceIsKeptPerMessageIdAndNoServerMeansNoConnection() throws Exception {
        ApiServer server = ApiStandIn.start();
        final List<String> calls = new ArrayList<String>();
        VersionCheck.VersionCheckComplete callback = new VersionCheck.VersionCheckComplete() {
            public void onShowMessage(String message) { calls.add("message " + message); }
            public void onMandatoryUpdate(String message) { calls.add("mandatory"); }
            public void onUpdateAvailable(String message) { calls.add("available"); }
            public void onNoConnection() { calls.add("no connection"); }
            public void onResponseOk() { calls.add("ok"); }
        };
        try {
            server.version.setMessage("1", "Eerste", "once");
            // A "once" message with id 1: the first check shows it, and the second check sees the
            // same id and only reports ok.
            check(callback, calls, 1);
            check(callback, calls, 2);
            // A new message id makes the once-only message show again.
            server.version.setMessage("2", "Tweede", "once");
            check(callback, calls, 3);
        } finally {
            server.stop();
        }
        // With the server stopped, the check reaches no server and reports no connection.
        check(callback, calls, 4);
        assertEquals(Arrays.asList("message Eerste", "ok", "message Tweede", "no connection"), calls);
    }

    private void check(VersionCheck.VersionCheckComplete callback, List<String> calls, int count) throws Exception {
        new VersionCheck(mActivity, callback).checkVersion();
        // Each check must add exactly one callback entry, so waiting for the list to hold count
        // entries ties each call to its own check.
        ApiStandIn.waitFor(() -> calls.size() == count);
    }
}
