/*
 * Shows a network-loaded image scaled to the view's width and pinned at its top-left corner, so
 * any extra height is cut off at the bottom. Each constructor sets the MATRIX scale type so the
 * image matrix is used, and setFrame rebuilds that matrix whenever the view's bounds are set.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Class to extend ImageView to support topCrop feature
 */
public class ImageViewTopCrop extends NetworkImageView {

    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        final Drawable d = getDrawable();
        boolean changed;
        // With no drawable yet there is nothing to scale, so the frame is set without touching the
        // matrix.
        if (d == null) {
            changed = super.setFrame(l, t, r, b);
        } else {

            Matrix matrix = getImageMatrix();
            // Scale to the width of the new frame; getWidth still holds the old one here.
            float scale = (float) (r - l) / d.getIntrinsicWidth();

            // One factor on both axes keeps the aspect ratio, and the 0,0 pivot keeps the top edge
            // in place; e.g. a 1080-wide frame and a 540-wide drawable give scale 2, so a 400-tall
            // image is drawn 800 tall from the top.
            matrix.setScale(scale, scale, 0, 0);
            setImageMatrix(matrix);
            changed = super.setFrame(l, t, r, b);
        }

        return changed;
    }
}
