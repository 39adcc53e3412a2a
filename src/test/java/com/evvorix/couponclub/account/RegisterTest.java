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
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.stdlib.SXAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import apistub.AccountApi;
import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private ApiServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Fills the four IBAN fields in order: country letters, check digits, bank code and account
     * number.
     */
    private static void typeIBAN(CreateAccountActivity activity, String country, String code, String bank, String number) {
        type(activity, R.id.create_account_iban_country, country);
        type(activity, R.id.create_account_iban_country_code, code);
        type(activity, R.id.create_account_iban_bank, bank);
        type(activity, R.id.create_account_iban_rekening, number);
    }

    @Test
    public void threeStepsThenLoginWaitsForTheActivation() throws Exception {
        // Step 1: e-mail and password
        final CreateAccountActivity step1 = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        type(step1, R.id.create_account_email, "Lisa@example.org");
        type(step1, R.id.create_account_password, "Zomer2024");
        click(step1, R.id.create_account_create);
        // Peek leaves the recorded intent in place; the get that follows takes it off the list.
        waitFor(() -> shadowOf(step1).peekNextStartedActivityForResult() != null);
        Intent toStep2 = shadowOf(step1).getNextStartedActivityForResult().intent;
        AccountApi.Account created = mServer.accounts.byUserName("lisa@example.org");
        assertEquals(created.id, toStep2.getStringExtra("accountId"));
        // The stored hash must equal SXAuth's own hash of the password with the lower-case address
        // and 2.
        assertEquals(new SXAuth(mContext).hashPassword("Zomer2024", "lisa@example.org", 2), created.passwordHash);

        // Step 2: name and IBAN; the server refuses an IBAN that another account uses
        final CreateAccountActivity step2 = Robolectric.buildActivity(CreateAccountActivity.class, toStep2).setup().get();
        type(step2, R.id.create_account_firstname, "Lisa");
        type(step2, R.id.create_account_lastname, "Smit");
        // An IBAN that another account already uses, which the server refuses with the
        // invalid-number message.
        typeIBAN(step2, "NL", "91", "ABNA", "0417164300");
        click(step2, R.id.create_account_create);
        assertEquals(mContext.getString(R.string.er_is_geen_geldige_rekeningnummer_ingevuld), message(step2));
        // The message is dismissed before the second, accepted IBAN is typed.
        Screen.ok(step2);
        typeIBAN(step2, "NL", "39", "RABO", "0300065264");
        click(step2, R.id.create_account_create);
        // Step 3 replaces the fragment in R.id.fragment; no new activity is started.
        waitFor(() -> step2.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CreateAccountStep3Fragment);

        // Step 3: age, postcode, gender, and the terms from the server
        final CreateAccountStep3Fragment step3 = (CreateAccountStep3Fragment) step2.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The terms arrive from the server into mUserAgreementsString; waiting makes sure the
        // terms dialog has them.
        waitFor(() -> step3.mUserAgreementsString != null);
        type(step2, R.id.create_account_age, "30");
        type(step2, R.id.create_account_postalcode, "1011AB");
        click(step2, R.id.create_account_gender_female);
        click(step2, R.id.create_account_create);
        // Submitting step 3 first shows the terms; tapping OK accepts them and finishes the
        // screen.
        Fragment terms = dialog(step2);
        assertEquals(mContext.getString(R.string.couponclub_voorwaarden), text(terms, R.id.custom_dialog_title));
        assertEquals(step3.mUserAgreementsString, text(terms, R.id.custom_dialog_message));
        Screen.tap(terms, R.id.custom_dialog_ok_button);
        waitFor(step2::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());
        // A new account is stored locally as inactive.
        assertTrue(Account.getInactiveAccount(mContext));
        assertEquals("female", created.person.getString("gender"));

        // Back in step 1 the login opens, saying the account was created; it is refused until activated
        shadowOf(step1).receiveResult(toStep2, Activity.RESULT_OK, null);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(step1).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_acount_created_info).getVisibility());
        type(login, R.id.login_username, "lisa@example.org");
        type(login, R.id.login_password, "Zomer2024");
        click(login, R.id.login_login);
        assertEquals(mContext.getString(R.string.inactive_account), message(login));
        Screen.ok(login);

        // The latest mail in the outbox is the activation mail; requesting its link with a plain
        // GET activates the account, after which the same login succeeds.
        AccountApi.Mail activation = mServer.accounts.outbox.get(mServer.accounts.outbox.size() - 1);
        assertEquals("lisa@example.org", activation.to);
        assertEquals(200, ((HttpURLConnection) new URL(activation.link).openConnection()).getResponseCode());
        click(login, R.id.login_login);
        waitFor(login::isFinishing);
        assertTrue(SXAuth.isLoggedIn(mContext));
        assertFalse(Account.getInactiveAccount(mContext));
    }
}
