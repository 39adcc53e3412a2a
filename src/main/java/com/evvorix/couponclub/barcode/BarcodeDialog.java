/*
 * Shows a titleless barcode message dialog that the user cannot dismiss and that closes itself two
 * seconds after its view is created. onCreateView posts the closing runnable on a Handler, and
 * onDestroyView removes it so the runnable does not run after the view is gone.
 */
package com.evvorix.couponclub.barcode;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;

public class BarcodeDialog extends DialogFragment {
	Dialog dialog = null;
    Handler mDelayHandler;

    protected Runnable mDelayedResponder = new Runnable() {
    	@Override
    	public void run() {
    		// The screen may have saved its state by now (the app went to the background).
    		BarcodeDialog.this.dismissAllowingStateLoss();
    	}
    };
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.CCTheme_Dialog);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.cc_dialog_background);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and outside touches do not close the dialog, so the delayed runnable is the
		// only path that dismisses it.
		setCancelable(false);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.barcode_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.barcode_dialog_title);
		TextView messageView = (TextView) view.findViewById(R.id.barcode_dialog_message);
		title.setTypeface(FontUtil.LatoLight(getActivity()));
		messageView.setTypeface(FontUtil.LatoLight(getActivity()));
		mDelayHandler = new Handler();
		// The delay is in milliseconds, so the dialog stays open for two seconds.
		mDelayHandler.postDelayed(mDelayedResponder, 2000); 
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
	    // With a retained instance, clearing the dismiss message keeps the dialog from being
	    // dismissed when its view is torn down on a configuration change.
	    if (getDialog() != null && getRetainInstance()) {
	        getDialog().setDismissMessage(null);
	    }
	    if (mDelayHandler != null)
	    	mDelayHandler.removeCallbacks(mDelayedResponder);
	    super.onDestroyView();
	}
}
