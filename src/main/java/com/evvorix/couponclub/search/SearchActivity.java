/*
 * Hosts a two-tab search screen: a ViewPager whose pages come from mFragmentDescList, with
 * RetailerFragment first and CategoryFragment second, and a CustomTabPageIndicator bound to that
 * pager. StageFragmentsAdapter reads the description list for the page count, the tab titles and
 * the fragment class to instantiate, so the list must be filled before the adapter is attached.
 * When PageChangeHandler is told of a page change, it reapplies tab fonts through
 * Utils.changeFonts. The close menu item finishes the activity.
 */
package com.evvorix.couponclub.search;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.CustomTabPageIndicator;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedActivity;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class SearchActivity extends GATrackedActivity
{

    public static final String TAG = SearchActivity.class.getSimpleName();

    protected ViewPager mViewPager;
    protected CustomTabPageIndicator mTabPageIndicator;
    protected StageFragmentsAdapter mStageFragmentAdapter;
    protected ArrayList<FragmentDesc> mFragmentDescList;

    /**
     * Pairs a fragment class with the string resource for its tab title. StageFragmentsAdapter
     * instantiates the class with newInstance, so it needs an accessible no-argument constructor.
     */
    public static class FragmentDesc
    {
        public Class<?> fragmentClass;
        public int tabMenuNameStringId;

        public FragmentDesc(Class<?> fragmentClass, @StringRes int tabMenuName)
        {
            this.fragmentClass = fragmentClass;
            this.tabMenuNameStringId = tabMenuName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);

        // List order is tab order: index 0 is the retailers tab and index 1 the category tab.
        mFragmentDescList = new ArrayList<>();

        mFragmentDescList.add(new FragmentDesc(RetailerFragment.class, R.string.search_tab_title_retailers));
        mFragmentDescList.add(new FragmentDesc(CategoryFragment.class, R.string.search_tab_title_category));

        mViewPager = (ViewPager) findViewById(R.id.search_view_pager);
        mStageFragmentAdapter = new StageFragmentsAdapter(getSupportFragmentManager());
        // The adapter is attached only after the list is filled, because getCount returns the
        // list's size.
        mViewPager.setAdapter(mStageFragmentAdapter);

        mTabPageIndicator = (CustomTabPageIndicator) findViewById(R.id.search_tab_page_indicator);
        mTabPageIndicator.setViewPager(mViewPager);
        mTabPageIndicator.setOnPageChangeListener(new PageChangeHandler());

        updateActionBar();
    }

    /**
     * Sets the action bar title to the search_activity_label string, with a CustomTypefaceSpan
     * carrying FontUtil.LatoLight from 0 to the title's length so every character uses that face.
     * The theme must supply an action bar, since the result of getSupportActionBar is used without
     * a check.
     */
    protected void updateActionBar()
    {
        // Action bar design
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(false);

        SpannableString actionBarTitle = new SpannableString(getResources().getString(R.string.search_activity_label));
        actionBarTitle.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(this)),
                0, actionBarTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(actionBarTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // The seach_close item ends the activity and reports the event as handled; every other id
        // is passed to the superclass.
        switch (item.getItemId())
        {
            case R.id.seach_close:
                finish();
                result = true;

              break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    protected class PageChangeHandler extends ViewPager.SimpleOnPageChangeListener
    {
        /**
         * Per-handler flag so the font pass in onPageScrolled runs only on the first scroll
         * callback; later page changes go through onPageSelected.
         */
        boolean mFirstItem = true;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            if (mFirstItem)
            {
                Utils.changeFonts(mTabPageIndicator, FontUtil.LatoLight(SearchActivity.this), position, FontUtil.LatoLight(SearchActivity.this));
                mFirstItem = false;
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            Utils.changeFonts(mTabPageIndicator, FontUtil.LatoLight(SearchActivity.this), position, FontUtil.LatoLight(SearchActivity.this));
            super.onPageSelected(position);
        }
    }

    protected class StageFragmentsAdapter extends FragmentStatePagerAdapter
    {

        public StageFragmentsAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Creates the page's fragment from its FragmentDesc via newInstance, then reapplies fonts
         * to the indicator with position 0. If instantiation throws, the exception is logged and
         * null is returned.
         */
        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment = null;

            try
            {
                FragmentDesc fragmentDesc = mFragmentDescList.get(position);
                fragment = (Fragment) fragmentDesc.fragmentClass.newInstance();

                Utils.changeFonts(mTabPageIndicator, FontUtil.LatoLight(SearchActivity.this), 0, FontUtil.LatoLight(SearchActivity.this));
            }
            catch (InstantiationException e)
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

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Looks the title up from resources on each call rather than caching it.
            return getResources().getString(mFragmentDescList.get(position).tabMenuNameStringId);
        }

    }
}
