/*
 * Collects age, postal code and gender as the last step of creating an account and submits them
 * together with a temporary auth token. The token comes from saved state or from the launching
 * activity's intent. A click on create locks the form, runs validate, and on success shows the
 * user agreement text that was requested while the view was being built. Accepting the agreement
 * validates again and calls SXAuth.finalizePerson. FinalizePersonListener then unlocks the form
 * and takes one of three paths: it shows the failure message, re-runs validate with the server's
 * per-field errors, or marks the account inactive and finishes the activity with RESULT_OK.
 */
package com.evvorix.couponclub.account;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.customerservices.CustomerServicesController;
import com.evvorix.couponclub.person.PersonModel;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MGValidate;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

public class CreateAccountStep3Fragment extends GATrackedFragment {

    protected static final String TAG = "CreateAccountStep3Fragment";

    public CreateAccountStep3Fragment() {

    }

    /**
     * Authorizes finalizePerson. It is read from saved state first and from the intent extra
     * "tempAuthToken" second, and onSaveInstanceState writes it back so it survives recreation.
     */
    protected String mTempAuthToken;
    protected CustomerServicesController mCustomerServicesController;
    /**
     * Set asynchronously by UserAgreementsListener. It stays null if the request fails or has not
     * finished, and showUserAgreement passes it to the dialog as is.
     */
    protected String mUserAgreementsString;

