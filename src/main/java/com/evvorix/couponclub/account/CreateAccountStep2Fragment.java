/*
 * Second step of account sign-up: it collects first name, optional infix, last name and an IBAN
 * split over four text fields, checks them locally, then submits a person record through SXAuth
 * with a temporary auth token. onCreateView takes the account id, email and token from saved state
 * or from the hosting activity's intent, binds the views and attaches IBANTextChangeListener to
 * each IBAN field and CreateAccountClickListener to the button. The text watcher rebuilds mIBAN on
 * every edit; the click listener locks the form, runs validate(null) and, if it passes, calls
 * createPerson. CreatePersonListener then swaps in step 3, reruns validate with server errors, or
 * shows a failure dialog, unlocking the form in each case.
 */
package com.evvorix.couponclub.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.person.PersonModel;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.MGValidate;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

public class CreateAccountStep2Fragment extends GATrackedFragment
{
	protected static final String			TAG = CreateAccountStep2Fragment.class.getSimpleName();

	protected View							mView;
	protected ProgressBar					mProgressBar;
	protected TextView						mInfoTextView;
	protected EditText						mFirstNameEditText;
	protected EditText						mInfixEditText;
	protected EditText						mLastNameEditText;
	protected EditText						mIBANCountryEditText;
	protected EditText						mIBANCountryCodeEditText;
	protected EditText						mIBANBankEditText;
	protected EditText						mIBANNumberEditText;
	protected Button						mCreateButton;
	protected ImageView						mIBANValidImageView;
	protected View							mIBANSeporator1;
	protected View							mIBANSeporator2;
	protected View							mIBANSeporator3;

	protected String						mTempAuthToken;

	protected SXAuth						mSXAuth;

	protected String						mAccountId;
	protected String						mEmail;
	/**
	 * Concatenation of the four IBAN fields, written only by IBANTextChangeListener; it stays null
	 * until one of those fields changes, and validate treats null as a missing account number.
	 */
	protected String						mIBAN;

