/*
 * Builds a striped tile bitmap in setBackgroundStyle and tiles it as the background of a single
 * full-size ImageView. It then slides that image sideways with a repeating linear
 * TranslateAnimation. setBackgroundStyle creates the animation, so it must run before
 * startAnimation; until then mProgressAnimation is null.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Progress bar with custom rendering of progress image using animation.
 */
public class CustomProgressBar extends RelativeLayout
{
//    CustomProgressBar

    public static final int DEFAULT  = 0;
    /**
     * Stripe direction values for tileBackgroundMode: DEFAULT slants down-right, FORWARD slants
     * down-left, and any other value, BACKWARD included, draws vertical stripes.
     */
    public static final int FORWARD  = 1;
    public static final int BACKWARD = 2;

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    public CustomProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public CustomProgressBar(Context context)
    {
        super(context);

        init();
    }

    /**
     * The tile is a square of side radius + 150 filled with the primary color; secondary-color
     * stripes are radius pixels wide and start every 2 * radius pixels. Color.parseColor throws
     * IllegalArgumentException on an unrecognised color string. The radius must be positive,
     * because the width is divided by twice its value.
     */
    public void setBackgroundStyle(String primaryBackgroundColor, String secondaryBackgroundColor, int tileBackgroundModeRadius, int tileBackgroundMode)
    {
        final int imageWidth  = tileBackgroundModeRadius + 150;
        final int imageHeight = tileBackgroundModeRadius + 150;

        Rect rect = new Rect(0, 0, imageWidth, imageHeight);
        Bitmap tileBackgroundImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tileBackgroundImage);
        Paint paint = new Paint();
        
        paint.setColor(Color.parseColor(primaryBackgroundColor));
        canvas.drawRect(rect, paint);
        paint.setColor(Color.parseColor(secondaryBackgroundColor));

        final int rectFactor = tileBackgroundModeRadius;
        int lineStart = -rectFactor;
        // With radius 10 the tile is 160 wide, so lineEnd is 160 / 20 + 20 = 28 and xy runs from
        // -10 to 27, placing stripe origins from x = -200 to 540. Starting left of 0 and running
        // past the width lets slanted stripes cover the whole square.
        int lineEnd = tileBackgroundImage.getWidth() / (2 * rectFactor) + 2 * rectFactor;

        paint.setStrokeWidth(rectFactor);

        for (int xy = lineStart; xy < lineEnd; xy++)
        {
            Point p = new Point(xy * 2 * rectFactor, -10);

            if (tileBackgroundMode == DEFAULT)
            {
                canvas.drawLine(p.x + rectFactor, p.y, p.x + rectFactor + imageWidth, p.y + imageWidth + imageHeight, paint);
            }
            else if (tileBackgroundMode == FORWARD)
                 {
                     canvas.drawLine(p.x + rectFactor, p.y, p.x + rectFactor - imageWidth, p.y + imageHeight + imageWidth, paint);
                 }
                 else 
                    canvas.drawLine(p.x + rectFactor, p.y, p.x + rectFactor, p.y + imageHeight + imageWidth, paint);
        }

        // Use the tileBackgroundImage to create a BitmapDrawable
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), tileBackgroundImage);
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // Create animation using the width of the generated bitmap as shift value
        initAnimation(tileBackgroundImage.getWidth());
        mProgressImage.setBackgroundDrawable(bitmapDrawable);
    }

    public void startAnimation()
    {
        mProgressImage.startAnimation(mProgressAnimation);
    }

//    CustomProgressBar

    protected ImageView mProgressImage;
    protected TranslateAnimation mProgressAnimation;

    /**
     * Called from every constructor. Adds the one ImageView that carries the tiled background and
     * the animation, sized to fill this layout.
     */
    protected void init()
    {
        mProgressImage = new ImageView(getContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mProgressImage.setLayoutParams(params);

        addView(mProgressImage);
    }

    private void initAnimation(int imageWidth)
    {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressImage.getLayoutParams();
        params.setMargins(-imageWidth, 0, 0, 0); // Shift the image left by its own width
        // Moves the image right by nearly one tile width over 1000 ms with a linear interpolator,
        // restarting indefinitely.
        mProgressAnimation = new TranslateAnimation(0, imageWidth - 3, 0, 0);
        mProgressAnimation.setInterpolator(new LinearInterpolator());
        mProgressAnimation.setDuration(1000);
        mProgressAnimation.setRepeatCount(Animation.INFINITE);
    }
}
