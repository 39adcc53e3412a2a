package com.evvorix.couponclub.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvorix.couponclub.person.PersonController;
import com.evvorix.stdlib.MGPushMessaging;
import com.evvorix.stdlib.SXAuth;

/**
 * The app's account over SXAuth's token store: the same statics, plus the flag for an account
 * that was created but is not activated yet, and the push link at login and logout.
 */
public class Account extends SXAuth {

    /**
     * This one preferences file holds the inactive flag and the pendingEmail and pendingIBAN keys
     * that logout removes.
     */
    private static final String PREFS_NAME = "account";
    private static final String PREFS_KEY_INACTIVE_ACCOUNT = "inactiveAccount";

    public Account(Context context) {
        super(context);
    }

    /**
     * Links this device's push token to the account that just logged in. It does not call super,
     * because a fresh Account has no login listener to tell.
     */
    @Override
    protected void onLoginComplete() {
        MGPushMessaging.registerAccount(mContext);
    }

    /**
     * Unlinks push while the token is still there, then removes the token, the cached person and
     * the pending e-mail and IBAN changes, so the next user sees none of them.
     */
    public static void logout(Context context) {
        MGPushMessaging.unregisterAccount(context);
        SXAuth.logout(context);
        new PersonController(context).clearData();
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove("pendingEmail");
        editor.remove("pendingIBAN");
        // commit writes the change before returning, so nothing pending is left when the next user
        // logs in.
        editor.commit();
    }

    public static void setInactiveAccount(boolean inactive, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(PREFS_KEY_INACTIVE_ACCOUNT, inactive);
        editor.commit();
    }

    /**
     * Defaults to false, so an account counts as inactive only after an explicit
     * setInactiveAccount(true).
     */
    public static boolean getInactiveAccount(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_KEY_INACTIVE_ACCOUNT, false);
    }
}
