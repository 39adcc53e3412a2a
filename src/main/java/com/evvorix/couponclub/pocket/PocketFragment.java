/*
 * Drives the pocket screen for a logged-in user: a header with the current balance, a list of
 * coupons with per-step progress icons, an info line about the unclaimed amount, and a payout
 * area. Each load sends three separate requests through CouponController and PocketController, for
 * coupons, per-coupon user states and pocket totals. Each listener stores its result, sets its own
 * loaded flag and calls checkDataLoaded, which acts only once all three flags are true. That step
 * drops coupons that have no user state, refreshes the header, info, payout and badge views, and
 * creates or notifies the list adapter, whose rows read both the coupon list and the state map. A
 * first-run footer kept in shared preferences, and row menus that delete a coupon and then reload,
 * sit on top of this cycle.
 */
package com.evvorix.couponclub.pocket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.account.Account;
import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.couponclub.coupon.CouponDetailActivity;
import com.evvorix.couponclub.coupon.CouponModel;
import com.evvorix.couponclub.coupon.CouponUnion;
import com.evvorix.couponclub.coupon.CouponUserState;
import com.evvorix.couponclub.payout.PayoutActivity;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps every view reference, the loaded data and the load flags as fields, which its inner
 * listener and adapter classes share.
 */
public class PocketFragment extends GATrackedFragment {
    protected static final String TAG = "PocketFragment";

    // General
    protected View mView;
    /**
     * Both controllers are created in onCreateView, serve every request and are stopped in onStop.
     */
    protected CouponController mCouponController;
    protected PocketController mPocketController;
    /**
     * Per-request completion flags. load() sets all three to false before any request goes out,
     * and checkDataLoaded unboxes them, so they must hold a value before any listener can call it.
     */
    protected Boolean mCouponsLoaded;
    protected Boolean mUserStateLoaded;
    protected Boolean mPocketLoaded;
    /**
     * Set to true when the user opens the payout dialog or starts a removal, and cleared in every
     * onStart. getIsDirty and setIsDirty expose it.
     */
    protected boolean mIsDirty;

    // Components
    protected ProgressBar mProgressBar;
    protected TextView mHeaderTextView;
    protected ImageView mHeaderImageView;
    protected TextView mBadgeTextView;
    protected TextView mEmptyTitleTextView;
    protected TextView mEmptyMessageTextView;
    protected TextView mFirstRunHeaderTextView;
    protected TextView mFirstRunCompletedTextView;
    protected TextView mFirstRunPendingTextView;
    protected TextView mFirstRunAvailableTextView;
    protected TextView mFirstRunNotAvailableTextView;
    protected TextView mFirstRunUnapprovedTextView;
    protected TextView mInfoTextView;
    protected Button mFirstRunCloseButton;
    protected TextView mPayoutTextView;
    protected ListView mListView;
    /**
     * The button and mPayoutTextView share mPayoutView. updatePayout shows exactly one of them,
     * depending on mPocket.canCashback.
     */
    protected Button mPayoutButton;

    // Views
    protected RelativeLayout mHeaderView;
    protected FrameLayout mBadgeView;
    protected RelativeLayout mEmptyView;
    protected RelativeLayout mFirstRunView;
    protected RelativeLayout mInfoView;
    protected RelativeLayout mPayoutView;
    /**
     * Inflated from its own layout and holding all first-run views, so those views exist even
     * while the footer is detached from the list.
     */
    protected View mFooterView;

    // Data
    protected PocketModel mPocket;
    /**
     * Rebuilt on each coupon response and trimmed in checkDataLoaded. Adapter positions index
     * straight into it.
     */
    protected ArrayList<CouponModel> mPocketCouponList;
    /**
     * Keyed by coupon id. A coupon with no entry here is removed from the list before display.
     */
    protected HashMap<String, CouponUserState> mUserStateHashMap;
    /**
     * Created once a state map is known, then reused on later loads.
     */
    protected PocketListAdapter mPocketListAdapter;

    /**
     * Shared by the four error handlers. When several requests fail in one round, only the first
     * failure shows a dialog, and its OK button clears the flag again.
     */
    protected boolean isShowingDialog = false;

