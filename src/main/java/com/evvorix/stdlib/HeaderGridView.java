/*
 * A plain GridView with the standard constructors for code and for XML layouts.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid that InfiniteScrolling watches.
 */
public class HeaderGridView extends GridView {

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
