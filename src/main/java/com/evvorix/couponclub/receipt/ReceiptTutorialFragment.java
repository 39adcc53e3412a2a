/*
 * Shows a three-step receipt-scanning tutorial. It has a pager of image pages with a dot
 * indicator, a header of title, subtitle and info text, and a button that either moves on or
 * closes. onCreateView builds one list of step descriptions, and three parts share it. The pager
 * adapter creates a page per entry, the page listener copies the settled entry's texts into the
 * header and relabels the button, and the click handler moves one page on or finishes the activity
 * on the last page. The list is filled after the adapter is attached, so a notify call is needed
 * to show the pages.
 */
package com.evvorix.couponclub.receipt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.CustomViewPager;
import com.evvorix.stdlib.GATrackedFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ReceiptTutorialFragment extends GATrackedFragment {
    protected static final String TAG = "ReceiptTutorialFragment";

    /**
     * One entry per tutorial page, in page order. Its size is the page count, and its last index
     * marks the final step for both the header listener and the close button.
     */
    protected ArrayList<StepFragmentDesc> mFragmentDescList;

    protected StepFragmentsAdapter mStepFragmentAdapter;
    protected CustomViewPager mViewPager;
    protected PageChangedListener mPageChangedListener;
    protected CirclePageIndicator mCirclePageIndicator;
    protected TextView mTitleTextView;
    protected TextView mSubTitleTextView;
    protected TextView mInfoTextView;
    protected Button mCloseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.receipt_tutorial_fragment, container, false);

        mFragmentDescList = new ArrayList<StepFragmentDesc>();

        mViewPager = (CustomViewPager) view.findViewById(R.id.receipt_tutorial_viewpager);
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.receipt_tutorial_page_indicator);
        mTitleTextView = (TextView) view.findViewById(R.id.receipt_tutorial_title);
        mSubTitleTextView = (TextView) view.findViewById(R.id.receipt_tutorial_subtitle);
        mInfoTextView = (TextView) view.findViewById(R.id.receipt_tutorial_info);
        mCloseButton = (Button) view.findViewById(R.id.receipt_tutorial_close_button);

        // The child fragment manager makes the step pages belong to this fragment, so they are
        // saved and removed with it.
        mStepFragmentAdapter = new StepFragmentsAdapter(getChildFragmentManager());
        mPageChangedListener = new PageChangedListener();

        mViewPager.setAdapter(mStepFragmentAdapter);
        mViewPager.setOnPageChangeListener(mPageChangedListener);
        mViewPager.setPagingEnabled(true);
        // setViewPager installs the indicator as the pager's own page listener, replacing the one
        // set above. The indicator passes each event on to the listener given on the next line,
        // which is how PageChangedListener keeps receiving them.
        mCirclePageIndicator.setViewPager(mViewPager);
        mCirclePageIndicator.setOnPageChangeListener(mPageChangedListener);

        // Step one has a subtitle and no info text, while steps two and three have info text and
        // no subtitle. The unused header view gets null, which a TextView shows as empty.
        mFragmentDescList.add(new StepFragmentDesc(ReceiptTutorialStepFragment.class, getString(R.string.scan_je_kassabon), getString(R.string.dit_moet_goed_op_je_fotos_staan), R.drawable.receipt_tutorial_step_1, null));
        mFragmentDescList.add(new StepFragmentDesc(ReceiptTutorialStepFragment.class, getString(R.string.scan_vanaf_de_bovenkant_van_je_kassabon), null, R.drawable.receipt_tutorial_step_2, getString(R.string.kun_je_de_kassabon_niet_in_een_keer_scannen)));
        mFragmentDescList.add(new StepFragmentDesc(ReceiptTutorialStepFragment.class, getString(R.string.meer_production_op_dezelde_bon), null, R.drawable.receipt_tutorial_step_3, getString(R.string.tik_op_dit_icoon)));

        // The adapter was attached while the list was still empty; this call makes the pager pick
        // up the three entries just added.
        mStepFragmentAdapter.notifyDataSetChanged();

        mTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mSubTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mCloseButton.setTypeface(FontUtil.LatoLight(getActivity()));

        mCloseButton.setOnClickListener(new OnCloseClickListener());

        return view;
    }

    /**
     * Puts the given texts into the three header views and attaches alpha animations to them.
     * PageChangedListener calls it each time a page settles, with that page's entry.
     */
    protected void updateInfoText(String title, String subtitle, String text) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);

        mTitleTextView.setAnimation(fadeOut);
        mSubTitleTextView.setAnimation(fadeOut);
        mInfoTextView.setAnimation(fadeOut);

        mTitleTextView.setText(title);
        mSubTitleTextView.setText(subtitle);
        mInfoTextView.setText(text);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeIn.setDuration(1000);

        mTitleTextView.setAnimation(fadeIn);
        mSubTitleTextView.setAnimation(fadeIn);
        mInfoTextView.setAnimation(fadeIn);
    }

    /**
     * Creates pages from mFragmentDescList by position. As a state adapter, it may drop pages far
     * from the current one and rebuild them later through getItem.
     */
    protected class StepFragmentsAdapter extends FragmentStatePagerAdapter {
        public StepFragmentsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = null;

            try {
                StepFragmentDesc fragmentDesc = mFragmentDescList.get(position);

                // Reflection needs an accessible no-argument constructor. If instantiation fails,
                // the error is logged and getItem returns null.
                f = (Fragment) fragmentDesc.fragmentClass.newInstance();

                // setImage runs here, before the page is added, so the step fragment already holds
                // its drawable id when it resumes.
                if (fragmentDesc.fragmentClass == ReceiptTutorialStepFragment.class) {
                    ((ReceiptTutorialStepFragment)f).setImage(fragmentDesc.image);
                }

            } catch (java.lang.InstantiationException e) {
                Log.e(TAG, "InstantiationException " + mFragmentDescList.get(position).toString() + " not found");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException " + mFragmentDescList.get(position).toString() + " not found");
            }

            return f;
        }

        @Override
        public int getCount() {
            return mFragmentDescList.size();
        }
    }

    /**
     * Keeps the header texts and the button label in step with the page the pager rests on.
     */
    protected class PageChangedListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While a drag runs, the header stays as it is; it changes once, when a page settles.
            if (positionOffsetPixels != 0) {
                return;
            }
            // Entries are looked up by the settled position, so every page position must index
            // into mFragmentDescList.
            String title = mFragmentDescList.get(position).title;
            String subTitle = mFragmentDescList.get(position).subTitle;
            String text = mFragmentDescList.get(position).text;

            updateInfoText(title, subTitle, text);

            // With three steps, settling on index 2 shows the scan label, and indices 0 and 1 show
            // the next label. The close handler uses the same last-index test.
            if (position == mFragmentDescList.size()-1) {
                mCloseButton.setText(getResources().getString(R.string.ok_scan_de_kassabon));
            } else {
                mCloseButton.setText(getResources().getString(R.string.volgende));
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    protected class OnCloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // For example, a click on page 1 of 3 smooth-scrolls to page 2, and that page's settle
            // relabels the button. A click on page 2 finishes the host activity.
            if (mViewPager.getCurrentItem() == mFragmentDescList.size()-1) {
                getActivity().finish();
            } else {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
            }
        }
    }

    /**
     * Describes one page: the fragment class to instantiate, the header texts, and a drawable
     * resource id for the page image. Any of the texts may be null.
     */
    public class StepFragmentDesc {
        /**
         * Must be a Fragment subclass with a no-argument constructor, because getItem instantiates
         * it reflectively and casts the result.
         */
        public Class<?> fragmentClass;
        public String title;
        public String subTitle;
        /**
         * A drawable resource id, handed to the page only when fragmentClass is
         * ReceiptTutorialStepFragment.
         */
        public int image;
        public String text;

        public StepFragmentDesc(Class<?> fragmentClass, String title, String subTitle, int image, String text) {
            this.fragmentClass = fragmentClass;
            this.title = title;
            this.subTitle = subTitle;
            this.image = image;
            this.text = text;
        }
    }
}
