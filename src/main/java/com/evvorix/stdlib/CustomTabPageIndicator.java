package com.evvorix.stdlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.viewpagerindicator.TabPageIndicator;

/**
 * A TabPageIndicator whose tabs can be switched off, like CustomViewPager's swiping.
 */
public class CustomTabPageIndicator extends TabPageIndicator {
    private boolean mPagingEnabled = true;

    public CustomTabPageIndicator(Context context) {
        super(context);
    }

    public CustomTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    /**
     * While paging is off the tabs get no touches, so a tap changes no page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true takes the touch from the tab views, so no tab is clicked. This is the
        // opposite of CustomViewPager, where false leaves the touch to the children.
        return !mPagingEnabled || super.onInterceptTouchEvent(event);
    }
}
