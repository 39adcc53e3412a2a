/*
 * Shows a non-cancelable dialog without a title bar that asks for the old password and a new one.
 * It is inflated from the password_dialog layout and reports OK and cancel presses to listeners
 * set beforehand. The OK listener receives both texts as they stand at the moment of the press.
 * Neither button closes the dialog, so the listeners must dismiss it.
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

public class PasswordDialog extends DialogFragment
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
	 * setCancelable(false) keeps back presses and outside touches from closing the dialog. The
	 * window gets the CCTheme_Dialog style and a custom background drawable.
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
		View view = inflater.inflate(R.layout.password_dialog, null);
		TextView title = (TextView)view.findViewById(R.id.password_dialog_title);
		Button okButton = (Button)view.findViewById(R.id.password_dialog_ok_button);
		Button cancelButton = (Button)view.findViewById(R.id.password_dialog_cancel_button);
		
		final EditText oldPasswordEditText = (EditText)view.findViewById(R.id.password_dialog_old_password);
		final EditText newPasswordEditText = (EditText)view.findViewById(R.id.password_dialog_password);
		
		title.setTypeface(FontUtil.LatoLight(getActivity()));
		okButton.setTypeface(FontUtil.Lato(getActivity()));
		cancelButton.setTypeface(FontUtil.LatoLight(getActivity()));
		oldPasswordEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		newPasswordEditText.setTypeface(FontUtil.LatoLight(getActivity()));
		
		// The arguments go old password first, then the new one. Empty fields give empty strings,
		// and without a listener the press is ignored.
		okButton.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{				
				if (mOkClickListener != null)
				{
					mOkClickListener.onClick(oldPasswordEditText.getText().toString(), newPasswordEditText.getText().toString());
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
	
	/**
	 * Called with the two field texts. No checks are made on them here, so the listener must
	 * validate them.
	 */
	public static interface OnOkClickListener
	{
		public void onClick(String oldPassword, String newPassword);
	}
	
	public static interface OnCancelClickListener
	{
		public void onClick();
	}
}
