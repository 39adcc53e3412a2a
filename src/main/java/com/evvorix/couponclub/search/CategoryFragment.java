/*
 * Shows the coupon categories as a checkable list and records which ones the user picks for
 * searching. CategoryController loads the categories asynchronously on every onStart, and the list
 * stays empty until they arrive. Each tap toggles the category's id in the controller's selected
 * set, redraws that row's check icon and marks the fragment dirty. onPause then persists the
 * selection through storeSelectedCategories, but only when something changed.
 */
package com.evvorix.couponclub.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.category.CategoryController;
import com.evvorix.couponclub.category.CategoryModel;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class CategoryFragment extends GATrackedFragment implements AdapterView.OnItemClickListener
{
	@SuppressWarnings("unused")
	private static final String TAG = CategoryFragment.class.getSimpleName();

	private ListView mListView;
	private CategoryAdapter mAdapter;

	private ArrayList<CategoryModel> mCategories;
	private CategoryController mCategoryController;

	/**
	 * True once a row has been tapped since the last save or start; reset after storing in onPause
	 * and again in onStart.
	 */
	private boolean mIsDirty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.search_category_fragment, container, false);

		mListView = (ListView) view.findViewById(R.id.search_category_list_view);
		mAdapter = new CategoryAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mCategoryController = new CategoryController(getActivity());

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		mCategoryController.loadCategories(new CategoryController.LoadListInterface()
		{
			public void onLoaded(ArrayList<CategoryModel> categories)
			{
				mCategories = categories;
				mAdapter.notifyDataSetChanged();
			}
			
			public void onFailed(String errorString) 
			{
				Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
			}
		});

		// Any change from an earlier visit was already stored by the onPause that precedes every
		// stop, so a fresh start begins clean.
		mIsDirty = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Paired with the load started in onStart.
		mCategoryController.stop();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) 
        {
        	// Sends the screen view each time the fragment is reported visible to the user, not on
        	// resume.
        	Utils.createGAScreenView(getActivity(), "search_filter_category");
        }
    }

	@Override
	public void onPause()
	{
		super.onPause();

		// save selected categories
		if (mIsDirty)
		{
			CategoryController.storeSelectedCategories(getActivity());

			mIsDirty = false;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mIsDirty = true;

		// Clicks only reach here after onLoaded has filled mCategories, because the adapter
		// reports zero rows before that.
		CategoryModel category = mCategories.get(position);

		ArrayList<String> categoriesIds = CategoryController.getSelectedCategoriesIds(getActivity());
		// The selected state is read from CategoryController rather than from the row, so the tap
		// toggles whatever the controller currently holds.
		if (categoriesIds.contains(category.id))
		{
			CategoryController.removeSelectedCategory(getActivity(), category.id);

			// Updates only the tapped row directly, without calling notifyDataSetChanged.
			updateCategoryItemSelected(view, false);
		}
		else
		{
			CategoryController.addSelectedCategory(getActivity(), category.id);
			updateCategoryItemSelected(view, true);
		}
	}

	protected void updateCategoryItemSelected(View view, boolean isSelected)
	{
		// Expects a row built by CategoryAdapter.getView, which tags each row with its ViewHolder.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (isSelected)
		{
			holder.selectedImageView.setImageResource(R.drawable.ic_search_select);
		}
		else
		{
			holder.selectedImageView.setImageResource(R.drawable.ic_search_unselect);
		}
	}

	protected class CategoryAdapter extends BaseAdapter
	{
		public int getCount()
		{
			// A null list means the load has not finished yet, and it shows as an empty list.
			return (mCategories == null) ? 0 : mCategories.size();
		}

		public Object getItem(int position)
		{
			return mCategories.get(position);
		}

		public long getItemId(int position)
		{
			// Row ids are positions, so they shift if the category list is replaced.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			CategoryModel category = mCategories.get(position);

			View view = convertView;
			ViewHolder holder;

			if (view == null)
			{
				holder = new ViewHolder();
				view = LayoutInflater.from(getActivity()).inflate(R.layout.search_category_item, parent, false);

				holder.title = (TextView) view.findViewById(R.id.search_category_item_title);
				holder.title.setTypeface(FontUtil.Lato(getActivity()));
				holder.nrCouponText = (TextView) view.findViewById(R.id.search_category_item_nr_coupons_text);
				holder.nrCouponText.setTypeface(FontUtil.LatoLight(getActivity()));
				holder.selectedImageView = (ImageView) view.findViewById(R.id.search_category_item_selected);

				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			holder.title.setText(category.name);
			holder.nrCouponText.setText(getResources().getString(R.string.search_category_item_nr_coupons_text, category.nrCoupons));

			// The selected ids are read on each bind, so a recycled row shows the current
			// selection and not the state of the category it showed before.
			ArrayList<String> selectedCategoriesIds = CategoryController.getSelectedCategoriesIds(getActivity());
			boolean isSelected = selectedCategoriesIds.contains(category.id);

			updateCategoryItemSelected(view, isSelected);

			return view;
		}
	}

	static class ViewHolder
	{
		public TextView title;
		public TextView nrCouponText;
		public ImageView selectedImageView;
	}
}
