/*
 * Shows the question and HTML answer of a single FAQ node. The node is taken from the saved state
 * first, and otherwise from the host activity's "faqNode" intent extra. It is written back under
 * the same key so it survives the fragment being recreated.
 */
package com.evvorix.couponclub.customerservices;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.MovementCheck;
import com.evvorix.stdlib.Utils;

public class FAQAnswerFragment extends GATrackedFragment {

	protected static final String TAG = "FAQAnswerFragment";
	protected FAQModel mFAQNode;
	protected TextView mQuestionTextView;
	protected TextView mAnswerTextView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.faq_answer_fragment, null);

		if (savedInstanceState != null
				&& savedInstanceState.containsKey("faqNode")) {
			mFAQNode = (FAQModel) savedInstanceState.getSerializable("faqNode");
		} else if (getActivity().getIntent().hasExtra("faqNode")) {
			mFAQNode = (FAQModel) getActivity().getIntent().getSerializableExtra("faqNode");
		} 


		mQuestionTextView = (TextView) view.findViewById(R.id.faq_answer_question);
		mAnswerTextView = (TextView) view.findViewById(R.id.faq_answer_answer);
		
		mQuestionTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mAnswerTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		
		// The node must be set by this point. The question is shown as plain text, while the
		// answer is parsed as HTML.
		mQuestionTextView.setText(mFAQNode.question);
		mAnswerTextView.setText(Html.fromHtml(mFAQNode.answer));
		mAnswerTextView.setMovementMethod(MovementCheck.getInstance());
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		// This is the entry that the saved-state branch in onCreateView reads back.
		outState.putSerializable("faqNode", mFAQNode);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reported on each resume, so returning from another screen counts as a new view.
		Utils.createGAScreenView(getActivity(),"faq_answer");
	}	
}
