/*
 * Hosts one FAQ node passed from FAQFragment. A node with a children list gets a nested
 * FAQFragment, and any other node gets FAQAnswerFragment. Both fragments read the node again from
 * this activity's intent. The action bar's up button finishes the activity.
 */
package com.evvorix.couponclub.customerservices;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.evvorix.couponclub.R;
import com.evvorix.stdlib.GATrackedActivity;

public class FaqDetailActivity extends GATrackedActivity {

	protected static final String TAG = "FaqDetailActivity";
	protected FAQModel mFAQNode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null
				&& savedInstanceState.containsKey("faqNode")) {
			mFAQNode = (FAQModel) savedInstanceState.getSerializable("faqNode");
		} else if (getIntent().hasExtra("faqNode")) {
			mFAQNode = (FAQModel) getIntent().getSerializableExtra("faqNode");
		} else {
			Log.e(TAG, "No faqNode set");
		}

		setContentView(R.layout.faq_detail_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Nodes with children show a nested list, leaves show the answer
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment;
		if (mFAQNode.children != null)
			fragment = new FAQFragment();
		else
			fragment = new FAQAnswerFragment();
		// replace removes any fragment already in the container, such as one the fragment manager
		// restored after recreation, so only one is shown.
		fragmentTransaction.replace(R.id.fragment, fragment).commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up simply finishes the activity, so the previous list in the back stack reappears.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
