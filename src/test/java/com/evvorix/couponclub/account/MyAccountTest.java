package com.evvorix.couponclub.account;

import static com.evvorix.couponclub.account.Screen.click;
import static com.evvorix.couponclub.account.Screen.dialog;
import static com.evvorix.couponclub.account.Screen.drawer;
import static com.evvorix.couponclub.account.Screen.message;
import static com.evvorix.couponclub.account.Screen.tap;
import static com.evvorix.couponclub.account.Screen.type;
import static com.evvorix.couponclub.account.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.person.PersonController;
import com.evvorix.stdlib.ConfigParser;
import com.evvorix.stdlib.SXAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {
    private ApiServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Set by open(), together with mAccount.
     */
    private HomeActivity mHost;
    private AccountFragment mAccount;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** My account from the drawer, for jan (the seed's login "token-jan"). */
    private void open() throws Exception {
        // Storing "authtoken" in "SXAuthPrefs" logs in without the login screen; commit writes it
        // synchronously, before the activity is built.
        mContext.getSharedPreferences("SXAuthPrefs", 0).edit().putString("authtoken", "token-jan").commit();
        mHost = Robolectric.buildActivity(HomeActivity.class).setup().get();
        drawer(mHost, "menu_item_account");
        // The drawer choice puts AccountFragment into slide_panels_content; the tests read its
        // mScrollView and isModifying fields directly.
        mAccount = (AccountFragment) mHost.getSupportFragmentManager().findFragmentById(R.id.slide_panels_content);
        // The wait ends when the fragment makes its scroll view visible.
        waitFor(() -> mAccount.mScrollView.getVisibility() == View.VISIBLE);
    }

    /** The ids of the drawer's items. */
    private String menuItems() {
        ListView menu = (ListView) mHost.findViewById(R.id.slide_panels_menu);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            ids.append(((ConfigParser.MenuItem) menu.getAdapter().getItem(i)).id).append(' ');
        return ids.toString();
    }

    private String shows(int id) {
        return ((TextView) mHost.findViewById(id)).getText().toString();
    }

    /** The menu's wijzig (edit) and bewaar (save). */
    private void menu() {
        // The same menu item toggles between editing and saving.
        shadowOf(mHost).clickMenuItem(R.id.action_account_menu_modify);
    }

    private void saved() throws Exception {
        waitFor(() -> !mAccount.isModifying);
    }

    @Test
    public void viewAndEditTheProfile() throws Exception {
        open();
        assertEquals("jan@example.org", shows(R.id.account_email_input));
        assertEquals("Jan", shows(R.id.account_firstname_input));
        assertEquals("ABNA", shows(R.id.account_iban_bank));
        assertEquals(mContext.getString(R.string.man), shows(R.id.account_gender_input));
        // Outside edit mode the fields are disabled.
        assertFalse(mHost.findViewById(R.id.account_firstname_input).isEnabled());

        // only the gender: no field has the focus when saving
        menu();
        click(mHost, R.id.account_gender_female);
        menu();
        saved();
        assertEquals(mContext.getString(R.string.vrouw), shows(R.id.account_gender_input));
        assertEquals("female", mServer.accounts.byUserName("jan@example.org").person.getString("gender"));

        menu();
        type(mHost, R.id.account_firstname_input, "Johan");
        type(mHost, R.id.account_age_input, "35");
        type(mHost, R.id.account_postalcode_input, "1011AB");
        menu();
        saved();

        assertEquals("Johan", shows(R.id.account_firstname_input));
        assertEquals("Johan", mServer.accounts.byUserName("jan@example.org").person.getString("firstName"));
        // The typed "35" comes back as the int 35 in the person that PersonController has loaded.
        assertEquals(35, new PersonController(mContext).getLoadedPerson().age);
    }

    @Test
    public void aFailedSaveLeavesTheFormEditable() throws Exception {
        open();
        menu();
        type(mHost, R.id.account_firstname_input, "Johan");
        // Stopping the server between the edit and the save makes the save fail; the form stays
        // enabled so the user can try again.
        mServer.stop();
        menu();

        assertEquals(mContext.getString(R.string.the_internet_connection_appears_to_be_offline), message(mHost));
        assertTrue(mHost.findViewById(R.id.account_firstname_input).isEnabled());
    }

    @Test
    public void changeTheEmailAddressAfterAWrongPassword() throws Exception {
        open();
        menu();
        type(mHost, R.id.account_email_input, "jan.nieuw@example.org");
        // Saving a new e-mail address opens a password dialog instead of saving right away.
        menu();

        Fragment ask = dialog(mHost);
        type(ask.getView(), R.id.email_dialog_password, "Geheim124");
        tap(ask, R.id.email_dialog_ok_button);
        // A wrong password closes the dialog and shows an error; confirming that error brings the
        // dialog back.
        waitFor(() -> !(Screen.shown(mHost) instanceof EmailDialog));
        assertEquals(mContext.getString(R.string.invalid_password), message(mHost));
        Screen.ok(mHost);

        waitFor(() -> Screen.shown(mHost) instanceof EmailDialog);
        ask = dialog(mHost);
        type(ask.getView(), R.id.email_dialog_password, "Geheim123");
        tap(ask, R.id.email_dialog_ok_button);
        saved();

        // The new address gets a confirmation mail, while the field keeps the old address and
        // account_email_modify becomes visible.
        assertEquals("jan.nieuw@example.org", mServer.accounts.outbox.get(0).to);
        assertEquals(View.VISIBLE, mHost.findViewById(R.id.account_email_modify).getVisibility());
        assertEquals("jan@example.org", shows(R.id.account_email_input));
    }

    @Test
    public void changeThePassword() throws Exception {
        open();
        menu();
        type(mHost, R.id.account_password_input, "Herfst2024");
        menu();

        Fragment ask = dialog(mHost);
        type(ask.getView(), R.id.password_dialog_old_password, "Geheim123");
        type(ask.getView(), R.id.password_dialog_password, "Herfst2024");
        tap(ask, R.id.password_dialog_ok_button);
        saved();

        String newHash = new SXAuth(mContext).hashPassword("Herfst2024", "jan@example.org", 1);
        waitFor(() -> mServer.accounts.passwordHashMatches("jan@example.org", newHash));
    }

    @Test
    public void changeTheIBAN() throws Exception {
        open();
        menu();
        type(mHost, R.id.account_iban_country, "NL");
        type(mHost, R.id.account_iban_country_code, "36");
        type(mHost, R.id.account_iban_bank, "INGB");
        type(mHost, R.id.account_iban_rekening, "0007654321");
        menu();

        Fragment ask = dialog(mHost);
        type(ask.getView(), R.id.iban_dialog_password, "Geheim123");
        tap(ask, R.id.iban_dialog_ok_button);
        saved();

        assertEquals("Bevestig je nieuwe rekeningnummer", mServer.accounts.outbox.get(0).subject);
        assertEquals(View.VISIBLE, mHost.findViewById(R.id.account_iban_modify).getVisibility());
        // pendingIBAN holds "4321", the last four digits of the typed account number "0007654321".
        assertEquals("4321", mContext.getSharedPreferences("account", 0).getString("pendingIBAN", ""));
    }

    @Test
    public void logoutForgetsTokenAndPersonAndTheDrawerShowsTheCoupons() throws Exception {
        open();

        // Logging out clears the token and the loaded person at once.
        click(mHost, R.id.account_logout);

        assertFalse(SXAuth.isLoggedIn(mContext));
        assertNull(new PersonController(mContext).getLoadedPerson());
        // The host then shows the fragment tagged "menu_item_coupons", and the drawer offers
        // create but no longer the account item.
        waitFor(() -> mHost.getSupportFragmentManager().findFragmentByTag("menu_item_coupons") != null);
        assertTrue(menuItems().contains("menu_item_create") && !menuItems().contains("menu_item_account"));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsOut() throws Exception {
        mContext.getSharedPreferences("SXAuthPrefs", 0).edit().putString("authtoken", "token-gone").commit();
        final List<String> failed = new ArrayList<>();
        new PersonController(mContext).loadPerson(new PersonController.PersonControllerListener() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onFailed(String errorMessage) {
                failed.add(errorMessage);
            }
        });

        waitFor(() -> !failed.isEmpty());
        assertEquals(mContext.getString(R.string.the_internet_connection_appears_to_be_offline), failed.get(0));
        assertFalse(SXAuth.isLoggedIn(mContext));
    }
}
