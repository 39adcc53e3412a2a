package com.evvorix.couponclub.coupon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The coupon detail as a user sees it: its step tiles, its pop-up, a tap on a step. */
public class DetailScreen {
    public final ActivityController<CouponDetailActivity> controller;
    public final CouponDetailActivity activity;

    /**
     * The activity is taken from the controller once; after a recreate this field would still hold
     * the old instance.
     */
    private DetailScreen(ActivityController<CouponDetailActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** The detail of a coupon as the list starts it, once its coupon (and user state) have loaded. */
    public static DetailScreen open(String couponId) throws Exception {
        // The detail is opened with the "couponId" extra, in the same way the list opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponDetailActivity.class).putExtra("couponId", couponId);
        DetailScreen screen = new DetailScreen(Robolectric.buildActivity(CouponDetailActivity.class, intent).setup());
        screen.waitLoaded();
        return screen;
    }

    /**
     * Finishing also ends the wait, so a detail that closes itself doesn't hang the test until the
     * timeout.
     */
    public void waitLoaded() throws Exception {
        ApiStandIn.waitFor(() -> activity.isFinishing()
                || activity.findViewById(R.id.coupon_detail_bottom_view).getVisibility() == View.VISIBLE);
    }

    /** A tile's colour, by the step's name in the ids: barcode, receipt, question, review. */
    public int colour(String step) {
        // The tile's background must be a plain colour; any other drawable throws
        // ClassCastException here.
        return ((ColorDrawable) tile(step).getBackground()).getColor();
    }

    public boolean opens(String step) {
        return tile(step).hasOnClickListeners();
    }

    public View tile(String step) {
        // getIdentifier gives 0 for a step name with no such id.
        int id = activity.getResources().getIdentifier("coupon_detail_" + step + "_view", "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    public int colourOf(int colourId) {
        // Resolves a colour resource to the ARGB value that colour() returns, so the two can be
        // compared.
        return activity.getResources().getColor(colourId);
    }

    /** Taps a step; for the steps that reserve first, waits until the step's screen is started. */
    public Intent tap(String step) throws Exception {
        tile(step).performClick();
        // Runs the work that the click posted before the test starts polling.
        shadowOf(Looper.getMainLooper()).idle();
        // The peek leaves the intent in place; the get below removes it, so a later tap only sees
        // its own start.
        ApiStandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Back from a step's screen with its result, as Android delivers it: before the resume. */
    public void returnFrom(Intent step, int resultCode) throws Exception {
        // Pause, result, resume: the detail gets the result before it resumes, and then reloads.
        controller.pause();
        shadowOf(activity).receiveResult(step, resultCode, null);
        controller.resume();
        waitLoaded();
    }

    /** The pop-up's title, message and extra line, or null when none shows. */
    public String popUp() {
        if (activity.findViewById(R.id.coupon_detail_feedback_view).getVisibility() != View.VISIBLE)
            return null;
        return text(R.id.coupon_detail_feedback_title) + "\n" + text(R.id.coupon_detail_feedback_message)
                + (activity.findViewById(R.id.coupon_detail_feedback_extra).getVisibility() == View.VISIBLE
                ? "\n" + text(R.id.coupon_detail_feedback_extra) : "");
    }

    public void closePopUp() {
        activity.findViewById(R.id.coupon_detail_feedback_close).performClick();
    }

    /** A text as it reads; the euro amounts' no-break space as a space. */
    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }
}
