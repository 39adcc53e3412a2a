package com.evvorix.stdlib;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that takes only the taps on a link, so the rest of the text view (and the
 * views around it) keep their touches.
 */
public class LocalLinkMovementMethod extends LinkMovementMethod {
    private static LocalLinkMovementMethod sInstance;

    public static LocalLinkMovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new LocalLinkMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Converts the touch into text coordinates: minus the padding, plus the scroll.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = widget.getLayout().getLineForVertical(y);
        int offset = widget.getLayout().getOffsetForHorizontal(line, x);
        // The offset is the nearest character, so a touch past the end of a line still finds a
        // link that ends that line.
        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        // With no link under the touch this returns false and the event goes on to the text view
        // and its parents. Only link taps reach LinkMovementMethod.
        return links.length > 0 && super.onTouchEvent(widget, buffer, event);
    }
}
