package com.evvorix.couponclub.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What a user does on the start screen: open it, read the drawer, tap an item, read a dialog. */
public class Home {

    /** Starts the launcher as the system does. */
    public static ActivityController<HomeActivity> start() throws Exception {
        // The idle runs the work that the start posted, for example the first loads.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs the main looper and its clock until condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The idle afterwards runs what the awaited work posted in turn.
        ApiStandIn.runClockUntil(condition);
        idle();
    }

    /** Like waitFor, with a frame of the screen drawn every 16 ms (a panel or a pager slides while frames are drawn). */
    public static void drawUntil(Activity activity, Callable<Boolean> condition) throws Exception {
        // Any small bitmap will do; only the draw calls count, not their pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // The deadline is in real time, while the looper clock moves on 16 ms per frame.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // The condition is checked before the first frame, so one that already holds draws
        // nothing.
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    public static void idle() {
        // Moves the paused looper's clock on by 500 ms and runs everything due by then, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static List<String> menu(HomeActivity home) {
        ListView menu = (ListView) home.findViewById(R.id.slide_panels_menu);
        List<String> titles = new ArrayList<String>();
        // Each row is built fresh from the adapter, so the titles include rows that are not on
        // screen.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            titles.add(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.slide_panels_menu_title)).getText().toString());
        return titles;
    }

    public static void tapMenu(HomeActivity home, String title) {
        ListView menu = (ListView) home.findViewById(R.id.slide_panels_menu);
        // A title that is not in the menu gives -1, and the getView below then fails.
        int position = menu(home).indexOf(title);
        // The position also serves as the row id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }

    public static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.slide_panels_content);
    }

    /** The dialog fragment with this tag while it shows, else null. */
    public static Fragment dialog(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is still registered but not resumed or without a view counts as not
        // showing.
        return dialog != null && dialog.isResumed() && dialog.getView() != null ? dialog : null;
    }

    public static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    public static void tap(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /** The texts of the shown views below view. */
    public static String texts(View view) {
        // isShown also checks the ancestors, so a hidden subtree adds nothing.
        if (!view.isShown())
            return "";
        // A TextView, and so also a Button, adds its text and is not descended into; two rows "A"
        // and "B" give "A\nB\n".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
