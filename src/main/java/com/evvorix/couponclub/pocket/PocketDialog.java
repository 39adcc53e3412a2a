/*
 * Shows a full-screen confirmation dialog offering to pay out a pocket amount, with a payout
 * button and a cancel button. The host must set the amount and both click callbacks before the
 * view is created, because onCreateView reads them once. It formats the amount as euros into the
 * message, bolds part of that text and wires each button to its callback. Neither button dismisses
 * the dialog in this code; the callbacks decide what happens next.
 */
package com.evvorix.couponclub.pocket;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.Utils;

import java.text.NumberFormat;

public class PocketDialog extends DialogFragment {

	protected static final String TAG = "PocketDialog";

    protected TextView mTitleTextView;
    protected TextView mMessageTextView;
    protected TextView mInfoTextView;
    protected Button mOkButton;
    protected Button mCancelButton;

    /**
     * Either callback may be left unset, in which case its button click does nothing.
     */
    protected OnPayoutClickListener mPayoutClickListener;
    protected OnCancelClickListener mCancelClickListener;
    /**
     * Held in hundredths of the displayed euro unit and read only when the view is built, so
     * setting it later does not update the text.
     */
    protected int mPocketAmount;

	Dialog dialog = null;

	public interface OnPayoutClickListener {
		void onClick();
	}

    public interface OnCancelClickListener {
        void onClick();
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.CCTheme_FullScreenDialog);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.cc_fullscreen_dialog_background);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // With this off, back presses and outside touches cannot close the dialog, so the user has
        // to choose a button.
        setCancelable(false);

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View pocketDialogView = inflater.inflate(R.layout.pocket_dialog, null);

        mTitleTextView = (TextView) pocketDialogView.findViewById(R.id.pocket_dialog_title);
		mMessageTextView = (TextView) pocketDialogView.findViewById(R.id.pocket_dialog_message);
        mInfoTextView = (TextView) pocketDialogView.findViewById(R.id.pocket_dialog_message_2);
        mOkButton = (Button) pocketDialogView.findViewById(R.id.pocket_dialog_ok_button);
        mCancelButton = (Button) pocketDialogView.findViewById(R.id.pocket_dialog_cancel_button);

        mTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mMessageTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mOkButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mCancelButton.setTypeface(FontUtil.LatoBold(getActivity()));

        NumberFormat euroFormat = Utils.getEuroFormatter();
        // Dividing by 100 turns 1250 into 12.5 before the euro formatter renders it.
        String amount = euroFormat.format((float) mPocketAmount / 100);
        String pocketDialogMessage = getResources().getString(R.string.je_kunt_nog__uit_je_huidige_coupons_halen, amount);

        Spannable styledMessage = new SpannableString(pocketDialogMessage);
        styledMessage.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, pocketDialogMessage.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The bold span runs from index 12 to 30 characters before the end, so the formatted
        // message must be at least 42 characters long or the end would fall before the start.
        styledMessage.setSpan(new CustomTypefaceSpan("", FontUtil.LatoBold(getActivity())), 12, pocketDialogMessage.length() - 30, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mMessageTextView.setText(styledMessage);

        mOkButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mPayoutClickListener != null)
                    mPayoutClickListener.onClick();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mCancelClickListener != null)
                    mCancelClickListener.onClick();
            }
        });

		return pocketDialogView;
	}

	public void setOnPayoutClickListener(OnPayoutClickListener listener) {
		mPayoutClickListener = listener;
	}

    public void setOnCancelClickListener(OnCancelClickListener listener) {
        mCancelClickListener = listener;
    }

    public void setPocketAmount(int amount) {
        mPocketAmount = amount;
    }

	@Override
	public void onDestroyView() {
		// For a retained fragment, clearing the dismiss message keeps view teardown from reporting
		// a dismissal to the fragment, so the dialog survives view recreation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

}
