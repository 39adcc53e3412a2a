/*
 * Lists FAQ questions and opens a new FaqDetailActivity for the one tapped. If neither saved state
 * nor the activity intent holds a "faqNode", it downloads the whole tree through
 * CustomerServicesController on each resume. If a node is present, it lists that node's children
 * without any request. The adapter and the click listener share mFAQList, which is replaced whole
 * and followed by notifyDataSetChanged.
 */
package com.evvorix.couponclub.customerservices;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class FAQFragment extends GATrackedFragment {

	protected static final String TAG = "FAQFragment";
	protected CustomerServicesController mCustomerServicesController;
	protected ListView mListView;
	protected ProgressBar mProgressBar;
	protected FAQAdapter mAdapter;

	protected ArrayList<FAQModel> mFAQList;
	protected FAQModel mFAQNode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faq_fragment, null);
		SpannableString t = new SpannableString(getString(R.string.veelgestelde_vragen));
	    t.setSpan(new CustomTypefaceSpan("",FontUtil.LatoLight(getActivity())),0,t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(t);
		
		// Inside FaqDetailActivity the intent carries the tapped node, so this fragment lists that
		// node's children. On the top-level screen there is no extra, and mFAQNode stays null.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("faqNode")) {
			mFAQNode = (FAQModel) savedInstanceState.getSerializable("faqNode");
		} else if (getActivity().getIntent().hasExtra("faqNode")) {
			mFAQNode = (FAQModel) getActivity().getIntent().getSerializableExtra("faqNode");
		} 
		
		mListView = (ListView) view.findViewById(R.id.faq_listview);
		mProgressBar = (ProgressBar) view.findViewById(R.id.faq_progress_bar);

		mAdapter = new FAQAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new FAQItemClickListener());

		// The controller is only created here. Requests start in onResume, so the view and adapter
		// exist before any callback arrives.
		mCustomerServicesController = new CustomerServicesController(
				getActivity());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The fetch repeats on every resume because onPause cancels any request still running. A
		// nested node needs no request, since its children arrived with the parent, so the
		// progress bar is hidden at once.
		if (mFAQNode == null){
			mCustomerServicesController.getFAQ(new FAQListener());
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			mFAQList = mFAQNode.children;
			mAdapter.notifyDataSetChanged();
		}
		Utils.createGAScreenView(getActivity(),	"faq");
	}

	@Override
	public void onPause() {
		super.onPause();
		mCustomerServicesController.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// On the top-level screen mFAQNode is null. The saved key then still exists on restore and
		// yields null, so the fragment fetches the tree again.
		outState.putSerializable("faqNode", mFAQNode);
	}

	protected class FAQItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
			// Position i indexes mFAQList directly, in the same order as getView. The node and its
			// whole subtree travel as a serializable extra, so the next screen needs no request.
			// The intent passes through LinkingFactory.getIntent before it is started.
			FAQModel faq = mFAQList.get(i);
			Intent intent = new Intent(getActivity(), FaqDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("faqNode", faq);
			intent.putExtras(bundle);
			startActivity(LinkingFactory.getIntent(getActivity(), intent));
		}

	}

	protected class FAQListener implements CustomerServicesController.GEtFAQListener {
		@Override
		public void onFailed(String errorString) {
			// On failure the list stays as it was. OK only dismisses the dialog, and nothing
			// retries until the next resume.
			mProgressBar.setVisibility(View.INVISIBLE);
			final CustomDialog dialog = (CustomDialog) LinkingFactory
					.getDialog(getActivity(), new CustomDialog());
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
				@Override
				public void onClick() {
					dialog.dismiss();
				}
			});
			dialog.setMessage(errorString);
			dialog.setTitle(getResources().getString(R.string.alerttitle));
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		}

		@Override
		public void onCompleted(ArrayList<FAQModel> faqList) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mFAQList = faqList;
			mAdapter.notifyDataSetChanged();
		}

	}

	protected class FAQAdapter extends BaseAdapter {

		protected class ViewHolder {
			TextView question;
		}
		
		@Override
		public int getCount() {
			// mFAQList is null until the first load completes, so a count of zero keeps the
			// ListView empty.
			return mFAQList == null ? 0 : mFAQList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFAQList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// FAQModel does not override hashCode, so ids come from object identity and change
			// whenever the list is reloaded.
			return mFAQList.get(position).hashCode();
		}

		@Override
		public View getView(int i, View row, ViewGroup viewGroup) {
			FAQModel faq = mFAQList.get(i);
			ViewHolder viewHolder;
			// New rows are inflated and given the typeface only once. The TextView is kept in a
			// ViewHolder stored as the row's tag, so recycled rows skip findViewById.
			if (row == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				row = inflater.inflate(R.layout.faq_list_item, viewGroup, false);

				viewHolder.question = (TextView) row
						.findViewById(R.id.faq_list_item_question);

				viewHolder.question.setTypeface(FontUtil.LatoLight(getActivity()));

				row.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) row.getTag();
			}

			viewHolder.question.setText(faq.question);
			return row;
		}
	}
}