    /**
     * Inflates the layout, binds every view, applies the fonts, attaches the first-run footer and
     * wires the click listeners. No data is requested here; that happens in onStart through
     * load().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pocket_fragment, null);

        // Views
        mView = view.findViewById(R.id.pocket_view);

        mProgressBar = (ProgressBar)view.findViewById(R.id.pocket_progressbar);
        mHeaderView = (RelativeLayout)view.findViewById(R.id.pocket_header_view);
        mHeaderImageView = (ImageView)view.findViewById(R.id.pocket_header_image);
        mHeaderTextView = (TextView)view.findViewById(R.id.pocket_header_title);
        mBadgeView = (FrameLayout)view.findViewById(R.id.pocket_badge_view);
        mBadgeTextView = (TextView)view.findViewById(R.id.pocket_badge_textview);
        mInfoView = (RelativeLayout)view.findViewById(R.id.pocket_info_view);
        mInfoTextView = (TextView)view.findViewById(R.id.pocket_info_textview);
        mEmptyView = (RelativeLayout)view.findViewById(R.id.pocket_empty_view);
        mEmptyTitleTextView = (TextView)view.findViewById(R.id.pocket_empty_title);
        mEmptyMessageTextView = (TextView)view.findViewById(R.id.pocket_empty_message);
        mListView = (ListView)view.findViewById(R.id.pocket_listview);
        mPayoutView = (RelativeLayout)view.findViewById(R.id.pocket_payout_view);
        mPayoutTextView = (TextView)view.findViewById(R.id.pocket_payout_info);
        mPayoutButton = (Button)view.findViewById(R.id.pocket_payout_button);

        // Inflates footerview for first run message
        mFooterView = inflater.inflate(R.layout.pocket_firstrun_list_item, null);

        // These views are looked up inside mFooterView, not in the main layout, because they
        // belong to the footer row.
        mFirstRunView = (RelativeLayout)mFooterView.findViewById(R.id.pocket_firstrun_view);
        mFirstRunHeaderTextView = (TextView)mFooterView.findViewById(R.id.pocket_firstrun_header_title);
        mFirstRunCloseButton = (Button)mFooterView.findViewById(R.id.pocket_firstrun_header_close);
        mFirstRunCompletedTextView = (TextView)mFooterView.findViewById(R.id.pocket_firstrun_completed_label);
        mFirstRunPendingTextView = (TextView)mFooterView.findViewById(R.id.pocket_firstrun_waiting_label);
        mFirstRunUnapprovedTextView = (TextView)mFooterView.findViewById(R.id.pocket_firstrun_unapproved_label);
        mFirstRunAvailableTextView = (TextView)mFooterView.findViewById(R.id.pocket_firstrun_available_label);
        mFirstRunNotAvailableTextView = (TextView)mFooterView.findViewById(R.id.pocket_firstrun_not_available_label);

        // Set custom font
        mHeaderTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mBadgeTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mEmptyTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mEmptyMessageTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mPayoutTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mPayoutButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstRunHeaderTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstRunCloseButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstRunCompletedTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstRunPendingTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstRunUnapprovedTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstRunAvailableTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFirstRunNotAvailableTextView.setTypeface(FontUtil.LatoLight(getActivity()));

        // Set underline for closebutton
        mFirstRunCloseButton.setPaintFlags(mFirstRunCloseButton.getPaintFlags() |
                Paint.UNDERLINE_TEXT_FLAG);

        // Add footerview
        mListView.addFooterView(mFooterView, null, false);

        // Controller to access the Api
        mCouponController = new CouponController(getActivity());
        // Controller to access the Api
        mPocketController = new PocketController(getActivity());

        // Click listener to handle list item tap & payout button
        mListView.setOnItemClickListener(new OnCouponClickListener());
        // Coupon taps open details, the payout button opens a confirmation dialog, and the
        // footer's close button hides the first-run footer permanently.
        mPayoutButton.setOnClickListener(new OnPayoutClickListener());
        mFirstRunCloseButton.setOnClickListener(new OnCloseFirstRunClickListener());

        // Views
        mInfoView.setVisibility(View.INVISIBLE);
        mPayoutView.setVisibility(View.INVISIBLE);
        // Starting with only the empty view visible means a logged-out user, for whom load() sends
        // no requests, keeps seeing it.
        mEmptyView.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Clears the dirty flag and reloads each time the fragment starts, so returning from the
     * detail or payout screen shows fresh data.
     */
    @Override
    public void onStart() {
        super.onStart();

        mIsDirty = false;
        load();
    }

