package com.evvorix.couponclub.account;

import static com.evvorix.couponclub.account.Screen.click;
import static com.evvorix.couponclub.account.Screen.dialog;
import static com.evvorix.couponclub.account.Screen.message;
import static com.evvorix.couponclub.account.Screen.text;
import static com.evvorix.couponclub.account.Screen.type;
import static com.evvorix.couponclub.account.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.stdlib.MGPushMessaging;
import com.evvorix.stdlib.SXAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ApiServer mServer;
    /**
     * The Robolectric application, also used to read the state that SXAuth and Account keep.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Kept with mLoginIntent so that a test can hand the login result back to the registration
     * screen that asked for it.
     */
    private CreateAccountActivity mStart;
    private Intent mLoginIntent;

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The login screen, from "log in" on step 1 of a registration that a coupon screen started. */
    private LoginActivity loginScreen() {
        mStart = Robolectric.buildActivity(CreateAccountActivity.class,
                new Intent(mContext, CreateAccountActivity.class).putExtra("finishOnLogin", true)).setup().get();
        click(mStart, R.id.create_account_login);
        // The intent started for a result; receiveResult later needs this same intent.
        mLoginIntent = shadowOf(mStart).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, mLoginIntent).setup().get();
    }

    private LoginActivity logIn(String userName, String password) {
        LoginActivity login = loginScreen();
        type(login, R.id.login_username, userName);
        type(login, R.id.login_password, password);
        click(login, R.id.login_login);
        return login;
    }

    @Test
    public void rightPasswordStoresTheTokenAndLinksPush() throws Exception {
        // Set first so the test can see the successful login clear it.
        Account.setInactiveAccount(true, mContext);
        MGPushMessaging.updateDeviceToken("device-1", mContext);
        waitFor(() -> "".equals(mServer.accounts.deviceAccount("device-1")));

        // The user name differs only in case from the seed's address, and the test expects the
        // login to succeed.
        final LoginActivity login = logIn("Jan@example.org", "Geheim123");

        // A successful login finishes the login screen with RESULT_OK.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // finishOnLogin comes back with the result, so the registration closes too
        shadowOf(mStart).receiveResult(mLoginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(mStart.isFinishing());
        assertTrue(SXAuth.isLoggedIn(mContext));
        assertFalse(Account.getInactiveAccount(mContext));
        waitFor(() -> "s1".equals(mServer.accounts.deviceAccount("device-1")));
    }

    @Test
    public void wrongPasswordGivesInvalidCredentials() throws Exception {
        // The password differs in one character from the accepted one; the screen stays open and
        // no token is stored.
        LoginActivity login = logIn("jan@example.org", "Geheim124");

        assertEquals(mContext.getString(R.string.invalid_credentials), message(login));
        assertFalse(login.isFinishing());
        assertFalse(SXAuth.isLoggedIn(mContext));
    }

    @Test
    public void inactiveAccountGetsItsOwnDialog() throws Exception {
        LoginActivity login = logIn("nieuw@example.org", "Nieuw2024");

        assertEquals(mContext.getString(R.string.inactive_account), message(login));
        // The dialog's title, written with unicode escapes.
        assertEquals("Nog \u00e9\u00e9n ding ...", text(dialog(login), R.id.custom_dialog_title));
        assertFalse(SXAuth.isLoggedIn(mContext));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        LoginActivity login = loginScreen();
        type(login, R.id.login_username, "jan@example.org");
        // The typed user name goes with the reset screen, which is why its e-mail field already
        // holds the address.
        click(login, R.id.login_forgot_password);
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("jan@example.org", ((EditText) forgot.findViewById(R.id.forgot_password_email)).getText().toString());

        click(forgot, R.id.forgot_password_submit);

        assertEquals(mContext.getString(R.string.emailsentto, "jan@example.org"), message(forgot));
        assertEquals("jan@example.org", mServer.accounts.outbox.get(0).to);
        // Confirming the message closes the reset screen.
        Screen.ok(forgot);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordForAnUnknownAddress() throws Exception {
        // Built without an intent, so the e-mail field starts empty and is filled by hand.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.forgot_password_email, "onbekend@example.org");
        click(forgot, R.id.forgot_password_submit);

        assertEquals(mContext.getString(R.string.username_not_found), message(forgot));
        // An unknown address leaves the outbox empty.
        assertTrue(mServer.accounts.outbox.isEmpty());
    }
}