	/**
	 * Saved state wins only when it holds all three keys; otherwise the intent must carry all
	 * three, and if any is missing the method logs and returns null before any view is looked up
	 * or listener attached.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.create_account_2_fragment, null);

		if(savedInstanceState != null && savedInstanceState.containsKey("accountId") && savedInstanceState.containsKey("email") && savedInstanceState.containsKey("tempAuthToken"))
		{
			mAccountId = savedInstanceState.getString("accountId");
			mEmail = savedInstanceState.getString("email");
			mTempAuthToken = savedInstanceState.getString("tempAuthToken");
		}
		else if(!getActivity().getIntent().hasExtra("accountId") || !getActivity().getIntent().hasExtra("email") || !getActivity().getIntent().hasExtra("tempAuthToken"))
		{
			Log.e(TAG,"no accountId set");
			return null;
		}
		else
		{
			mAccountId = getActivity().getIntent().getStringExtra("accountId");
			mEmail = getActivity().getIntent().getStringExtra("email");
			mTempAuthToken = getActivity().getIntent().getStringExtra("tempAuthToken");
		}

		mView = view.findViewById(R.id.create_account_view);
		mProgressBar = (ProgressBar)view.findViewById(R.id.create_account_progressbar);
		mInfoTextView = (TextView)view.findViewById(R.id.create_account_info);
		mFirstNameEditText = (EditText)view.findViewById(R.id.create_account_firstname);
		mInfixEditText = (EditText)view.findViewById(R.id.create_account_infix);
		mLastNameEditText = (EditText)view.findViewById(R.id.create_account_lastname);
		mIBANCountryEditText = (EditText)view.findViewById(R.id.create_account_iban_country);
		mIBANCountryCodeEditText = (EditText)view.findViewById(R.id.create_account_iban_country_code);
		mIBANBankEditText = (EditText)view.findViewById(R.id.create_account_iban_bank);
		mIBANNumberEditText = (EditText)view.findViewById(R.id.create_account_iban_rekening);
		mIBANValidImageView = (ImageView)view.findViewById(R.id.create_account_iban_valid);
		mIBANSeporator1 = view.findViewById(R.id.create_account_iban_seporator_1);
		mIBANSeporator2 = view.findViewById(R.id.create_account_iban_seporator_2);
		mIBANSeporator3 = view.findViewById(R.id.create_account_iban_seporator_3);
		mCreateButton = (Button)view.findViewById(R.id.create_account_create);

		// The valid marker starts hidden and is shown only by the text watcher once the joined
		// IBAN passes MGValidate.isIBAN.
		mProgressBar.setVisibility(View.INVISIBLE);
		mIBANValidImageView.setVisibility(View.INVISIBLE);

		mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mFirstNameEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		mInfixEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		mLastNameEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		mIBANCountryEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		mIBANCountryCodeEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		mIBANBankEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		mIBANNumberEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		mCreateButton.setTypeface(FontUtil.LatoLight(getActivity()));

		// Each field gets its own watcher instance, but all of them write the same mIBAN from all
		// four fields, so the order of edits does not matter.
		mIBANCountryEditText.addTextChangedListener(new IBANTextChangeListener());
		mIBANCountryCodeEditText.addTextChangedListener(new IBANTextChangeListener());
		mIBANBankEditText.addTextChangedListener(new IBANTextChangeListener());
		mIBANNumberEditText.addTextChangedListener(new IBANTextChangeListener());

		mCreateButton.setOnClickListener(new CreateAccountClickListener());

		mSXAuth = new SXAuth(getActivity());

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The click handler passes true to lock the form while a request runs; passing false here
		// makes the form usable again when the fragment resumes.
		Utils.disableUserInteraction((ViewGroup)mView, false);

		Utils.createGAScreenView(getActivity(), "create_account_iban");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		mSXAuth.stop();
	}

	/**
	 * The keys match the ones onCreateView checks, so the account id, email and token survive
	 * recreation without the intent.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("accountId", mAccountId);
		outState.putString("email", mEmail);
		outState.putString("tempAuthToken", mTempAuthToken);
	}

	/**
	 * Receives the outcome of createPerson. Each callback first re-enables input and hides the
	 * progress bar, undoing what the click handler did before the request.
	 */
	protected class CreatePersonListener implements SXAuth.SXAuthCreatePersonResponse
	{
		public void onSuccessComplete(PersonModel person)
		{
			Utils.disableUserInteraction((ViewGroup)mView, false);
			mProgressBar.setVisibility(View.INVISIBLE);

			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment fragment = new CreateAccountStep3Fragment();
			ft.replace(R.id.fragment, fragment).commit();

			// commit() schedules the transaction rather than running it, so this extra is already
			// on the intent by the time the replacing fragment builds its views.
			getActivity().getIntent().putExtra("tempAuthToken", mTempAuthToken);
		}

		/**
		 * The server returns a PersonModel whose fields hold error text. validate marks every
		 * field whose text is non-empty, and picks the wording for an invalid value because
		 * personErrors is not null.
		 */
		public void onErrorComplete(PersonModel personErrors)
		{
			Utils.disableUserInteraction((ViewGroup)mView, false);
			mProgressBar.setVisibility(View.INVISIBLE);

			validate(personErrors);
		}

		/**
		 * Transport or server failure: the message is shown as-is in a dialog whose OK button only
		 * dismisses it.
		 */
		public void onFailed(String failedMessage)
		{
			Utils.disableUserInteraction((ViewGroup)mView, false);
			mProgressBar.setVisibility(View.INVISIBLE);

			final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog());
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
			{
				@Override
				public void onClick()
				{
					dialog.dismiss();
				}
			});

