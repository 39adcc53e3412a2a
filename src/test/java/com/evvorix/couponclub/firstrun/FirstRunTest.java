/*
 * Drives the first-start walkthrough from end to end. A fresh HomeActivity starts a firstrun link,
 * and the package manager resolves that link to FirstRunActivity. The walkthrough is built from
 * the link, recreated once, then paged with its button while frames are drawn so that the pager
 * can slide. After the last page's button finishes it, a second home start launches nothing, so
 * the seen state lasts from one start to the next.
 */
package com.evvorix.couponclub.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.home.Home;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Started in setUp and stopped in tearDown, so each test begins with its own server.
     */
    private ApiServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void firstStartShowsTheFiveStepsOnceAndTheLastButtonClosesThem() throws Exception {
        HomeActivity home = Home.start().get();
        // Home starts the walkthrough by itself on the first start; getNextStartedActivity takes
        // that link off the queue of started activities.
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals("couponclub://firstrun", link.getDataString());
        // Resolving with MATCH_DEFAULT_ONLY checks that the manifest's intent filter routes the
        // link, not just that some link was sent.
        assertEquals(FirstRunActivity.class.getName(),
                mContext.getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        ActivityController<FirstRunActivity> run = Robolectric.buildActivity(FirstRunActivity.class, link).setup();
        // Turned once: the restored pages keep their images.
        run.recreate();
        FirstRunActivity walkthrough = run.get();
        // Runs 500 ms of main-looper time, so work posted after the recreate has run before the
        // image is checked.
        Home.idle();
        assertNotNull(((ImageView) walkthrough.findViewById(R.id.fristrun_step_image)).getDrawable());
        ViewPager pager = (ViewPager) walkthrough.findViewById(R.id.firstrun_viewpager);
        TextView info = (TextView) walkthrough.findViewById(R.id.firstrun_info);
        TextView button = (TextView) walkthrough.findViewById(R.id.firstrun_close_button);
        // Five pages: the first shows on opening, and the loop below walks through the other four.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(mContext.getString(R.string.firstrun_1), info.getText().toString());
        assertEquals(mContext.getString(R.string.volgende), button.getText().toString());

        int[] texts = {R.string.firstrun_2, R.string.firstrun_3, R.string.firstrun_4, R.string.firstrun_5};
        for (int text : texts) {
            button.performClick();
            // performClick only starts the pager's slide; drawUntil draws a frame every 16 ms
            // until the info text has changed, and fails after ten seconds.
            Home.drawUntil(walkthrough, () -> mContext.getString(text).equals(info.getText().toString()));
        }
        // Index 4 is the fifth and last page, where the button reads the closing text instead of
        // the next-page text.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(mContext.getString(R.string.ja_ik_snap_het), button.getText().toString());
        button.performClick();
        assertTrue(walkthrough.isFinishing());

        // A second home start on the same preferences; a null next activity shows that the
        // walkthrough is not started again.
        HomeActivity again = Home.start().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
