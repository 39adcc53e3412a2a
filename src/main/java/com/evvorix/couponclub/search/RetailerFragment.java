/*
 * Shows the retailers as a checkable list with logos and records which ones the user picks for
 * searching. Unlike the category list, the retailers are read synchronously from
 * RetailerController, once, when the view is created. A tap toggles the retailer's id in the
 * controller's selected set, redraws that row's check icon and marks the fragment dirty. onPause
 * persists the selection through storeSelectedRetailers, but only when something changed.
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

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.retailer.RetailerController;
import com.evvorix.couponclub.retailer.RetailerModel;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class RetailerFragment extends GATrackedFragment implements AdapterView.OnItemClickListener
{
	@SuppressWarnings("unused")
	private static final String TAG = RetailerFragment.class.getSimpleName();

	private ListView mListView;

	private boolean mIsDirty;

	/**
	 * Must be non-null from onCreateView on, because getCount reads its size directly.
	 */
	private ArrayList<RetailerModel> mRetailers;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.search_retailer_fragment, container, false);

		// Loaded before the adapter is attached, so the list has its rows as soon as it is first
		// drawn.
		mRetailers = RetailerController.getRetailers(getActivity());

		mListView = (ListView) view.findViewById(R.id.search_retailer_list_view);
		mListView.setAdapter(new RetailerAdapter());
		mListView.setOnItemClickListener(this);

		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			// Screen views are sent when the fragment is reported visible to the user, not from
			// onResume.
			Utils.createGAScreenView(getActivity(), "search_filter_retailer");
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Any change made earlier was stored by the onPause that precedes every stop, so a fresh
		// start begins clean.
		mIsDirty = false;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// save selected retailers
		if (mIsDirty)
		{
			RetailerController.storeSelectedRetailers(getActivity());

			mIsDirty = false;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mIsDirty = true;

		RetailerModel retailer = mRetailers.get(position);

		ArrayList<String> retailerIds = RetailerController.getSelectedRetailerIds(getActivity());
		// The toggle follows the controller's selected ids. An id already present is removed and
		// the row shows the unselect icon; otherwise the id is added.
		if (retailerIds.contains(retailer.id))
		{
			RetailerController.removeSelectedRetailer(getActivity(), retailer.id);

			updateRetailerItemSelected(view, false);
		}
		else
		{
			RetailerController.addSelectedRetailer(getActivity(), retailer.id);
			updateRetailerItemSelected(view, true);
		}
	}

	protected void updateRetailerItemSelected(View view, boolean isSelected)
	{
		// Expects a row built by RetailerAdapter.getView, which tags each row with its ViewHolder.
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

	protected class RetailerAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return mRetailers.size();
		}

		public Object getItem(int position)
		{
			return mRetailers.get(position);
		}

		public long getItemId(int position)
		{
			// Positions double as row ids.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			RetailerModel retailer = mRetailers.get(position);

			View view = convertView;
			ViewHolder holder;

			if (view == null)
			{
				holder = new ViewHolder();
				view = LayoutInflater.from(getActivity()).inflate(R.layout.search_retailer_item, parent, false);

				holder.image = (NetworkImageView) view.findViewById(R.id.search_retailer_item_image);
				holder.title = (TextView) view.findViewById(R.id.search_retailer_item_title);
				holder.title.setTypeface(FontUtil.Lato(getActivity()));
				holder.nrCouponText = (TextView) view.findViewById(R.id.search_retailer_item_nr_coupons_text);
				holder.nrCouponText.setTypeface(FontUtil.LatoLight(getActivity()));
				holder.selectedImageView = (ImageView) view.findViewById(R.id.search_retailer_item_selected);

				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			// Set on every bind, so a recycled row requests this retailer's image through the
			// shared image loader instead of keeping the previous one.
			holder.image.setImageUrl(retailer.imageUrl, RequestManager.getImageLoader(getActivity()));

			holder.title.setText(retailer.name);
			holder.nrCouponText.setText(getResources().getString(R.string.search_retailer_item_nr_coupons_text, retailer.nrCoupons));

			// Read on each bind so that recycled rows show the current selection.
			ArrayList<String> selectedRetailerIds = RetailerController.getSelectedRetailerIds(getActivity());
			boolean isSelected = selectedRetailerIds.contains(retailer.id);

			updateRetailerItemSelected(view, isSelected);

			return view;
		}
	}

	static class ViewHolder
	{
		public NetworkImageView image;
		public TextView title;
		public TextView nrCouponText;
		public ImageView selectedImageView;
	}
}