			dialog.setMessage(failedMessage);
			dialog.setTitle(getResources().getString(R.string.alerttitle));
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * Returns true when there are no errors. It checks first name, infix, last name and IBAN in
	 * that order. Focus goes to the first failing field, and the dialog shows that field's
	 * message. When personErrors is passed, its firstName, infix, lastName and IBAN must be
	 * non-null, since their lengths are read.
	 */
	protected Boolean validate(PersonModel personErrors)
	{
		Boolean hasErrors = false;
		int errorIndex = 0;
		Integer errorMessageResource = null;
		Boolean focusRequested = false;

		// Resets every field and separator to its normal look so highlighting from an earlier call
		// does not linger on fields that are now correct.
		mFirstNameEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
		mInfixEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
		mLastNameEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
		mIBANCountryEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
		mIBANCountryCodeEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
		mIBANBankEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
		mIBANNumberEditText.setBackgroundResource(R.drawable.cc_edittext_bg);
		mIBANSeporator1.setBackgroundResource(R.color.cc_light_blue_edittext);
		mIBANSeporator2.setBackgroundResource(R.color.cc_light_blue_edittext);
		mIBANSeporator3.setBackgroundResource(R.color.cc_light_blue_edittext);

		// Clears the current focus so the requestFocus calls below land on the first invalid
		// field; getActivity() can be null once the fragment is detached.
		Activity activity = getActivity();
		if(activity != null)
		{
			View view = activity.getCurrentFocus();
			if(view != null)
				view.clearFocus();
		}

		// First name is required: it fails when empty, when rejected by MGValidate.isFirstName, or
		// when the server reported an error for it.
		if((mFirstNameEditText.getText().toString().length() == 0 || !MGValidate.isFirstName(mFirstNameEditText.getText().toString())) || (personErrors != null && personErrors.firstName.length() != 0))
		{
			if(!focusRequested)
				mFirstNameEditText.requestFocus();

			// As the first check, this branch always sets the message when it fails; later
			// branches fill errorMessageResource only if it is still null.
			if(errorIndex == 0)
			{
				if(personErrors != null || !MGValidate.isFirstName(mFirstNameEditText.getText().toString()))
					errorMessageResource = R.string.er_is_geen_geldige_voornaam_ingevuld;
				else
					errorMessageResource = R.string.er_is_geen_voornaam_ingevuld;
			}
			hasErrors = true;
			focusRequested = true;

			mFirstNameEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
		}
		// Infix is optional: it is checked only when something was typed, unless the server
		// reported an infix error.
		if((mInfixEditText.getText().toString().length() > 0 && !MGValidate.isInfix(mInfixEditText.getText().toString())) || (personErrors != null && personErrors.infix.length() != 0))
		{
			if(!focusRequested)
				mInfixEditText.requestFocus();

			if(errorMessageResource == null)
			{
				if(personErrors != null || (mInfixEditText.getText().toString().length() > 0 && !MGValidate.isInfix(mInfixEditText.getText().toString())))
					errorMessageResource = R.string.er_is_geen_geldige_infix_ingevuld;
				else
					errorMessageResource = R.string.er_is_geen_infix_ingevuld;
			}
			hasErrors = true;
			focusRequested = true;

			mInfixEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
		}
		// Last name follows the same rule as first name: required, format-checked, or flagged by
		// the server.
		if((mLastNameEditText.getText().toString().length() == 0 || !MGValidate.isLastName(mLastNameEditText.getText().toString())) || (personErrors != null && personErrors.lastName.length() != 0))
		{
			if(!focusRequested)
				mLastNameEditText.requestFocus();

			if(errorMessageResource == null)
			{
				if(personErrors != null || !MGValidate.isLastName(mLastNameEditText.getText().toString()))
					errorMessageResource = R.string.er_is_geen_geldige_achternaam_ingevuld;
				else
					errorMessageResource = R.string.er_is_geen_achternaam_ingevuld;
			}

			hasErrors = true;
			focusRequested = true;

			mLastNameEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
		}
		// Uses the joined mIBAN rather than the fields themselves. On failure, all four IBAN
		// fields and the three separators turn red, and focus goes to the country field.
		if(mIBAN == null || (mIBAN != null && mIBAN.length() == 0) || (mIBAN != null && !MGValidate.isIBAN(mIBAN)) || (personErrors != null && personErrors.IBAN.length() != 0))
		{
			if(!focusRequested)
				mIBANCountryEditText.requestFocus();

			if(errorMessageResource == null)
			{
				if(personErrors != null || (mIBAN != null && !MGValidate.isIBAN(mIBAN)))
					errorMessageResource = R.string.er_is_geen_geldige_rekeningnummer_ingevuld;
				else
					errorMessageResource = R.string.er_is_geen_rekeningnummer_ingevuld;
			}

			hasErrors = true;
			focusRequested = true;

			mIBANCountryEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
			mIBANCountryCodeEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
			mIBANBankEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
			mIBANNumberEditText.setBackgroundResource(R.drawable.cc_edit_text_error_bg);
			mIBANSeporator1.setBackgroundResource(R.color.cc_red);
			mIBANSeporator2.setBackgroundResource(R.color.cc_red);
			mIBANSeporator3.setBackgroundResource(R.color.cc_red);
		}

		if(hasErrors)
		{
			final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog());
			// Besides closing the dialog, OK forces the soft keyboard hidden so it does not cover
			// the highlighted fields.
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener()
			{
				@Override
				public void onClick()
				{
					dialog.dismiss();

					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			});

			dialog.setMessage(getResources().getString(errorMessageResource));
			dialog.setTitle(getResources().getString(R.string.alerttitle));
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");

			// No request follows a failed check, so the lock and progress bar set by the click
			// handler are undone here; on the server-error path this repeats what
			// CreatePersonListener already did.
			Utils.disableUserInteraction((ViewGroup)mView, false);
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		return !hasErrors;
	}

