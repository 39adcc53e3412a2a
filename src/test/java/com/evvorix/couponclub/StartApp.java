package com.evvorix.couponclub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.RequestManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import apistub.ApiServer;

/**
 * The start (README): the API stand-in with its seed file on 127.0.0.1, and the launcher activity
 * of the manifest run in Robolectric. Prints what the screen shows once the server's answers came:
 * the visible texts, the drawer's items, a dialog on top, and a screen that the start opened (the
 * first run). Not a test (surefire runs *Test only): run it with
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.evvorix.couponclub.StartApp
 * An argument names another seed file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Seed path handed to ApiServer.start; static so that main can replace it with its first
     * argument before the run.
     */
    static String sSeed = "stubs/api/seed.json";

    public static void main(String[] args) {
        if (args.length > 0)
            sSeed = args[0];
        // Set before JUnitCore starts the Robolectric runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Runs only this class; each failure's trace goes to stderr, and the exit code is 0 only
        // if the run succeeded.
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config config = Config.getInstance(app);
        int port = Uri.parse(String.format(config.API_URL(), config.API_VERSION())).getPort();
        ApiServer server = ApiServer.start(port, sSeed);
        try {
            // Counts the app's requests, to wait until every answer has been delivered.
            final AtomicInteger open = new AtomicInteger();
            RequestQueue queue = RequestManager.getRequestQueue(app);
            // Called for every request event: QUEUED adds one and FINISHED subtracts one, so zero
            // means no request is in flight; other events leave the count alone.
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                    open.incrementAndGet();
                else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED)
                    open.decrementAndGet();
            });

            // Resolves the launcher the way the system would: the package's launch intent, then
            // its ResolveInfo, whose class name is loaded by reflection.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
            Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            System.out.println("== start: " + launcherClass.getSimpleName());
            // setup drives create, start and resume; settle then lets the responses arrive and be
            // handled before anything is printed.
            Activity home = Robolectric.buildActivity(launcherClass, launch).setup().get();
            settle(open);
            print(home);

            // A screen that the start opened (the first run), the way the system would show it.
            Intent next = shadowOf(home).getNextStartedActivity();
            // getNextStartedActivity takes the intent off Robolectric's list, so each started
            // screen is built once, and the loop ends at a screen that started nothing.
            while (next != null) {
                ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
                System.out.println();
                // getData prints null for an intent without a data URI.
                System.out.println("== opened by the start: " + next.getData() + " -> " + target.activityInfo.name);
                Activity opened = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), next).setup().get();
                settle(open);
                print(opened);
                next = shadowOf(opened).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper (and its clock, for layout and animations) until no request is open for a while. */
    static void settle(AtomicInteger open) throws Exception {
        // Allows 20 seconds in all. A round advances the looper clock by 50 ms and sleeps 10 ms of
        // real time so that network threads can post their answers. Twenty quiet rounds in a row
        // end the wait, about one second of looper time; any open request resets the streak to 0.
        // After the deadline the method goes on anyway.
        long deadline = System.nanoTime() + 20_000_000_000L;
        int quiet = 0;
        while (quiet < 20 && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            quiet = open.get() == 0 ? quiet + 1 : 0;
        }
        // A last 2 seconds of looper time lets layout and animations started by the answers
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static void print(Activity activity) {
        System.out.println("-- screen (" + activity.getClass().getSimpleName() + "): " + activity.getTitle());
        // The drawer is left out of the text dump and printed from its adapter instead, so every
        // item shows, including items off screen.
        View drawer = activity.findViewById(R.id.slide_panels_menu);
        printTexts(activity.getWindow().getDecorView(), drawer, "   ");
        if (drawer instanceof ListView) {
            System.out.println("-- drawer menu:");
            ListAdapter items = ((ListView) drawer).getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                // A null convertView inflates a fresh row; the cast assumes each row has the
                // slide_panels_menu_title TextView.
                View item = items.getView(i, null, (ListView) drawer);
                // Marks the item the drawer list has checked.
                String checked = ((ListView) drawer).isItemChecked(i) ? "  (gekozen)" : "";
                System.out.println("   " + ((TextView) item.findViewById(R.id.slide_panels_menu_title)).getText() + checked);
            }
        }
        // Prints each DialogFragment that shows as a dialog and has a view, from the fragment's
        // own view tree.
        if (activity instanceof FragmentActivity)
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                if (fragment instanceof DialogFragment && fragment.getView() != null && ((DialogFragment) fragment).getShowsDialog()) {
                    System.out.println("-- dialog:");
                    printTexts(fragment.getView(), null, "   ");
                }
        // A plain Dialog is printed only if it is the latest one, is showing, belongs to this
        // activity and is not the dialog of a DialogFragment, which the loop above has already
        // printed.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getOwnerActivity() == activity
                && !(activity instanceof FragmentActivity && isFragmentDialog((FragmentActivity) activity))) {
            System.out.println("-- dialog:");
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null, "   ");
        }
    }

    /**
     * Compares by identity each DialogFragment's dialog with Robolectric's latest dialog.
     */
    static boolean isFragmentDialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == ShadowDialog.getLatestDialog())
                return true;
        return false;
    }

    /** The texts of the views that show on the screen, in the order of the view tree. */
    static void printTexts(View view, View skip, String indent) {
        // The skipped view, views that are not shown and views with no visible area are left out
        // together with all their children.
        if (view == skip || !view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped; text is trimmed and every following line gets the indent
            // too.
            if (text != null && text.toString().trim().length() > 0)
                System.out.println(indent + text.toString().trim().replace("\n", "\n" + indent));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i), skip, indent);
    }
}
