/*
 * Shows the signed-in user's account and personal details and lets the user edit and save them.
 * onResume loads the person through PersonController, and the loaded model fills a read-only form.
 * The menu's modify item sets isModifying and enables the inputs; a second press validates the
 * form and saves it. Name, infix, age, postal code and gender go through updatePerson. After that
 * succeeds, one changed email, password or IBAN (tracked in mChangedField) goes through SXAuth or
 * PersonController, using a password hash taken from a confirmation dialog. Pending email and IBAN
 * values are kept in shared preferences so a modify icon can show while such a change is pending.
 */
package com.evvorix.couponclub.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.person.PersonController;
import com.evvorix.couponclub.person.PersonModel;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MGValidate;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

public class AccountFragment extends GATrackedFragment {
    protected static String TAG = "AccountFragment";

    /**
     * Recreated on each onResume and stopped in onPause; loads, personal-field updates and IBAN
     * updates all go through it.
     */
    protected PersonController mPersonController;
    /**
     * Last loaded person; null until the first load completes, which is why isNewEmail and
     * isNewIBAN check it before comparing.
     */
    protected PersonModel mPerson;

    protected ProgressBar mProgressBar;
    protected ScrollView mScrollView;

    /**
     * Both menu items are looked up only in onCreateOptionsMenu, so enableMenuItems relies on the
     * menu having been created first.
     */
    protected MenuItem mModifyButton;
    protected MenuItem mCancelButton;

    /**
     * True from the first press of the modify item until doneUpdating. It gates both text
     * watchers, so text set while it is false does not mark a field as changed, and it picks the
     * menu titles.
     */
    protected boolean isModifying;

    /**
     * Holds one of the Changed constants; null before any edit and NONE after doneUpdating. Only
     * the most recent sensitive edit is kept, and updateEditableFields locks the other sensitive
     * boxes, so at most one of email, password and IBAN reaches saveSpecialFields.
     */
    protected String mChangedField;

    protected TextView mAccountTextView;

    protected TextView mEmailTextView;
    protected EditText mEmailEditText;
    protected ImageView mEmailModifyImageView;

    protected TextView mPasswordTextView;
    protected EditText mPasswordEditText;

    protected TextView mPersonalTextView;

    protected TextView mFirstNameTextView;
    protected EditText mFirstNameEditText;

    protected TextView mInfixTextView;
    protected EditText mInfixEditText;

    protected TextView mLastNameTextView;
    protected EditText mLastNameEditText;

    protected TextView mGenderTextView;
    protected EditText mGenderEditText;
    protected RadioGroup mGenderRadioGroup;
    protected RadioButton mMaleRadioButton;
    protected RadioButton mFemaleRadioButton;

    protected TextView mAgeTextView;
    protected EditText mAgeEditText;

    protected TextView mPostalCodeTextView;
    protected EditText mPostalCodeEditText;

    protected TextView mIBANTextView;
    protected EditText mIBANCountryEditText;
    protected EditText mIBANCountryCodeEditText;
    protected EditText mIBANBankEditText;
    protected EditText mIBANNumberEditText;
    protected ImageView mIBANModifyImageView;
    protected ImageView mIBANValidImageView;

    protected View mSeparator1;
    protected View mSeparator2;
    protected View mSeparator3;

    /**
     * The IBAN as the four boxes concatenated, seeded from the loaded person in updateFields and
     * rebuilt on every IBAN keystroke; validate checks this value and updateIBAN sends it.
     */
    protected String mIBAN;

    protected Button mLogoutButton;

