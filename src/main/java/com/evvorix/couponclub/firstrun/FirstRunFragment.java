/*
 * Builds a five-page swipeable walkthrough. Each page is a FirstRunStepFragment created from a
 * StepFragmentDesc holding an image id and a caption. A ViewPager shows the pages and a
 * CirclePageIndicator draws the dots. The page listener swaps the caption below the pager and the
 * close button's label each time a page settles. The button steps one page forward, and on the
 * last page it finishes the host activity.
 */
package com.evvorix.couponclub.firstrun;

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

public class FirstRunFragment extends GATrackedFragment
{
    protected static final String TAG = "FirstRunFragment";

    /**
     * One entry per page; the adapter reads its count and contents from this list by index.
     */
    protected ArrayList<StepFragmentDesc> mFragmentDescList;

    protected CustomViewPager mViewPager;
    protected CirclePageIndicator mCirclePageIndicator;
    protected TextView mInfoTextView;
    protected Button mCloseButton;
    protected StageFragmentsAdapter mStageFragmentAdapter;
    protected PageChangedListener mPageChangedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.firstrun_fragment, container, false);

        // The list is rebuilt on every view creation, so a recreated view starts again from the
        // same five entries.
        mFragmentDescList = new ArrayList<StepFragmentDesc>();
        mViewPager = (CustomViewPager) view.findViewById(R.id.firstrun_viewpager);
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.firstrun_page_indicator);
        mInfoTextView = (TextView) view.findViewById(R.id.firstrun_info);
        mCloseButton = (Button) view.findViewById(R.id.firstrun_close_button);

        // The child fragment manager is used because the pages are fragments nested in this one.
        // FragmentStatePagerAdapter saves and recreates pages that scroll away; recreated pages
        // get their image from their own saved state, not from getItem.
        mStageFragmentAdapter = new StageFragmentsAdapter(getChildFragmentManager());
        mPageChangedListener = new PageChangedListener();

        mViewPager.setAdapter(mStageFragmentAdapter);
        mViewPager.setOnPageChangeListener(mPageChangedListener);
        mViewPager.setPagingEnabled(true);

        // The indicator's setViewPager makes itself the pager's page listener, replacing the one
        // set above. The listener is therefore attached again through the indicator, which
        // forwards the pager's events to it.
        mCirclePageIndicator.setViewPager(mViewPager);
        mCirclePageIndicator.setOnPageChangeListener(mPageChangedListener);

        // The order here is the page order. Entry 4, the last of the five, is the page where the
        // button finishes the activity.
        mFragmentDescList.add(new StepFragmentDesc(FirstRunStepFragment.class, R.drawable.firstrun_step1, getString(R.string.firstrun_1)));
        mFragmentDescList.add(new StepFragmentDesc(FirstRunStepFragment.class, R.drawable.firstrun_step2, getString(R.string.firstrun_2)));
        mFragmentDescList.add(new StepFragmentDesc(FirstRunStepFragment.class, R.drawable.firstrun_step3, getString(R.string.firstrun_3)));
        mFragmentDescList.add(new StepFragmentDesc(FirstRunStepFragment.class, R.drawable.firstrun_step4, getString(R.string.firstrun_4)));
        mFragmentDescList.add(new StepFragmentDesc(FirstRunStepFragment.class, R.drawable.firstrun_step5, getString(R.string.firstrun_5)));

        // The adapter was given to the pager while the list was still empty. The pager must be
        // told that the count went from 0 to 5.
        mStageFragmentAdapter.notifyDataSetChanged();

        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mCloseButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mCloseButton.setOnClickListener(new OnCloseClickListener());

        return view;
    }

    /**
     * Places the new caption and attaches 1000 ms alpha animations. It runs each time a page
     * settles, including the first page when it is laid out.
     */
    protected void updateInfoText(final String text)
    {
        Animation animOutAnimation = new AlphaAnimation(1f, 0f);
        animOutAnimation.setInterpolator(new AccelerateInterpolator());
        animOutAnimation.setDuration(1000);
        mInfoTextView.setAnimation(animOutAnimation);
        mInfoTextView.setText(text);

        Animation animInAnimation = new AlphaAnimation(0f, 1f);
        animInAnimation.setInterpolator(new DecelerateInterpolator());
        animOutAnimation.setStartOffset(1000);
        animInAnimation.setDuration(1000);
        mInfoTextView.setAnimation(animInAnimation);
    }

    protected class StageFragmentsAdapter extends FragmentStatePagerAdapter
    {
        public StageFragmentsAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

            try
            {
                StepFragmentDesc fragmentDesc = mFragmentDescList.get(position);
                fragment = (Fragment) fragmentDesc.fragmentClass.newInstance();

                // The class is compared exactly, so only FirstRunStepFragment itself, not a
                // subclass, gets its image set here.
                if (fragmentDesc.fragmentClass == FirstRunStepFragment.class)
                {
                    ((FirstRunStepFragment) fragment).setImage(fragmentDesc.image);
                }
            }
            catch (java.lang.InstantiationException e)
            {
                Log.e(TAG, "InstantiationException " + mFragmentDescList.get(position).toString() + " not found");
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                Log.e(TAG, "IllegalAccessException " + mFragmentDescList.get(position).toString() + " not found");
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            return mFragmentDescList.size();
        }
    }

    protected class PageChangedListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // Called repeatedly while the user drags; the text and button label change once, when
            // a page settles.
            if (positionOffsetPixels != 0)
            {
                return;
            }
            String text = mFragmentDescList.get(position).text;
            updateInfoText(text);

            // With five entries the last index is 4, so only page 4 gets the finishing label;
            // pages 0 to 3 get the other label.
            if(position == mFragmentDescList.size()-1)
            {
                mCloseButton.setText(getResources().getString(R.string.ja_ik_snap_het));
            }
            else
            {
                mCloseButton.setText(getResources().getString(R.string.volgende));
            }
        }

        @Override
        public void onPageSelected(int position)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    }

    protected class OnCloseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // On the last page the button closes the walkthrough. Otherwise it smooth-scrolls to
            // the next page, for example from 2 to 3. When that page settles, the caption and
            // label update through onPageScrolled.
            if(mViewPager.getCurrentItem() == mFragmentDescList.size()-1)
            {
                getActivity().finish();
            }
            else
            {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem()+1, true);
            }
        }
    }

    /**
     * Describes one page: the fragment class to create, a drawable resource id, and the caption
     * shown while the page is current.
     */
    public class StepFragmentDesc
    {
        public Class<?> fragmentClass;
        public int image;
        public String text;

        public StepFragmentDesc(Class<?> fragmentClass, int image, String text)
        {
            this.fragmentClass = fragmentClass;
            this.image = image;
            this.text = text;
        }
    }

}
