/*
 * Shows the user's payouts as a list, or a message with an action when there are none. onResume
 * asks the PocketController for payouts, and PayoutListener stores the result in mPaymentList,
 * which the adapter reads directly. If that list is null or empty, a second request fetches the
 * pocket, and PocketListener fills in and shows the empty view based on the balance. onCreateView
 * must run before onResume, because it binds the views and creates the controller; onPause stops
 * the controller. Both failure callbacks hide the progress bar and show the error text in a
 * dialog.
 */
package com.evvorix.couponclub.payout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.pocket.PocketController;
import com.evvorix.couponclub.pocket.PocketModel;
import com.evvorix.stdlib.Config;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PayoutOverviewFragment extends GATrackedFragment {
	
	protected ListView mListView;
	protected ProgressBar mProgressBar;
	protected RelativeLayout mEmptyView;
	protected Button mEmptyButton;
	protected TextView mEmptyTitleTextView;
	protected TextView mEmptyMessageTextView;
	protected PayoutOverviewAdapter mAdapter;
	/**
	 * Set only by PayoutListener.onCompleted, so it is null until the first payouts arrive and
	 * stays null if the callback delivers null.
	 */
	protected ArrayList<PaymentModel> mPaymentList;
	/**
	 * Created in onCreateView and used for both the payouts and the pocket request.
	 */
	protected PocketController mPocketController;
	
	/**
	 * Holds no copy of the data; every method reads the outer mPaymentList, so the adapter must be
	 * notified after that field is replaced.
	 */
	protected class PayoutOverviewAdapter extends BaseAdapter {

		protected class ViewHolder {
			TextView dateTextView;
			TextView accountTextView;
			TextView IBANTextView;
			TextView amountTextView;
		}

		@Override
		public int getCount() {
			// Reporting zero while the list is null keeps the ListView from calling getItem or
			// getView before data exists.
			if(mPaymentList == null){
				return 0;
			}
			else {
				return mPaymentList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return mPaymentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			PaymentModel payment = mPaymentList.get(position);
			// The row id is whatever PaymentModel's hashCode returns for that entry.
			return payment.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			PaymentModel payment = mPaymentList.get(position);
			View v = convertView;
			// Only a freshly inflated row looks up its views and sets their typefaces; the holder
			// is stored in the tag, so a recycled row skips both steps.
			if(v == null){
				viewHolder = new ViewHolder();
				v = LayoutInflater.from(getActivity()).inflate(R.layout.payout_overview_list_item, parent, false);
				viewHolder.dateTextView = (TextView) v.findViewById(R.id.payout_overview_list_item_date);
				viewHolder.accountTextView = (TextView) v.findViewById(R.id.payout_overview_list_item_rekening_label);
				viewHolder.IBANTextView = (TextView) v.findViewById(R.id.payout_overview_list_item_rekening);
				viewHolder.amountTextView = (TextView) v.findViewById(R.id.payout_overview_list_item_amount);
				viewHolder.dateTextView.setTypeface(FontUtil.LatoLight(getActivity()));
				viewHolder.accountTextView.setTypeface(FontUtil.LatoLight(getActivity()));
				viewHolder.IBANTextView.setTypeface(FontUtil.LatoLight(getActivity()));
				viewHolder.amountTextView.setTypeface(FontUtil.LatoBold(getActivity()));
				v.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) v.getTag();
			}
			NumberFormat euroFormatter = Utils.getEuroFormatter();
			// paymentDate holds seconds, and Date wants milliseconds; the 1000L factor makes the
			// product a long, so 2000000000 seconds becomes 2000000000000 ms rather than
			// overflowing an int.
			Date date = new Date(payment.paymentDate * 1000L);
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
			String dateString = format.format(date);
			// amount holds cents, so 1250 becomes 12.5 before the euro formatter renders it.
			String amountString = euroFormatter.format((float)payment.amount/100);
			// Only these two states set the texts and colours: toBePaid uses the dark colour, paid
			// uses the light one. A row in any other state gets none of these values set here.
			if(payment.state.equals("toBePaid")){
				viewHolder.dateTextView.setText(getResources().getString(R.string.verwacht_op__, dateString));
				viewHolder.IBANTextView.setText(payment.IBAN);
				viewHolder.amountTextView.setText(amountString);
				viewHolder.dateTextView.setTextColor(getResources().getColor(R.color.cc_text_dark));
				viewHolder.accountTextView.setTextColor(getResources().getColor(R.color.cc_text_dark));
				viewHolder.IBANTextView.setTextColor(getResources().getColor(R.color.cc_text_dark));
				viewHolder.amountTextView.setTextColor(getResources().getColor(R.color.cc_text_dark));
			}
			else if(payment.state.equals("paid")){
				viewHolder.dateTextView.setText(getResources().getString(R.string.verwerkt_op__, dateString));
				viewHolder.IBANTextView.setText(payment.IBAN);
				viewHolder.amountTextView.setText(amountString);
				viewHolder.dateTextView.setTextColor(getResources().getColor(R.color.cc_text_light));
				viewHolder.accountTextView.setTextColor(getResources().getColor(R.color.cc_text_light));
				viewHolder.IBANTextView.setTextColor(getResources().getColor(R.color.cc_text_light));
				viewHolder.amountTextView.setTextColor(getResources().getColor(R.color.cc_text_light));
			}
			return v;
		}	
	}
	
	/**
	 * Runs only after an empty payout list. Picks one of three titles, messages and button actions
	 * from the pocket's balance and canCashback flag.
	 */
	protected class PocketListener implements PocketController.GetPocketListener {

		@Override
		public void onFailed(String errorString) {
			mProgressBar.setVisibility(View.INVISIBLE);
			// Single-button dialog whose OK dismisses it; it is shown through the activity's
			// support fragment manager under the tag "dialog".
			final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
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
		public void onCompleted(final PocketModel pocket) {
			mProgressBar.setVisibility(View.INVISIBLE);
			// A previous click on the button disabled it while launching its intent, so it is
			// re-enabled on every result.
			mEmptyButton.setEnabled(true);
			// The cases are checked in order, so a zero balance shows the start prompt whatever
			// canCashback says; the payout button appears only for a nonzero balance with
			// canCashback true.
			if(pocket.balance == 0){
				mEmptyTitleTextView.setText(getResources().getString(R.string.start_nu_met_verdienen));
				mEmptyMessageTextView.setText(getResources().getString(R.string.als_je_5_of_meer_bij_elkaar_hebt_gespaard_kun_je_kiezen_voor_uitbetalen));
				mEmptyButton.setVisibility(View.VISIBLE);
				mEmptyButton.setText(getResources().getString(R.string.kies_een_coupon));
				mEmptyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mProgressBar.setVisibility(View.VISIBLE);
						mEmptyButton.setEnabled(false);
						Intent homeIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Config.getInstance(getActivity()).URL_SCHEME() + "://back-to-home"));
						startActivity(homeIntent);
					}
				});
			}
			else if(!pocket.canCashback){
				mEmptyTitleTextView.setText(getResources().getString(R.string.je_bent_er_bijna));
				mEmptyMessageTextView.setText(getResources().getString(R.string.je_kunt_je_uit_laten_betalen_als_je_minimaal_5_bij_elkaar_hebt_gespaard));
				mEmptyButton.setVisibility(View.GONE);
				// Clearing the listener means the hidden button carries no action left from an
				// earlier result.
				mEmptyButton.setOnClickListener(null);
			}
			else {
				mEmptyTitleTextView.setText(getResources().getString(R.string.gefeliciteerd_je_geld_ligt_klaar));
				mEmptyMessageTextView.setText(getResources().getString(R.string.je_hebt_genoeg_geld_bij_elkaar_gespaard_om_je_nu_uit_te_laten_betalen));
				mEmptyButton.setVisibility(View.VISIBLE);
				mEmptyButton.setText(getResources().getString(R.string.uitbetalen));
				mEmptyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mProgressBar.setVisibility(View.VISIBLE);
						mEmptyButton.setEnabled(false);
						Intent payoutIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Config.getInstance(getActivity()).URL_SCHEME() + "://payout"));
						// The current balance travels under the extra "amount". pocket is final so
						// this click listener can read it.
						payoutIntent.putExtra("amount", pocket.balance);
						startActivity(payoutIntent);
					}
				});
			}
			// The empty view is made visible only after its texts and button are set.
			mEmptyView.setVisibility(View.VISIBLE);
		}
		
	}
	
	protected class PayoutListener implements PocketController.GetPayoutsListener {

		@Override
		public void onFailed(String errorString) {
			mProgressBar.setVisibility(View.INVISIBLE);
			final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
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
		public void onCompleted(ArrayList<PaymentModel> paymentList) {
			// The reference is swapped before the notify, so the adapter re-reads the count from
			// the new list.
			mPaymentList = paymentList;
			mAdapter.notifyDataSetChanged();
            // The progress bar stays visible here; PocketListener hides it when the pocket request
            // finishes or fails.
            if((mPaymentList == null) || (mPaymentList.size() == 0)){
            	// The fragment's controller, so onPause stops this request too.
                mPocketController.getPocket(new PocketListener());
            }
            else {
            	mProgressBar.setVisibility(View.INVISIBLE);
            	// With payouts present, the empty view is hidden and only the list shows.
            	mEmptyView.setVisibility(View.GONE);
            }
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.payout_overview_fragment, null);
		SpannableString myTitle = new SpannableString(getString(R.string.uitbetaald));
		// The span runs from 0 to the title's length, so the whole action-bar title is drawn in
		// Lato Light.
		myTitle.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, myTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(myTitle);
		mListView = (ListView) v.findViewById(R.id.payout_overview_listview);
		mProgressBar = (ProgressBar) v.findViewById(R.id.payout_overview_progressbar);
		mEmptyView = (RelativeLayout) v.findViewById(R.id.payout_overview_layout);
		mEmptyTitleTextView = (TextView) v.findViewById(R.id.payout_overview_title);
		mEmptyMessageTextView = (TextView) v.findViewById(R.id.payout_overview_message);
		mEmptyButton = (Button) v.findViewById(R.id.payout_overview_button);
		mEmptyTitleTextView.setTypeface(FontUtil.LatoBold(getActivity()));
		mEmptyMessageTextView.setTypeface(FontUtil.LatoLight(getActivity()));
		mEmptyButton.setTypeface(FontUtil.LatoLight(getActivity()));
		mAdapter = new PayoutOverviewAdapter();
		mListView.setAdapter(mAdapter);
		// onResume and onPause use this controller, which is why they depend on onCreateView
		// having run.
		mPocketController = new PocketController(getActivity());
		return v;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The request runs on every resume, with a fresh listener each time, so returning from the
		// payout or home screens reloads the list.
		mPocketController.getPayouts(new PayoutListener());
		Utils.createGAScreenView(getActivity(), "pay_out_overview");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Pairs with the request started in onResume, including a pocket request that
		// PayoutListener may have chained from it.
		mPocketController.stop();
	}
	
}