    /**
     * Created in onCreateView and stopped in onPause; it supplies hash function ids, password
     * hashing and the username and password updates.
     */
    protected SXAuth mSXAuth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.account_fragment, null);

        // Needed for onCreateOptionsMenu to be called, which is where the modify and cancel items
        // come from.
        setHasOptionsMenu(true);

        SpannableString spannableTitle = new SpannableString(getString(R.string.account));
        // Applies a Lato Light span over the whole title; the same span pattern is reused for the
        // menu titles.
        spannableTitle.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(spannableTitle);

        mProgressBar = (ProgressBar) view.findViewById(R.id.account_progressbar);
        mScrollView = (ScrollView) view.findViewById(R.id.account_scrollview);

        mAccountTextView = (TextView) view.findViewById(R.id.account_account);

        mEmailTextView = (TextView) view.findViewById(R.id.account_email_label);
        mEmailEditText = (EditText) view.findViewById(R.id.account_email_input);
        mEmailModifyImageView = (ImageView) view.findViewById(R.id.account_email_modify);

        mPasswordTextView = (TextView) view.findViewById(R.id.account_password_label);
        mPasswordEditText = (EditText) view.findViewById(R.id.account_password_input);

        mPersonalTextView = (TextView) view.findViewById(R.id.account_personal);

        mFirstNameTextView = (TextView) view.findViewById(R.id.account_firstname_label);
        mFirstNameEditText = (EditText) view.findViewById(R.id.account_firstname_input);

        mInfixTextView = (TextView) view.findViewById(R.id.account_infix_label);
        mInfixEditText = (EditText) view.findViewById(R.id.account_infix_input);

        mLastNameTextView = (TextView) view.findViewById(R.id.account_lastname_label);
        mLastNameEditText = (EditText) view.findViewById(R.id.account_lastname_input);

        mGenderTextView = (TextView) view.findViewById(R.id.account_gender_label);
        mGenderEditText = (EditText) view.findViewById(R.id.account_gender_input);
        mGenderRadioGroup = (RadioGroup) view.findViewById(R.id.account_gender_group);
        mMaleRadioButton = (RadioButton) view.findViewById(R.id.account_gender_male);
        mFemaleRadioButton = (RadioButton) view.findViewById(R.id.account_gender_female);

        mAgeTextView = (TextView) view.findViewById(R.id.account_age_label);
        mAgeEditText = (EditText) view.findViewById(R.id.account_age_input);

        mPostalCodeTextView = (TextView) view.findViewById(R.id.account_postalcode_label);
        mPostalCodeEditText = (EditText) view.findViewById(R.id.account_postalcode_input);

        mIBANTextView = (TextView) view.findViewById(R.id.account_iban_label);
        mIBANCountryEditText = (EditText) view.findViewById(R.id.account_iban_country);
        mIBANCountryCodeEditText = (EditText) view.findViewById(R.id.account_iban_country_code);
        mIBANBankEditText = (EditText) view.findViewById(R.id.account_iban_bank);
        mIBANNumberEditText = (EditText) view.findViewById(R.id.account_iban_rekening);
        mIBANModifyImageView = (ImageView) view.findViewById(R.id.account_iban_modify);
        mIBANValidImageView = (ImageView) view.findViewById(R.id.account_iban_valid);
        // Hidden until IBANTextChangeListener sees an IBAN that passes isIBAN.
        mIBANValidImageView.setVisibility(View.INVISIBLE);
        mSeparator1 = view.findViewById(R.id.account_iban_separator1);
        mSeparator2 = view.findViewById(R.id.account_iban_separator2);
        mSeparator3 = view.findViewById(R.id.account_iban_separator3);

        mLogoutButton = (Button) view.findViewById(R.id.account_logout);

        // Every label, box, radio button and the logout button gets Lato Light, fetched again for
        // each call.
        mAccountTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mEmailTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mEmailEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mPasswordTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mPasswordEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mPersonalTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstNameTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstNameEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mInfixTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mInfixEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mLastNameTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mLastNameEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mGenderTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mGenderEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mMaleRadioButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mFemaleRadioButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mAgeTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mAgeEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mPostalCodeTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mPostalCodeEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mIBANTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mIBANCountryEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mIBANCountryCodeEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mIBANBankEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mIBANNumberEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mLogoutButton.setTypeface(FontUtil.LatoLight(getActivity()));

        // The listeners are attached before any text is loaded. The email and password watchers
        // act only while isModifying is true, and the IBAN watcher marks a change only then, so
        // the text that updateFields sets later does not count as an edit.
        mLogoutButton.setOnClickListener(new LogoutClickListener());
        mEmailEditText.addTextChangedListener(new InputChangeListener());
        mPasswordEditText.addTextChangedListener(new InputChangeListener());
        // All four IBAN boxes get their own instance of one watcher type, which marks the change,
        // moves focus between boxes and rebuilds mIBAN.
        mIBANCountryEditText.addTextChangedListener(new IBANTextChangeListener());
        mIBANCountryCodeEditText.addTextChangedListener(new IBANTextChangeListener());
        mIBANBankEditText.addTextChangedListener(new IBANTextChangeListener());
        mIBANNumberEditText.addTextChangedListener(new IBANTextChangeListener());
        // Both icons are visible only while a pending change exists; see updateChangeMail and
        // updateChangeIBAN.
        mEmailModifyImageView.setOnClickListener(new ModifyEmailOnClickListener());
        mIBANModifyImageView.setOnClickListener(new ModifyIBANOnClickListener());

        // Starts read-only. This call also runs updateChangeMail and updateChangeIBAN, which keep
        // both modify icons hidden while mPerson is still null.
        enableInputFields(false);

        mSXAuth = new SXAuth(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh controller per resume, matching the stop in onPause. The load result arrives in
        // PersonControllerHandler, which refills the fields and reveals the scroll view.
        mPersonController = new PersonController(getActivity());
        mPersonController.loadPerson(new PersonControllerHandler());

        Utils.createGAScreenView(getActivity(), "my_account");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops both helpers while the fragment is not visible. onResume builds a new controller,
        // while mSXAuth keeps the instance created in onCreateView.
        mPersonController.stop();
        mSXAuth.stop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.account_menu, menu);

        mModifyButton = menu.findItem(R.id.action_account_menu_modify);
        mCancelButton = menu.findItem(R.id.action_account_menu_cancel);

        String modifyString = "";

        // Runs again after each invalidateOptionsMenu. While modifying, the main item reads as
        // save and cancel is shown; otherwise the item reads as modify and cancel is hidden.
        if (isModifying) {
            modifyString = getString(R.string.bewaar);
            mCancelButton.setVisible(true);
        } else {
            modifyString = getString(R.string.wijzig);
            mCancelButton.setVisible(false);
        }

        // Only on API 19 and above do the titles get the typeface span. On older releases the
        // modify title is set as plain text, and cancel keeps the title from the menu resource.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SpannableString spannableTitle = new SpannableString(modifyString);
            spannableTitle.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mModifyButton.setTitle(spannableTitle);

            SpannableString cancelTitle = new SpannableString(getString(R.string.annuleer));
            cancelTitle.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, cancelTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mCancelButton.setTitle(cancelTitle);
        } else {
            mModifyButton.setTitle(modifyString);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;

        // Cancel discards edits by running doneUpdating, which refills every field from the loaded
        // person. The modify item either enters edit mode or saves, depending on isModifying.
        switch (item.getItemId()) {
            case R.id.action_account_menu_cancel:
                doneUpdating();
                break;
            case R.id.action_account_menu_modify:
                updateAccountInfo();
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }

        return status;
    }

    /**
     * Turned off during a save so a second save or a cancel cannot start while one is running;
     * each failure and completion path turns them back on.
     */
    protected void enableMenuItems(Boolean enable) {
        mModifyButton.setEnabled(enable);
        mCancelButton.setEnabled(enable);
    }

    protected void updateAccountInfo() {
        // The first press enters edit mode and the next press saves. invalidateOptionsMenu makes
        // onCreateOptionsMenu run again, so the title becomes save and cancel appears.
        if (isModifying) {
            saveUpdatedData();
        } else {
            isModifying = true;
            getActivity().invalidateOptionsMenu();
            enableInputFields(isModifying);
        }
    }

    protected void enableInputFields(boolean enable) {
        mEmailEditText.setEnabled(enable);
        mPasswordEditText.setEnabled(enable);
        mFirstNameEditText.setEnabled(enable);
        mInfixEditText.setEnabled(enable);
        mLastNameEditText.setEnabled(enable);
        mGenderEditText.setEnabled(enable);
        // Gender is shown as text when read-only and as radio buttons while editing, since only
        // the buttons can take a choice.
        if (enable) {
            mGenderEditText.setVisibility(View.GONE);
            mGenderRadioGroup.setVisibility(View.VISIBLE);
        } else {
            mGenderEditText.setVisibility(View.VISIBLE);
            mGenderRadioGroup.setVisibility(View.GONE);
        }

        mAgeEditText.setEnabled(enable);
        mPostalCodeEditText.setEnabled(enable);
        mIBANCountryEditText.setEnabled(enable);
        mIBANCountryCodeEditText.setEnabled(enable);
        mIBANBankEditText.setEnabled(enable);
        mIBANNumberEditText.setEnabled(enable);

        // The three lines between the IBAN boxes follow the editable state of those boxes.
        enableSeparators(enable);

        // Logout works only outside edit mode.
        mLogoutButton.setEnabled(!enable);

        // These run last because both icons depend on whether their fields are now enabled.
        updateChangeMail();
        updateChangeIBAN();
    }

    protected void enableSeparators(boolean enable) {
        // INVISIBLE rather than GONE keeps the separators' space, so the IBAN row does not shift
        // when edit mode changes.
        if (enable) {
            mSeparator1.setVisibility(View.VISIBLE);
            mSeparator2.setVisibility(View.VISIBLE);
            mSeparator3.setVisibility(View.VISIBLE);
        } else {
            mSeparator1.setVisibility(View.INVISIBLE);
            mSeparator2.setVisibility(View.INVISIBLE);
            mSeparator3.setVisibility(View.INVISIBLE);
        }
    }

    protected void updateFields() {
        // Reads the controller's loaded person, so this must run after a load has completed.
        mPerson = mPersonController.getLoadedPerson();

        mEmailEditText.setText(mPerson.email);
        // The password box gets a fixed string, not the account's password. It keeps the field
        // non-empty for validate, and typing over it is what marks a password change.
        mPasswordEditText.setText("test1234");
        mFirstNameEditText.setText(mPerson.firstName);
        mInfixEditText.setText(mPerson.infix);
        mLastNameEditText.setText(mPerson.lastName);

        // A gender value other than male or female leaves the text and both radio buttons as they
        // were, and validate then reports the missing gender.
        if (mPerson.gender.equals("male")) {
            mGenderEditText.setText(getResources().getString(R.string.man));
            mMaleRadioButton.setChecked(true);
        } else if (mPerson.gender.equals("female")) {
            mGenderEditText.setText(getResources().getString(R.string.vrouw));
            mFemaleRadioButton.setChecked(true);
        }

        mAgeEditText.setText(String.valueOf(mPerson.age));
        mPostalCodeEditText.setText(mPerson.postalCode);

        // Spaces are removed before the value is split into country, check digits, bank and
        // account boxes. The stripped string needs at least 8 characters, or substring throws. For
        // example, NL00AAAA0123456789 gives NL, 00, AAAA and 0123456789.
        mIBAN = mPerson.IBAN;
        String iban = mIBAN.replace(" ", "");
        mIBANCountryEditText.setText(iban.substring(0, 2));
        mIBANCountryCodeEditText.setText(iban.substring(2, 4));
        mIBANBankEditText.setText(iban.substring(4, 8));
        mIBANNumberEditText.setText(iban.substring(8));

        // The details are revealed only after a successful fill.
        mScrollView.setVisibility(View.VISIBLE);
    }

    protected void updateEditableFields() {
        // Keeps only the edited sensitive field and the plain personal fields enabled. An email
        // change locks password and IBAN, a password change locks email and IBAN, and an IBAN
        // change locks email and password, so saveSpecialFields has a single change to send.
        // Failure and cancel paths call this again to re-apply the locks. NONE or null leaves
        // every box as it is.
        if (mChangedField != null) {
            if (mChangedField.equals(Changed.EMAIL)) {
                mPasswordEditText.setEnabled(false);
                mIBANCountryEditText.setEnabled(false);
                mIBANCountryCodeEditText.setEnabled(false);
                mIBANBankEditText.setEnabled(false);
                mIBANNumberEditText.setEnabled(false);

                // The IBAN boxes are locked, so their separators are hidden as in read-only mode.
                enableSeparators(false);
            }

            if (mChangedField.equals(Changed.PASSWORD)) {
                mEmailEditText.setEnabled(false);
                mIBANCountryEditText.setEnabled(false);
                mIBANCountryCodeEditText.setEnabled(false);
                mIBANBankEditText.setEnabled(false);
                mIBANNumberEditText.setEnabled(false);

                enableSeparators(false);
            }

            if (mChangedField.equals(Changed.IBAN)) {
                mEmailEditText.setEnabled(false);
                mPasswordEditText.setEnabled(false);
            }
        }
    }

    protected void updateChangeMail() {

        // The icon stays hidden while the email box is editable. When the box is read-only, the
        // icon shows only if a pending email is stored and differs from the loaded email.
        boolean isEnabled = mEmailEditText.isEnabled();

        if (isEnabled) {
            mEmailModifyImageView.setVisibility(View.INVISIBLE);
        } else {
            if (isNewEmail()) {
                mEmailModifyImageView.setVisibility(View.VISIBLE);
            } else {
                mEmailModifyImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected boolean isNewEmail() {
        Log.e(TAG, "EMAIl: " + getEmail());
        // False before a person is loaded or when nothing is pending. Once a reload returns the
        // pending address as the account email, this turns false and the icon goes away.
        return (mPerson != null) && (getEmail().length() > 0) && (!getEmail().equals(mPerson.email));
    }

    /**
     * Pending values live in the "account" preferences file in private mode, so they survive
     * restarts of the fragment.
     */
    protected String getEmail() {
        SharedPreferences settings = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        return settings.getString("pendingEmail", "");
    }

    protected void setEmail(String email) {
        // commit writes synchronously, so a getEmail call made right after sees the new value.
        SharedPreferences settings = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pendingEmail", email);
        editor.commit();
    }

    protected void updateChangeIBAN() {
        // Follows the same rule as the email icon. The bank box stands for all four IBAN boxes,
        // since enableInputFields and updateEditableFields always toggle them together.
        boolean isEnabled = mIBANBankEditText.isEnabled();

        if (isEnabled) {
            mIBANModifyImageView.setVisibility(View.INVISIBLE);
        } else {
            if (isNewIBAN()) {
                mIBANModifyImageView.setVisibility(View.VISIBLE);
            } else {
                mIBANModifyImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected boolean isNewIBAN() {
        Log.e(TAG, "IBAN: " + getIBAN());
        // The pending value holds only four characters, so it is compared with the last four
        // characters of the loaded IBAN. Math.max keeps the start at 0 for strings shorter than
        // four. For NL00AAAA0123456789 the tail is 6789, so a pending 6789 does not count as new.
        return (mPerson != null) && (getIBAN().length() > 0) && (!getIBAN().equals(mPerson.IBAN.substring(Math.max(mPerson.IBAN.length() - 4, 0))));
    }

    protected String getIBAN() {
        SharedPreferences settings = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        return settings.getString("pendingIBAN", "");
    }

    protected void setIBAN(String iban) {
        // ChangeIBANListener stores only the last four characters here; commit writes
        // synchronously.
        SharedPreferences settings = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pendingIBAN", iban);
        editor.commit();
    }

    /**
     * Checks every field, marks each failing one in red, focuses the first failure, and shows one
     * dialog with the first failure's message. Each check also fails when serverValidation has a
     * non-empty value, or a non-zero age, for that field. saveUpdatedData passes null, so only the
     * local checks apply there.
     */
    protected boolean validate(PersonModel serverValidation) {
        Boolean hasError = false;
        Boolean needsInputFocus = false;

        Integer errorMessage = null;

        // Re-applies the sensitive-field locks before checking, since focus and colouring below
        // must not reopen locked boxes.
        updateEditableFields();

        // Nothing has focus when only the gender was changed.
        if (getActivity().getCurrentFocus() != null) {
            getActivity().getCurrentFocus().clearFocus();
        }

        // Clears the error styling left by an earlier run, so only the fields failing this time
        // end up red.
        mEmailEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mPasswordEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mFirstNameEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mInfixEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mLastNameEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mAgeEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mGenderTextView.setTextColor(getResources().getColor(R.color.cc_text_light));
        mPostalCodeEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mIBANCountryEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mIBANCountryCodeEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mIBANBankEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mIBANNumberEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
        mSeparator1.setBackgroundResource(R.color.cc_light_blue_edittext);
        mSeparator2.setBackgroundResource(R.color.cc_light_blue_edittext);
        mSeparator3.setBackgroundResource(R.color.cc_light_blue_edittext);

        // Fields are checked from top to bottom. needsInputFocus and the null test on errorMessage
        // make the first failing field take focus and supply the message, while later failures are
        // only coloured. For example, an empty first name plus age 12 focuses the first name,
        // reports the first-name message, and turns both boxes red.
        if ((mEmailEditText.getText().toString().length() == 0)
                || (!MGValidate.isEmail(mEmailEditText.getText().toString()))) {
            if (!needsInputFocus) {
                mEmailEditText.requestFocus();
            }
            if (errorMessage == null) {
                // Inside this branch, text that passes isEmail can only be empty text. Such text
                // gets the no-username message, and any other text gets the invalid-username
                // message.
                if (!MGValidate.isEmail(mEmailEditText.getText().toString())) {
                    errorMessage = R.string.er_is_geen_geldige_gebruikersnaam_ingevuld;
                } else {
                    errorMessage = R.string.er_is_geen_gebruikersnaam_ingevuld;
                }
            }
            hasError = true;
            needsInputFocus = true;
            mEmailEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        // The box keeps the fixed text from updateFields unless edited, so this check fails only
        // when the user clears it.
        if (mPasswordEditText.getText().toString().length() == 0) {
            if (!needsInputFocus) {
                mPasswordEditText.requestFocus();
            }
            if (errorMessage == null) {
                errorMessage = R.string.er_is_geen_wachtwoord_ingevuld;
            }
            hasError = true;
            needsInputFocus = true;
            mPasswordEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        if ((mFirstNameEditText.getText().toString().length() == 0)
                || (!MGValidate.isFirstName(mFirstNameEditText.getText().toString())) || ((serverValidation != null) && (serverValidation.firstName.length() != 0))) {
            if (!needsInputFocus) {
                mFirstNameEditText.requestFocus();
            }
            if (errorMessage == null) {
                // The empty message is chosen only without server results and when the text passes
                // isFirstName, which inside this branch means the text is empty; otherwise the
                // invalid message is used.
                if ((serverValidation == null) && (MGValidate.isFirstName(mFirstNameEditText.getText().toString()))) {
                    errorMessage = R.string.er_is_geen_voornaam_ingevuld;
                } else {
                    errorMessage = R.string.er_is_geen_geldige_voornaam_ingevuld;
                }
            }
            hasError = true;
            needsInputFocus = true;
            mFirstNameEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        // Infix is optional: empty text passes unless the server flagged the infix.
        if (((mInfixEditText.getText().toString().length() > 0) && (!MGValidate.isInfix(mInfixEditText.getText().toString())))
                || ((serverValidation != null) && (serverValidation.infix.length() != 0))) {
            if (!needsInputFocus) {
                mInfixEditText.requestFocus();
            }
            if (errorMessage == null) {
                // Without server results this block is entered only for non-empty text that fails
                // isInfix, so this test then selects the invalid-infix message.
                if ((serverValidation == null) && ((mInfixEditText.getText().toString().length() <= 0) || (MGValidate.isInfix(mInfixEditText.getText().toString())))) {
                    errorMessage = R.string.er_is_geen_infix_ingevuld;
                } else {
                    errorMessage = R.string.er_is_geen_geldige_infix_ingevuld;
                }
            }
            hasError = true;
            needsInputFocus = true;
            mInfixEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        // Same pattern as the first name, using isLastName and the server's lastName flag.
        if ((mLastNameEditText.getText().toString().length() == 0)
                || (!MGValidate.isLastName(mLastNameEditText.getText().toString())) || ((serverValidation != null) && (serverValidation.lastName.length() != 0))) {
            if (!needsInputFocus) {
                mLastNameEditText.requestFocus();
            }
            if (errorMessage == null) {
                if ((serverValidation == null) && (MGValidate.isLastName(mLastNameEditText.getText().toString()))) {
                    errorMessage = R.string.er_is_geen_achternaam_ingevuld;
                } else {
                    errorMessage = R.string.er_is_geen_geldige_achternaam_ingevuld;
                }
            }
            hasError = true;
            needsInputFocus = true;
            mLastNameEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        // Age must parse as an integer from 15 to 120 inclusive. Text outside int range, or
        // non-digits, fails isInt before parseInt is reached.
        if ((mAgeEditText.getText().toString().length() == 0) || !MGValidate.isInt(mAgeEditText.getText().toString())
                || (Integer.parseInt(mAgeEditText.getText().toString()) < 15)
                || (Integer.parseInt(mAgeEditText.getText().toString()) > 120) || ((serverValidation != null) && (serverValidation.age != 0))) {
            if (!needsInputFocus) {
                mAgeEditText.requestFocus();
            }
            if (errorMessage == null) {
                // Without server results, only empty text gets the no-age message. Text such as
                // abc, 14 or 121 gets the invalid-age message.
                if ((serverValidation == null) && ((mAgeEditText.getText().toString().length() == 0)
                        || (MGValidate.isInt(mAgeEditText.getText().toString()) && (Integer.parseInt(mAgeEditText.getText().toString()) >= 15) && (Integer.parseInt(mAgeEditText.getText().toString()) <= 120)))) {
                    errorMessage = R.string.er_is_geen_leeftijd_ingevuld;
                } else {
                    errorMessage = R.string.er_is_geen_geldige_leeftijd_ingevuld;
                }
            }
            hasError = true;
            needsInputFocus = true;
            mAgeEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        // The postal code must pass isPostalCodeNL, and the same empty-versus-invalid message
        // choice as the names applies.
        if ((mPostalCodeEditText.getText().toString().length() == 0)
                || (!MGValidate.isPostalCodeNL(mPostalCodeEditText.getText().toString())) || ((serverValidation != null) && (serverValidation.postalCode.length() != 0))) {
            if (!needsInputFocus) {
                mPostalCodeEditText.requestFocus();
            }
            if (errorMessage == null) {
                if ((serverValidation == null) && (MGValidate.isPostalCodeNL(mPostalCodeEditText.getText().toString()))) {
                    errorMessage = R.string.er_is_geen_postcode_ingevuld;
                } else {
                    errorMessage = R.string.er_is_geen_geldige_postcode_ingevuld;
                }
            }
            hasError = true;
            needsInputFocus = true;
            mPostalCodeEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
        }
        // Gender is valid once either radio button is checked, and both branches pick the same
        // message. The label turns red because there is no box to colour.
        if ((!mMaleRadioButton.isChecked()) && (!mFemaleRadioButton.isChecked())) {
            if (!needsInputFocus) {
                mGenderRadioGroup.requestFocus();
            }
            if (errorMessage == null) {
                if ((serverValidation == null)) {
                    errorMessage = R.string.er_is_geen_geslacht_geselecteerd;
                } else {
                    errorMessage = R.string.er_is_geen_geslacht_geselecteerd;
                }
            }
            hasError = true;
            needsInputFocus = true;
            mGenderTextView.setTextColor(getResources().getColor(R.color.cc_text_red));
        }
        // The IBAN is checked only when it is the field being changed, so an unchanged stored IBAN
        // is not validated again.
        if ((mChangedField != null)
                && (mChangedField.equals(Changed.IBAN))
                && ((mIBAN == null)
                || (mIBAN != null && mIBAN.length() == 0) || ((mIBAN != null) && (!MGValidate.isIBAN(mIBAN))) || ((serverValidation != null) && (serverValidation.lastName.length() != 0)))) {
            if (!needsInputFocus) {
                mIBANCountryEditText.requestFocus();
            }
            if (errorMessage == null) {
                // The empty message is used only without server results and when mIBAN is null or
                // passes isIBAN; an empty or malformed IBAN gets the invalid message.
                if ((serverValidation == null) && ((mIBAN == null) || (MGValidate.isIBAN(mIBAN)))) {
                    errorMessage = R.string.er_is_geen_rekeningnummer_ingevuld;
                } else {
                    errorMessage = R.string.er_is_geen_geldige_rekeningnummer_ingevuld;
                }
            }
            hasError = true;
            needsInputFocus = true;
            // All four boxes and the three separators are coloured, since the IBAN is one value
            // spread over them.
            mIBANCountryEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
            mIBANCountryCodeEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
            mIBANBankEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
            mIBANNumberEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
            mSeparator1.setBackgroundResource(R.color.cc_red);
            mSeparator2.setBackgroundResource(R.color.cc_red);
            mSeparator3.setBackgroundResource(R.color.cc_red);
        }
        // One dialog covers all failures, and its OK hides the soft keyboard. errorMessage is
        // non-null here because every branch that sets hasError fills it first when it is still
        // null.
        if (hasError) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });

            dialog.setMessage(getResources().getString(errorMessage));
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            // Only the progress bar is restored here; saveUpdatedData re-enables the menu and the
            // form.
            mProgressBar.setVisibility(View.INVISIBLE);

            return false;
        }
        return true;
    }

    protected void doneUpdating() {
        // Leaves edit mode and restores the idle UI. isModifying turns false before
        // invalidateOptionsMenu, so the rebuilt menu shows modify with cancel hidden. It also
        // turns false before updateFields, so refilling the boxes does not count as an edit.
        mIBANValidImageView.setVisibility(View.INVISIBLE);
        isModifying = false;
        // A reload while still modifying refills the fields and marks them changed; none is now.
        mChangedField = Changed.NONE;
        enableMenuItems(true);
        Utils.disableUserInteraction(mScrollView, false);
        mProgressBar.setVisibility(View.INVISIBLE);
        getActivity().invalidateOptionsMenu();
        enableInputFields(isModifying);
        // Refilling from the loaded person discards unsaved edits, which is how cancel restores
        // the old values.
        updateFields();
    }

    protected void saveUpdatedData() {
        // Locks the menu and the form and shows progress for the whole save; every exit path
        // undoes these three steps.
        enableMenuItems(false);
        Utils.disableUserInteraction(mScrollView, true);
        mProgressBar.setVisibility(View.VISIBLE);

        if (validate(null)) {
            // Only the plain personal fields go into this model. Email, password and IBAN are sent
            // later by saveSpecialFields, once this update has completed.
            PersonModel person = new PersonModel();
            person.firstName = mFirstNameEditText.getText().toString();
            person.infix = mInfixEditText.getText().toString();
            person.lastName = mLastNameEditText.getText().toString();
            person.postalCode = mPostalCodeEditText.getText().toString();
            // This cannot throw, because validate has already required isInt and a value from 15
            // to 120.
            person.age = Integer.parseInt(mAgeEditText.getText().toString());
            // validate requires one checked button, so one of these two branches is taken.
            if (mMaleRadioButton.isChecked()) {
                person.gender = "male";
            } else if (mFemaleRadioButton.isChecked()) {
                person.gender = "female";
            }

            mPersonController.updatePerson(person, new UpdatePersonControllerHandler());
        } else {
            // validate has handled
            enableMenuItems(true);
            // Undoes the three locking steps after validate has shown its dialog. isModifying
            // stays true, so the user can correct the form and save again.
            Utils.disableUserInteraction(mScrollView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    protected void saveSpecialFields() {
        // First fetches a hash function id and a delay for the loaded email, then opens the
        // password prompt that matches mChangedField. The password is hashed with the loaded email
        // and that id, and the server call is posted through a Handler delay + 50 ms later; a
        // delay of 200 runs it after 250 ms. Every retry calls this method again, so the flow
        // restarts from the id request.
        mSXAuth.getHashFunctionId(mPerson.email, new SXAuth.SXAuthGetHashFunctionIdResponse() {
            @Override
            public void onFailed(String failedMessage) {
                // If fetching the id fails, the form and menu come back with the locks re-applied,
                // and the message is shown without a retry.
                enableMenuItems(true);
                Utils.disableUserInteraction(mScrollView, false);
                mProgressBar.setVisibility(View.INVISIBLE);
                updateEditableFields();

                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                    }
                });

                dialog.setMessage(failedMessage);
                dialog.setTitle(getResources().getString(R.string.alerttitle));
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onCompleted(final int id, final int delay) {

                if (mChangedField != null) {
                    if (mChangedField.equals(Changed.EMAIL)) {
                        final EmailDialog dialog = new EmailDialog();
                        dialog.setOnOkClickListener(new EmailDialog.OnOkClickListener() {
                            @Override
                            public void onClick(String password) {
                                // Hashes against mPerson.email, the email currently loaded, not
                                // the new address typed in the box.
                                final String passwordHash = mSXAuth.hashPassword(password, mPerson.email, id);

                                Handler delayHandler = new Handler();
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The new username is read from the box when the runnable
                                        // runs, not when the dialog closed.
                                        mSXAuth.updateUserName(mEmailEditText.getText().toString(), passwordHash, 1, new ChangeUserNameListener());
                                    }
                                }, delay + 50);

                                // The prompt closes at once; the result arrives later in
                                // ChangeUserNameListener.
                                dialog.dismiss();
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });
                        dialog.setOnCancelClickListener(new EmailDialog.OnCancelClickListener() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                // Cancelling the prompt ends the save without the sensitive
                                // change, even though the personal fields were already updated.
                                // Edit mode stays on, so the user can save again.
                                enableMenuItems(true);
                                Utils.disableUserInteraction(mScrollView, false);
                                mProgressBar.setVisibility(View.INVISIBLE);
                                updateEditableFields();
                            }
                        });
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    } else if (mChangedField.equals(Changed.PASSWORD)) {
                        final PasswordDialog dialog = new PasswordDialog();
                        dialog.setOnOkClickListener(new PasswordDialog.OnOkClickListener() {
                            @Override
                            public void onClick(String oldPassword, String newPassword) {

                                // Both passwords are hashed with the same loaded email and id.
                                final String oldPasswordHash = mSXAuth.hashPassword(oldPassword, mPerson.email, id);
                                final String newPasswordHash = mSXAuth.hashPassword(newPassword, mPerson.email, id);

                                // The new password typed in the dialog must equal the text in the
                                // password box. Otherwise an error dialog appears, and its OK
                                // restarts saveSpecialFields, which asks again.
                                if (newPassword.equals(mPasswordEditText.getText().toString())) {
                                    Handler delayHandler = new Handler();
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSXAuth.updatePassword(oldPasswordHash, newPasswordHash, new ChangePasswordListener());
                                        }
                                    }, delay + 50);
                                } else {
                                    final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                                    dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                                        @Override
                                        public void onClick() {
                                            dialog.dismiss();
                                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                            saveSpecialFields();
                                        }
                                    });

                                    dialog.setMessage(getResources().getString(R.string.wachtwoorden_komen_niet_overeen));
                                    dialog.setTitle(getResources().getString(R.string.alerttitle));
                                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                                }

                                // This dismiss closes the password prompt in both branches; the
                                // inner CustomDialog's name is scoped to the else block only.
                                dialog.dismiss();
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });
                        dialog.setOnCancelClickListener(new PasswordDialog.OnCancelClickListener() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                enableMenuItems(true);
                                Utils.disableUserInteraction(mScrollView, false);
                                mProgressBar.setVisibility(View.INVISIBLE);
                                updateEditableFields();
                            }
                        });
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    } else if (mChangedField.equals(Changed.IBAN)) {
                        final IBANDialog dialog = new IBANDialog();
                        dialog.setOnOkClickListener(new IBANDialog.OnOkClickListener() {
                            @Override
                            public void onClick(String password) {
                                // The IBAN request carries this hash together with the mIBAN built
                                // from the four boxes.
                                final String passwordHash = mSXAuth.hashPassword(password, mPerson.email, id);

                                Handler delayHandler = new Handler();
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPersonController.updateIBAN(passwordHash, mIBAN, new ChangeIBANListener());
                                    }
                                }, delay + 50);

                                dialog.dismiss();
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        });
                        dialog.setOnCancelClickListener(new IBANDialog.OnCancelClickListener() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                enableMenuItems(true);
                                Utils.disableUserInteraction(mScrollView, false);
                                mProgressBar.setVisibility(View.INVISIBLE);
                                updateEditableFields();
                            }
                        });
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    } else {
                        // Reached with NONE. UpdatePersonControllerHandler calls this method only
                        // when the field is neither null nor NONE, but failure retries call it
                        // again while the field is still set.
                        doneUpdating();
                    }
                }
            }
        });
    }

    protected class LogoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // After logging out, sends local broadcasts asking whichever receivers listen for
            // these actions to refresh the menu and switch to the fragment with id
            // menu_item_coupons.
            Account.logout(getActivity());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));
            Intent openFragmentIntent = new Intent("switchFragment");
            openFragmentIntent.putExtra("fragmentId", "menu_item_coupons");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(openFragmentIntent);
        }
    }

    protected class InputChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // One listener type serves both the email and password boxes, so the focused view
            // decides which field changed. Outside edit mode nothing happens, so text set by
            // updateFields is ignored.
            if (isModifying) {
                int id = getActivity().getCurrentFocus().getId();
                if (id == mEmailEditText.getId()) {
                    mChangedField = Changed.EMAIL;
                }
                if (id == mPasswordEditText.getId()) {
                    mChangedField = Changed.PASSWORD;
                }

                // Locks the other sensitive boxes as soon as one of them is edited.
                updateEditableFields();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    protected class ModifyEmailOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Tapping the email icon only shows an information dialog about the pending change; it
            // sends nothing.
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });

            dialog.setMessage(getResources().getString(R.string.we_hebben_een_e_mail_gestuurd_naar_je_nieuwe_e_mailadres_met_daarin_een_link_om_je_nieuwe_e_mailadres_te_bevestigen_na_bevestiging_komt_hier_je_nieuwe_e_mailadres_te_staan));
            dialog.setTitle(getResources().getString(R.string.nieuw_e_mailadres));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    protected class ModifyIBANOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Tapping the IBAN icon likewise only shows an information dialog and sends nothing.
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });

            dialog.setMessage(getResources().getString(R.string.we_hebben_je_een_e_mail_gestuurd_met_daarin_een_link_om_je_nieuwe_IBAN_rekeningnummer_te_bevestigen_na_bevestiging_komt_hier_je_nieuwe_rekeningnummer_te_staan));
            dialog.setTitle(getResources().getString(R.string.nieuw_rekeningnummer));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    protected class IBANTextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any IBAN edit in edit mode marks the IBAN as changed, replacing an earlier email or
            // password mark, and then locks email and password.
            if (isModifying) {
                mChangedField = Changed.IBAN;

                updateEditableFields();
            }

            // Either exception leaves editText null, which skips the focus moves. A null can come
            // from having no focused view, and a ClassCastException from a focused view that is
            // not an EditText.
            EditText editText = null;
            try {
                editText = (EditText) getActivity().findViewById(getActivity().getCurrentFocus().getId());
            } catch (ClassCastException e) {
            } catch (NullPointerException e) {
            }
            if (editText != null) {
                // When a box reaches its max length, focus moves to the next-down view. When a box
                // is emptied, focus moves back up, so the IBAN can be typed or erased as one
                // continuous string. View.NO_ID means no neighbour is set.
                if (charSequence.length() == com.evvorix.couponclub.Utils.Utils.getMaxLengthForEditText(editText)) {
                    int next = getActivity().getCurrentFocus().getNextFocusDownId();
                    if (next != View.NO_ID) {
                        EditText nextEditText = (EditText) getActivity().findViewById(next);
                        nextEditText.requestFocus();
                        // The cursor goes to the end of the neighbour's text, so typing or
                        // deleting continues from there.
                        nextEditText.setSelection(nextEditText.length());
                    }
                } else if (charSequence.length() == 0) {
                    int next = getActivity().getCurrentFocus().getNextFocusUpId();
                    if (next != View.NO_ID) {
                        EditText nextEditText = (EditText) getActivity().findViewById(next);
                        nextEditText.requestFocus();
                        nextEditText.setSelection(nextEditText.length());
                    }
                }
            }

            // Rebuilt on every change, even outside edit mode; for example NL + 00 + AAAA +
            // 0123456789 gives NL00AAAA0123456789. Because updateFields fills the boxes one by
            // one, mIBAN ends up without spaces once the last box is set.
            mIBAN = String.format("%s%s%s%s", mIBANCountryEditText.getText().toString(), mIBANCountryCodeEditText.getText().toString(), mIBANBankEditText.getText().toString(), mIBANNumberEditText.getText().toString());

            // The check mark is visible only while the concatenated value passes isIBAN.
            if (MGValidate.isIBAN(mIBAN)) {
                mIBANValidImageView.setVisibility(View.VISIBLE);
            } else {
                mIBANValidImageView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    protected class PersonControllerHandler implements PersonController.PersonControllerListener {
        @Override
        public void onFailed(String errorString) {
            // A failed load restores the menu and the form, re-applies the locks, and shows the
            // controller's message with a plain OK.
            enableMenuItems(true);
            Utils.disableUserInteraction(mScrollView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
            updateEditableFields();

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });

            dialog.setMessage(errorString);
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
            // Both icons are recomputed against the fresh person before the fields are refilled;
            // updateFields reads the loaded person again and reveals the details.
            mProgressBar.setVisibility(View.INVISIBLE);
            mPerson = mPersonController.getLoadedPerson();
            updateChangeMail();
            updateChangeIBAN();
            updateFields();
        }
    }

    protected class UpdatePersonControllerHandler implements PersonController.UpdatePersonControllerListener {
        @Override
        public void onFailed(String errorString) {
            // A failed update keeps edit mode and the user's edits, so they can be corrected and
            // saved again.
            enableMenuItems(true);
            Utils.disableUserInteraction(mScrollView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
            updateEditableFields();

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });

            dialog.setMessage(errorString);
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
            // The personal fields are saved. A pending email, password or IBAN change continues in
            // saveSpecialFields; otherwise edit mode ends.
            if ((mChangedField != null) && (!mChangedField.equals(Changed.NONE))) {
                saveSpecialFields();
            } else {
                doneUpdating();
            }
        }
    }

    protected class ChangeUserNameListener implements SXAuth.SXAuthUpdateUserNameResponse {
        @Override
        public void onFailed(String failedMessage) {
            enableMenuItems(true);
            Utils.disableUserInteraction(mScrollView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
            updateEditableFields();

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                    // OK on a failure retries the whole email flow, including the id request and
                    // the password prompt.
                    saveSpecialFields();
                }
            });

            dialog.setMessage(failedMessage);
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onSuccessComplete() {
            // Stores the new email as pending, so isNewEmail keeps the modify icon visible until a
            // loaded person carries that address. The reload's result goes to a new
            // PersonControllerHandler, and doneUpdating runs straight away without waiting for it.
            mChangedField = Changed.NONE;
            setEmail(mEmailEditText.getText().toString());
            updateChangeMail();
            mPersonController.clearData();
            mPersonController.loadPerson(new PersonControllerHandler());
            doneUpdating();
        }
    }

    protected class ChangePasswordListener implements SXAuth.SXAuthUpdatePasswordResponse {
        @Override
        public void onFailed(String failedMessage) {
            enableMenuItems(true);
            Utils.disableUserInteraction(mScrollView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
            updateEditableFields();

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                    // OK on a failure retries the whole password flow from the id request.
                    saveSpecialFields();
                }
            });

            dialog.setMessage(failedMessage);
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onSuccessComplete() {
            // Nothing is stored as pending for a password; the person is reloaded and edit mode
            // ends.
            mChangedField = Changed.NONE;
            mPersonController.clearData();
            mPersonController.loadPerson(new PersonControllerHandler());
            doneUpdating();
        }
    }

    protected class ChangeIBANListener implements PersonController.UpdateIBANListener {
        @Override
        public void onFailed(String errorString) {
            enableMenuItems(true);
            Utils.disableUserInteraction(mScrollView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
            updateEditableFields();

            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                    // OK on a failure retries the whole IBAN flow from the id request.
                    saveSpecialFields();
                }
            });

            dialog.setMessage(errorString);
            dialog.setTitle(getResources().getString(R.string.alerttitle));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onCompleted() {
            mChangedField = Changed.NONE;
            // Only the last four characters are kept as pending, so NL00AAAA0123456789 stores
            // 6789, matching the comparison in isNewIBAN.
            setIBAN(mIBAN.substring(Math.max(mIBAN.length() - 4, 0)));
            updateChangeIBAN();
            mPersonController.clearData();
            mPersonController.loadPerson(new PersonControllerHandler());
            doneUpdating();
        }
    }

    /**
     * Plain string constants compared with equals against mChangedField; null and NONE both mean
     * that no sensitive change is pending.
     */
    protected class Changed {
        public static final String NONE = "none";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String IBAN = "iban";
    }
}
