/*
 * Maps the slide-panel menu item ids to the fragment classes that the SlidePanels base shows. It
 * also passes activity results on to every fragment in the support fragment manager, so fragments
 * that started activities receive their results.
 */
package com.evvorix.couponclub;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.evvorix.couponclub.account.Account;
import com.evvorix.couponclub.account.AccountFragment;
import com.evvorix.couponclub.account.CreateAccountStep1Fragment;
import com.evvorix.couponclub.customerservices.AboutFragment;
import com.evvorix.couponclub.customerservices.FAQFragment;
import com.evvorix.couponclub.customerservices.PrivacyPolicyFragment;
import com.evvorix.couponclub.payout.PayoutOverviewFragment;
import com.evvorix.stdlib.SlidePanels;

import java.util.List;

public class HomeActivity extends SlidePanels {

    @Override
    protected Class<?> getFragmentClassById(String fragmentId) {
        Class<?> fragmentClass;

        if (fragmentId.equals("menu_item_logo") || fragmentId.equals("menu_item_coupons")) {
            fragmentClass = HomeFragment.class;
        } else if (fragmentId.equals("menu_item_create")) {
            fragmentClass = CreateAccountStep1Fragment.class;
        } else if (fragmentId.equals("menu_item_account")) {
            fragmentClass = AccountFragment.class;
        } else if (fragmentId.equals("menu_item_uitbetaald")) {
            // The payout item depends on the login state at the moment of the call: logged-out
            // users get the first account-creation step instead.
            fragmentClass = Account.isLoggedIn(this) ? PayoutOverviewFragment.class : CreateAccountStep1Fragment.class;
        } else if (fragmentId.equals("menu_item_about")) {
            fragmentClass = AboutFragment.class;
        } else if (fragmentId.equals("menu_item_faq")) {
            fragmentClass = FAQFragment.class;
        } else if (fragmentId.equals("menu_item_privacypolicy")) {
            fragmentClass = PrivacyPolicyFragment.class;
        } else if (fragmentId.equals("menu_item_rate")) {
            // The rate item formats the market URL resource with this package name, opens it as a
            // view intent in another activity, and still returns the home fragment class.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(R.string.mg_version_check_market_url), getPackageName()))));
            fragmentClass = HomeFragment.class;
        } else {
            // An unknown id yields a plain Fragment, which shows nothing, and is logged under the
            // "SlidePanels" tag.
            fragmentClass = Fragment.class;
            Log.d("SlidePanels", "Fragment: " + fragmentId + " not found");
        }

        return fragmentClass;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // A null entry in the list, or a NullPointerException thrown inside one fragment's
        // handler, is caught, so the remaining fragments still get the result.
        for(Fragment frag : fragments) {
            try {
                frag.onActivityResult(requestCode, resultCode, data);
            }
            catch(NullPointerException e) {}
        }
    }

    protected boolean debugMode() {
        // Returns false in this build, because BuildConfig.DEBUG parses "false".
        return BuildConfig.DEBUG;
    }
}
