/*
 * Shows the coupons of one group through a CouponListFragment, with a sliding-up pocket panel that
 * hosts a PocketFragment. The group comes from saved state or the "group" intent extra, and its id
 * is passed to the list fragment. Each resume checks login: logged-in users can slide the panel,
 * while logged-out users get a login dialog when they tap the pocket. The slide listener is
 * attached in onResume and removed in onPause. When the panel collapses and the pocket reports a
 * change, the coupon list reloads.
 */
package com.evvorix.couponclub.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.account.Account;
import com.evvorix.couponclub.account.CreateAccountActivity;
import com.evvorix.couponclub.pocket.PocketFragment;
import com.evvorix.couponclub.pocket.SlidingUpPanelLayout;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedActivity;
import com.evvorix.stdlib.Utils;

public class CouponGroupActivity extends GATrackedActivity {
    // Constants //
    private static final String TAG = CouponGroupActivity.class.getSimpleName();

    // Variables //
    private GroupModel mGroup;

    // Layout //
    protected CouponListFragment mCouponListFragment;

    protected SlidingUpPanelLayout mSlidingUpPanel;
    protected RelativeLayout mPocket;
    protected PocketFragment mPocketFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bind view //
        setContentView(R.layout.coupon_group_activity);

        ////////////////////// Get group //////////////////////
        if (savedInstanceState!=null && savedInstanceState.containsKey("group")) {
            mGroup = savedInstanceState.getParcelable("group");
        } else if (getIntent().hasExtra("group")) {
            mGroup = getIntent().getParcelableExtra("group");
        } else {
            Log.e(TAG, "no group set");
        }

        ////////////////////// Set actionbar //////////////////////
        updateActionBar();

        ////////////////////// Set coupon list fragment //////////////////////
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        mCouponListFragment = new CouponListFragment();
        // Passes the mode string "group", the same value as CouponModel.Group.GROUP, with the
        // group id set just below.
        mCouponListFragment.setGroup("group");
        mCouponListFragment.setGroupId(mGroup.id);
        mCouponListFragment.setShowSearchButton(false);

        // replace runs on every onCreate, so each recreation builds a fresh list fragment with the
        // current group.
        fragmentTransaction.replace(R.id.fragment, mCouponListFragment).commit();

        ////////////////////// Sliding panel //////////////////////
        mSlidingUpPanel = (SlidingUpPanelLayout)findViewById(R.id.coupon_detail_slidingpanel);

        mPocket = (RelativeLayout)findViewById(R.id.pocket);
        // The lookup by tag reuses a pocket fragment restored after recreation, so a second one is
        // not added on top of it.
        mPocketFragment = (PocketFragment)getSupportFragmentManager().findFragmentByTag("pocket");
        if(mPocketFragment == null) {
            mPocketFragment = new PocketFragment();

            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.pocket, mPocketFragment, "pocket").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so returning from CreateAccountActivity after logging in
        // enables sliding.
        if(Account.isLoggedIn(this)) {
            // Enable sliding when logged in
            mSlidingUpPanel.setSlidingEnabled(true);
            mSlidingUpPanel.setDragView(mSlidingUpPanel.getDragView());
        }
        else {
            // Disable sliding when logged out
            mSlidingUpPanel.setSlidingEnabled(false);
            mPocket.setOnClickListener(new LoginClickListener());
        }
        // Paired with onPause, which clears the listener so no panel callbacks arrive while
        // paused.
        mSlidingUpPanel.setPanelSlideListener(new SlideListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        mSlidingUpPanel.setPanelSlideListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("group", mGroup);
    }

    ////////////////////// Update methods //////////////////////

    protected void updateActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Set font
        if(mGroup.name.length() != 0) {
            SpannableString s = new SpannableString(mGroup.name);
            s.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(this)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }
    }

    ////////////////////// Other methods //////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded pocket, and only a second press leaves the activity.
        if(mSlidingUpPanel.isPanelExpanded()) {
            mSlidingUpPanel.collapsePanel();
        }
        else {
            super.onBackPressed();
        }
    }

    ////////////////////// Sub classes //////////////////////

    protected class SlideListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Set image open
            if(mPocketFragment != null) {
                // Any slide movement shows the open icon; onPanelExpanded switches it to the close
                // icon once the panel is fully open.
                ImageView image = (ImageView)mPocket.findViewById(R.id.pocket_header_image);
                image.setImageResource(R.drawable.ic_pocket_open);
            }
        }

        @Override
        public void onPanelExpanded(View panel) {
            if(mPocketFragment != null) {
                // Set image close
                ImageView image = (ImageView)mPocket.findViewById(R.id.pocket_header_image);
                // Each full expansion shows the close icon and reloads the pocket contents.
                image.setImageResource(R.drawable.ic_pocket_close);

                // Reload pocket
                mPocketFragment.reload();
            }

            // Analytics
            Utils.createGAEventButtonPress(CouponGroupActivity.this, "open_pocket");
        }

        @Override
        public void onPanelCollapsed(View panel) {
            if(mPocketFragment != null) {
                // Set image open
                ImageView image = (ImageView)mPocket.findViewById(R.id.pocket_header_image);
                image.setImageResource(R.drawable.ic_pocket_open);

                // The list reloads only when the pocket marks itself dirty, and the flag is
                // cleared so the next collapse does not reload again.
                if(mPocketFragment.getIsDirty()) {
                    // Reload coupon list
                    mCouponListFragment.loadData();
                    mPocketFragment.setIsDirty(false);
                }
            }
        }
    }

    protected class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // OK dismisses the dialog and opens CreateAccountActivity with finishOnLogin set to
            // true, while Cancel only dismisses it.
            final CustomDialog dialog = new CustomDialog();
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    Intent intent = new Intent(CouponGroupActivity.this, CreateAccountActivity.class);
                    intent.putExtra("finishOnLogin", true);
                    startActivity(intent);
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.jouw_pocket_zien));
            dialog.setMessage(getResources().getString(R.string.meld_je_dan_aan_of_log_in_dan_kunnen_we_je_de_juiste_pocket_laten_zien));
            dialog.setOkButton(getResources().getString(R.string.ga_door));
            dialog.setCancelButton(getResources().getString(R.string.annuleer));
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }
}
