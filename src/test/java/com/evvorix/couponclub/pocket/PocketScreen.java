package com.evvorix.couponclub.pocket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.HomeActivity;
import com.evvorix.couponclub.HomeFragment;
import com.evvorix.couponclub.R;
import com.evvorix.stdlib.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import apistub.ApiServer;

/** The pocket and payout screens as a user sees them, and the stand-in they talk to. */
public class PocketScreen {

    /**
     * The stand-in with the shipped seed, where anna@example.org (no coupons, no payments) is
     * logged in already with the token "token-anna", as jan@example.org is with "token-jan".
     */
    public static ApiServer startStandIn() throws Exception {
        // The path is relative to the working directory the tests run in. The file itself is only
        // read; a temp copy is served.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/seed.json")), StandardCharsets.UTF_8));
        JSONArray accounts = seed.getJSONArray("accounts");
        // Gives anna the token that logIn("token-anna") stores.
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("userName").equals("anna@example.org"))
                accounts.getJSONObject(i).put("authToken", "token-anna");
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        Config config = Config.getInstance(RuntimeEnvironment.getApplication());
        int port = Uri.parse(String.format(config.API_URL(), config.API_VERSION())).getPort();
        return ApiServer.start(port, file.getPath());
    }

    /** Logged in with a seeded token; the walkthrough of the first start was seen. */
    public static void logIn(String token) {
        // commit writes synchronously, so the token is stored before any activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("SXAuthPrefs", Context.MODE_PRIVATE)
                .edit().putString("authtoken", token).commit();
        // Marks the home walkthrough as seen so its overlay does not cover the pocket.
        RuntimeEnvironment.getApplication().getSharedPreferences("firstRun", 0).edit().putBoolean("firstRunHome", true).commit();
    }

    /** Runs the main looper and its clock until condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        ApiStandIn.runClockUntil(condition);
        // Once the condition holds, runs the main-looper work that is then due, such as layout and
        // dialog transactions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The home screen, with its pocket loaded. */
    public static PocketFragment openHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The adapter is set only once the pocket has loaded.
        waitFor(() -> pocket(home) != null && pocket(home).mPocketListAdapter != null);
        return pocket(home);
    }

    /** The rows of the pocket's list that show, the first-run legend not counted. */
    public static List<View> rows(PocketFragment pocket) {
        ListView list = (ListView) pocket.getView().findViewById(R.id.pocket_listview);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getFirstVisiblePosition() + i < list.getCount() - list.getFooterViewsCount())
                rows.add(list.getChildAt(i));
        return rows;
    }

    /** The options buttons on a row (the overflow image views). */
    public static List<ImageView> optionsButtons(View row) {
        List<ImageView> buttons = new ArrayList<ImageView>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            View child = ((ViewGroup) row).getChildAt(i);
            // image() reads the drawable's resource id, so views without one are skipped first.
            if (child instanceof ImageView && ((ImageView) child).getDrawable() != null && image(child) == R.drawable.ic_menu_overflow)
                buttons.add((ImageView) child);
        }
        return buttons;
    }

    /** The drawable resource an image view shows. */
    public static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row's options button and then the menu item with this title. */
    public static void menu(View row, String title) throws Exception {
        // Uses the first options button; a row is expected to have exactly one.
        optionsButtons(row).get(0).performClick();
        // Lets the popup menu show before its list is read.
        waitFor(() -> true);
        ListView items = list(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(title))
                items.performItemClick(null, i, i);
        waitFor(() -> true);
    }

    static ListView list(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // Depth-first: returns the first ListView found below view, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (list(((ViewGroup) view).getChildAt(i)) != null)
                return list(((ViewGroup) view).getChildAt(i));
        return null;
    }

    /** The dialog on top, once it shows. */
    public static Fragment dialog(FragmentActivity activity) throws Exception {
        waitFor(() -> shown(activity) != null);
        return shown(activity);
    }

    static Fragment shown(FragmentActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Only a resumed dialog with a view counts as shown, so callers never read a half-built
        // one.
        return dialog != null && dialog.isResumed() && dialog.getView() != null ? dialog : null;
    }

    static PocketFragment pocket(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof HomeFragment)
                return (PocketFragment) fragment.getChildFragmentManager().findFragmentByTag("pocket");
        return null;
    }

    /** The text of a view, with the euro formatter's no-break space as a plain space. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    /** The texts of the shown views below view, one a line. */
    public static String texts(View view) {
        // Hidden views and everything below them add nothing.
        if (!view.isShown())
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().replace('\u00a0', ' ') + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
