/*
 * Shows a modal dialog with a title, a scrollable message, an OK button and an optional Cancel
 * button, all in Lato typefaces. Callers fill it through the text setters and listener setters
 * before calling show(). onCreateDialog builds a themed, title-less window that cannot be
 * cancelled, and onCreateView then copies the stored fields into the inflated layout. A button tap
 * only calls the registered listener, so the listener has to call dismiss() itself.
 */
package com.evvorix.couponclub;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvorix.couponclub.Utils.FontUtil;

public class CustomDialog extends DialogFragment {
    /**
     * Either listener may stay null, and a tap on that button then does nothing; since the dialog
     * is not cancelable, only code can close it.
     */
    protected OnOkClickListener mOkClickListener;
    protected OnCancelClickListener mCancelClickListener;
    protected String mMessage;
    protected String mTitle;
    protected String mOkButtonTitle;
    protected String mCancelButtonTitle;

    Dialog dialog = null;

    public void setOnOkClickListener(final OnOkClickListener listener) {
        mOkClickListener = listener;
    }

    public void setOnCancelClickListener(final OnCancelClickListener listener) {
        mCancelClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.CCTheme_Dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.cc_dialog_background);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         // With cancelable false, back presses and taps outside the window do not close the
         // dialog; only a listener calling dismiss() does.
         setCancelable(false);
        return dialog;
    }

    /**
     * The text setters only store values, which are read once in onCreateView, so calls made after
     * the view exists do not change what is shown.
     */
    public void setMessage(final String message)
    {
        mMessage = message;
    }

    public void setTitle(final String title)
    {
        mTitle = title;
    }

    public void setOkButton(final String title) {
        mOkButtonTitle = title;
    }

    public void setCancelButton(final String title) {
        mCancelButtonTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_dialog, null);
        TextView title = (TextView)view.findViewById(R.id.custom_dialog_title);
        TextView messageView = (TextView)view.findViewById(R.id.custom_dialog_message);

        Button okButton = (Button)view.findViewById(R.id.custom_dialog_ok_button);
        Button cancelButton = (Button)view.findViewById(R.id.custom_dialog_cancel_button);
        View vertical_separator = view.findViewById(R.id.custom_dialog_vertical_separator);
        ScrollView scrollView = (ScrollView)view.findViewById(R.id.custom_dialog_scrollview);

        title.setTypeface(FontUtil.LatoLight(getActivity()));
        messageView.setTypeface(FontUtil.LatoLight(getActivity()));

        okButton.setTypeface(FontUtil.LatoBold(getActivity()));

        cancelButton.setTypeface(FontUtil.LatoLight(getActivity()));

        // The Cancel button and its separator appear only for a non-empty cancel title; null or ""
        // hides both and leaves the OK button alone.
        if(mCancelButtonTitle !=null && mCancelButtonTitle.length() > 0)
        {
            cancelButton.setVisibility(View.VISIBLE);
            vertical_separator.setVisibility(View.VISIBLE);
        }
        else {
            cancelButton.setVisibility(View.GONE);
            vertical_separator.setVisibility(View.GONE);
        }

        // A null title keeps the text the layout already gives that view; the dialog title below
        // follows the same rule.
        if(mOkButtonTitle != null)
        {
            okButton.setText(mOkButtonTitle);
        }

        if(mCancelButtonTitle != null)
        {
            cancelButton.setText(mCancelButtonTitle);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOkClickListener != null) {
                    mOkClickListener.onClick();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCancelClickListener != null) {
                    mCancelClickListener.onClick();
                }
            }
        });


        if(mTitle != null ) {
            title.setText(mTitle);
        }

        // Unlike the titles, the message is set even when it is null.
        messageView.setText(mMessage);

        // Only messages over 500 characters get a fixed scroll height: on a 1920-pixel-high
        // display the scroll view becomes (int)(1920 * 0.8) = 1536 pixels, while shorter messages
        // keep the layout's own size.
        if(mMessage!=null && mMessage.length()>500) {
            //limit the dialog to 80% of the screen-height
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (metrics.heightPixels * 0.8));
            scrollView.setLayoutParams(lp);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message before super.onDestroyView() keeps
        // view teardown from sending the dialog's dismiss message.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    /**
     * The callbacks take no arguments, so callers capture the dialog themselves when they need to
     * dismiss it.
     */
    public interface OnOkClickListener {
        void onClick();
    }

    public interface OnCancelClickListener {
        void onClick();
    }
}
