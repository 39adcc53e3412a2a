package com.evvorix.couponclub.account;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.stdlib.ConfigParser;

import java.util.concurrent.Callable;

/** What a user does on the account screens: tap a field and type, tap, read the dialog. */
class Screen {

    /** Runs the main looper and its clock (the login delay is a posted runnable) until condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The clock runs first because the awaited state may hang on a delayed runnable, such as
        // the login delay.
        ApiStandIn.runClockUntil(condition);
        // Idling afterwards runs what was posted to the main looper by the time the condition
        // held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a field of a dialog. */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Taps the field, which takes the focus (Robolectric's getCurrentFocus answers what it is told), and types. */
    static void type(FragmentActivity activity, int id, String text) {
        TextView field = (TextView) activity.findViewById(id);
        field.requestFocus();
        // Without this, getCurrentFocus would not name the field that requestFocus gave the focus
        // to.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Picks an item of the drawer menu. */
    static void drawer(FragmentActivity home, String itemId) {
        ListView menu = (ListView) home.findViewById(R.id.slide_panels_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((ConfigParser.MenuItem) menu.getAdapter().getItem(i)).id.equals(itemId)) {
                // The row's view is built fresh from the adapter, so the click does not depend on
                // the row being on screen.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, 0);
                // Idling lets the menu's reaction, such as a fragment switch, happen before the
                // caller looks.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // A menu without the item fails the test here, not at some later, less telling step.
        throw new AssertionError("no " + itemId + " in the menu");
    }

    static void click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, once it shows. */
    static Fragment dialog(final FragmentActivity activity) throws Exception {
        // The lookup runs twice: once as the wait's condition, once to return the fragment that
        // satisfied it.
        waitFor(() -> shown(activity) != null);
        return shown(activity);
    }

    static Fragment shown(FragmentActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // A dialog that is added but not yet resumed, or has no view, counts as not shown, so
        // callers can always read its views.
        return dialog != null && dialog.isResumed() && dialog.getView() != null ? dialog : null;
    }

    static String text(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** The message of the CustomDialog on top. */
    static String message(FragmentActivity activity) throws Exception {
        return text(dialog(activity), R.id.custom_dialog_message);
    }

    static void tap(Fragment dialog, int id) {
        dialog.getView().findViewById(id).performClick();
        // Idling runs what the tap posted, such as the dismissal or the next screen's start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok(FragmentActivity activity) throws Exception {
        tap(dialog(activity), R.id.custom_dialog_ok_button);
    }
}
