/*
 * Shows a list of image URLs as ViewPager pages with an optional CirclePageIndicator and advances
 * the pages automatically. A Handler posts CarouselRunnable, which moves one page forward and
 * wraps to the first. The runnable never reposts itself: CarouselChangedHandler posts it again,
 * AUTO_ROTATE_DELAY later, whenever the pager scrolls. Attaching starts the cycle, detaching
 * cancels it, and setImageList swaps the URLs and restarts the delay. The indicator must be set,
 * from the layout or setCirclePageIndicator, before setImageList or any data change, since both
 * use it.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.evvorix.couponclub.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Generic image carousel component.
 */
public class ImageCarousel extends LinearLayout
{
//    Image carousel

    public static interface onImageClickListener
    {
        void onClick(int index);
    }

    public void setImageClickListener(onImageClickListener ImageClickListener)
    {
        mImageClickListener = ImageClickListener;
    }

    public ImageCarousel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setOrientation(LinearLayout.VERTICAL);

        init();
    }

    /**
     * Inflates mImageCarouselLayout into this view and wires up the adapter. It then uses
     * reflection to replace the pager's private mScroller field with a ScrollerCustomDuration. If
     * the field cannot be found or set, the exception is ignored and the default scroll speed
     * stays.
     */
    protected void init()
    {
        LayoutInflater.from(getContext()).inflate(mImageCarouselLayout, this, true);

        mCarousel = (ViewPager) findViewById(R.id.image_carousel_view_pager);
        mImageAdapter = new ImageAdapter();
        mCarousel.setAdapter(mImageAdapter);
        mCarouselHandler = new Handler();

        //Overriding mScroller to  customize the duration of scroll -> slow down
        try
        {
            final Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            final ScrollerCustomDuration scroller = new ScrollerCustomDuration(getContext());
            mScroller.set(mCarousel, scroller);
        }
        catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e)
        {
        }

        //Circle Indicator
        CirclePageIndicator carouselCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.image_carousel_page_indicator);
        if (carouselCirclePageIndicator != null)
            setCirclePageIndicator(carouselCirclePageIndicator);
    }

    public void setCirclePageIndicator(CirclePageIndicator carouselCirclePageIndicator)
    {
        mCirclePageIndicator = carouselCirclePageIndicator;
        mCirclePageIndicator.setViewPager(mCarousel);
        mCirclePageIndicator.setOnPageChangeListener(new CarouselChangedHandler());

        // Asking the parent not to intercept keeps an enclosing scrolling view from taking over
        // horizontal swipes. Returning false leaves the event to the pager itself.
        mCarousel.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                //Disallow the touch request for parent scroll on touch of child view
                mCarousel.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // A new runnable is made on each attach. It is posted at once, not after the delay, unless
        // isRunning is already set.
        mCarouselRunnable = new CarouselRunnable();

        if (!isRunning)
        {
            mCarouselHandler.post(mCarouselRunnable);
            isRunning = true;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancels the pending rotation so nothing runs against a detached view.
        mCarouselHandler.removeCallbacks(mCarouselRunnable);
        isRunning = false;
        super.onDetachedFromWindow();
    }

    public void setImageList(ArrayList<String> imageList)
    {
        // Cancels any pending rotation and posts a new one AUTO_ROTATE_DELAY (5000 ms) later, so
        // each call restarts the wait. The indicator is hidden when there are fewer than two
        // images.
        mCarouselHandler.removeCallbacks(mCarouselRunnable);
        isRunning = false;

        mImageUrls = imageList;
        mImageAdapter.notifyDataSetChanged();

        if (!isRunning)
        {
            mCarouselHandler.postDelayed(mCarouselRunnable, AUTO_ROTATE_DELAY);
            isRunning = true;
        }

        if (mImageUrls.size() < 2)
        {
            mCirclePageIndicator.setVisibility(View.INVISIBLE);
        }
        else
        {
            mCirclePageIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void setViewPagerFillColor(int colorValue)
    {
        mCirclePageIndicator.setFillColor(colorValue);
    }

//    Image carousel

    private final static String TAG = "ImageCarousel";

    private static final int AUTO_ROTATE_DELAY = 5000;

    /**
     * Set it for customizing Image carousel layout.
     */
    protected int mImageCarouselLayout = R.layout.image_carousel;

    /**
     * Set it to use ImageViewTopCrop instead of RoundedImageView.
     */
    protected boolean mUseTopCropImageView = false;

    protected ViewPager mCarousel;
    protected CirclePageIndicator mCirclePageIndicator;
    protected ImageAdapter mImageAdapter;
    protected ArrayList<String> mImageUrls = new ArrayList();

    protected onImageClickListener mImageClickListener;
    private Handler mCarouselHandler;
    private CarouselRunnable mCarouselRunnable;
    /**
     * Set when a rotation has been posted and cleared when it is cancelled; onAttachedToWindow
     * checks it so it does not post a second rotation.
     */
    protected Boolean isRunning = false;

    protected class ImageAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return mImageUrls.size();
        }

        /**
         * Each page's key object is its view, as returned by instantiateItem.
         */
        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            return view == o;
        }

        /**
         * POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so a
         * new URL list replaces all visible images.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            // Setting the indicator's own layout params again requests a new layout for it after
            // the page count changes.
            mCirclePageIndicator.setLayoutParams(mCirclePageIndicator.getLayoutParams());
        }

        /**
         * The root of the inflated layout must be the type the cast expects: ImageViewTopCrop or
         * RoundedImageView, chosen by mUseTopCropImageView. A click reports this page's position
         * to mImageClickListener when one is set.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            View imageView = null;

            if (mUseTopCropImageView)
            {
                imageView = View.inflate(getContext(), R.layout.image_carousel_top_crop_item, null);
                ((ImageViewTopCrop) imageView).setImageUrl(mImageUrls.get(position), RequestManager.getImageLoader(getContext()));
            }
            else
            {
                imageView = View.inflate(getContext(), R.layout.image_carousel_item, null);
                ((RoundedImageView) imageView).setImageUrl(mImageUrls.get(position), RequestManager.getImageLoader(getContext()));
            }

            imageView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mImageClickListener != null)
                    {
                        mImageClickListener.onClick(position);
                    }

                }
            });

            container.addView(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }

    }

    protected class CarouselChangedHandler extends ViewPager.SimpleOnPageChangeListener
    {
        @Override
        public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels)
        {
            // Every scroll callback, whether from a swipe or an automatic step, pushes the next
            // rotation AUTO_ROTATE_DELAY ms into the future.
            mCarouselHandler.removeCallbacks(mCarouselRunnable);
            isRunning = false;
            if (!isRunning)
            {
                mCarouselHandler.postDelayed(mCarouselRunnable, AUTO_ROTATE_DELAY);
                isRunning = true;
            }
        }
    }

    protected class CarouselRunnable implements Runnable
    {

        @Override
        public void run()
        {
            // Empty lists are skipped so the modulo never divides by zero. With three images and
            // page 2 showing, (2 + 1) % 3 = 0 wraps back to the first page.
            if (mImageUrls.size() != 0)
            {
                int currentItem = mCarousel.getCurrentItem() + 1;
                mCarousel.setCurrentItem(currentItem % mImageUrls.size());
            }
        }
    }

    /**
     * Triples every scroll duration passed to startScroll, so a 250 ms page change takes 750 ms.
     */
    public class ScrollerCustomDuration extends Scroller
    {

        private static final float SCROLL_FACTOR = 3;

        public ScrollerCustomDuration(Context context)
        {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // Slow down the viewpager on swipe.
            super.startScroll(startX, startY, dx, dy, (int) (duration * SCROLL_FACTOR));
        }
    }
}
