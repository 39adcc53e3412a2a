/*
 * Plays the push path from device registration to a tapped notification. After home starts, a
 * REGISTRATION broadcast carrying a token must reach the server, and RECEIVE broadcasts must post
 * notifications. fromGoogle sends each broadcast to the app's own package, takes the service that
 * the receiver starts and runs its onHandleIntent directly on the test thread. Tapping a
 * notification goes through MGPushMessagingActivity, which must start the coupon detail that the
 * message names.
 */
package com.evvorix.couponclub.home;

import static com.evvorix.couponclub.home.Home.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.coupon.CouponDetailActivity;
import com.evvorix.stdlib.MGPushMessagingActivity;
import com.evvorix.stdlib.MGPushMessagingIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

/** Push: the start registers the device; Google's part (its REGISTRATION and RECEIVE broadcasts) is played here. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ApiServer mServer;
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
        mContext.getSharedPreferences("firstRun", 0).edit().putBoolean("firstRunHome", true).commit();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Sends a GCM broadcast to the app's receiver and runs the service it starts, as the system would. */
    private void fromGoogle(Intent intent) {
        // Setting the app's package name as both category and package limits the broadcast to the
        // app's own receiver.
        mContext.sendBroadcast(intent.addCategory(mContext.getPackageName()).setPackage(mContext.getPackageName()));
        Home.idle();
        // The receiver must have started MGPushMessagingIntentService; calling onHandleIntent
        // directly runs the service's work at once, with no worker thread.
        Intent service = shadowOf(mContext).getNextStartedService();
        assertEquals(MGPushMessagingIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MGPushMessagingIntentService.class, service).create().get().onHandleIntent(service);
    }

    @Test
    public void theTokenReachesTheServerAndTheMessageTapOpensTheCoupon() throws Exception {
        Home.start();
        fromGoogle(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-token-1"));
        // Runs the main looper until the server holds the expected record for this token, so the
        // registration request has been sent and handled.
        waitFor(() -> "".equals(mServer.accounts.deviceAccount("gcm-token-1")));

        // The first message carries the ilt and il extras; its tap is expected to open
        // CouponDetailActivity for c18, whose name is checked at the end.
        fromGoogle(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("ttl", "Nieuwe coupon").putExtra("msg", "Geld terug op Nivea Creme")
                .putExtra("ilt", "couponDetail").putExtra("il", "c18"));
        // A newer message (its id is the second it came in) leaves the older notification's tap working.
        long second = System.currentTimeMillis() / 1000L;
        // If the first message came in at second 100, this loop sleeps in 10 ms steps until second
        // 101, so the two notifications get different ids.
        while (System.currentTimeMillis() / 1000L == second)
            Thread.sleep(10);
        fromGoogle(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("ttl", "Weekaanbieding").putExtra("msg", "Nieuwe coupons"));
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Picks the first message's notification by its title among all posted ones; get() fails
        // the test if no such notification remains.
        Notification notification = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Nieuwe coupon".equals(shadowOf(n).getContentTitle().toString())).findFirst().get();
        assertEquals("Geld terug op Nivea Creme", shadowOf(notification).getContentText().toString());

        // Sending the content intent records the activity it starts on the application, where the
        // next line picks it up.
        notification.contentIntent.send();
        Intent tap = shadowOf(mContext).getNextStartedActivity();
        // create() alone is enough, because the push activity has already started the coupon
        // detail by the end of onCreate.
        MGPushMessagingActivity push = Robolectric.buildActivity(MGPushMessagingActivity.class, tap).create().get();
        Intent coupon = shadowOf(push).getNextStartedActivity();
        assertEquals(CouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, coupon).setup().get();
        // The coupon's name appears only after its data has loaded, so the test waits for the
        // text.
        waitFor(() -> "Nivea Creme 150 ml".equals(((TextView) detail.findViewById(R.id.coupon_detail_name)).getText().toString()));
    }
}
