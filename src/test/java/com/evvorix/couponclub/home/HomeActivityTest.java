/*
 * Checks the start screen's drawer, pocket, broadcasts and links against the API server that
 * ApiStandIn starts for each test. Each test marks the walkthrough as seen before home starts, so
 * home opens on its own content. Screens are driven through Home's helpers: start home, tap a
 * drawer item, read the content fragment or a tagged dialog, and wait on the main looper. Logging
 * in runs a real LoginActivity built from the intent that home would start. Where home asked for a
 * result, receiveResult hands it back to home.
 */
package com.evvorix.couponclub.home;

import static com.evvorix.couponclub.home.Home.content;
import static com.evvorix.couponclub.home.Home.dialog;
import static com.evvorix.couponclub.home.Home.menu;
import static com.evvorix.couponclub.home.Home.tapMenu;
import static com.evvorix.couponclub.home.Home.text;
import static com.evvorix.couponclub.home.Home.texts;
import static com.evvorix.couponclub.home.Home.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.HomeFragment;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.account.Account;
import com.evvorix.couponclub.account.CreateAccountActivity;
import com.evvorix.couponclub.account.CreateAccountStep1Fragment;
import com.evvorix.couponclub.account.LoginActivity;
import com.evvorix.couponclub.customerservices.AboutFragment;
import com.evvorix.couponclub.customerservices.FAQFragment;
import com.evvorix.couponclub.customerservices.PrivacyPolicyFragment;
import com.evvorix.couponclub.pocket.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ApiServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
        // The walkthrough was seen (FirstRunTest starts without this).
        mContext.getSharedPreferences("firstRun", 0).edit().putBoolean("firstRunHome", true).commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Logs in on the login screen that this intent starts; it finishes with its answer. */
    private LoginActivity logIn(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the login fields exist before text is put in
        // them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText("jan@example.org");
        ((TextView) login.findViewById(R.id.login_password)).setText("Geheim123");
        login.findViewById(R.id.login_login).performClick();
        // The login answers asynchronously; waiting until it finishes lets the caller read its
        // result code and intent afterwards, and waitFor fails after ten seconds.
        waitFor(login::isFinishing);
        return login;
    }

    @Test
    public void drawerOffersAnAccountLoggedOutAndMyAccountAfterTheLogin() throws Exception {
        HomeActivity home = Home.start().get();
        // Logged out, the third drawer item offers account creation; after the login, "Mijn
        // account" takes the same index.
        assertEquals(Arrays.asList("CouponClub", "Coupons", "Account aanmaken", "Uitbetaald", "Over CouponClub",
                "Veelgestelde vragen", "Privacybeleid", "Beoordeel de app"), menu(home));
        assertTrue(content(home) instanceof HomeFragment);
        // texts joins the shown TextViews depth first, each followed by a newline, so this checks
        // the first three tab labels in order.
        assertTrue(texts(content(home).getView()).startsWith("Alles\nNieuw\nJouw selectie\n"));

        tapMenu(home, "Account aanmaken");
        assertTrue(content(home) instanceof CreateAccountStep1Fragment);
        assertEquals("Account aanmaken", home.getSupportActionBar().getTitle().toString());
        home.findViewById(R.id.create_account_login).performClick();
        // Takes the request that home made with startActivityForResult; checking its code of 1
        // catches a change in the request code.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        LoginActivity login = logIn(request.intent);
        // Hands the login's result code and intent back to home as the system would; the menu and
        // content checks below depend on it.
        shadowOf(home).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Home.idle();

        assertEquals(Arrays.asList("CouponClub", "Coupons", "Mijn account", "Uitbetaald", "Over CouponClub",
                "Veelgestelde vragen", "Privacybeleid", "Beoordeel de app"), menu(home));
        assertTrue(content(home) instanceof HomeFragment);
        // After the login, home is back on HomeFragment and shows the dialog tagged "dialog" with
        // the available-coupons title.
        assertEquals(mContext.getString(R.string.beschikbare_coupons), text(dialog(home, "dialog"), R.id.custom_dialog_title));
    }

    @Test
    public void pocketInvitesWhenLoggedOutAndSlidesAfterALoginAndTheBannerFollowsTheAccount() throws Exception {
        // The inactive flag is set before home starts, so the feedback banner is visible from the
        // first check.
        Account.setInactiveAccount(true, mContext);
        ActivityController<HomeActivity> controller = Home.start();
        HomeActivity home = controller.get();
        View banner = home.findViewById(R.id.home_feedback_view);
        assertEquals(View.VISIBLE, banner.getVisibility());

        home.findViewById(R.id.pocket).performClick();
        Home.idle();
        assertEquals(mContext.getString(R.string.jouw_pocket_zien), text(dialog(home, "dialog"), R.id.custom_dialog_title));
        // Confirming the invitation starts CreateAccountActivity; the test only inspects that
        // intent and does not run the activity.
        Home.tap(dialog(home, "dialog"), R.id.custom_dialog_ok_button);
        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), invite.getComponent().getClassName());
        assertTrue(invite.getBooleanExtra("finishOnLogin", false));

        // The invitation leads to the login (it clears the inactive flag); home resumes.
        logIn(new Intent(mContext, LoginActivity.class).putExtra("finishOnLogin", true));
        // Pausing and resuming makes home read the account again, which hides the banner now that
        // the login has cleared the flag.
        controller.pause().resume();
        Home.idle();

        assertEquals(View.GONE, banner.getVisibility());
        home.findViewById(R.id.pocket).performClick();
        Home.idle();
        // dialog returns null unless the tagged fragment is resumed and has a view, so a null here
        // means no invitation showed.
        assertNull(dialog(home, "dialog"));
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) home.findViewById(R.id.home_slidingpanel);
        // The panel only moves while frames are drawn, so drawUntil draws them until the panel is
        // expanded.
        Home.drawUntil(home, panel::isPanelExpanded);

        // Back asks the home fragment first: it closes the pocket.
        home.onBackPressed();
        // The activity must not finish; drawUntil then draws until the collapse has reached
        // COLLAPSED.
        assertFalse(home.isFinishing());
        Home.drawUntil(home, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Test
    public void switchFragmentBroadcastAndTheBackToHomeLink() throws Exception {
        ActivityController<HomeActivity> controller = Home.start();
        HomeActivity home = controller.get();

        // The broadcast names the drawer item by its id string; the FAQ content may only fill in
        // after later looper work, so the test waits for its text instead of checking once.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("switchFragment").putExtra("fragmentId", "menu_item_faq"));
        waitFor(() -> content(home) instanceof FAQFragment && texts(content(home).getView()).contains("Hoe werkt CouponClub?"));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("couponclub://back-to-home"));
        // The link must resolve to HomeActivity itself, so that newIntent below can deliver it to
        // the running activity.
        assertEquals(HomeActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // Delivers the link to the existing activity, which leaves the FAQ and shows HomeFragment
        // again.
        controller.newIntent(link);
        Home.idle();
        assertTrue(content(home) instanceof HomeFragment);
    }

    @Test
    public void drawerOpensAboutPrivacyFaqAndTheStorePage() throws Exception {
        HomeActivity home = Home.start().get();

        tapMenu(home, "Over CouponClub");
        assertTrue(content(home) instanceof AboutFragment);
        assertTrue(texts(content(home).getView()).contains("Geld terug op je boodschappen"));

        tapMenu(home, "Privacybeleid");
        waitFor(() -> content(home) instanceof PrivacyPolicyFragment
                && texts(content(home).getView()).contains("CouponClub bewaart alleen de gegevens"));
        // No raw "<" may appear in the shown policy text, so no tag from its markup shows up as
        // characters.
        assertFalse(texts(content(home).getView()).contains("<"));

        tapMenu(home, "Veelgestelde vragen");
        waitFor(() -> content(home) instanceof FAQFragment && texts(content(home).getView()).contains("Uitbetalen"));

        tapMenu(home, "Beoordeel de app");
        // Rating the app starts a VIEW intent for the store page and leaves the content on
        // HomeFragment.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evvorix.couponclub", store.getDataString());
        assertTrue(content(home) instanceof HomeFragment);
        // The drawer's checked row goes back to "Coupons", matching the HomeFragment that is
        // shown, instead of staying on the tapped row.
        assertEquals(menu(home).indexOf("Coupons"), ((ListView) home.findViewById(R.id.slide_panels_menu)).getCheckedItemPosition());
    }
}
