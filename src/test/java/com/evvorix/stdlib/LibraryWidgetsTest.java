/*
 * Tests four library widgets in a plain Robolectric activity, driving them with looper time,
 * drawing and direct callback calls. The carousel is run frame by frame to time its page turns,
 * the striped progress bar is checked for its tile and the animation it starts, and the top-crop
 * image view loads an image from ApiServer and checks its matrix. InfiniteScrolling's listener is
 * called by hand to count how often it asks for more. frame() is shared by the carousel test: a
 * pager only moves while frames are drawn.
 */
package com.evvorix.stdlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import apistub.ApiServer;

/** The maker's widgets that the app does not use yet. */
@RunWith(RobolectricTestRunner.class)
public class LibraryWidgetsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * A 10 by 10 bitmap serves only as a draw target.
     */
    private final Canvas mCanvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

    /** One frame of the screen: 16 ms of the main looper, then a draw (a pager scrolls while frames are drawn). */
    private void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Drawing the decor view runs computeScroll, which moves a pager in the middle of a
        // scroll.
        mActivity.getWindow().getDecorView().draw(mCanvas);
    }

    @Test
    public void imageCarouselTurnsEveryFiveSecondsAndWrapsAround() {
        ImageCarousel carousel = new ImageCarousel(mActivity, null);
        mActivity.setContentView(carousel);
        carousel.setImageList(new ArrayList<String>(Arrays.asList("http://127.0.0.1:1/a.png", "http://127.0.0.1:1/b.png", "http://127.0.0.1:1/c.png")));
        ViewPager pager = (ViewPager) carousel.findViewById(R.id.image_carousel_view_pager);
        View indicator = carousel.findViewById(R.id.image_carousel_page_indicator);
        // Three URLs give three pages, and with more than one page the indicator is shown.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());

        List<Integer> pages = new ArrayList<Integer>();
        int shortest = Integer.MAX_VALUE;
        int since = 0;
        // The loop records each change of the current page and the time since the previous change,
        // stopping after three changes or at 30000 ms (1875 frames) if the carousel never turns.
        for (int time = 0; pages.size() < 3 && time < 30000; time += 16) {
            frame();
            since += 16;
            if (pager.getCurrentItem() != (pages.isEmpty() ? 0 : pages.get(pages.size() - 1))) {
                pages.add(pager.getCurrentItem());
                shortest = Math.min(shortest, since);
                since = 0;
            }
        }
        // Three turns from page 0 run 1, 2, then wrap back to 0.
        assertEquals(Arrays.asList(1, 2, 0), pages);
        // No two turns came less than 5000 ms apart.
        assertTrue(shortest >= 5000);

        carousel.setImageList(new ArrayList<String>(Arrays.asList("http://127.0.0.1:1/a.png")));
        // With one image the indicator is hidden but keeps its space.
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    @Test
    public void customProgressBarTilesItsStripesAndSlidesThemOneTile() {
        CustomProgressBar bar = new CustomProgressBar(mActivity);
        // Colours, a size and the direction FORWARD set the stripe style before the animation
        // starts.
        bar.setBackgroundStyle("#1E88C7", "#FFFFFF", 10, CustomProgressBar.FORWARD);
        bar.startAnimation();

        ImageView image = (ImageView) bar.getChildAt(0);
        BitmapDrawable tile = (BitmapDrawable) image.getBackground();
        // The stripes are a 160-pixel bitmap repeated across the bar horizontally.
        assertEquals(160, tile.getBitmap().getWidth());
        assertEquals(Shader.TileMode.REPEAT, tile.getTileModeX());
        // The image starts one tile width to the left, so sliding it by one tile keeps the bar
        // covered by stripes.
        assertEquals(-160, ((RelativeLayout.LayoutParams) image.getLayoutParams()).leftMargin);
        Animation slide = image.getAnimation();
        assertNotNull(slide);
        // The slide repeats forever.
        assertEquals(Animation.INFINITE, slide.getRepeatCount());
    }

    @Test
    public void imageViewTopCropFillsTheWidthFromTheTop() throws Exception {
        // The image is served by ApiServer; the finally block stops it even when an assertion
        // fails.
        ApiServer server = ApiStandIn.start();
        try {
            final ImageViewTopCrop view = new ImageViewTopCrop(mActivity);
            // A 256 by 300 frame for a 64-pixel-wide image.
            mActivity.setContentView(view, new ViewGroup.LayoutParams(256, 300));
            view.setImageUrl("http://127.0.0.1:" + server.port() + "/api/v1/image/coupon-c1.png", RequestManager.getImageLoader(mActivity));
            // The image loader hands its answers over in batches, 100 ms apart.
            for (int time = 0; time < 10000 && (view.getDrawable() == null || view.getDrawable().getIntrinsicWidth() != 64); time += 10) {
                // The loader works on other threads, so each step both advances the looper and
                // sleeps in real time, for at most 10 seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            // One more batch interval, so the final drawable has been set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            float[] values = new float[9];
            view.getImageMatrix().getValues(values);
            // Width fills the frame: 256 / 64 = 4, and the same factor is used vertically.
            assertEquals(4f, values[Matrix.MSCALE_X], 0.001f);
            assertEquals(4f, values[Matrix.MSCALE_Y], 0.001f);
            // No vertical shift: the image is anchored at its top edge.
            assertEquals(0f, values[Matrix.MTRANS_Y], 0.001f);

            // Half as wide: the scale follows the new frame.
            view.getLayoutParams().width = 128;
            view.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            view.getImageMatrix().getValues(values);
            // 128 / 64 = 2: the matrix is recomputed on the new layout.
            assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);
        } finally {
            server.stop();
        }
    }

    @Test
    public void infiniteScrollingAsksOnceForMoreNearTheEndWhileTheUserScrollsDown() {
        HeaderGridView grid = new HeaderGridView(mActivity);
        // 2 is the distance from the end at which more is asked for.
        InfiniteScrolling scrolling = new InfiniteScrolling(grid, mActivity, 2);
        final AtomicInteger asked = new AtomicInteger();
        scrolling.setInfiniteScrollingListener(new InfiniteScrolling.InfiniteScrollingListener() {
            @Override
            public void onLastItemReached() {
                asked.incrementAndGet();
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Idle (a refresh of the data) asks nothing; far from the end neither.
        scrolling.onScroll(grid, 24, 4, 30);
        // Only once the user scrolls by touch can a scroll near the end ask for more.
        scrolling.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // 10 + 4 = 14 of 30 is far from the end.
        scrolling.onScroll(grid, 10, 4, 30);
        assertEquals(0, asked.get());

        scrolling.onScroll(grid, 24, 4, 30);
        // The first call, 24 + 4 = 28 of 30, is within 2 of the end and asks once; the second,
        // while that load runs, does not ask again.
        scrolling.onScroll(grid, 26, 4, 30);
        assertEquals(1, asked.get());

        scrolling.stopLoadingAnimation();
        // Stopping the loading animation allows the next scroll near the end to ask again.
        scrolling.onScroll(grid, 26, 4, 30);
        assertEquals(2, asked.get());
    }
}
