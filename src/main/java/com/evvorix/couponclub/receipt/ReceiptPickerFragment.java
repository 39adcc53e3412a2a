/*
 * onCreateView reads the three intent extras, builds one ImageView per photo with a
 * MarkTouchListener that knows that photo's index, and registers UploadProgressListener under the
 * controller's request tag. The marker fields are written by the touch listeners and read by
 * SendClickListener, which locks the view and hands photos and marker to
 * CouponController.sendReceipts. SendReceiptListener then either stores a ReceiptModel and
 * finishes the activity with RESULT_OK, or unlocks the view and shows the message. onDestroyView
 * undoes the registration and stops the controller.
 */
package com.evvorix.couponclub.receipt;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.CameraUtils;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RequestManager;
import com.evvorix.stdlib.Utils;
import com.evvorix.volley.RequestProgressListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the photos of the receipt one below the other; the user taps the line of the bought
 * product, which gives the photo (indicatorIndex) and how far down it is (indicatorPercentage).
 * Then the photos go up as one upload, with its progress, and the receipt is kept for reuse under
 * the coupon's name. Reads couponId, couponName and uriList from the activity intent.
 */
public class ReceiptPickerFragment extends GATrackedFragment {
    protected static final String TAG = "ReceiptPickerFragment";

    protected CouponController mCouponController;
    protected UploadProgressListener mProgressListener;
    /**
     * Bound to the main looper, so progress posted from the network thread runs where views may be
     * touched.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    protected String mCouponId;
    protected String mCouponName;
    protected ArrayList<Uri> mUriList;
    /**
     * -1 means no marker has been placed yet; SendClickListener refuses to send while it stays -1.
     */
    protected int mIndicatorIndex = -1;
    /**
     * Height of the tap in percent of the photo's height, rounded, as computed in
     * MarkTouchListener.
     */
    protected int mIndicatorPercentage;

