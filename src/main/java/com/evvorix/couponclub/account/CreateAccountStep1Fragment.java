/*
 * Checks the e-mail and password, asks the server which hash function the address uses, hashes the
 * password with it and, after the delay the server returns, creates the account. Success opens
 * step 2 for result, and step 2's RESULT_OK then opens login with accountCreated set. Login
 * results reach either this fragment or its host, depending on the host. A returned finishOnLogin
 * closes the host with RESULT_OK. mDelayedCreate links the hash callback to onPause, which removes
 * a create that has not run yet.
 */
package com.evvorix.couponclub.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.Credentials;
import com.evvorix.stdlib.CredentialsPassword;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MGValidate;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Step 1 of account creation: e-mail and password. The password is hashed with the hash function
 * the server names for the address, the account is created, and step 2 opens in a
 * CreateAccountActivity of its own. This is also where a user with an account goes to log in.
 * It runs in CreateAccountActivity (finishOnLogin in its intent) and in the drawer.
 */
public class CreateAccountStep1Fragment extends GATrackedFragment {

    protected static final String TAG = "CreateAccountStep1Fragment";

    /**
     * These request codes tell the two child activities apart in onActivityResult.
     */
    protected static final int REQUEST_LOGIN = 1;
    protected static final int REQUEST_CREATE_ACCOUNT = 2;

    /**
     * The container that is locked and unlocked around every request; it is cast to ViewGroup for
     * disableUserInteraction.
     */
    protected View mView;
    protected ProgressBar mProgressBar;
    protected TextView mInfoTextView;
    protected EditText mEmailEditText;
    protected EditText mPasswordEditText;
    protected Button mCreateButton;
    protected Button mLoginButton;

