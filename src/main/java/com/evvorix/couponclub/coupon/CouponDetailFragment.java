/*
 * Shows the detail screen for one coupon: the coupon id comes from saved state or the launching
 * intent, and each load first makes sure the retailer cache is filled, then fetches the coupon
 * and, for a logged-in user, the map of per-coupon user states. checkDataLoaded waits until both
 * results have arrived, then setCoupon renders the header, the retailer logos, the four-step strip
 * (barcode, receipt, question, review) and an optional feedback overlay. Tapping a step starts a
 * scanner or form activity for a result, and onActivityResult stores the request code in
 * mFeedbackType. Because onResume runs after a result is delivered and calls load, the matching
 * pop-up appears on the next render. A sliding pocket panel hosts a child PocketFragment, and
 * collapsing that panel reloads this screen.
 */
package com.evvorix.couponclub.coupon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.account.Account;
import com.evvorix.couponclub.account.CreateAccountActivity;
import com.evvorix.couponclub.barcode.BarcodeScannerActivity;
import com.evvorix.couponclub.pocket.PocketFragment;
import com.evvorix.couponclub.pocket.SlidingUpPanelLayout;
import com.evvorix.couponclub.question.QuestionActivity;
import com.evvorix.couponclub.receipt.ReceiptScannerActivity;
import com.evvorix.couponclub.retailer.RetailerController;
import com.evvorix.couponclub.retailer.RetailerModel;
import com.evvorix.couponclub.review.ReviewActivity;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class CouponDetailFragment extends GATrackedFragment {
    /**
     * Tag used for log output from this fragment.
     */
    protected static final String TAG="CouponDetailFragment";

    /**
     * These values do two jobs: BARCODE to REVIEW are passed as request codes to
     * startActivityForResult, and onActivityResult copies the code into mFeedbackType, where it
     * picks the branch of showFeedback. NOFEEDBACK means no pop-up. FIRSTRUN is only set inside
     * setCoupon and is never used as a request code.
     */
    public static final int NOFEEDBACK = 0;
    public static final int BARCODE = 1;
    public static final int RECEIPT = 2;
    public static final int QUESTION = 3;
    public static final int REVIEW = 4;
    public static final int FIRSTRUN = 99;

    protected CouponController mCouponController;
    /**
     * User states keyed by coupon id. This stays null until CouponUserStateListener stores a map,
     * and it stays null for a logged-out user because no state request is made. setCoupon treats
     * null as the signal for the first-run explanation.
     */
    protected HashMap<String, CouponUserState> mUserStateHashMap;
    /**
     * The entry for the current coupon. setCoupon resets it to null on each render and fills it
     * only when the map holds this coupon's id.
     */
    protected CouponUserState mUserState;
    protected CouponModel mCoupon;
    protected PocketFragment mPocketFragment;

    /**
     * Id of the coupon shown here. It is written to saved state so it survives recreation.
     */
    protected String mCouponId;

    protected TextView mName;
    protected TextView mGroupName;

    protected ImageButton mInfoImageButton;
    protected RoundedImageView mImage;
    protected ProgressBar mProgressBar;

    protected RelativeLayout mBottomView;

    protected RelativeLayout mBarcodeView;
    protected TextView mBarcodeStep;
    protected ImageView mBarcodeStepDot;
    protected TextView mBarcodePrice;
    protected ImageView mBarcodeIcon;
    protected TextView mBarcodeInfo;

    protected RelativeLayout mReceiptView;
    protected TextView mReceiptStep;
    protected ImageView mReceiptStepDot;
    protected TextView mReceiptPrice;
    protected ImageView mReceiptIcon;
    protected TextView mReceiptInfo;

    protected RelativeLayout mQuestionView;
    protected TextView mQuestionStep;
    protected ImageView mQuestionStepDot;
    protected TextView mQuestionPrice;
    protected ImageView mQuestionIcon;
    protected TextView mQuestionInfo;

    protected RelativeLayout mReviewView;
    protected TextView mReviewStep;
    protected ImageView mReviewStepDot;
    protected TextView mReviewPrice;
    protected ImageView mReviewIcon;
    protected TextView mReviewInfo;

    protected RelativeLayout mFeedbackView;
    protected ImageButton mFeedbackCloseButton;
    protected TextView mFeedbackTitleTextView;
    protected TextView mFeedbackMessageTextView;
    protected TextView mFeedbackExtraTextView;
    protected ImageView mFeedbackImageView;

    protected FrameLayout mRetailerLayout;

    protected SlidingUpPanelLayout mSlidingUpPanel;
    protected RelativeLayout mPocket;


    /**
     * Gate flags for checkDataLoaded. load resets both to false, and the coupon and user-state
     * listeners set them to true. They are boxed Booleans and stay null until the first load.
     */
    protected Boolean mUserStateLoaded;
    protected Boolean mCouponLoaded;

    /**
     * Pending pop-up type, set by onActivityResult or the first-run check and cleared after
     * setCoupon shows it.
     */
    protected int mFeedbackType;

    /**
     * Root view whose touch handling is switched off by step clicks and switched back on by load,
     * onActivityResult and the reservation failure paths.
     */
    protected View mView;
    protected View mCouponDetailView;
    /**
     * Keeps the error listeners from stacking more than one alert dialog. It is cleared only from
     * a dialog's OK button.
     */
    protected boolean isShowingDialog = false;
    /**
     * Created only when the retailer cache is empty, so it can still be null in onStop.
     */
    protected RetailerController mRetailerController;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Inflated without a parent, so the root's layout params come from the container Android
        // attaches it to.
        final View view = inflater.inflate(R.layout.coupon_detail_fragment,null);
        // Saved state wins over the intent, so a recreated fragment keeps the id it was showing.
        if (savedInstanceState != null && savedInstanceState.containsKey("couponId")){
            mCouponId = savedInstanceState.getString("couponId");
        }
        else if (getActivity().getIntent().hasExtra("couponId")){
            mCouponId = getActivity().getIntent().getStringExtra("couponId");
        }
        else {
            // With no id the host activity is asked to finish, and view binding below still runs
            // so the fields are not left null.
            Log.e(TAG, "No couponId set");
            getActivity().finish();
        }


        mView = view.findViewById(R.id.coupon_detail_view);
        mCouponDetailView = view.findViewById(R.id.coupon_detail_coupon_view);
        mRetailerLayout = (FrameLayout) view.findViewById(R.id.coupon_detail_retailer_layout);
        mProgressBar = (ProgressBar)view.findViewById(R.id.coupon_detail_progressbar);
        mInfoImageButton = (ImageButton)view.findViewById(R.id.coupon_detail_info);
        mImage = (RoundedImageView)view.findViewById(R.id.coupon_detail_image);
        mGroupName = (TextView)view.findViewById(R.id.coupon_detail_group_name);
        mName = (TextView)view.findViewById(R.id.coupon_detail_name);

        mBottomView = (RelativeLayout)view.findViewById(R.id.coupon_detail_bottom_view);

        mBarcodeView = (RelativeLayout)view.findViewById(R.id.coupon_detail_barcode_view);
        mBarcodeStep = (TextView)view.findViewById(R.id.coupon_detail_barcode_step);
        mBarcodeStepDot = (ImageView)view.findViewById(R.id.coupon_detail_barcode_step_dot);
        mBarcodePrice = (TextView)view.findViewById(R.id.coupon_detail_barcode_text);
        mBarcodeIcon = (ImageView)view.findViewById(R.id.coupon_detail_barcode_icon);
        mBarcodeInfo = (TextView)view.findViewById(R.id.coupon_detail_barcode_info);

        mReceiptView = (RelativeLayout)view.findViewById(R.id.coupon_detail_receipt_view);
        mReceiptStep = (TextView)view.findViewById(R.id.coupon_detail_receipt_step);
        mReceiptStepDot = (ImageView)view.findViewById(R.id.coupon_detail_receipt_step_dot);
        mReceiptPrice = (TextView)view.findViewById(R.id.coupon_detail_receipt_text);
        mReceiptIcon = (ImageView)view.findViewById(R.id.coupon_detail_receipt_icon);
        mReceiptInfo = (TextView)view.findViewById(R.id.coupon_detail_receipt_info);

        mQuestionView = (RelativeLayout)view.findViewById(R.id.coupon_detail_question_view);
        mQuestionStep = (TextView)view.findViewById(R.id.coupon_detail_question_step);
        mQuestionStepDot = (ImageView)view.findViewById(R.id.coupon_detail_question_step_dot);
        mQuestionPrice = (TextView)view.findViewById(R.id.coupon_detail_question_text);
        mQuestionIcon = (ImageView)view.findViewById(R.id.coupon_detail_question_icon);
        mQuestionInfo = (TextView)view.findViewById(R.id.coupon_detail_question_info);

        mReviewView = (RelativeLayout)view.findViewById(R.id.coupon_detail_review_view);
        mReviewStep = (TextView)view.findViewById(R.id.coupon_detail_review_step);
        mReviewStepDot = (ImageView)view.findViewById(R.id.coupon_detail_review_step_dot);
        mReviewPrice = (TextView)view.findViewById(R.id.coupon_detail_review_text);
        mReviewIcon = (ImageView)view.findViewById(R.id.coupon_detail_review_icon);
        mReviewInfo = (TextView)view.findViewById(R.id.coupon_detail_review_info);

        mFeedbackView = (RelativeLayout)view.findViewById(R.id.coupon_detail_feedback_view);
        mFeedbackCloseButton = (ImageButton) view.findViewById(R.id.coupon_detail_feedback_close);
        mFeedbackImageView = (ImageView) view.findViewById(R.id.coupon_detail_feedback_image);
        mFeedbackTitleTextView = (TextView) view.findViewById(R.id.coupon_detail_feedback_title);
        mFeedbackMessageTextView = (TextView) view.findViewById(R.id.coupon_detail_feedback_message);
        mFeedbackExtraTextView = (TextView) view.findViewById(R.id.coupon_detail_feedback_extra);

        mSlidingUpPanel = (SlidingUpPanelLayout) view.findViewById(R.id.coupon_detail_slidingpanel);
        mPocket = (RelativeLayout) view.findViewById(R.id.pocket);

        mFeedbackTitleTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFeedbackMessageTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        mFeedbackExtraTextView.setTypeface(FontUtil.LatoLight(getActivity()));
        // ORs the underline bit into the existing paint flags. showFeedback later clears it for
        // the barcode pop-up and sets it again for the receipt pop-up.
        mFeedbackExtraTextView.setPaintFlags(mFeedbackExtraTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        // The overlay stays hidden until setCoupon or showFeedback fills and shows it.
        mFeedbackView.setVisibility(View.GONE);

        mCouponController = new CouponController(getActivity());
        mInfoImageButton.setOnClickListener(new OnInfoClickListener());
        mFeedbackCloseButton.setOnClickListener(new OnCloseClickListener());

        // After recreation the child manager already holds the pocket fragment under its tag. It
        // is reused so a second copy is not added to the same container.
        mPocketFragment = (PocketFragment)getChildFragmentManager().findFragmentByTag("pocket");
        if (mPocketFragment == null) {
            mPocketFragment = new PocketFragment();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.pocket, mPocketFragment, "pocket").commit();
        }

        // Starts with no pending pop-up. onActivityResult may change this before the first render.
        mFeedbackType = NOFEEDBACK;

        return view;
    }


    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Read back in onCreateView when the fragment is recreated.
        outState.putString("couponId", mCouponId);
    }

    public void onResume(){
        super.onResume();

        // Each return to this screen, including returns from scanner or form activities, reloads
        // the coupon and user state, so the strip shows the latest server state.
        load(true);
        Utils.createGAScreenView(getActivity(), "coupon_detail");
        // The slide listener is attached only while the fragment is resumed and removed in
        // onPause. Its collapse callback calls load, which touches views and controllers.
        mSlidingUpPanel.setPanelSlideListener(new SlideListener());
    }

    public void onPause(){
        super.onPause();

        // Stops the controller's pending requests so their callbacks do not run against a paused
        // fragment.
        mCouponController.stop();

        mSlidingUpPanel.setPanelSlideListener(null);
    }

    public void onStop(){
        super.onStop();

        // Only present when load had to fetch retailers. It is stopped at onStop rather than
        // onPause.
        if (mRetailerController != null) mRetailerController.stop();
    }

    /**
     * Starts a fresh fetch of everything setCoupon needs. With hide true the coupon and step views
     * are made invisible until the render. With false, as called after the pocket panel collapses,
     * the old content stays visible while the progress bar runs.
     */
    protected void load(Boolean hide){
        // Reports that the coupon was viewed. CouponViewedListener ignores both outcomes, so a
        // failure here does not affect rendering.
        mCouponController.couponViewed(mCouponId, new CouponViewedListener());

        if (Account.isLoggedIn(getActivity())){
            mSlidingUpPanel.setSlidingEnabled(true);
            // Passes the panel's current drag view back to it, which reapplies it after sliding is
            // switched on.
            mSlidingUpPanel.setDragView(mSlidingUpPanel.getDragView());
        }
        else {
            mSlidingUpPanel.setSlidingEnabled(false);
            // For a logged-out user the pocket cannot slide, so a tap on it offers the login
            // prompt instead.
            mPocket.setOnClickListener(new LoginClickListener());
        }

        if (hide){
            mBottomView.setVisibility(View.INVISIBLE);
            mCouponDetailView.setVisibility(View.INVISIBLE);
        }
        mProgressBar.setVisibility(View.VISIBLE);

        // Resetting both flags before any request goes out means a true value left from an earlier
        // load cannot let checkDataLoaded render with one stale half.
        mCouponLoaded = false;
        mUserStateLoaded = false;

        // setCoupon and showFeedback look retailers up by id in this cache, so the coupon fetch
        // waits until the cache is filled. If loading retailers fails, the coupon is never
        // requested and the content stays hidden behind a toast.
        if (RetailerController.getRetailers(getActivity()).size() == 0) {
            mRetailerController = new RetailerController(getActivity());
            mRetailerController.loadRetailers(new RetailerController.LoadListInterface() {
                @Override
                public void onLoaded() {
                    mCouponController.getCoupon(mCouponId, new CouponListener());
                }

                @Override
                public void onFailed(String errorString) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            mCouponController.getCoupon(mCouponId, new CouponListener());
        }

        // Runs in parallel with the coupon fetch. Either may finish first, because checkDataLoaded
        // renders only when both flags are true.
        if (Account.isLoggedIn(getActivity())) {
            // Get user state of this and all coupons, to show notifications
            mCouponController.getUserState(new CouponUserStateListener());
        }

        // Switches touch handling back on. A step click may have switched it off before the user
        // left for another screen.
        Utils.disableUserInteraction((ViewGroup)mView, false);
    }

    /**
     * Logged out, only CouponListener calls this, because no user-state request was made, so the
     * coupon renders as soon as it arrives. Logged in, the second of the two listeners to finish
     * triggers the render.
     */
    protected void checkDataLoaded() {
        if (Account.isLoggedIn(getActivity())){
            if (mCouponLoaded && mUserStateLoaded)
                setCoupon();
        }
        else {
            setCoupon();
        }
    }

    /**
     * Only a successful result records a pop-up. A cancelled activity leaves mFeedbackType
     * unchanged and the UI disabled until onResume's load switches it back on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK){
            mFeedbackType = requestCode;
            // mView can be null when the result arrives before the view exists, so the call is
            // guarded.
            if (mView != null) Utils.disableUserInteraction((ViewGroup)mView, false);
        }
    }

    /**
     * Renders the loaded coupon and user state. It needs mCoupon to be set, which checkDataLoaded
     * guarantees. It runs after every load, so each step and overlay is set explicitly here rather
     * than relying on earlier state.
     */
    protected void setCoupon(){
        mUserState = null;
        // The coupon may be missing from the map, for example when the user has not started it
        // yet. In that case mUserState stays null and only the default strip is shown.
        if (Account.isLoggedIn(getActivity()) && mUserStateHashMap != null && mUserStateHashMap.containsKey(mCoupon.id)){
            mUserState = mUserStateHashMap.get(mCoupon.id);

            // A server notification for an approved or rejected receipt fills the overlay
            // directly. Other states with a notification show nothing, but their notification is
            // still removed below.
            if (mUserState.showNotification){
                // A rejected receipt shows the reason text supplied in the user state, and the
                // extra link is hidden and disarmed.
                if (mUserState.state.equals("receiptUnapproved")){
                    mFeedbackImageView.setImageResource(R.drawable.ic_coupon_dot_unapproved_large);
                    mFeedbackTitleTextView.setText(getResources().getString(R.string.mislukt));
                    mFeedbackMessageTextView.setText(mUserState.unapprovedReason);
                    mFeedbackExtraTextView.setVisibility(View.INVISIBLE);
                    mFeedbackExtraTextView.setText("");
                    mFeedbackExtraTextView.setOnClickListener(null);
                    mFeedbackView.setVisibility(View.VISIBLE);
                }
                else if (mUserState.state.equals("receiptApproved")){
                    mFeedbackImageView.setImageResource(R.drawable.ic_coupon_dot_completed_large);
                    mFeedbackTitleTextView.setText(getResources().getString(R.string.goedgekeurd));
                    mFeedbackMessageTextView.setText(getResources().getString(R.string.je_kunt_nog_meer_verdienen_door_een_vraag_te_beantwoorden_en_een_review_te_geven));
                    mFeedbackExtraTextView.setVisibility(View.INVISIBLE);
                    mFeedbackExtraTextView.setText("");
                    mFeedbackExtraTextView.setOnClickListener(null);
                    mFeedbackView.setVisibility(View.VISIBLE);
                }

                // Remove notification
                mCouponController.removeNotificationForUserState(mUserState);
            }

            // Once the coupon is queued for payment or paid, the screen reports RESULT_OK to its
            // caller and closes. The rest of this method still runs on the closing screen.
            if (mUserState.state.equals("queuedForPayment") || mUserState.state.equals("paid")){
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

        // If first time this fragment is opened without user state, show explanation with barcode
        SharedPreferences settings = getActivity().getSharedPreferences("firstRun", Context.MODE_PRIVATE);
        // Reads from a private preference file, so the flag persists across launches until app
        // data is cleared.
        Boolean firstRunShown = settings.getBoolean("firstRunDetail", false);
        // For a logged-in user this method runs only after the user-state listener has stored its
        // map, so in practice the first-run pop-up appears for a user without state data. commit
        // writes synchronously, so the flag is saved before the pop-up is shown.
        if (mUserStateHashMap == null && !firstRunShown) {
            mFeedbackType = FIRSTRUN;
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstRunDetail", true);
            editor.commit();
        }
        // Show feedback pop-up
        if (mFeedbackType != NOFEEDBACK) {
            showFeedback();
            // Clears the pending type so a later reload, such as after collapsing the pocket, does
            // not repeat the same pop-up.
            mFeedbackType = NOFEEDBACK;
        }

        // Reveals the content that load hid when hide was true.
        mCouponDetailView.setVisibility(View.VISIBLE);
        mBottomView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);

        // An empty brand name leaves the action bar title as it was. A non-empty one is set as a
        // span in the light typeface over its full length.
        if (mCoupon.brandName.length() != 0) {
            SpannableString s = new SpannableString(mCoupon.brandName);
            s.setSpan(new CustomTypefaceSpan("", FontUtil.LatoLight(getActivity())), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(s);
        }

        // The image is fetched through the shared Volley image loader from RequestManager.
        mImage.setImageUrl(mCoupon.imageUrl, RequestManager.getImageLoader(getActivity()));

        showRetailers(mCoupon.retailerIdList);

        mGroupName.setText(mCoupon.groupName);
        mGroupName.setTypeface(FontUtil.LatoLight(getActivity()));
        mName.setText(mCoupon.name);
        mName.setTypeface(FontUtil.LatoLight(getActivity()));

        // Amounts are stored in cents and divided by 100f before formatting, so a receiptAmount of
        // 250 becomes 2.5 and is shown with the euro formatter. The barcode price text is not set
        // here, only its typeface.
        NumberFormat euroFormat = Utils.getEuroFormatter();

        mBarcodeStep.setTypeface(FontUtil.LatoLight(getActivity()));
        mBarcodePrice.setTypeface(FontUtil.Lato(getActivity()));
        mBarcodeInfo.setTypeface(FontUtil.Lato(getActivity()));

        mReceiptPrice.setText(euroFormat.format(mCoupon.receiptAmount/100f));
        mReceiptStep.setTypeface(FontUtil.LatoLight(getActivity()));
        mReceiptPrice.setTypeface(FontUtil.Lato(getActivity()));
        mReceiptInfo.setTypeface(FontUtil.Lato(getActivity()));

        mQuestionPrice.setText(euroFormat.format(mCoupon.questionAmount/100f));
        mQuestionStep.setTypeface(FontUtil.LatoLight(getActivity()));
        mQuestionPrice.setTypeface(FontUtil.Lato(getActivity()));
        mQuestionInfo.setTypeface(FontUtil.Lato(getActivity()));

        mReviewPrice.setText(euroFormat.format(mCoupon.reviewAmount/100f));
        mReviewStep.setTypeface(FontUtil.LatoLight(getActivity()));
        mReviewPrice.setTypeface(FontUtil.Lato(getActivity()));
        mReviewInfo.setTypeface(FontUtil.Lato(getActivity()));

        // Baseline for every render: full opacity, barcode available and the other three steps
        // unavailable. The user state then overrides this, so nothing from the previous render can
        // leak through.
        mBottomView.setAlpha(1);
        setBarcodeAvailable();
        setReceiptNotAvailable();
        setQuestionNotAvailable();
        setReviewNotAvailable();
        // Maps the receipt state onto the first two steps. Questions and reviews unlock only after
        // approval, and a rejected receipt leaves the receipt step clickable for another scan.
        if (Account.isLoggedIn(getActivity()) && mUserState != null) {
            if (mUserState.state.equals("barcodeScanned")) {
                setBarcodeDone();
                setReceiptAvailable();
            } else if (mUserState.state.equals("receiptScanned")) {
                setBarcodeDone();
                setReceiptScanned();
            } else if (mUserState.state.equals("receiptApproved")) {
                setBarcodeDone();
                setReceiptDone();
                setQuestionAvailable();
                setReviewAvailable();
            } else if (mUserState.state.equals("receiptUnapproved")) {
                setBarcodeDone();
                setReceiptFailed();
            }

            // The question and review flags run after the state mapping and override it. For
            // example, state receiptApproved with questionDone true and reviewDone false ends with
            // barcode, receipt and question done and review available. When both flags are false,
            // the state mapping stands.
            if (mUserState.questionDone && !mUserState.reviewDone){
                setBarcodeDone();
                setReceiptDone();
                setQuestionDone();
                setReviewAvailable();
            }
            else if (!mUserState.questionDone && mUserState.reviewDone){
                setBarcodeDone();
                setReceiptDone();
                setReviewDone();
                setQuestionAvailable();
            }
            else if (mUserState.questionDone && mUserState.reviewDone){
                setBarcodeDone();
                setReceiptDone();
                setQuestionDone();
                setReviewDone();
            }
        }

        // An ended or paid coupon dims the steps and removes all their click listeners, with or
        // without a user state. This runs last so no set*Available call can add a listener back.
        if (mCoupon.state.equals("ended") || (Account.isLoggedIn(getActivity()) && mUserState != null && (mUserState.state.equals("queuedForPayment") || mUserState.state.equals("paid")))) {
            mBottomView.setAlpha(.5f);
            mBarcodeView.setOnClickListener(null);
            mReceiptView.setOnClickListener(null);
            mQuestionView.setOnClickListener(null);
            mReviewView.setOnClickListener(null);
        }
    }

    /**
     * Uses one of three layouts based on how many ids resolve in the retailer cache. Zero shows
     * the no-retailer layout, one shows a single logo, and two or more show up to four logos plus
     * a count of the rest.
     */
    protected void showRetailers(ArrayList<String> retailerIdList) {
        // Clears the views from the previous render, because setCoupon calls this on every load.
        mRetailerLayout.removeAllViews();

        ImageLoader imageLoader = RequestManager.getImageLoader(getActivity());
        int nrRetailersToDisplay = Math.min(4, retailerIdList.size());
        ArrayList<RetailerModel> retailerList = new ArrayList<RetailerModel>(nrRetailersToDisplay);
        // Ids missing from the cache are skipped, so nrRetailers can be smaller than the id list.
        for (String retailerId : retailerIdList) {
            RetailerModel retailer = RetailerController.getRetailer(getActivity(), retailerId);
            if (retailer != null) {
                retailerList.add(retailer);
            }
        }
        int nrRetailers = retailerList.size();

        if (nrRetailers == 0){
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_detail_retailer_no, mRetailerLayout, false);
            mRetailerLayout.addView(view);

            TextView textView = (TextView)view.findViewById(R.id.coupon_detail_retailer_text);
            textView.setTypeface(FontUtil.LatoLight(getActivity()));
        }
        else if (nrRetailers == 1) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_detail_retailer_single, mRetailerLayout, false);
            mRetailerLayout.addView(view);

            TextView textView = (TextView)view.findViewById(R.id.coupon_detail_retailer_text);
            textView.setTypeface(FontUtil.LatoLight(getActivity()));
            NetworkImageView retailerSingleImage = (NetworkImageView) view.findViewById(R.id.coupon_detail_retailer);
            retailerSingleImage.setImageUrl(retailerList.get(0).imageUrl, imageLoader);
        }
        else {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.coupon_detail_retailer_multiple, mRetailerLayout, false);
            mRetailerLayout.addView(view);
            // In the multi-logo layout, tapping the retailer area opens the same description
            // screen as the info button.
            mRetailerLayout.setOnClickListener(new OnInfoClickListener());

            NetworkImageView retailerMultipleImage0 = (NetworkImageView)view.findViewById(R.id.coupon_detail_retailer_0);
            NetworkImageView retailerMultipleImage1 = (NetworkImageView)view.findViewById(R.id.coupon_detail_retailer_1);
            NetworkImageView retailerMultipleImage2 = (NetworkImageView)view.findViewById(R.id.coupon_detail_retailer_2);
            NetworkImageView retailerMultipleImage3 = (NetworkImageView)view.findViewById(R.id.coupon_detail_retailer_3);
            TextView retailerMultipleTextView = (TextView)view.findViewById(R.id.coupon_detail_retailer_more_text);
            retailerMultipleTextView.setTypeface(FontUtil.LatoLight(getActivity()));

            // In this branch at least two retailers are known, so slots 0 and 1 always get logos.
            // Slots 2 and 3 are hidden when no retailer fills them.
            if (retailerList.size() > 0) {
                retailerMultipleImage0.setVisibility(View.VISIBLE);
                retailerMultipleImage0.setImageUrl(retailerList.get(0).imageUrl, imageLoader);
            }
            else retailerMultipleImage0.setVisibility(View.GONE);
            if (retailerList.size() > 1) {
                retailerMultipleImage1.setVisibility(View.VISIBLE);
                retailerMultipleImage1.setImageUrl(retailerList.get(1).imageUrl, imageLoader);
            }
            else retailerMultipleImage1.setVisibility(View.GONE);
            if (retailerList.size() > 2) {
                retailerMultipleImage2.setVisibility(View.VISIBLE);
                retailerMultipleImage2.setImageUrl(retailerList.get(2).imageUrl, imageLoader);
            }
            else retailerMultipleImage2.setVisibility(View.GONE);
            if (retailerList.size() > 3) {
                retailerMultipleImage3.setVisibility(View.VISIBLE);
                retailerMultipleImage3.setImageUrl(retailerList.get(3).imageUrl, imageLoader);
            }
            else retailerMultipleImage3.setVisibility(View.GONE);
            // The counter appears only with more than four known retailers. For example, six ids
            // that all resolve show four logos and "+2".
            if (retailerList.size() > 4) {
                retailerMultipleTextView.setVisibility(View.VISIBLE);
                retailerMultipleTextView.setText("+" + (retailerIdList.size() - 4));
            }
            else retailerMultipleTextView.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the overlay for the type in mFeedbackType and then shows it. setCoupon never calls
     * this with NOFEEDBACK. A value that matches no branch shows the overlay with whatever it held
     * before.
     */
    protected void showFeedback(){
        NumberFormat euroFormat = Utils.getEuroFormatter();

        if (mFeedbackType == BARCODE){
            mFeedbackImageView.setImageResource(R.drawable.ic_coupon_dot_completed_large);
            mFeedbackTitleTextView.setText(getResources().getString(R.string.gelukt));
            mFeedbackMessageTextView.setText(getResources().getString(R.string.nog_een_stap_voor_je_eerste__scan_je_kassabon_waar_dit_product_op_staat,euroFormat.format(mCoupon.receiptAmount / 100f)));
            mFeedbackExtraTextView.setVisibility(View.VISIBLE);
            // Clears the underline bit with AND NOT. The flag may still be set from onCreateView
            // or from an earlier receipt pop-up.
            mFeedbackExtraTextView.setPaintFlags(mFeedbackExtraTextView.getPaintFlags()& ~Paint.UNDERLINE_TEXT_FLAG);
            // Builds a bullet list from the retailers found in the cache. For two known retailers
            // A and B it becomes " • A • B". An empty id list, or ids that are not cached, give an
            // empty string in the message.
            String retailersText = "";
            if (mCoupon.retailerIdList.size() != 0) {
                for (String retailerId : mCoupon.retailerIdList) {
                    RetailerModel retailer = RetailerController.getRetailer(getActivity(), retailerId);
                    if (retailer != null) {
                        retailersText += " \u2022 " + retailer.name;
                    }
                }
            }
            mFeedbackExtraTextView.setText(getResources().getString(R.string.exclusief_geldig_voor_aankopen_bij,retailersText));
            mFeedbackExtraTextView.setOnClickListener(null);
        }
        else if (mFeedbackType == RECEIPT){
            mFeedbackImageView.setImageResource(R.drawable.ic_coupon_dot_waiting_large);
            mFeedbackTitleTextView.setText(getResources().getString(R.string.meer_verdienen_));
            mFeedbackMessageTextView.setText(getResources().getString(R.string.zodra_je_kassabon_is_goedgekeurd_kun_je_een_vraag_beantwoorden_voor__en_een_review_geven_voor__,euroFormat.format(mCoupon.questionAmount / 100f),euroFormat.format(mCoupon.reviewAmount / 100f)));
            mFeedbackExtraTextView.setVisibility(View.VISIBLE);
            mFeedbackExtraTextView.setText(getResources().getString(R.string.benut_ook_alvast_onze_andere_coupons));
            mFeedbackExtraTextView.setPaintFlags(mFeedbackExtraTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
            // Here the extra line acts as a link that closes this screen and returns to the
            // previous one.
            mFeedbackExtraTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        }
        else if (mFeedbackType == QUESTION){
            mFeedbackImageView.setImageResource(R.drawable.ic_coupon_dot_completed_large);
            mFeedbackTitleTextView.setText(getResources().getString(R.string.gelukt));
            mFeedbackMessageTextView.setText(getResources().getString(R.string.je_hebt_met_deze_vraag__verdient,euroFormat.format(mCoupon.questionAmount / 100f)));
            mFeedbackExtraTextView.setVisibility(View.INVISIBLE);
            mFeedbackExtraTextView.setText("");
            mFeedbackExtraTextView.setOnClickListener(null);
        }
        else if (mFeedbackType == REVIEW){
            mFeedbackImageView.setImageResource(R.drawable.ic_coupon_dot_completed_large);
            mFeedbackTitleTextView.setText(getResources().getString(R.string.gelukt));
            mFeedbackMessageTextView.setText(getResources().getString(R.string.je_hebt_met_deze_review__verdient,euroFormat.format(mCoupon.reviewAmount / 100f)));
            mFeedbackExtraTextView.setVisibility(View.INVISIBLE);
            mFeedbackExtraTextView.setText("");
            mFeedbackExtraTextView.setOnClickListener(null);
        }
        else if (mFeedbackType == FIRSTRUN){
            mFeedbackImageView.setImageResource(R.drawable.ic_firstrun_barcode);
            mFeedbackTitleTextView.setText(getResources().getString(R.string.je_eerste_coupon));
            mFeedbackMessageTextView.setText(getResources().getString(R.string.starten_met_sparen_is_makkelijk_scan_de_streepjescode_van_jouw, mCoupon.name));
            mFeedbackExtraTextView.setVisibility(View.INVISIBLE);
            mFeedbackExtraTextView.setText("");
            mFeedbackExtraTextView.setOnClickListener(null);
        }
        mFeedbackView.setVisibility(View.VISIBLE);
    }

    /**
     * Each step has helpers that set the background, click listener, step label, dot and colours
     * together. The barcode step has only this state and done, because it is always the starting
     * point.
     */
    protected void setBarcodeAvailable(){
        mBarcodeView.setBackgroundResource(R.color.cc_light_blue);
        mBarcodeView.setOnClickListener(new OnBarcodeClickListener());

        mBarcodeStep.setText("1");
        mBarcodeStepDot.setImageResource(R.drawable.ic_red_dot);

        mBarcodePrice.setTextColor(getResources().getColor(R.color.cc_red));
        mBarcodeIcon.setImageResource(R.drawable.ic_barcode_red);
        mBarcodeInfo.setTextColor(getResources().getColor(R.color.cc_red));
    }

    /**
     * A done step shows a check dot instead of a number and drops its click listener.
     */
    protected void setBarcodeDone(){
        mBarcodeView.setBackgroundResource(R.color.cc_checked_green);
        mBarcodeView.setOnClickListener(null);

        mBarcodeStep.setText("");
        mBarcodeStepDot.setImageResource(R.drawable.ic_green_checked_dot);

        mBarcodePrice.setTextColor(getResources().getColor(R.color.cc_white));
        mBarcodeIcon.setImageResource(R.drawable.ic_barcode_white);
        mBarcodeInfo.setTextColor(getResources().getColor(R.color.cc_white));
    }

    /**
     * Makes the receipt step the active one and opens the receipt scanner on tap.
     */
    protected void setReceiptAvailable(){
        mReceiptView.setBackgroundResource(R.color.cc_light_blue);
        mReceiptView.setOnClickListener(new OnReceiptClickListener());

        mReceiptStep.setText("2");
        mReceiptStepDot.setImageResource(R.drawable.ic_red_dot);

        mReceiptPrice.setTextColor(getResources().getColor(R.color.cc_red));
        mReceiptIcon.setImageResource(R.drawable.ic_receipt_red);
        mReceiptInfo.setTextColor(getResources().getColor(R.color.cc_red));
    }

    /**
     * A locked step uses the faded background and light text, with no listener.
     */
    protected void setReceiptNotAvailable(){
        mReceiptView.setBackgroundResource(R.color.cc_transparent_light_blue);
        mReceiptView.setOnClickListener(null);

        mReceiptStep.setText("2");
        mReceiptStepDot.setImageResource(R.drawable.ic_blue_dot);

        mReceiptPrice.setTextColor(getResources().getColor(R.color.cc_text_light));
        mReceiptIcon.setImageResource(R.drawable.ic_receipt_blue);
        mReceiptInfo.setTextColor(getResources().getColor(R.color.cc_text_light));
    }

    /**
     * Waiting for approval: orange styling and no listener, so the receipt cannot be scanned again
     * while it is pending.
     */
    protected void setReceiptScanned(){
        mReceiptView.setBackgroundResource(R.color.cc_waiting_orange);
        mReceiptView.setOnClickListener(null);

        mReceiptStep.setText("");
        mReceiptStepDot.setImageResource(R.drawable.ic_orange_waiting_dot);

        mReceiptPrice.setTextColor(getResources().getColor(R.color.cc_white));
        mReceiptIcon.setImageResource(R.drawable.ic_receipt_white);
        mReceiptInfo.setTextColor(getResources().getColor(R.color.cc_white));
    }

    /**
     * A rejected receipt shows "!" and keeps the scanner listener, so the user can scan another
     * receipt.
     */
    protected void setReceiptFailed(){
        mReceiptView.setBackgroundResource(R.color.cc_red);
        mReceiptView.setOnClickListener(new OnReceiptClickListener());

        mReceiptStep.setText("!");
        mReceiptStepDot.setImageResource(R.drawable.ic_red_dot);

        mReceiptPrice.setTextColor(getResources().getColor(R.color.cc_white));
        mReceiptIcon.setImageResource(R.drawable.ic_receipt_white);
        mReceiptInfo.setTextColor(getResources().getColor(R.color.cc_white));
    }

    /**
     * Receipt approved: check dot and no listener.
     */
    protected void setReceiptDone(){
        mReceiptView.setBackgroundResource(R.color.cc_checked_green);
        mReceiptView.setOnClickListener(null);

        mReceiptStep.setText("");
        mReceiptStepDot.setImageResource(R.drawable.ic_green_checked_dot);

        mReceiptPrice.setTextColor(getResources().getColor(R.color.cc_white));
        mReceiptIcon.setImageResource(R.drawable.ic_receipt_white);
        mReceiptInfo.setTextColor(getResources().getColor(R.color.cc_white));
    }

    /**
     * The question step becomes clickable only through setCoupon, once the receipt is approved or
     * the review is done.
     */
    protected void setQuestionAvailable(){
        mQuestionView.setBackgroundResource(R.color.cc_light_blue);
        mQuestionView.setOnClickListener(new OnQuestionClickListener());

        mQuestionStep.setText("3");
        mQuestionStepDot.setImageResource(R.drawable.ic_red_dot);

        mQuestionPrice.setTextColor(getResources().getColor(R.color.cc_red));
        mQuestionIcon.setImageResource(R.drawable.ic_question_red);
        mQuestionInfo.setTextColor(getResources().getColor(R.color.cc_red));
    }

    /**
     * Locked question step with no listener.
     */
    protected void setQuestionNotAvailable(){
        mQuestionView.setBackgroundResource(R.color.cc_transparent_light_blue);
        mQuestionView.setOnClickListener(null);

        mQuestionStep.setText("3");
        mQuestionStepDot.setImageResource(R.drawable.ic_blue_dot);

        mQuestionPrice.setTextColor(getResources().getColor(R.color.cc_text_light));
        mQuestionIcon.setImageResource(R.drawable.ic_question_blue);
        mQuestionInfo.setTextColor(getResources().getColor(R.color.cc_text_light));
    }

    /**
     * Answered question: check dot and no listener.
     */
    protected void setQuestionDone(){
        mQuestionView.setBackgroundResource(R.color.cc_checked_green);
        mQuestionView.setOnClickListener(null);

        mQuestionStep.setText("");
        mQuestionStepDot.setImageResource(R.drawable.ic_green_checked_dot);

        mQuestionPrice.setTextColor(getResources().getColor(R.color.cc_white));
        mQuestionIcon.setImageResource(R.drawable.ic_question_white);
        mQuestionInfo.setTextColor(getResources().getColor(R.color.cc_white));
    }

    /**
     * The review step becomes clickable once the receipt is approved or the question is done.
     */
    protected void setReviewAvailable(){
        mReviewView.setBackgroundResource(R.color.cc_light_blue);
        mReviewView.setOnClickListener(new OnReviewClickListener());

        mReviewStep.setText("4");
        mReviewStepDot.setImageResource(R.drawable.ic_red_dot);

        mReviewPrice.setTextColor(getResources().getColor(R.color.cc_red));
        mReviewIcon.setImageResource(R.drawable.ic_review_red);
        mReviewInfo.setTextColor(getResources().getColor(R.color.cc_red));
    }

    /**
     * Locked review step with no listener.
     */
    protected void setReviewNotAvailable(){
        mReviewView.setBackgroundResource(R.color.cc_transparent_light_blue);
        mReviewView.setOnClickListener(null);

        mReviewStep.setText("4");
        mReviewStepDot.setImageResource(R.drawable.ic_blue_dot);

        mReviewPrice.setTextColor(getResources().getColor(R.color.cc_text_light));
        mReviewIcon.setImageResource(R.drawable.ic_review_blue);
        mReviewInfo.setTextColor(getResources().getColor(R.color.cc_text_light));
    }

    /**
     * Submitted review: check dot and no listener.
     */
    protected void setReviewDone(){
        mReviewView.setBackgroundResource(R.color.cc_checked_green);
        mReviewView.setOnClickListener(null);

        mReviewStep.setText("");
        mReviewStepDot.setImageResource(R.drawable.ic_green_checked_dot);

        mReviewPrice.setTextColor(getResources().getColor(R.color.cc_white));
        mReviewIcon.setImageResource(R.drawable.ic_review_white);
        mReviewInfo.setTextColor(getResources().getColor(R.color.cc_white));
    }

    /**
     * The account screen is started without a result request. The onResume load that follows picks
     * up the new login state.
     */
    protected void showLoginWindow(){
        Intent intent = new Intent(getActivity(), CreateAccountActivity.class);
        intent.putExtra("finishOnLogin", true);
        startActivity(intent);
    }

    /**
     * Collapses an expanded pocket panel and returns true. Otherwise it returns false so the
     * caller can handle back as usual.
     */
    public boolean onBackPressed(){
        // Return true if consumed the event, false if allowed the event to propagate

        boolean consumed = false;
        if (mSlidingUpPanel != null && mSlidingUpPanel.isPanelExpanded()){
            mSlidingUpPanel.collapsePanel();
            consumed = true;
        }

        return consumed;
    }

    /**
     * Both outcomes of the view report are ignored on purpose in the render flow.
     */
    protected class CouponViewedListener implements CouponController.CouponViewedListener {

        @Override
        public void onFailed(String errorString){
        }

        @Override
        public void onCompleted() {
        }

    }

    /**
     * A review needs a reservation from the server before the form opens. On failure the touch
     * handling and spinner are restored and one error dialog is shown.
     */
    protected class ReviewReservationListener implements CouponController.PostReviewReservationListener {

        @Override
        public void onFailed(String errorString) {
            Utils.disableUserInteraction((ViewGroup)mView, false);
            mProgressBar.setVisibility(View.INVISIBLE);

            // Skips the dialog when another error dialog from this fragment is already open.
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

                // Set after showing, and cleared only from the OK button.
                isShowingDialog = true;
            }
        }

        @Override
        public void onCompleted() {
            Intent intent = new Intent(getActivity(), ReviewActivity.class);
            intent.putExtra("couponId", mCoupon.id);
            // Request code REVIEW comes back in onActivityResult as the pop-up type.
            startActivityForResult(intent, REVIEW);
        }

    }

    /**
     * Works like the review reservation, but opens the question form with request code QUESTION on
     * success.
     */
    protected class QuestionReservationListener implements CouponController.PostQuestionReservationListener {

        @Override
        public void onFailed(String errorString) {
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
        public void onCompleted() {
            Intent intent = new Intent(getActivity(), QuestionActivity.class);
            intent.putExtra("couponId",mCoupon.id);
            startActivityForResult(intent, QUESTION);
        }

    }

    /**
     * On failure mUserStateLoaded stays false, so for a logged-in user this load never reaches
     * setCoupon and only the spinner is hidden.
     */
    protected class CouponUserStateListener implements CouponController.GetCouponsUserStateListener {

        @Override
        public void onFailed(String errorString) {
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
            // Stores the whole map. setCoupon picks this coupon's entry from it.
            mUserStateHashMap = userStateHashMap;
            mUserStateLoaded = true;
            checkDataLoaded();
        }

    }

    /**
     * On failure mCouponLoaded stays false, so no render happens and the content stays as load
     * left it.
     */
    protected class CouponListener implements CouponController.GetCouponListener {

        @Override
        public void onFailed(String errorString) {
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
        public void onCompleted(CouponModel coupon) {
            // Setting the model before the flag means checkDataLoaded never renders a null coupon.
            mCoupon = coupon;
            mCouponLoaded = true;
            checkDataLoaded();
        }

    }

    /**
     * Switching off touch handling first blocks double taps while the reservation request runs. It
     * is switched back on by a failure, by a returned result or by the next load.
     */
    protected class OnReviewClickListener implements View.OnClickListener {

        public void onClick(View view) {
            Utils.disableUserInteraction((ViewGroup)mView, true);

            if (Account.isLoggedIn(getActivity())) {
                mProgressBar.setVisibility(View.VISIBLE);
                mCouponController.makeReviewReservation(mCoupon.id, new ReviewReservationListener());
            }
            else {
                showLoginWindow();
            }
        }
    }

    /**
     * Same flow as the review click, but it reserves and opens a question.
     */
    protected class OnQuestionClickListener implements View.OnClickListener {

        public void onClick(View view) {
            Utils.disableUserInteraction((ViewGroup)mView, true);

            if (Account.isLoggedIn(getActivity())) {
                mProgressBar.setVisibility(View.VISIBLE);
                mCouponController.makeQuestionReservation(mCoupon.id, new QuestionReservationListener());
            }
            else {
                showLoginWindow();
            }
        }
    }

    /**
     * Opens the receipt scanner with request code RECEIPT. When logged out, the login window opens
     * and touch handling stays off until onResume's load.
     */
    protected class OnReceiptClickListener implements View.OnClickListener {

        public void onClick(View v){
            Utils.disableUserInteraction((ViewGroup)mView, true);

            if (Account.isLoggedIn(getActivity())){
                Intent intent = new Intent(getActivity(), ReceiptScannerActivity.class);
                intent.putExtra("couponId", mCoupon.id);
                intent.putExtra("couponName", mCoupon.name);
                startActivityForResult(intent,RECEIPT);
            }
            else {
                showLoginWindow();
            }
        }
    }

    /**
     * Unlike the other steps, this does not switch off touch handling. A logged-out user gets a
     * confirmation dialog before the login screen instead of going there directly.
     */
    protected class OnBarcodeClickListener implements View.OnClickListener {

        public void onClick(View v){
            if (Account.isLoggedIn(getActivity())) {
                Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
                intent.putExtra("couponId", mCoupon.id);
                startActivityForResult(intent, BARCODE);
            }
            else {
                final CustomDialog dialog = new CustomDialog();
                dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                    @Override
                    public void onClick() {
                        showLoginWindow();
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();
                    }
                });
                dialog.setTitle(getResources().getString(R.string.streepjescode_scannen));
                dialog.setMessage(getResources().getString(R.string.meld_je_dan_aan_of_log_in_dan_weten_we_bij_wie_de_streepjescode_hoort));
                dialog.setOkButton(getResources().getString(R.string.ga_door));
                dialog.setCancelButton(getResources().getString(R.string.annuleer));
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Hides the overlay. Its contents are kept until the next pop-up replaces them.
     */
    protected class OnCloseClickListener implements View.OnClickListener {

        public void onClick(View v){
            mFeedbackView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until a coupon has loaded. The model travels as an intent extra, so CouponModel
     * must be Parcelable or Serializable.
     */
    protected class OnInfoClickListener implements View.OnClickListener {

        public void onClick(View view){
            if (mCoupon != null){
                Intent intent = new Intent(getActivity(), CouponDescriptionActivity.class);
                intent.putExtra("coupon", mCoupon);
                startActivity(intent);
            }
        }
    }

    /**
     * Attached to the pocket only for logged-out users. It asks for confirmation before opening
     * the login screen.
     */
    protected class LoginClickListener implements View.OnClickListener {

        public void onClick(View v){
            final CustomDialog dialog = new CustomDialog();
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                    showLoginWindow();
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setTitle(getResources().getString(R.string.jouw_pocket_zien));
            dialog.setMessage(getResources().getString(R.string.meld_je_dan_aan_of_log_in_dan_kunnen_we_je_de_juiste_pocket_laten_zien));
            dialog.setOkButton(getResources().getString(R.string.ga_door));
            dialog.setCancelButton(getResources().getString(R.string.annuleer));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Keeps the pocket header icon in line with the panel's position. It reloads this screen when
     * the panel collapses and reloads the pocket when it opens.
     */
    protected class SlideListener implements SlidingUpPanelLayout.PanelSlideListener {

        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Any movement shows the open icon, and expanding switches it to the close icon.
            if (mPocketFragment != null) {
                ImageView headerImageView = ((ImageView) mPocket.findViewById(R.id.pocket_header_image));
                headerImageView.setImageResource(R.drawable.ic_pocket_open);
            }
        }

        @Override
        public void onPanelCollapsed(View panel) {
            if (mPocketFragment != null) {
                ImageView headerImageView = ((ImageView) mPocket.findViewById(R.id.pocket_header_image));
                headerImageView.setImageResource(R.drawable.ic_pocket_open);

                // Reloads without hiding content, so changes made in the pocket show up in the
                // step strip.
                load(false);
            }
        }

        @Override
        public void onPanelExpanded(View panel) {
            if (mPocketFragment != null) {
                ImageView headerImageView = ((ImageView) mPocket.findViewById(R.id.pocket_header_image));
                headerImageView.setImageResource(R.drawable.ic_pocket_close);
                // Refreshes the pocket contents each time the panel is opened fully.
                mPocketFragment.reload();
            }

            // The analytics event is logged on every full expansion, even when no pocket fragment
            // is set.
            Utils.createGAEventButtonPress(getActivity(), "open_pocket");
        }

        /**
         * The anchored and hidden panel states need no handling on this screen.
         */
        @Override
        public void onPanelAnchored(View panel) {

        }

        @Override
        public void onPanelHidden(View panel) {

        }
    }
}
