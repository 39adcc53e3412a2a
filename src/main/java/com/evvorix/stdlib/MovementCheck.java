/*
 * Link movement method that catches any exception raised while handling a touch on a link, logs it
 * instead of crashing, and then reports the touch as handled. One shared instance is created
 * lazily by getInstance.
 */
package com.evvorix.stdlib;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

public class MovementCheck extends LinkMovementMethod {

	private static MovementCheck sInstance;
	private static String TAG= "MovementCheck";

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

		// Starts true so a touch that throws still counts as consumed.
		boolean result = true;

		try {
			result = super.onTouchEvent(widget, buffer, event);
		} catch(Exception e) {
			Log.e(TAG, "Failed to open link with exception " + e.toString());
		}
		return result;

	}

	public static MovementCheck getInstance() {
		if (sInstance == null) {
			sInstance = new MovementCheck();
		}
		return sInstance;
	}
}
