/*
 * Takes the amount from saved state or the intent and locks the form while the person loads; once
 * the person arrives it shows the IBAN and unlocks. A payout click looks up the hash function for
 * the person's e-mail and hashes the typed password with it. It then waits the server's delay plus
 * 50 ms and calls PocketController.payout. Failures in loading, the lookup or the payout all go
 * through showError, which unlocks the form. onPause calls stop on all three controllers.
 */
package com.evvorix.couponclub.payout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.evvorix.couponclub.person.PersonController;
import com.evvorix.couponclub.person.PersonModel;
import com.evvorix.couponclub.pocket.PocketController;
import com.evvorix.couponclub.pocket.PocketModel;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.SXAuth;
import com.evvorix.stdlib.Utils;

/**
 * Pays the pocket out to the user's IBAN: shows the amount (extra "amount", in cents) and the
 * IBAN, asks the password, hashes it the way the account screens do and sends the payout. On
 * success the confirmation screen opens with the expected payment date.
 */
public class PayoutFragment extends GATrackedFragment {

    protected static final String TAG = "PayoutFragment";

    protected View mView;
    protected ProgressBar mProgressBar;
    protected TextView mInfoTextView;
    protected TextView mAmountLabelTextView;
    protected TextView mAmountTextView;
    protected TextView mIBANLabelTextView;
    protected TextView mIBANTextView;
    protected EditText mPasswordEditText;
    protected Button mPayoutButton;

    /**
     * The amount in cents: 1250 reaches the euro formatter as 12.5.
     */
    protected int mAmount;
    /**
     * Null until PersonListener completes; the form is locked until then, so the click handler can
     * read its e-mail.
     */
    protected PersonModel mPerson;
    protected PersonController mPersonController;
    protected PocketController mPocketController;
    protected SXAuth mSXAuth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.payout_fragment, null);

        SpannableString ab_text = new SpannableString(getString(R.string.uitbetalen));
        // The span covers the whole title text, so the action bar title is drawn in Lato Light.
        ab_text.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, ab_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(ab_text);

        // Saved state comes first so a recreated screen keeps its amount; with neither source the
        // amount is 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("amount")) {
            mAmount = savedInstanceState.getInt("amount");
        } else {
            mAmount = getActivity().getIntent().getIntExtra("amount", 0);
        }

        mView = root.findViewById(R.id.payout_view);
        mProgressBar = (ProgressBar) root.findViewById(R.id.payout_progressbar);
        mInfoTextView = (TextView) root.findViewById(R.id.payout_info);
        mAmountLabelTextView = (TextView) root.findViewById(R.id.payout_amount_label);
        mAmountTextView = (TextView) root.findViewById(R.id.payout_amount);
        mIBANLabelTextView = (TextView) root.findViewById(R.id.payout_iban_label);
        mIBANTextView = (TextView) root.findViewById(R.id.payout_iban);
        mPasswordEditText = (EditText) root.findViewById(R.id.payout_password);
        mPayoutButton = (Button) root.findViewById(R.id.payout_button);

        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mAmountLabelTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mAmountTextView.setTypeface(FontUtil.LatoBold(getActivity()));
        mIBANLabelTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mIBANTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mPasswordEditText.setTypeface(FontUtil.LatoLight(getActivity()));
        mPayoutButton.setTypeface(FontUtil.LatoLight(getActivity()));

        // The amount is in cents
        mAmountTextView.setText(Utils.getEuroFormatter().format(mAmount / 100.0f));

        mPayoutButton.setOnClickListener(new PayoutClickListener());

        mSXAuth = new SXAuth(getActivity());
        mPocketController = new PocketController(getActivity());
        mPersonController = new PersonController(getActivity());

        // The form stays locked until the person, with the IBAN and the e-mail address the
        // password is hashed with, is loaded.
        Utils.disableUserInteraction((ViewGroup) mView, true);
        mProgressBar.setVisibility(View.VISIBLE);
        // The listener fills mPerson and unlocks the form; a failure shows the error through
        // showError.
        mPersonController.loadPerson(new PersonListener());

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(getActivity(), "pay_out");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each controller gets a stop call when the screen pauses.
        mSXAuth.stop();
        mPocketController.stop();
        mPersonController.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView ahead of the intent extra.
        outState.putInt("amount", mAmount);
    }

    protected void showError(String message) {
        // Unlocks first so the user can correct the password and try again after the dialog.
        Utils.disableUserInteraction((ViewGroup) mView, false);
        mProgressBar.setVisibility(View.INVISIBLE);

        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        });
        dialog.setMessage(message);
        dialog.setTitle(getResources().getString(R.string.alerttitle));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    protected class PersonListener implements PersonController.PersonControllerListener {
        @Override
        public void onCompleted() {
            // getLoadedPerson is read only after the load has completed.
            mPerson = mPersonController.getLoadedPerson();
            mIBANTextView.setText(mPerson.IBAN);

            Utils.disableUserInteraction((ViewGroup) mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onFailed(String errorMessage) {
            showError(errorMessage);
        }
    }

    protected class PayoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Utils.createGAEventButtonPress(getActivity(), "pay_out");

            // The password is taken as typed; nothing here checks it for empty input before
            // hashing.
            final String password = mPasswordEditText.getText().toString();

            Utils.disableUserInteraction((ViewGroup) mView, true);
            mProgressBar.setVisibility(View.VISIBLE);

            // As in the account screens: the hash function of this account first, then the
            // password hashed with it and the e-mail address, sent after the delay the server asks.
            mSXAuth.getHashFunctionId(mPerson.email, new SXAuth.SXAuthGetHashFunctionIdResponse() {
                @Override
                public void onCompleted(int id, int delay) {
                    // The hash is made from the password, the person's e-mail and the function id
                    // the server returned.
                    final String passwordHash = mSXAuth.hashPassword(password, mPerson.email, id);

                    // A new Handler per click posts on the current thread's looper; unlike the
                    // account step, the pending payout is not kept for onPause to remove.
                    Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // payout receives only the hash, never the plain password.
                            mPocketController.payout(passwordHash, new PayoutListener());
                        }
                    }, delay + 50);
                }

                @Override
                public void onFailed(String error) {
                    // A failed lookup unlocks the form and shows the message.
                    showError(error);
                }
            });
        }
    }

    protected class PayoutListener implements PocketController.PayoutPocketListener {
        @Override
        public void onCompleted(PocketModel pocketModel, long timestamp) {
            Intent intent = new Intent(getActivity(), PayoutCompletedActivity.class);
            // The expected payment date, in seconds
            intent.putExtra("timestamp", timestamp);
            startActivity(intent);
            // The form is closed after opening the confirmation, so Back does not return to it.
            getActivity().finish();
        }

        @Override
        public void onFailed(String errorMessage) {
            // A failed payout unlocks the form and shows the message so the user can retry.
            showError(errorMessage);
        }
    }
}