    /**
     * Stops both controllers when the fragment stops. onStart begins a new load on return.
     */
    @Override
    public void onStop() {
        super.onStop();

        mCouponController.stop();
        mPocketController.stop();
    }

    /**
     * Adjusts the first-run footer, resets the three flags and, for a logged-in user, sends the
     * three requests. Nothing is drawn here: each response arrives in its listener, which calls
     * checkDataLoaded.
     */
    protected void load() {
        // Show or hide footerview for first run
        boolean firstRun = getFirstRun();
        // The footer count check stops the footer from being added twice or removed when absent.
        // getFirstRun returns true until the close button stores false.
        if (firstRun && mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(mFooterView, null, false);
        } else if (!firstRun && mListView.getFooterViewsCount() != 0) {
            mListView.removeFooterView(mFooterView);
        }

        // Resetting before sending makes checkDataLoaded wait for all three responses again. A
        // failed request leaves its flag false, so the views stay as they were until the next
        // load.
        mCouponsLoaded = false;
        mUserStateLoaded = false;
        mPocketLoaded = false;

        // When logged out, no request is made, so checkDataLoaded never runs and the views keep
        // the state set in onCreateView.
        if (Account.isLoggedIn(getActivity())) {
            // Load coupons
            mCouponController.getCoupons("pocket", null, 100, new CouponListener());
            // Load corresponding user coupon states
            mCouponController.getUserState(new CouponUserStateListener());
            // Load pocket which has amount balance and balance of unclaimed coupons
            mPocketController.getPocket(new PocketListener());
        }
    }

    /**
     * Public entry point for a refresh; it simply runs load().
     */
    public void reload() {
        load();
    }

    /**
     * Runs after each response but works only once all three flags are true, so the order in which
     * requests finish does not matter. For example, if states arrive first, then the pocket, then
     * the coupons, only the third call passes the check.
     */
    protected void checkDataLoaded() {
        if (mCouponsLoaded && mUserStateLoaded && mPocketLoaded) {
            // Remove coupons without a user state from list
            for (Iterator<CouponModel> iter = mPocketCouponList.iterator(); iter.hasNext();) {
                // Removing through the iterator is what lets items leave the ArrayList during the
                // loop without a ConcurrentModificationException. Afterwards every listed coupon
                // has a state, which getView relies on. If the map is null, nothing is removed.
                CouponModel coupon = iter.next();
                if (mUserStateHashMap != null) {
                    if (!mUserStateHashMap.containsKey(coupon.id)) {
                        iter.remove();
                    }
                }
            }

            // Done loading
            Utils.disableUserInteraction((ViewGroup)mView, false);
            // Re-enables interaction and hides the progress bar, undoing the disable done when a
            // removal starts or the payout dialog opens.
            mProgressBar.setVisibility(View.INVISIBLE);

            // These methods read mPocket and mPocketCouponList, so they must run after both are
            // loaded, which the flag check guarantees.
            updateHeader();
            updateInfoView();
            updatePayout();
            updateBadge();

            // Creates list adapter
            if (mPocketListAdapter == null && mUserStateHashMap != null) {
                // The adapter is made only when a state map exists, because getView reads from it.
                // Later loads reuse the same adapter.
                mPocketListAdapter = new PocketListAdapter();
                mListView.setAdapter(mPocketListAdapter);
            }

            // Data change of existing list adapter
            if (mUserStateHashMap != null) {
                // On later loads the existing adapter redraws from the rebuilt list.
                mPocketListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the balance into the header only for a logged-in user, so mPocket must already be
     * set.
     */
    protected void updateHeader() {
        // Update header
        if (Account.isLoggedIn(getActivity())) {
            NumberFormat euroFormat = Utils.getEuroFormatter();
            // The balance is divided by 100 before formatting, so a balance of 1250 is formatted
            // as 12.5.
            String pocketAmount = euroFormat.format(mPocket.balance / 100.0f);
            String pocketString = getResources().getString(R.string.mijn_pocket) + " " + pocketAmount;

            Spannable pocketSpan = new SpannableString(pocketString);
            // The first typeface and color spans cover the whole text; the later ones cover index
            // 12 to the end and take effect on that overlap. For a 20-character string, characters
            // 0 to 11 stay light and gray, and 12 to 19 become bold and white.
            pocketSpan.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, pocketString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            pocketSpan.setSpan(new CustomTypefaceSpan("", FontUtil.LatoBold(getActivity())), 12, pocketString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            pocketSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cc_text_pocket_gray)), 0, pocketString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            pocketSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cc_white)), 12, pocketString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            mHeaderTextView.setText(pocketSpan);
        }
    }

