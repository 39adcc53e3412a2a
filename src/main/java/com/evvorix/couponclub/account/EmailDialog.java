/*
 * Shows a dialog that cannot be cancelled, with a password field and OK and cancel buttons, and
 * hands the typed password to the OK listener. Callers register listeners through the setters
 * before showing it. A button with no listener does nothing, and neither button dismisses the
 * dialog itself, so listeners must dismiss it.
 */
package com.evvorix.couponclub.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;

public class EmailDialog extends DialogFragment {

    /**
     * Receives the password field's text at click time, which may be empty.
     */
    public interface OnOkClickListener {
        void onClick(String password);
    }
    public interface OnCancelClickListener {
        void onClick();
    }

    public void setOnOkClickListener(OnOkClickListener listener) {
        mOkClickListener = listener;
    }
    public void setOnCancelClickListener(OnCancelClickListener listener) {
        mCancelClickListener = listener;
    }

    protected String mTitle;
    protected String mMessage;
    protected String mOkButtonTitle;
    protected String mCancelButtonTitle;

    protected OnOkClickListener mOkClickListener;
    protected OnCancelClickListener mCancelClickListener;

    Dialog dialog = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom dialog style and background replace the platform look, and the title bar is
        // removed before any content is set.
        Dialog dialog = new Dialog(getActivity(), R.style.CCTheme_Dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.cc_dialog_background);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot dismiss it, which leaves the two buttons as the
        // only way out.
        setCancelable(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.email_dialog, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.email_dialog_title);
        TextView messageTextView = (TextView) view.findViewById(R.id.email_dialog_message);
        Button okButton = (Button) view.findViewById(R.id.email_dialog_ok_button);
        Button cancelButton = (Button) view.findViewById(R.id.email_dialog_cancel_button);
        final EditText passwordEditText = (EditText) view.findViewById(R.id.email_dialog_password);

        titleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        messageTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        okButton.setTypeface(FontUtil.Lato(getActivity()));
        cancelButton.setTypeface(FontUtil.LatoLight(getActivity()));
        passwordEditText.setTypeface(FontUtil.LatoLight(getActivity()));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOkClickListener != null) {
                    mOkClickListener.onClick(passwordEditText.getText().toString());
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelClickListener != null) {
                    mCancelClickListener.onClick();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is destroyed during recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
