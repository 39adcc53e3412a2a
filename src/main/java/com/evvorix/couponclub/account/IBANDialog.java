/*
 * Shows a non-cancelable dialog with a title, a message, one text field and OK and cancel buttons.
 * It reports the button presses to listeners that the caller sets beforehand. onCreateDialog
 * builds the styled window without a title bar, and onCreateView fills it from the iban_dialog
 * layout. An OK press hands the field's text to the OK listener. Neither button closes the dialog
 * itself, so the listeners have to dismiss it.
 */
package com.evvorix.couponclub.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;

public class IBANDialog extends DialogFragment
{
	protected OnOkClickListener mOkClickListener;
	protected OnCancelClickListener mCancelClickListener;
	protected String mTitle;
	protected String mMessage;
	protected String mOkButtonTitle;
	protected String mCancelButtonTitle;
	Dialog dialog=null;
	
	public void setOnOkClickListener(OnOkClickListener listener)
	{
		mOkClickListener = listener;
	}
	
	public void setOnCancelClickListener(OnCancelClickListener listener)
	{
		mCancelClickListener = listener;
	}
	
	/**
	 * Builds the window with the CCTheme_Dialog style and a custom background.
	 * setCancelable(false) means back presses and outside touches never close it.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(getActivity(), R.style.CCTheme_Dialog);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.cc_dialog_background);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View view = inflater.inflate(R.layout.iban_dialog, null);
		TextView title = (TextView)view.findViewById(R.id.iban_dialog_title);
		TextView messageView = (TextView)view.findViewById(R.id.iban_dialog_message);
		Button okButton = (Button)view.findViewById(R.id.iban_dialog_ok_button);
		Button cancelButton = (Button)view.findViewById(R.id.iban_dialog_cancel_button);
		
		final EditText passwordEditText = (EditText)view.findViewById(R.id.iban_dialog_password);		
		
		title.setTypeface(FontUtil.LatoLight(getActivity()));
		messageView.setTypeface(FontUtil.LatoLight(getActivity()));
		okButton.setTypeface(FontUtil.Lato(getActivity()));
		cancelButton.setTypeface(FontUtil.LatoLight(getActivity()));
		passwordEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		
		// With no listener set, a press does nothing. The text is read at the moment of the press,
		// so an empty field gives an empty string.
		okButton.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
				if (mOkClickListener != null)
				{
					mOkClickListener.onClick(passwordEditText.getText().toString());
				}
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				if (mCancelClickListener != null)
				{
					mCancelClickListener.onClick();
				}
			}
		});
		return view;
	}

	/**
	 * For a retained instance, clearing the dismiss message stops the view teardown, as on
	 * rotation, from also dismissing the dialog.
	 */
	@Override
	public void onDestroyView()
	{
		if (getDialog() != null && getRetainInstance())
		{
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}	
	
	public static interface OnOkClickListener
	{
		public void onClick(String password);
	}
	
	public static interface OnCancelClickListener
	{
		public void onClick();
	}
}