    /**
     * With an empty list, only the empty view shows. Otherwise the info line and the list show,
     * the empty view hides, and mPocket.unclaimedBalance is read, so the pocket must be loaded.
     */
    protected void updateInfoView() {
        if (mPocketCouponList.size() == 0) {
            mInfoView.setVisibility(View.INVISIBLE);
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        } else {
            mInfoView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);

            // Update info textview
            NumberFormat euroFormat = Utils.getEuroFormatter();
            // Same scaling as the header: an unclaimedBalance of 350 is formatted as 3.5 and
            // passed to the string resource as its format argument.
            String claimAmount = euroFormat.format(mPocket.unclaimedBalance / 100.0f);
            String claimString = getResources().getString(R.string.nog_meer_verdienen__je_kunt_nog__uit_onderstaande_coupons_halen, claimAmount);

            Spannable claimSpan = new SpannableString(claimString);
            claimSpan.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, claimString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Bold runs from index 32 up to 31 characters before the end. For an 80-character
            // string, characters 32 to 48 are bold and the rest stays light.
            claimSpan.setSpan(new CustomTypefaceSpan("", FontUtil.LatoBold(getActivity())), 32, claimString.length() - 31, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            mInfoTextView.setText(claimSpan);
        }
    }

    /**
     * Shows the payout area only for a logged-in user with at least one coupon. canCashback then
     * chooses between the button and the explanatory label.
     */
    protected void updatePayout() {
        if (Account.isLoggedIn(getActivity())) {
            if (mPocketCouponList.size() == 0) {
                mPayoutView.setVisibility(View.INVISIBLE);
            } else {
                mPayoutView.setVisibility(View.VISIBLE);

                if (mPocket.canCashback) {
                    mPayoutButton.setVisibility(View.VISIBLE);
                    mPayoutTextView.setVisibility(View.INVISIBLE);
                } else {
                    mPayoutButton.setVisibility(View.INVISIBLE);
                    mPayoutTextView.setVisibility(View.VISIBLE);

                    // Set two different font families for payout info label
                    String payoutString = mPayoutTextView.getText().toString();

                    Spannable payoutSpan = new SpannableString(payoutString);
                    payoutSpan.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, payoutString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    payoutSpan.setSpan(new CustomTypefaceSpan("", FontUtil.LatoBold(getActivity())), 25, payoutString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    mPayoutTextView.setText(payoutSpan);
                }
            }
        }
    }

    /**
     * Hides the badge first and shows it only for a positive count from mCouponController. A count
     * of 0 leaves it hidden; a count of 3 shows "3".
     */
    protected void updateBadge() {
        // Update badge
        mBadgeView.setVisibility(View.INVISIBLE);
        if (mCouponController.getBadges() > 0) {
            mBadgeView.setVisibility(View.VISIBLE);
            mBadgeTextView.setText(String.valueOf(mCouponController.getBadges()));
        }
    }

    /**
     * Reads the "firstRun" flag from the private "pocket" preferences. It defaults to true, so the
     * footer shows until the flag has been stored.
     */
    protected boolean getFirstRun() {
        SharedPreferences settings = getActivity().getSharedPreferences("pocket", Context.MODE_PRIVATE);
        return settings.getBoolean("firstRun", true);
    }

    /**
     * commit writes synchronously, so the stored value is in place before the next load reads it.
     */
    protected void setFirstRun(boolean value) {
        SharedPreferences settings = getActivity().getSharedPreferences("pocket", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstRun", value);
        editor.commit();
    }

    // region Listeners
    protected class OnCouponClickListener implements AdapterView.OnItemClickListener {
        /**
         * The footer is added as not selectable and sits after all items, so clicked positions
         * index the coupon list directly. The coupon id goes to the detail screen as the
         * "couponId" extra.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            CouponModel coupon = mPocketCouponList.get(position);
            Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
            intent.putExtra("couponId", coupon.id);
            startActivity(intent);
        }
    }

    /**
     * Marks the data dirty and disables the screen before showing the dialog. The dialog shows
     * unclaimedBalance, while confirming passes the full balance to PayoutActivity as "amount".
     */
    protected class OnPayoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mIsDirty = true;

            Utils.disableUserInteraction((ViewGroup)mView, true);

            final PocketDialog dialog = new PocketDialog();

            dialog.setOnPayoutClickListener(new PocketDialog.OnPayoutClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();

                    Intent intent = new Intent(getActivity(), PayoutActivity.class);
                    intent.putExtra("amount", mPocket.balance);
                    startActivity(intent);
                }
            });

            dialog.setOnCancelClickListener(new PocketDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    // Cancel re-enables the screen. The confirm path leaves it disabled until a
                    // later load reaches checkDataLoaded, for example after onStart on return.
                    Utils.disableUserInteraction((ViewGroup)mView, false);

                    dialog.dismiss();
                }
            });

            dialog.setPocketAmount(mPocket.unclaimedBalance);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Stores false so later loads leave the footer off, and detaches it right away without waiting
     * for a reload.
     */
    protected class OnCloseFirstRunClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setFirstRun(false);
            mListView.removeFooterView(mFooterView);
        }
    }
    // endregion

    // region Api Listeners
    protected class CouponListener implements CouponController.GetCouponsListener {
        /**
         * A failure stops the spinner and re-enables the screen but leaves mCouponsLoaded false,
         * so checkDataLoaded stays blocked for this round. All four error handlers follow this
         * same pattern.
         */
        @Override
        public void onFailed(String errorString) {
            // Notify user of error
            Utils.disableUserInteraction((ViewGroup)mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            // If another request in this round already failed and its dialog is still open, this
            // error is not shown.
            if (!isShowingDialog) {
                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        isShowingDialog = false;
                    }
                });
                dialog.setMessage(errorString);
                dialog.setTitle(getResources().getString(R.string.alerttitle));
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                isShowingDialog = true;
            }
        }

        @Override
        public void onCompleted(ArrayList<CouponUnion> couponList, final String _last) {
            // A new list is built on every load. Only PRODUCT unions that carry a plain coupon
            // are kept, and all other entries are skipped.
            mPocketCouponList = new ArrayList<CouponModel>();
            for (CouponUnion coupon : couponList) {
                if (coupon.getType() == CouponUnion.PRODUCT) {
                    mPocketCouponList.add(coupon.getCoupon());
                }
            }

            // Done loading
            mCouponsLoaded = true;
            // Marks the coupon response done. The list is filtered and shown only once the other
            // two flags are true as well.
            checkDataLoaded();
        }
    }

    protected class CouponUserStateListener implements CouponController.GetCouponsUserStateListener {
        @Override
        public void onFailed(String errorString) {
            // Notify user of error
            Utils.disableUserInteraction((ViewGroup)mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            if (!isShowingDialog) {
                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        isShowingDialog = false;
                    }
                });
                dialog.setMessage(errorString);
                dialog.setTitle(getResources().getString(R.string.alerttitle));
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                isShowingDialog = true;
            }
        }

        @Override
        public void onCompleted(HashMap<String, CouponUserState> userStateHashMap) {
            // Replaces the earlier map. getView reads this field, so rows drawn from now on use
            // the new states.
            mUserStateHashMap = userStateHashMap;

            // Done loading
            mUserStateLoaded = true;
            checkDataLoaded();
        }
    }

    /**
     * Receives the result of a removal started from a row menu. Success runs load(), which fetches
     * all three data sets again and rebuilds the list.
     */
    protected class CouponDeletedListener implements CouponController.DeleteCouponListener {
        @Override
        public void onFailed(String errorString) {
            // Notify user of error
            Utils.disableUserInteraction((ViewGroup)mView, false);
            // Undoes the disable and spinner set when the removal started.
            mProgressBar.setVisibility(View.INVISIBLE);

            if (!isShowingDialog) {
                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        isShowingDialog = false;
                    }
                });
                dialog.setMessage(errorString);
                dialog.setTitle(getResources().getString(R.string.alerttitle));
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                isShowingDialog = true;
            }
        }

        @Override
        public void onCompleted() {
            // Reload list
            load();
        }
    }

    protected class PocketListener implements PocketController.GetPocketListener {
        @Override
        public void onFailed(String errorString) {
            // Notify user of error
            Utils.disableUserInteraction((ViewGroup)mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            if (!isShowingDialog) {
                final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                        isShowingDialog = false;
                    }
                });
                dialog.setMessage(errorString);
                dialog.setTitle(getResources().getString(R.string.alerttitle));
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                isShowingDialog = true;
            }
        }

        @Override
        public void onCompleted(PocketModel pocket) {
            // Stores the pocket that the header, info and payout views read in checkDataLoaded.
            mPocket = pocket;

            // Done loading
            mPocketLoaded = true;
            checkDataLoaded();
        }
    }
    // endregion

    // region ListAdapter
    protected class PocketListAdapter extends BaseAdapter {
        /**
         * Caches a row's subviews in the row's tag so recycled rows skip findViewById.
         * optionsButton is not in the layout and is built in code.
         */
        protected class ViewHolder {
            RelativeLayout view;
            RoundedImageView image;
            TextView titleTextView;
            TextView infoTextView;
            TextView priceTextView;
            ImageView badgeImageView;
            ImageView barcodeImageView;
            ImageView receiptImageView;
            ImageView questionImageView;
            ImageView reviewImageView;
            ImageView optionsButton;
        }

        @Override
        public int getCount() {
            // Returns 0 before the first coupon response, while the list is still null.
            return mPocketCouponList == null ? 0 : mPocketCouponList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPocketCouponList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the coupon object's hashCode, not from its position.
            return mPocketCouponList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CouponModel coupon = mPocketCouponList.get(position);
            // There is no null check here, because the filter in checkDataLoaded keeps only
            // coupons present in the map.
            final CouponUserState userState = mUserStateHashMap.get(coupon.id);
            ViewHolder viewHolder;
            View rowView = convertView;

            // A new row is inflated and its holder filled only when no recycled view is offered.
            // Otherwise the holder stored in the tag is reused.
            if (rowView == null) {
                viewHolder = new ViewHolder();

                rowView = LayoutInflater.from(getActivity()).inflate(R.layout.pocket_list_item, parent, false);
                viewHolder.view = (RelativeLayout)rowView.findViewById(R.id.pocket_list_item_view);
                viewHolder.image = (RoundedImageView)rowView.findViewById(R.id.pocket_list_item_image);
                viewHolder.titleTextView = (TextView)rowView.findViewById(R.id.pocket_list_item_title);
                viewHolder.infoTextView = (TextView)rowView.findViewById(R.id.pocket_list_item_info);
                viewHolder.priceTextView = (TextView)rowView.findViewById(R.id.pocket_list_item_price);
                viewHolder.badgeImageView = (ImageView)rowView.findViewById(R.id.pocket_list_item_badge);
                viewHolder.barcodeImageView = (ImageView)rowView.findViewById(R.id.pocket_list_item_step_barcode);
                viewHolder.receiptImageView = (ImageView)rowView.findViewById(R.id.pocket_list_item_step_receipt);
                viewHolder.questionImageView = (ImageView)rowView.findViewById(R.id.pocket_list_item_step_question);
                viewHolder.reviewImageView = (ImageView)rowView.findViewById(R.id.pocket_list_item_step_review);

                // Set custom font
                viewHolder.titleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
                viewHolder.infoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
                viewHolder.priceTextView.setTypeface(FontUtil.LatoBold(getActivity()));

                // Adds options button, which shows popup menu with options
                viewHolder.optionsButton = new ImageView(getActivity());
                // A generated id lets the code-built button take part in RelativeLayout. It is
                // pinned top right with margins of 30 px on top and 20 px on the right, since
                // setMargins takes pixels.
                viewHolder.optionsButton.setId(Utils.generateViewId());
                RelativeLayout.LayoutParams optionsButtonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                optionsButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                optionsButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                optionsButtonLayoutParams.setMargins(0, 30, 20, 0);
                viewHolder.optionsButton.setLayoutParams(optionsButtonLayoutParams);
                viewHolder.optionsButton.setImageResource(R.drawable.ic_menu_overflow);
                viewHolder.view.addView(viewHolder.optionsButton);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // Set coupon image, name and earned amounts
            NumberFormat euroFormat = Utils.getEuroFormatter();

            // The image loads from the coupon's URL through RequestManager's shared image loader.
            viewHolder.image.setImageUrl(coupon.imageUrl, RequestManager.getImageLoader(getActivity()));
            viewHolder.titleTextView.setText(coupon.name);
            // Both amounts are divided by 100 before formatting: a claimedAmount of 150 and a
            // totalAmount of 500 fill the resource's two arguments as 1.5 and 5.
            viewHolder.infoTextView.setText(getResources().getString(R.string.__van_de__verdiend, euroFormat.format(userState.claimedAmount / 100.0f), euroFormat.format(coupon.totalAmount / 100.0f)));

            // Set awarded number, if coupon is still running or ended
            if (coupon.state.equals("ended")) {
                viewHolder.priceTextView.setTextColor(getResources().getColor(R.color.cc_red));
                viewHolder.priceTextView.setText(getResources().getString(R.string.verlopen));
            } else {
                viewHolder.priceTextView.setTextColor(getResources().getColor(R.color.cc_white));
                viewHolder.priceTextView.setText(euroFormat.format(userState.claimedAmount / 100.0f));
            }

            // Has notification
            if (userState.showNotification) {
                viewHolder.view.setBackgroundColor(getResources().getColor(R.color.cc_pocket_light_gray));
                viewHolder.badgeImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.view.setBackgroundColor(getResources().getColor(R.color.cc_pocket_gray));
                viewHolder.badgeImageView.setVisibility(View.INVISIBLE);
            }

            // Barcode scanned
            if (userState.state.equals("barcodeScanned")) {
                viewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_2);
                viewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_3);
                viewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_4);
            // Receipt scanned and waiting / pending
            } else if (userState.state.equals("receiptScanned")) {
                viewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_waiting);
                viewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_3);
                viewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_4);
            // Receipt approved
            } else if (userState.state.equals("receiptApproved")) {
                viewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_dot_3);
                viewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_dot_4);
            // Receipt unapproved
            } else if (userState.state.equals("receiptUnapproved")) {
                viewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_unapproved);
                viewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_3);
                viewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_4);
            }

            // Question done
            if (userState.questionDone && !userState.reviewDone) {
                viewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_dot_4);
            // Review done
            } else if (!userState.questionDone && userState.reviewDone) {
                viewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_dot_3);
                viewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
            // Already done
            } else if (userState.questionDone && userState.reviewDone) {
                viewHolder.barcodeImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.receiptImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
                viewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_dot_completed);
            }

            // Coupon has ended
            if (coupon.state.equals("ended")) {
                if (!userState.questionDone) {
                    viewHolder.questionImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_3);
                }
                if (!userState.reviewDone) {
                    viewHolder.reviewImageView.setImageResource(R.drawable.ic_coupon_pocket_dot_4);
                }
            }

            // The options button, added once per row, shows a popup menu with options
            viewHolder.optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show popup menu
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.pocket_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int id = menuItem.getItemId();

                            // Removal is allowed only in the "barcodeScanned" and
                            // "receiptUnapproved" states. Any other state shows an explanatory
                            // dialog and deletes nothing.
                            if (id == R.id.pocket_remove) {
                                if (userState.state.equals("barcodeScanned") || userState.state.equals("receiptUnapproved")) {
                                    // Delete user coupon state
                                    Utils.disableUserInteraction((ViewGroup)mView, true);
                                    mProgressBar.setVisibility(View.VISIBLE);

                                    mIsDirty = true;

                                    // deleteCoupon reports through CouponDeletedListener, which
                                    // reloads on success. clearCoupon runs right away, without
                                    // waiting for that result.
                                    mCouponController.deleteCoupon(coupon.id, new CouponDeletedListener());
                                    mCouponController.clearCoupon(coupon.id);
                                } else {
                                    final CustomDialog dialog = (CustomDialog)LinkingFactory.getDialog(getActivity(), new CustomDialog());
                                    dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                                        @Override
                                        public void onClick() {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setMessage(getActivity().getResources().getString(R.string.je_kunt_deze_coupon_niet_verwijderen));
                                    dialog.setTitle(getResources().getString(R.string.dat_zou_zonde_zijn));
                                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                                }

                                // Returning true marks the remove item as handled; any other item
                                // returns false.
                                return true;
                            }

                            return false;
                        }
                    });
                    popup.show();
                }
            });

            return rowView;
        }
    }
    // endregion

    public boolean getIsDirty() {
        // Returns the flag set by a payout or removal and cleared in onStart.
        return mIsDirty;
    }
    public void setIsDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }
}