    protected SXAuth mSXAuth;
    /**
     * Posts to the looper of the thread that creates the fragment, so the create runs there after
     * the delay.
     */
    protected Handler mDelayHandler = new Handler();
    /**
     * Holds only the latest queued create, which is the one onPause can remove.
     */
    protected Runnable mDelayedCreate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.create_account_1_fragment, null);

        mView = root.findViewById(R.id.create_account_view);
        mProgressBar = (ProgressBar) root.findViewById(R.id.create_account_progressbar);
        mInfoTextView = (TextView) root.findViewById(R.id.create_account_info);
        mEmailEditText = (EditText) root.findViewById(R.id.create_account_email);
        mPasswordEditText = (EditText) root.findViewById(R.id.create_account_password);
        mCreateButton = (Button) root.findViewById(R.id.create_account_create);
        mLoginButton = (Button) root.findViewById(R.id.create_account_login);

        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mEmailEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mPasswordEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mCreateButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mLoginButton.setTypeface(FontUtil.LatoLight(getActivity()));

        mProgressBar.setVisibility(View.INVISIBLE);

        mCreateButton.setOnClickListener(new CreateAccountClickListener());
        mLoginButton.setOnClickListener(new LoginClickListener());

        // A new SXAuth is made each time the view is created; onPause calls stop on it.
        mSXAuth = new SXAuth(getActivity());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume unlocks the form and hides the progress bar, so a form left locked when
        // onPause removed a queued create is usable again.
        Utils.disableUserInteraction((ViewGroup) mView, false);
        mProgressBar.setVisibility(View.INVISIBLE);
        Utils.createGAScreenView(getActivity(), "create_account");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the queued create means no account is created while this screen is paused.
        if (mDelayedCreate != null) {
            mDelayHandler.removeCallbacks(mDelayedCreate);
        }
        mSXAuth.stop();
    }

    /**
     * Shows the first error in a dialog and unlocks the form when the e-mail or the password is
     * missing or wrong.
     */
    protected boolean validate() {
        Integer errorMessage = null;

        // Focus is cleared first, so the requestFocus calls below can move it to the field at
        // fault.
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        // The e-mail is checked first and the password only when the e-mail passes, so a single
        // message shows: one for an empty address, another for a non-empty invalid one.
        if (!MGValidate.isEmail(mEmailEditText.getText().toString())) {
            mEmailEditText.requestFocus();
            errorMessage = mEmailEditText.getText().length() == 0 ? R.string.er_is_geen_gebruikersnaam_ingevuld : R.string.er_is_geen_geldige_gebruikersnaam_ingevuld;
        } else if (mPasswordEditText.getText().length() == 0) {
            mPasswordEditText.requestFocus();
            errorMessage = R.string.er_is_geen_wachtwoord_ingevuld;
        }

        if (errorMessage != null) {
            showDialog(getResources().getString(errorMessage));
            // The click handler locked the form before calling this method, so a failed check must
            // unlock it.
            Utils.disableUserInteraction((ViewGroup) mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
            return false;
        }
        return true;
    }

    protected void showDialog(String message) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                // After dismissal the keyboard is kept hidden, even though validate has moved
                // focus to the faulty field.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        dialog.setMessage(message);
        dialog.setTitle(getResources().getString(R.string.alerttitle));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /** Login hands finishOnLogin back, so a login ends this host when its caller asked for that. */
    protected boolean getFinishOnLogin() {
        // Without the extra, for example when the drawer hosts this fragment, login does not
        // finish the host.
        return getActivity().getIntent().getBooleanExtra("finishOnLogin", false);
    }

    /**
     * In CreateAccountActivity the login result comes back here. In the drawer the login is
     * started for the activity with request code 1, which the drawer takes as "logged in": it
     * shows the coupons and rebuilds its menu.
     */
    protected void startLogin(boolean accountCreated) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("accountCreated", accountCreated);
        intent.putExtra("finishOnLogin", getFinishOnLogin());
        if (getActivity() instanceof CreateAccountActivity) {
            // The fragment's startActivityForResult returns the result to this fragment; the
            // activity's version returns it to the host.
            startActivityForResult(intent, REQUEST_LOGIN);
        } else {
            getActivity().startActivityForResult(intent, REQUEST_LOGIN);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child activity changes nothing; the form stays as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CREATE_ACCOUNT) {
            // The account waits for its activation mail; the login screen says so.
            startLogin(true);
        } else if (requestCode == REQUEST_LOGIN && data != null && data.getBooleanExtra("finishOnLogin", false)) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    protected class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startLogin(false);
        }
    }

    protected class CreateAccountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The form is locked before validate runs, and validate unlocks it again if a check
            // fails.
            Utils.disableUserInteraction((ViewGroup) mView, true);
            mProgressBar.setVisibility(View.VISIBLE);

            if (validate()) {
                // Lower-cased as login does, since hash function 2 is salted with the user name.
                final String email = mEmailEditText.getText().toString().trim().toLowerCase(Locale.ROOT);
                // The password is used exactly as typed; only the e-mail is trimmed and
                // lower-cased.
                final String password = mPasswordEditText.getText().toString();
                mSXAuth.getHashFunctionId(email, new HashFunctionIdListener(email, password));
            }
        }
    }

    protected class HashFunctionIdListener implements SXAuth.SXAuthGetHashFunctionIdResponse {
        protected final String mEmail;
        protected final String mPassword;

        HashFunctionIdListener(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        public void onCompleted(int hashFunctionId, int delay) {
            // The credentials hold one password entry with the function id, the user name and the
            // hash; the plain password is not put into them.
            CredentialsPassword credentialsPassword = new CredentialsPassword();
            credentialsPassword.hashFunctionId = hashFunctionId;
            credentialsPassword.userName = mEmail;
            credentialsPassword.passwordHash = mSXAuth.hashPassword(mPassword, mEmail, hashFunctionId);

            List<CredentialsPassword> misc = new ArrayList<CredentialsPassword>();
            misc.add(credentialsPassword);
            final Credentials credentials = new Credentials();
            credentials.type = "password";
            credentials.misc = misc;

            // The server's delay is waited out before the hash is sent, as for every password.
            mDelayedCreate = new Runnable() {
                @Override
                public void run() {
                    mSXAuth.createAccount(credentials, new CreateAccountListener(mEmail));
                }
            };
            // postDelayed counts milliseconds, so a delay of 1000 posts the create after 1050 ms;
            // the form stays locked while it waits.
            mDelayHandler.postDelayed(mDelayedCreate, delay + 50);
        }

        @Override
        public void onFailed(String error) {
            // A failed lookup unlocks the form so the user can try again.
            Utils.disableUserInteraction((ViewGroup) mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
            showDialog(error);
        }
    }

    protected class CreateAccountListener implements SXAuth.SXAuthCreateAccountResponse {
        protected final String mEmail;

        CreateAccountListener(String email) {
            mEmail = email;
        }

        @Override
        public void onSuccessComplete(com.evvorix.stdlib.Account account, String tempToken) {
            Utils.disableUserInteraction((ViewGroup) mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            // Step 2 runs in a CreateAccountActivity of its own, which picks step 2 because of the
            // accountId extra; request code 2 makes its RESULT_OK lead to login.
            Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
            intent.putExtra("accountId", account.id);
            intent.putExtra("email", mEmail);
            intent.putExtra("tempAuthToken", tempToken);
            startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);
        }

        @Override
        public void onFailed(String error) {
            // A failed create unlocks the form and shows the error message it was given.
            Utils.disableUserInteraction((ViewGroup) mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
            showDialog(error);
        }
    }
}
