/*
 * Asks for an email address and requests a password reset through SXAuth. The field is prefilled
 * from a username in saved state or the intent extra "username". Submitting checks the text with
 * MGValidate.isEmail: invalid input shows an alert, while valid input locks the form and sends the
 * request. PasswordResetListener unlocks the form and shows either the server's failure message or
 * a confirmation naming the address, and the confirmation's OK closes the activity.
 */
package com.evvorix.couponclub.account;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MGValidate;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

public class ForgotPasswordFragment extends GATrackedFragment {

    protected final String TAG = "ForgotPasswordFragment";

    /**
     * Holds only the prefill value; edits in the field never update it, so onSaveInstanceState
     * stores the original name.
     */
    protected String mUserName;

    protected View mView;
    protected ProgressBar mProgressBar;
    protected TextView mInfoTextView;
    protected EditText mEmailEditText;
    protected Button mSubmitButton;
    protected SXAuth mSXAuth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.forgot_password_fragment, null);

        SpannableString ab_text = new SpannableString(getString(R.string.wachtwoord_vergeten));
        // The span covers the whole title, from 0 to its length, so the action bar shows it in
        // LatoLight.
        ab_text.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, ab_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ab_text);

        // Saved state is checked before the intent; if neither has the key, mUserName stays null.
        if (savedInstanceState != null && savedInstanceState.containsKey("username")) {
            mUserName = savedInstanceState.getString("username");
        } else if (getActivity().getIntent().hasExtra("username")) {
            mUserName = getActivity().getIntent().getStringExtra("username");
        }

        mView = root.findViewById(R.id.forgot_password_view);
        mProgressBar = (ProgressBar) root.findViewById(R.id.forgot_password_progressbar);
        mInfoTextView = (TextView) root.findViewById(R.id.forgot_password_info);
        mEmailEditText = (EditText) root.findViewById(R.id.forgot_password_email);
        mSubmitButton = (Button) root.findViewById(R.id.forgot_password_submit);

        mSubmitButton.setOnClickListener(new SubmitClickListener());

        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mEmailEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mSubmitButton.setTypeface(FontUtil.LatoLight(getActivity()));

        // Only a non-empty name is prefilled; null or empty leaves the field as it was inflated.
        if (mUserName != null && mUserName.length() > 0) {
            mEmailEditText.setText("");
            mEmailEditText.append(mUserName);
        }

        mProgressBar.setVisibility(View.INVISIBLE);

        mSXAuth = new SXAuth(getActivity());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), "password_reset");
    }

    @Override
    public void onPause() {
        super.onPause();
        // mSXAuth is created in onCreateView, so it exists by the time the fragment pauses.
        mSXAuth.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("username", mUserName);
    }

    protected class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.createGAEventButtonPress(getActivity(), "password_reset");
            // The text is validated as an email address; an invalid value shows an alert and never
            // locks the form, so that path has nothing to undo.
            if (MGValidate.isEmail(mEmailEditText.getText().toString())) {
                // The form is locked while the request runs; the listener unlocks it.
                Utils.disableUserInteraction((ViewGroup)mView, true);
                mProgressBar.setVisibility(View.VISIBLE);

                // The result comes back through PasswordResetListener, which unlocks the form.
                mSXAuth.resetPassword(mEmailEditText.getText().toString(), new PasswordResetListener());
            } else {
                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                    }
                });
                dialog.setMessage(getResources().getString(R.string.er_is_geen_geldige_gebruikersnaam_ingevuld));
                dialog.setTitle(getResources().getString(R.string.alerttitle));
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        }
    }

    protected class PasswordResetListener implements SXAuth.SXAuthPasswordResetResponse {
        @Override
        public void onFailed(String message) {
            Utils.disableUserInteraction((ViewGroup)mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    // The failure dialog only dismisses and leaves the form open for another try.
                    dialog.dismiss();
                }
            });
            dialog.setMessage(message);
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted(String message) {
            Utils.disableUserInteraction((ViewGroup)mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    // Unlike the failure dialog, OK here also closes the activity.
                    getActivity().finish();
                }
            });
            // The field was locked during the request, so it still holds the address that was
            // submitted.
            dialog.setMessage(getString(R.string.emailsentto, mEmailEditText.getText().toString()));
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

}