    protected ViewGroup mView;
    protected View mMarker;
    protected ProgressBar mProgressBar;
    protected TextView mProgressText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.receipt_picker_fragment, container, false);

        mCouponId = getActivity().getIntent().getStringExtra("couponId");
        mCouponName = getActivity().getIntent().getStringExtra("couponName");
        // The intent must carry uriList: the loop below calls size() on it.
        mUriList = getActivity().getIntent().getParcelableArrayListExtra("uriList");

        mView = (ViewGroup) view.findViewById(R.id.receipt_picker_view);
        mMarker = view.findViewById(R.id.receipt_picker_marker);
        mProgressBar = (ProgressBar) view.findViewById(R.id.receipt_picker_progressbar);
        mProgressText = (TextView) view.findViewById(R.id.receipt_picker_progress_text);
        TextView title = (TextView) view.findViewById(R.id.receipt_picker_title);
        Button sendButton = (Button) view.findViewById(R.id.receipt_picker_send_button);

        title.setTypeface(FontUtil.LatoLight(getActivity()));
        mProgressText.setTypeface(FontUtil.LatoLight(getActivity()));
        sendButton.setTypeface(FontUtil.LatoBold(getActivity()));

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        LinearLayout images = (LinearLayout) view.findViewById(R.id.receipt_picker_images);
        for (int i = 0; i < mUriList.size(); i++) {
            ImageView imageView = new ImageView(getActivity());
            // With WRAP_CONTENT height this keeps the view at the bitmap's aspect ratio, so the
            // view's height stands for the photo's height in the percentage.
            imageView.setAdjustViewBounds(true);
            try {
                imageView.setImageBitmap(CameraUtils.getDownSizeImage(getActivity(), metrics.widthPixels, mUriList.get(i)));
            } catch (FileNotFoundException e) {
                // The view is still added below, so view positions keep matching indexes in
                // mUriList.
                Log.e(TAG, "photo not found: " + mUriList.get(i));
            }
            // i is the photo's index in mUriList, later sent as the marker's photo.
            imageView.setOnTouchListener(new MarkTouchListener(i));
            images.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        sendButton.setOnClickListener(new SendClickListener());

        // Progress arrives by the controller's request tag; only the controller's active upload is
        // shown.
        mCouponController = new CouponController(getActivity());
        mProgressListener = new UploadProgressListener();
        // The same tag must be given when unregistering in onDestroyView.
        RequestManager.registerProgressListener(mCouponController.getRequestTag(), mProgressListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.createGAScreenView(getActivity(), "coupon_detail_receipt_picker");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView, under the same request tag.
        RequestManager.unregisterProgressListener(mCouponController.getRequestTag(), mProgressListener);
        mCouponController.stop();
    }

    protected void showProgress(int percentage) {
        mProgressBar.setProgress(percentage);
        // The string takes the percentage as its format argument.
        mProgressText.setText(getString(R.string.receipt_picker_uploading, percentage));
    }

    protected void showDialog(String message) {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        });
        dialog.setTitle(getString(R.string.alerttitle));
        dialog.setMessage(message);
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * A tap on a photo puts the marker there: the photo's index and the height of the tap on it in
     * percent of the photo's height.
     */
    protected class MarkTouchListener implements View.OnTouchListener {
        private final int mIndex;

        public MarkTouchListener(int index) {
            mIndex = index;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only the lifting of the finger places the marker; the height check keeps the
            // division below from dividing by zero.
            if (event.getAction() == MotionEvent.ACTION_UP && view.getHeight() > 0) {
                mIndicatorIndex = mIndex;
                // Example: a tap at y = 300 on a photo view 1200 px high gives round(300 * 100 /
                // 1200) = 25.
                mIndicatorPercentage = Math.round(event.getY() * 100f / view.getHeight());

                // Centers the marker on the tap: the view's top plus the tap's y, minus half the
                // marker's height.
                mMarker.setTranslationY(view.getTop() + event.getY() - mMarker.getHeight() / 2f);
                mMarker.setVisibility(View.VISIBLE);
            }
            // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
            // this listener; otherwise the ImageView would not receive the ACTION_UP.
            return true;
        }
    }

    protected class SendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mIndicatorIndex == -1) {
                showDialog(getString(R.string.receipt_picker_no_marker));
                return;
            }

            // Touch stays off during the upload so the marker can't move and the send can't start
            // twice; only a failure turns it back on.
            Utils.disableUserInteraction(mView, true);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressText.setVisibility(View.VISIBLE);
            showProgress(0);

            // Photo index and percentage go to the controller as strings.
            mCouponController.sendReceipts(mCouponId, mUriList, String.valueOf(mIndicatorIndex), String.valueOf(mIndicatorPercentage), new SendReceiptListener());
        }
    }

    /**
     * Called on the network thread while the body is written; the view is updated on the main
     * thread.
     */
    protected class UploadProgressListener implements RequestProgressListener {
        @Override
        public void onBytesWritten(Object tag, Request<?> request, int bytesWritten, int totalSize) {
            // Every request of the controller shares this tag; the check leaves out all but the
            // current upload.
            if (mCouponController.isActiveUploadRequest(tag, request)) {
                // 100L makes the product a long, so bodies over about 21 MB don't overflow int;
                // 5,000,000 of 20,000,000 bytes gives 25. totalSize must be above zero.
                final int percentage = (int) (bytesWritten * 100L / totalSize);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(percentage);
                    }
                });
            }
        }
    }

    protected class SendReceiptListener implements CouponController.PostReceiptListener {
        @Override
        public void onCompleted() {
            // The receipt keeps the same Uri list that was uploaded, with the coupon's name and
            // the current time.
            ReceiptModel receipt = new ReceiptModel();
            receipt.name = mCouponName;
            receipt.created = new Date();
            receipt.uriList = mUriList;
            CouponController.storeSendReceipts(getActivity(), receipt);

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onFailed(String message) {
            // Unlocks the view and hides the progress, so the user can send again with the same
            // marker.
            Utils.disableUserInteraction(mView, false);
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);

            showDialog(message);
        }
    }
}
