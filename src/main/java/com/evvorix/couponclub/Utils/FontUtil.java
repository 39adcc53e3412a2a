/*
 * Keeps each of the three Lato typefaces in a static field, created from the assets on the first
 * request and returned as the same instance afterwards. Any Context will do, since only its assets
 * are read.
 */
package com.evvorix.couponclub.Utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's Lato typefaces, loaded once from assets.
 */
public class FontUtil {
    /**
     * Null until LatoLight is first called; then shared for the whole process.
     */
    private static Typeface sLatoLight;
    private static Typeface sLato;
    private static Typeface sLatoBold;

    public static Typeface LatoLight(Context context) {
        if (sLatoLight == null)
            sLatoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Light.ttf");
        return sLatoLight;
    }

    public static Typeface Lato(Context context) {
        if (sLato == null)
            sLato = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
        return sLato;
    }

    public static Typeface LatoBold(Context context) {
        if (sLatoBold == null)
            sLatoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.ttf");
        return sLatoBold;
    }
}
