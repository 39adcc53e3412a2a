/*
 * Shows a title-less, non-cancelable dialog with title, message and info texts and three buttons
 * (done, scan, again), each forwarding its click to a listener the host sets. The listeners are
 * plain optional fields read at click time, so they can be set before or after the dialog is
 * shown. A button whose listener is null does nothing. Nothing here dismisses the dialog, so the
 * host has to close it from one of the callbacks.
 */
package com.evvorix.couponclub.receipt;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;

/**
 * Dialog for receipt scanning
 *
 * Callbacks:
 *  1. OnDoneClickListener
 *  2. OnScanClickListener
 *  3. OnAgainClickListener
 *
 */
public class ReceiptScanDialog extends DialogFragment {

  public interface OnDoneClickListener {
    void onClick();
  }

  protected OnDoneClickListener mDoneClickListener;
  public void setOnDoneClickListener(OnDoneClickListener l) {
    mDoneClickListener = l;
  }

  public interface OnScanClickListener {
    void onClick();
  }

  protected OnScanClickListener mScanClickListener;
  public void setOnScanClickListener(OnScanClickListener l) {
    mScanClickListener = l;
  }

  public interface OnAgainClickListener {
    void onClick();
  }

  protected OnAgainClickListener mAgainClickListener;
  public void setOnAgainClickListener(OnAgainClickListener l) {
    mAgainClickListener = l;
  }

  Dialog dialog = null;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The dialog's look comes from the CCTheme_Dialog style plus the cc_dialog_background drawable
    // on its window.
    Dialog dialog = new Dialog(getActivity(), R.style.CCTheme_Dialog);
    dialog.getWindow().setBackgroundDrawableResource(R.drawable.cc_dialog_background);
    // Requested before any content is set, as requestWindowFeature requires; the DialogFragment
    // adds the view from onCreateView later.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Set on the fragment, so neither back nor a touch outside closes the dialog.
    this.setCancelable(false);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflated without a parent because the DialogFragment places the returned view into its
    // dialog.
    View v = inflater.inflate(R.layout.receipt_scan_dialog, null);

    TextView titleView = (TextView) v.findViewById(R.id.receipt_dialog_title);
    TextView messageView = (TextView) v.findViewById(R.id.receipt_dialog_message);
    TextView infoView = (TextView) v.findViewById(R.id.receipt_dialog_info);

    Button doneButton = (Button) v.findViewById(R.id.receipt_dialog_done_button);
    Button scanButton = (Button) v.findViewById(R.id.receipt_dialog_scan_button);
    Button againButton = (Button) v.findViewById(R.id.receipt_dialog_again_button);

    titleView.setTypeface(FontUtil.LatoLight(getActivity()));
    messageView.setTypeface(FontUtil.LatoLight(getActivity()));
    infoView.setTypeface(FontUtil.LatoLight(getActivity()));
    // The done button is the only one in bold; all other texts use Lato Light.
    doneButton.setTypeface(FontUtil.LatoBold(getActivity()));
    scanButton.setTypeface(FontUtil.LatoLight(getActivity()));
    againButton.setTypeface(FontUtil.LatoLight(getActivity()));

    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Null listener means the click is ignored and the dialog stays open.
        if (mDoneClickListener != null) {
          mDoneClickListener.onClick();
        }
      }
    });
    scanButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mScanClickListener != null) {
          mScanClickListener.onClick();
        }
      }
    });
    againButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mAgainClickListener != null) {
          mAgainClickListener.onClick();
        }
      }
    });
    return v;
  }

  @Override
  public void onDestroyView() {
    Dialog dialog = getDialog();
    // keeps a retained dialog from being dismissed when the view is destroyed
    if ((dialog != null) && getRetainInstance())
      dialog.setDismissMessage(null);
    super.onDestroyView();
  }


}