    /**
     * Container whose interaction Utils.disableUserInteraction toggles. Being non-null also shows
     * that onCreateView got past the token check, which onResume and onPause test.
     */
    protected View mView;
    protected ProgressBar mProgressBar;
    protected TextView mInfoTextView;
    protected TextView mWarningTextView;
    protected EditText mAgeEditText;
    protected EditText mPostalCodeEditText;
    protected TextView mGenderTextView;
    protected RadioGroup mGenderRadioGroup;
    protected RadioButton mMaleRadioButton;
    protected RadioButton mFemaleRadioButton;
    protected Button mCreateButton;
    protected SXAuth mSXAuth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.create_account_3_fragment, null);

        // Saved state wins over the intent, so a recreated fragment keeps the token it already
        // held.
        if (savedInstanceState != null && savedInstanceState.containsKey("tempAuthToken")) {
            mTempAuthToken = savedInstanceState.getString("tempAuthToken");
        } else {
            if (getActivity().getIntent().hasExtra("tempAuthToken")) {
                mTempAuthToken = getActivity().getIntent().getStringExtra("tempAuthToken");
            } else {
                Log.e(TAG, "no tempAuthToken set");
                // Returning here leaves every view field and both helpers unset, which is why
                // onResume and onPause return early when mView is null.
                return null;
            }
        }

        mView = root.findViewById(R.id.create_account_view);
        mProgressBar = (ProgressBar) root.findViewById(R.id.create_account_progressbar);
        mInfoTextView = (TextView) root.findViewById(R.id.create_account_info);
        mWarningTextView = (TextView) root.findViewById(R.id.create_account_warning);
        mAgeEditText = (EditText) root.findViewById(R.id.create_account_age);
        mPostalCodeEditText = (EditText) root.findViewById(R.id.create_account_postalcode);
        mGenderTextView = (TextView) root.findViewById(R.id.create_account_gender);
        mGenderRadioGroup = (RadioGroup) root.findViewById(R.id.create_account_gender_group);
        mMaleRadioButton = (RadioButton) root.findViewById(R.id.create_account_gender_male);
        mFemaleRadioButton = (RadioButton) root.findViewById(R.id.create_account_gender_female);
        mCreateButton = (Button) root.findViewById(R.id.create_account_create);

        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mWarningTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mAgeEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mPostalCodeEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mGenderTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mMaleRadioButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mFemaleRadioButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mCreateButton.setTypeface(FontUtil.LatoLight(getActivity()));

        // The spinner starts hidden and is shown only while a click is being handled.
        mProgressBar.setVisibility(View.INVISIBLE);

        mSXAuth = new SXAuth(getActivity());
        mCustomerServicesController = new CustomerServicesController(getActivity());
        // The agreement is requested while the view is built, so showUserAgreement can use
        // whatever text has arrived by the time create is pressed.
        mCustomerServicesController.getUserAgreement(new UserAgreementsListener());

        mCreateButton.setOnClickListener(new CreateAccountClickListener());

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null if the token was never found, so the next onCreateView falls back to the
        // intent.
        outState.putString("tempAuthToken", mTempAuthToken);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a token onCreateView built no view and no helpers.
        if (mView == null)
            return;
        // Unlocks the form on every resume, so a lock set before a pause does not stay in place.
        Utils.disableUserInteraction((ViewGroup) mView, false);
        Utils.createGAScreenView(getActivity(), "create_account_details");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mView == null)
            return;
        // Both helpers were created in onCreateView, which is only guaranteed when mView is
        // non-null.
        mSXAuth.stop();
        mCustomerServicesController.stop();
    }

    /**
     * A failure leaves mUserAgreementsString unchanged, so the agreement dialog may open with a
     * null message.
     */
    protected class UserAgreementsListener implements CustomerServicesController.GetUserAgreementListener {
        @Override
        public void onFailed(String errorString) {
            // supress error
        }

        @Override
        public void onCompleted(String userAgreement) {
            mUserAgreementsString = userAgreement;
        }
    }

    protected class CreateAccountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The lock and spinner are set before validate. validate clears them itself when it
            // finds an error; on success they stay until the agreement dialog is answered.
            Utils.disableUserInteraction((ViewGroup)mView, true);
            mProgressBar.setVisibility(View.VISIBLE);
            if (validate(null)) {
                showUserAgreement();
            }
        }
    }

    /**
     * Checks age, then postal code, then gender, after resetting their error styling. Each failing
     * field is marked, only the first one gets focus, and only the first failure's message is
     * kept. With a non-null errorsPersonModel, a non-zero age or a non-empty postalCode from the
     * server also fails that field. On any error it shows one dialog, unlocks the form and returns
     * false. Example: age "abc", empty postal code and no gender gives the
     * er_is_geen_leeftijd_ingevuld message with age focused and all three fields marked.
     */
    protected boolean validate(PersonModel errorsPersonModel) {
        boolean bValid = true;
        // bAtLeastOneFocus makes only the first failing field request focus. iStringId stays null
        // until the first failure chooses its message, and later failures do not overwrite it.
        Boolean bAtLeastOneFocus = false;
        Boolean bErrors = false;
        Integer iStringId = null;

        mAgeEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mPostalCodeEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mGenderTextView.setTextColor(getResources().getColor(R.color.cc_text_dark));
        try {
            // Dropping the current focus first lets the requestFocus below move it to the first
            // failing field.
            getActivity().getCurrentFocus().clearFocus();
        } catch (NullPointerException e) {
            // no view has focus
        }
        // The length and isInt checks short-circuit before Integer.valueOf, so an empty field or a
        // number beyond int never reaches the parser. Valid ages run from 16 to 120 inclusive.
        // Example: "15" is too young and "121" too old.
        if (mAgeEditText.getText().toString().length() == 0 ||
                !MGValidate.isInt(mAgeEditText.getText().toString()) ||
                Integer.valueOf(mAgeEditText.getText().toString()) < 16 ||
                Integer.valueOf(mAgeEditText.getText().toString()) > 120 ||
                (errorsPersonModel != null && errorsPersonModel.age != 0)) {
            if (!bAtLeastOneFocus) {
                mAgeEditText.requestFocus();
            }
            if (iStringId == null) {
                // A server-flagged age that is a valid int in range matches neither branch and
                // gets the missing-age message.
                if (MGValidate.isInt(mAgeEditText.getText().toString()) && Integer.valueOf(mAgeEditText.getText().toString()) < 16) {
                    iStringId = R.string.je_bent_te_jong;
                } else if (MGValidate.isInt(mAgeEditText.getText().toString()) && Integer.valueOf(mAgeEditText.getText().toString()) > 120) {
                    iStringId = R.string.je_bent_te_oud;
                } else {
                    iStringId = R.string.er_is_geen_leeftijd_ingevuld;
                }
            }
            bErrors = true;
            bAtLeastOneFocus = true;
            mAgeEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        if (mPostalCodeEditText.getText().toString().length() == 0 ||
                !MGValidate.isPostalCodeNL(mPostalCodeEditText.getText().toString()) ||
                (errorsPersonModel != null && errorsPersonModel.postalCode.length() != 0)) {
            if (!bAtLeastOneFocus) {
                mPostalCodeEditText.requestFocus();
            }
            // Only the first failing field sets the message, so a bad age hides the postal code
            // message.
            if (iStringId == null) {
                // An empty field is missing; anything else here is invalid or flagged by the server.
                if (mPostalCodeEditText.getText().toString().length() == 0) {
                    iStringId = R.string.er_is_geen_postcode_ingevuld;
                } else {
                    iStringId = R.string.er_is_geen_geldige_postcode_ingevuld;
                }
            }
            bErrors = true;
            bAtLeastOneFocus = true;
            mPostalCodeEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        // Gender has no server flag here; it fails only when neither radio button is checked.
        if (!(mMaleRadioButton.isChecked() || mFemaleRadioButton.isChecked())) {
            if (!bAtLeastOneFocus) {
                mGenderRadioGroup.requestFocus();
            }
            if (iStringId == null) {
                if (errorsPersonModel != null) {
                    iStringId = R.string.er_is_geen_geslacht_geselecteerd;
                } else {
                    iStringId = R.string.er_is_geen_geslacht_geselecteerd;
                }
            }
            bErrors = true;
            bAtLeastOneFocus = true;
            mGenderTextView.setTextColor(getResources().getColor(R.color.cc_text_red));
        }

        if (bErrors) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            // OK dismisses the dialog and sets the window's soft input mode to always hidden.
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            dialog.setMessage(getResources().getString(iStringId));
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            // Undoes the lock and spinner set by the click listener or by the agreement OK
            // handler.
            Utils.disableUserInteraction((ViewGroup) mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            bValid = false;
        }

        return bValid;
    }

    /**
     * Shows the agreement with accept and decline buttons while the form stays locked. Accept
     * locks again, sends a GA event, re-validates and submits. Decline unlocks the form and hides
     * the spinner without submitting anything.
     */
    protected void showUserAgreement() {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                Utils.disableUserInteraction((ViewGroup) mView, true);

                Utils.createGAEventButtonPress(getActivity(), "account_created");

                if (validate(null)) {
                    // validate has just required one of the two buttons to be checked, so gender
                    // is never null when it is sent.
                    String gender = null;
                    if (mMaleRadioButton.isChecked()) {
                        gender = "male";
                    } else if (mFemaleRadioButton.isChecked()) {
                        gender = "female";
                    }
                    // The outcome arrives in FinalizePersonListener, which unlocks the form on
                    // every path.
                    mSXAuth.finalizePerson(
                            mAgeEditText.getText().toString(),
                            mPostalCodeEditText.getText().toString(),
                            gender,
                            mTempAuthToken,
                            new FinalizePersonListener());
                }
            }
        });
        dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
                Utils.disableUserInteraction((ViewGroup) mView, false);
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
        dialog.setMessage(mUserAgreementsString);
        dialog.setTitle(getResources().getString(R.string.couponclub_voorwaarden));
        dialog.setOkButton(getResources().getString(R.string.akkoord));
        dialog.setCancelButton(getResources().getString(R.string.niet_akkoord));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Each callback first unlocks the form and hides the spinner that the create click set.
     */
    protected class FinalizePersonListener implements SXAuth.SXAuthFinalizePersonResponse {

        @Override
        public void onFailed(String failedMessage) {
            Utils.disableUserInteraction((ViewGroup) mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            // The server's message is shown as is; the form stays filled in for another attempt.
            dialog.setMessage(failedMessage);
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onErrorComplete(PersonModel personModel) {
            Utils.disableUserInteraction((ViewGroup)mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            // The returned PersonModel marks the rejected fields, and validate restyles them and
            // shows the first message.
            validate(personModel);
        }

        @Override
        public void onSuccessComplete() {
            Utils.disableUserInteraction((ViewGroup) mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            // Marks the account inactive through Account, sets RESULT_OK as the activity's result
            // and closes it.
            Account.setInactiveAccount(true, getActivity());
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

}
