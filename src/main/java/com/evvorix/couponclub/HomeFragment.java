/*
 * Builds the coupons home screen: a swipeable tab pager of three coupon lists and a bottom pocket
 * panel. The descriptor list drives the pager adapter, so it is filled before the adapter and tab
 * indicator are notified, and its order fixes the tab positions that setFilterFragmentActive
 * relies on. onResume uses the login state to decide whether the pocket slides open or shows a
 * login dialog instead. That dialog starts account creation with request code 1, and a successful
 * result brings a confirmation dialog through onActivityResult. View creation also launches a
 * first-run link once per stored flag and starts a retailer load when none are cached.
 */
package com.evvorix.couponclub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.account.Account;
import com.evvorix.couponclub.account.CreateAccountActivity;
import com.evvorix.couponclub.coupon.CouponListFragment;
import com.evvorix.couponclub.pocket.PocketFragment;
import com.evvorix.couponclub.pocket.SlidingUpPanelLayout;
import com.evvorix.couponclub.retailer.RetailerController;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.CustomTabPageIndicator;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.CustomViewPager;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class HomeFragment extends GATrackedFragment {
    protected static final String TAG = "HomeFragment";

    protected CustomViewPager mViewPager;
    protected SlidingUpPanelLayout mSlidingUpPanel;
    protected StageFragmentsAdapter mStageFragmentAdapter;
    protected CustomTabPageIndicator mTabPageIndicator;
    protected FrameLayout mFeedbackView;
    protected TextView mFeedbackLabel;
    protected RelativeLayout mPocket;
    protected PocketFragment mPocketFragment;
    /**
     * Set true in every onResume and cleared by the first onPageScrolled call after it, so the tab
     * fonts are reapplied once per resume.
     */
    protected Boolean mFirstItem = false;

    /**
     * Created only when no retailers are cached, and kept here as a field reference.
     */
    protected RetailerController mRetailerController;

    /**
     * The index in this list is the pager position and selects the tab title; the list is rebuilt
     * on each onCreateView.
     */
    protected ArrayList<CouponFragmentDesc> mFragmentDescList;

    /**
     * Describes one tab: the class to instantiate, the tab title, and the group string handed to
     * the coupon list.
     */
    public class CouponFragmentDesc {
        public Class<?> fragmentClass;
        public String tabMenuName;
        public String group;

        public CouponFragmentDesc(Class<?> fragmentClass, String tabMenuName, String group) {
            this.fragmentClass = fragmentClass;
            this.tabMenuName = tabMenuName;
            this.group = group;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);

        mFragmentDescList = new ArrayList<CouponFragmentDesc>();

        SpannableString title = new SpannableString(getString(R.string.coupons));
        // The span covers the whole title, so all of it uses Lato Light; the cast requires the
        // host to be an AppCompatActivity.
        title.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);

        mViewPager = (CustomViewPager)view.findViewById(R.id.home_viewpager);

        // The child fragment manager nests the page fragments under this fragment. The adapter is
        // attached while the list is still empty, so it reports zero pages until the notify calls
        // below.
        mStageFragmentAdapter = new StageFragmentsAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mStageFragmentAdapter);

        mTabPageIndicator = (CustomTabPageIndicator)view.findViewById(R.id.home_tab_page_indicator);
        mTabPageIndicator.setViewPager(mViewPager);
        // Page changes reach PageChangeHandler through the indicator, which is where the tab fonts
        // are kept in Lato.
        mTabPageIndicator.setOnPageChangeListener(new PageChangeHandler());
        mPocket = (RelativeLayout)view.findViewById(R.id.pocket);
        mSlidingUpPanel = (SlidingUpPanelLayout) view.findViewById(R.id.home_slidingpanel);
        mSlidingUpPanel.setPanelSlideListener(new SlideListener());

        mViewPager.setPagingEnabled(true);
        mTabPageIndicator.setPagingEnabled(true);

        // Fill the fragment list
        mFragmentDescList.add(new CouponFragmentDesc(CouponListFragment.class, getResources().getString(R.string.alles), "all"));

        // Together with the add above, the positions are 0 for group "all", 1 for "new" and 2 for
        // "filter"; setFilterFragmentActive depends on index 2.
        mFragmentDescList.add(new CouponFragmentDesc(CouponListFragment.class, getResources().getString(R.string.nieuw), "new"));
        mFragmentDescList.add(new CouponFragmentDesc(CouponListFragment.class, getResources().getString(R.string.jouw_selectie), "filter"));

        // Both the adapter and the indicator must be notified, or the pager keeps its zero count
        // and the indicator shows no tabs.
        mStageFragmentAdapter.notifyDataSetChanged();
        mTabPageIndicator.notifyDataSetChanged();

        // See if this is our first run
        SharedPreferences settings = getActivity().getSharedPreferences("firstRun", Context.MODE_PRIVATE);
        // The flag defaults to false, so the first-run link opens only while it is unset; commit()
        // writes the flag synchronously right after the activity is started.
        Boolean firstRunShown = settings.getBoolean("firstRunHome", false);
        if (!firstRunShown) {
            // The URI is Config's URL scheme followed by "://firstrun", sent as a view intent.
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Config.getInstance(getActivity()).URL_SCHEME() + "://firstrun")));
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstRunHome", true);
            editor.commit();
        }

        mFeedbackView = (FrameLayout)view.findViewById(R.id.home_feedback_view);
        mFeedbackLabel = (TextView)view.findViewById(R.id.home_feedback_label);

        // Load the pocket
        mPocketFragment = (PocketFragment)getChildFragmentManager().findFragmentByTag("pocket");
        // Looking up the "pocket" tag first avoids adding a second PocketFragment when the child
        // manager already holds one, as after the view is recreated.
        if(mPocketFragment == null) {
            mPocketFragment = new PocketFragment();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.pocket, mPocketFragment, "pocket").commit();
        }

        // If the retailers list isn't there yet we'll fetch it here
        if(RetailerController.getRetailers(getActivity()).size() == 0) {
            // Loading starts only when the cached retailer list is empty; both callbacks are
            // empty, so the outcome is not handled here.
            mRetailerController = new RetailerController(getActivity());

            mRetailerController.loadRetailers(new RetailerController.LoadListInterface() {
                @Override
                public void onLoaded() {
                }

                @Override
                public void onFailed(String errorString) {
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        mFirstItem = true;

        // The login state is checked on every resume, so logging in elsewhere enables the panel
        // once the user returns here. Logged-in users drag the pocket open, and the tap handler is
        // removed.
        if(Account.isLoggedIn(getActivity())) {
            mPocket.setOnClickListener(null);
            mSlidingUpPanel.setSlidingEnabled(true);
             mSlidingUpPanel.setDragView(mSlidingUpPanel.getDragView());
        }
        else {
            // Sliding is turned off, so the panel stays collapsed for logged-out users.
            mSlidingUpPanel.setSlidingEnabled(false);
            // For logged-out users, tapping the pocket prompts a login.
            mPocket.setOnClickListener(new LoginClickListener());
        }

        // The feedback banner shows only while the account is flagged inactive.
        if(Account.getInactiveAccount(getActivity())) {
            mFeedbackView.setVisibility(View.VISIBLE);
            mFeedbackLabel.setTypeface(FontUtil.LatoLight(getActivity()));
        }
        else {
            mFeedbackView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the account-creation launch in LoginClickListener, and only
        // RESULT_OK shows the dialog. The dialog has no cancel title, so only its OK button shows,
        // and that button dismisses it.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(getResources().getString(R.string.nu_je_bent_ingelogd_laten_we_je_de_coupons_zien_die_je_nog_kunt_verzilveren_al_verzilverde_coupons_vind_je_niet_meer_in_dit_overzicht));
            dialog.setTitle(getResources().getString(R.string.beschikbare_coupons));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    public void setFilterFragmentActive() {
        // The size check keeps index 2 in range; with the three tabs built in onCreateView, it
        // selects the "filter" tab.
        if (mFragmentDescList.size() > 2) {
            mViewPager.setCurrentItem(2);
        }
    }

    @Override
    public boolean onBackPressed() {

        boolean handled = false;

        // Returns true only when an expanded panel was collapsed, which consumes the back press;
        // otherwise false leaves the press to the caller.
        if (mSlidingUpPanel.isPanelExpanded()) {
            mSlidingUpPanel.collapsePanel();
            handled = true;
        }

        return handled;
    }

    protected class StageFragmentsAdapter extends FragmentStatePagerAdapter {
        public StageFragmentsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            try {
                CouponFragmentDesc fragmentDesc = mFragmentDescList.get(position);
                // newInstance() needs a public no-argument constructor; on failure the catches log
                // the error and getItem returns null.
                fragment = (Fragment)fragmentDesc.fragmentClass.newInstance();

                // The group is set only when the stored class equals the class LinkingFactory
                // resolves for CouponListFragment; the descriptors store CouponListFragment.class
                // itself.
                if (fragmentDesc.fragmentClass == LinkingFactory.getFragmentClass(getActivity(), CouponListFragment.class)) {
                    ((CouponListFragment)fragment).setGroup(fragmentDesc.group);
                }

                // Set all tabpage indicator fonts to our Lato font
                Utils.changeFonts(mTabPageIndicator, FontUtil.LatoLight(getActivity()), 0, FontUtil.LatoLight(getActivity()));
            } catch (java.lang.InstantiationException e) {
                Log.e(TAG, "InstantiationException " + mFragmentDescList.get(position).toString() + " not found");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException " + mFragmentDescList.get(position).toString() + " not found");
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Returns zero until the descriptor list is filled in onCreateView.
            return mFragmentDescList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentDescList.get(position).tabMenuName;
        }
    }


    protected class SlideListener implements SlidingUpPanelLayout.PanelSlideListener {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Every slide step sets the open icon, whichever direction the panel moves.
            if (mPocketFragment != null) {
                //slide animation opening
                final ImageView image = (ImageView)mPocket.findViewById(R.id.pocket_header_image);
                image.setImageResource(R.drawable.ic_pocket_open);
            }
        }

        @Override
        public void onPanelAnchored(View panel) {
        }

        @Override
        public void onPanelCollapsed(View panel) {
            // A collapsed panel shows the same open icon as during sliding.
            if (mPocketFragment != null) {
                if (mPocket != null) {
                    final ImageView image = (ImageView)mPocket.findViewById(R.id.pocket_header_image);
                    image.setImageResource(R.drawable.ic_pocket_open);
                }
            }
        }

        @Override
        public void onPanelExpanded(View panel) {
            // Expanding swaps in the close icon and reloads the pocket contents; the analytics
            // event below is sent even when no pocket fragment exists.
            if (mPocketFragment != null) {
                if (mPocket != null) {
                    final ImageView image = (ImageView)mPocket.findViewById(R.id.pocket_header_image);
                    image.setImageResource(R.drawable.ic_pocket_close);
                }
                mPocketFragment.reload();
            }

            Utils.createGAEventButtonPress(getActivity(), "open_pocket");
        }

        @Override
        public void onPanelHidden(View panel) {
            //invisible
        }
    }

    protected class PageChangeHandler extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Only the first scroll after onResume reapplies the fonts, using the current
            // position.
            if (mFirstItem) {
                // Change fonts for all tab labels to Lato
                Utils.changeFonts(mTabPageIndicator, FontUtil.LatoLight(getActivity()), position, FontUtil.LatoLight(getActivity()));
                mFirstItem = false;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Change fonts for all tab labels to Lato
            Utils.changeFonts(mTabPageIndicator, FontUtil.LatoLight(getActivity()), position, FontUtil.LatoLight(getActivity()));
            super.onPageSelected(position);
        }
    }

    /**
     * Asks a logged-out user to log in: OK dismisses the dialog and starts CreateAccountActivity
     * with finishOnLogin set and request code 1, while Cancel only dismisses it.
     */
    protected class LoginClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            final CustomDialog dialog = new CustomDialog();
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                    Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
                    intent.putExtra("finishOnLogin", true);
                    // The result comes back to onActivityResult above, which checks for this
                    // request code.
                    startActivityForResult(intent, 1);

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
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }
}