	/**
	 * Locks the form and shows progress before validating. If validation fails, validate unlocks
	 * it; if it passes, the form stays locked until one of the CreatePersonListener callbacks
	 * runs.
	 */
	protected class CreateAccountClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			Utils.disableUserInteraction((ViewGroup)mView, true);
			mProgressBar.setVisibility(View.VISIBLE);

			if(validate(null))
			{
				PersonModel person = new PersonModel();
				person.accountId = mAccountId;
				person.firstName = mFirstNameEditText.getText().toString();
				// An empty infix field gives the empty string, so the infix is never null in the
				// request.
				person.infix = (mInfixEditText.getText().toString() != null ? mInfixEditText.getText().toString() : "");
				person.lastName = mLastNameEditText.getText().toString();
				person.email = mEmail;
				person.IBAN = mIBAN;

				mSXAuth.createPerson(person, mTempAuthToken, new CreatePersonListener());
			}
		}
	}

	/**
	 * Only onTextChanged acts. It moves focus between the IBAN fields and keeps mIBAN and the
	 * valid marker up to date.
	 */
	protected class IBANTextChangeListener implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count)
		{
			// The focused view is looked up by its id and cast to EditText, so this assumes focus
			// sits on one of the text fields while typing.
			EditText view = (EditText)getActivity().findViewById(getActivity().getCurrentFocus().getId());

			// Auto-advance: if a field's limit from getMaxLengthForEditText is 2, typing the
			// second character moves focus to its next-focus-down field, with the cursor at the
			// end. Emptying a field moves focus back to its next-focus-up field.
			if(charSequence.length() == com.evvorix.couponclub.Utils.Utils.getMaxLengthForEditText(view))
			{
				int id = getActivity().getCurrentFocus().getNextFocusDownId();
				if(id != View.NO_ID)
				{
					EditText widget = (EditText)getActivity().findViewById(id);
					widget.requestFocus();
					widget.setSelection(widget.length());
				}
			}
			else if(charSequence.length() == 0)
			{
				int id = getActivity().getCurrentFocus().getNextFocusUpId();
				if(id != View.NO_ID)
				{
					EditText widget = (EditText)getActivity().findViewById(id);
					widget.requestFocus();
					widget.setSelection(widget.length());
				}
			}

			// Example: fields "AB", "12", "CDEF" and "0123456789" give mIBAN "AB12CDEF0123456789".
			// The string is rebuilt in full on every keystroke in any of the four fields.
			mIBAN = String.format("%s%s%s%s", mIBANCountryEditText.getText().toString(), mIBANCountryCodeEditText.getText().toString(), mIBANBankEditText.getText().toString(), mIBANNumberEditText.getText().toString());

			// Live feedback only; validate checks the same mIBAN again when the button is pressed.
			if(MGValidate.isIBAN(mIBAN))
				mIBANValidImageView.setVisibility(View.VISIBLE);
			else
				mIBANValidImageView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void afterTextChanged(Editable editable)
		{

		}
	}
}
