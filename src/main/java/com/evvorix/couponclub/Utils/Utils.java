package com.evvorix.couponclub.Utils;

import android.text.InputFilter;
import android.widget.EditText;

/**
 * Helpers for the app's forms.
 */
public class Utils {

    /**
     * The maxLength of the field's length filter, or -1 when it has none.
     */
    public static int getMaxLengthForEditText(EditText editText) {
        // Only the first LengthFilter is used. Filters of other kinds are passed over.
        for (InputFilter filter : editText.getFilters()) {
            if (filter instanceof InputFilter.LengthFilter)
                return ((InputFilter.LengthFilter) filter).getMax();
        }
        return -1;
    }
}
