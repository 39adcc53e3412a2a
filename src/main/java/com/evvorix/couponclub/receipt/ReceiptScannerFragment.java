/*
 * Runs a camera preview for photographing a receipt in several shots, saving each shot as a new
 * MediaStore image and appending its Uri to mUriList. The camera is opened when the preview
 * surface becomes available, or in onStart if the surface already exists, and it is released in
 * onStop. Tapping the shutter locks the screen, inserts an empty MediaStore row and starts a
 * capture. ImageCaptureCallback writes the JPEG into that row and, two seconds later, shows a
 * dialog with three choices: finish, scan the next part, or retake the last shot. Finishing, or
 * coming back from the reuse screen with a list, replaces this fragment with ReceiptPickerFragment
 * and passes couponId and the Uri list on through the activity's intent extras.
 */
package com.evvorix.couponclub.receipt;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.CameraUtils;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReceiptScannerFragment extends GATrackedFragment implements TextureView.SurfaceTextureListener {
    protected final static String TAG = "ReceiptScannerFragment";
    /**
     * Request code for the reuse screen; onActivityResult acts only on this code.
     */
    protected final static int REUSE_RECEIPT = 1;
    /**
     * Uris of the shots, in the order they were taken, so the last element is always the newest
     * shot; the retake choice and setImageOverlay both depend on that. A result from the reuse
     * screen replaces the whole list.
     */
    protected ArrayList<Uri> mUriList;
    protected View mView;
    protected TextureView mTextureView;
    /**
     * Tracks whether this class has a running preview: takePicture clears it because a capture
     * stops the preview, and resumePreview calls startPreview only while it is false.
     */
    protected boolean mIsPreviewing;
    /**
     * Set when the shutter is pressed and cleared by a dialog choice, resumePreview or a failed
     * capture; while it is set, further shutter taps are ignored.
     */
    protected boolean mIsPictureTaking;
    protected ImageButton mTakePictureButton;
    protected Button mFlashButton;
    protected ImageButton mCloseButton;
    protected ImageView mLastScanOverlay;
    protected ProgressBar mProgressBar;
    protected LinearLayout mInfoView;
    protected TextView mInfoText;
    protected Camera mCamera;
    protected ReceiptScanOverlay mScanOverlay;
    protected String mCouponId;
    protected static final int FLASH_OFF = 0;
    protected static final int FLASH_ON = 1;
    /**
     * Changes only when the camera lists the requested flash mode, so the button label and this
     * value stay in step.
     */
    protected int mFlashStatus = FLASH_OFF;
    protected boolean mNext = false;
    /**
     * Kept in the saved state, so a recreated fragment does not launch the tutorial again.
     */
    protected boolean mHasShownTutorial = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.receipt_scanner_fragment, null);

        // Saved values are restored first, so the intent check below can still override couponId.
        if (savedInstanceState != null && savedInstanceState.containsKey("couponId")) {
            mCouponId = savedInstanceState.getString("couponId");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("hasShownTutorial")) {
            mHasShownTutorial = savedInstanceState.getBoolean("hasShownTutorial");
        }

        // The intent extra wins over any saved couponId; without it the method returns a null
        // view, and onStart finds no mTextureView.
        if (getActivity().getIntent().hasExtra("couponId")) {
            mCouponId = getActivity().getIntent().getStringExtra("couponId");
        }
        else {
            Log.e(TAG, "no couponId found");
            return null;
        }

        // A new view always starts with no capture running and no preview, because the camera is
        // opened later from the surface callback.
        mIsPictureTaking = false;
        mIsPreviewing = false;
        mView = view.findViewById(R.id.receipt_scanner_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.receipt_scanner_progressbar);
        mProgressBar.setVisibility(View.INVISIBLE);

        mTextureView = (TextureView)view.findViewById(R.id.receipt_scanner_camera_peview);
        // Registering the listener here makes onSurfaceTextureAvailable open the camera as soon as
        // the preview surface exists.
        mTextureView.setSurfaceTextureListener(this);
        mFlashButton = (Button)view.findViewById(R.id.receipt_scanner_flash_button);
        mCloseButton = (ImageButton) view.findViewById(R.id.receipt_scanner_close_button);
        mInfoText = (TextView) view.findViewById(R.id.receipt_scanner_info);
        mLastScanOverlay = (ImageView) view.findViewById(R.id.receipt_scanner_last_scan_overlay);
        mScanOverlay = (ReceiptScanOverlay)view.findViewById(R.id.receipt_scanner_overlay);
        mTakePictureButton = (ImageButton) view.findViewById(R.id.receipt_scanner_photo_button);
        mInfoView = (LinearLayout) view.findViewById(R.id.receipt_scanner_info_view);

        mFlashButton.setTypeface(FontUtil.LatoLight(getActivity()));
        mInfoText.setTypeface(FontUtil.LatoLight(getActivity()));

        mCloseButton.setOnClickListener(new CloseClickListener());
        mFlashButton.setOnClickListener(new FlashClickListener());
        // Any touch on the preview starts a focus cycle through focusCamera.
        mTextureView.setOnTouchListener(new TouchListener());
        mTakePictureButton.setOnClickListener(new TakeImageClickListener());
        // Each new view starts with an empty shot list.
        mUriList = new ArrayList<Uri>();

        // The tutorial activity opens on top of the scanner, and the scanner is still there when
        // the user returns from it.
        if (!mHasShownTutorial) {
            Intent intent = new Intent(getActivity(), ReceiptTutorialActivity.class);
            getActivity().startActivity(intent);

            mHasShownTutorial = true;
        }

        setInfoView();

        ImageButton reuseButton = (ImageButton) view.findViewById(R.id.receipt_scanner_reuse_button);
        reuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ReceiptReuseActivity.class);

                // Started from the fragment rather than the activity, so the result comes back to
                // this fragment's onActivityResult.
                startActivityForResult(intent, REUSE_RECEIPT);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is told only when the surface becomes available. A surface that still
        // exists after onStop released the camera therefore needs this direct call to open the
        // camera again.
        if (mTextureView != null && mTextureView.isAvailable()) {
            onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Releasing the camera here frees it for other apps. Setting mCamera to null makes the
        // shutter and touch handlers do nothing until the camera is reopened.
        if (mCamera != null) {
            if (mIsPreviewing) {
                mCamera.stopPreview();
            }
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.createGAScreenView(getActivity(), "coupon_detail_receipt");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("couponId", mCouponId);
        outState.putBoolean("hasShownTutorial", mHasShownTutorial);
    }

    /**
     * Offers only an OK choice, and OK closes the whole activity, because the scanner cannot work
     * without a camera.
     */
    protected void showNoCameraFoundDialog() {
        final CustomDialog dialog = new CustomDialog();
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {

            @Override
            public void onClick() {
                dialog.dismiss();
                getActivity().finish();
            }
        });
        dialog.setTitle(getString(R.string.alerttitle));
        dialog.setMessage(getString(R.string.geen_camera));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A result of -1 means CameraUtils found no camera. Camera.open can still throw, for
        // example when another app holds the camera, and that case ends in the same dialog.
        int cameraId = CameraUtils.getAvailableCameraId();

        if (cameraId == -1) {
            showNoCameraFoundDialog();
        }
        else {
            try {
                mCamera = Camera.open(cameraId);
            }
            catch (RuntimeException e) {
                showNoCameraFoundDialog();
                return;
            }

            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is the default. focusCamera switches to auto mode for a tap, and
            // its callback switches back to continuous.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // A camera without scene modes answers null.
            if (parameters.getSupportedSceneModes() != null && parameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
            }

            //set preview size
            Camera.Size previewSize = CameraUtils.determineBestPreviewSize(parameters);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            //set picture size
            Camera.Size pictureSize = CameraUtils.determineBestPictureSize(parameters);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // setRotation turns the saved JPEG by 90 degrees, while setDisplayOrientation turns
            // only the on-screen preview by the same amount.
            parameters.setRotation(90);
            parameters.setJpegQuality(100);

            // All parameters are applied before the preview starts.
            mCamera.setParameters(parameters);
            mCamera.setDisplayOrientation(90);

            try {
                mCamera.setPreviewTexture(surfaceTexture);
                mCamera.startPreview();
                // The flag is set only after startPreview returns. If setPreviewTexture throws,
                // the flag stays false and onStop skips stopPreview.
                mIsPreviewing = true;
            }
            catch (IOException e) {}
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Sizes the info box to 60% of the screen width, centred at the bottom; on a screen 1080 px
     * wide, for example, the box is 648 px wide.
     */
    protected void setInfoView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (metrics.widthPixels * 0.6f), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mInfoView.setLayoutParams(lp);
    }

    /**
     * Needs a non-null mCamera. Restarts the preview only when a capture stopped it, then clears
     * the capture guard, unlocks the screen and hides the spinner.
     */
    private void resumePreview() {
        if (!mIsPreviewing) {
            mCamera.startPreview();
            mIsPreviewing = true;
        }

        mIsPictureTaking = false;
        Utils.disableUserInteraction((ViewGroup) mView, false);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels any pending autofocus, switches to auto mode, restarts the preview and runs one
     * autofocus pass; the callback then returns the camera to continuous focus. An error from the
     * camera is logged and leaves focus as it was.
     */
    protected void focusCamera() {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            try {
                mCamera.cancelAutoFocus();
                mCamera.setParameters(parameters);
                mCamera.startPreview();

                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        Camera.Parameters parameters = camera.getParameters();

                        if (parameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
                            parameters = camera.getParameters();
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            // Passing null for the focus areas gives the choice of focus area back
                            // to the camera.
                            parameters.setFocusAreas(null);
                            try {
                                camera.setParameters(parameters);
                                camera.startPreview();
                            }
                            catch (RuntimeException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }
                });
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REUSE_RECEIPT && resultCode == Activity.RESULT_OK) {
            // The returned list replaces any shots taken on this screen.
            mUriList = data.getParcelableArrayListExtra("uriList");

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ReceiptPickerFragment();
            fragmentTransaction.replace(R.id.fragment, fragment).commit();

            // The couponId and the list reach the next fragment as extras on the activity's intent
            // rather than as fragment arguments.
            getActivity().getIntent().putExtra("couponId", mCouponId);
            getActivity().getIntent().putParcelableArrayListExtra("uriList", mUriList);
        }
    }

    private void takePicture() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The title has a precision of seconds, so two shots taken within the same second get the
        // same title.
        String fileName = "couponclub-" + sdf.format(new Date()) + ".jpg";

        ContentValues vals = new ContentValues();
        vals.put(MediaStore.Images.Media.TITLE, fileName);
        vals.put(MediaStore.Images.Media.DESCRIPTION, "couponclub_receipt");

        ContentResolver contentResolver = getActivity().getContentResolver();

        Uri uri = null;
        try {
            // Creates an empty image row; the camera's JPEG is streamed into it later by
            // ImageCaptureCallback.
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, vals);
        }
        catch (IllegalStateException e) {
            Crashlytics.getInstance().core.logException(e);
            Crashlytics.getInstance().core.log(e.toString());

            mIsPictureTaking = false;

            showErrorDialog();

            return;
        }

        // The Uri is added before the capture, so the callback and the dialog choices can reach it
        // as the last element of the list.
        mUriList.add(uri);

        try {
            // The stream belongs to ImageCaptureCallback, which closes it in its finally block.
            OutputStream os = contentResolver.openOutputStream(uri);

            mCamera.takePicture(null, null, new ImageCaptureCallback(os));
            // A capture stops the preview, so the flag is cleared here and resumePreview restarts
            // the preview later.
            mIsPreviewing = false;
        }
        catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
            Crashlytics.getInstance().core.log(e.toString());

            mIsPictureTaking = false;
            // The empty row is no photo of the receipt.
            mUriList.remove(uri);

            showErrorDialog();
        }
    }

    /**
     * Unlocks the screen and hides the spinner at once, and unlocks the screen again when OK is
     * pressed.
     */
    protected void showErrorDialog() {
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();

                Utils.disableUserInteraction((ViewGroup) mView, false);
            }
        });
        dialog.setMessage(getResources().getString(R.string.de_foto_kan_niet_opgeslagen_worden));
        dialog.setTitle(getResources().getString(R.string.alerttitle));
        dialog.setOkButton(getResources().getString(R.string.ok));
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");

        Utils.disableUserInteraction((ViewGroup) mView, false);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * With no shots, the overlay shows the first step and hides the previous-shot image. Otherwise
     * it shows the body step and the newest shot, scaled down to the screen width as a guide for
     * lining up the next part of the receipt.
     */
    protected void setImageOverlay() {
        if (mUriList.size() == 0) {
            mScanOverlay.updateState(ReceiptScanOverlay.State.STEP_TOP);

            mLastScanOverlay.setVisibility(View.INVISIBLE);
        }
        else {
            mScanOverlay.updateState(ReceiptScanOverlay.State.STEP_BODY);

            Uri lastScan = mUriList.get(mUriList.size() - 1);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Bitmap bitmap = null;
            try {
                bitmap = CameraUtils.getDownSizeImage(getActivity(), metrics.widthPixels, lastScan);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            mLastScanOverlay.setImageBitmap(bitmap);
            // A missing file leaves no previous scan to show.
            if (bitmap == null) {
                mLastScanOverlay.setVisibility(View.INVISIBLE);
                return;
            }
            // The drawable's bounds are the bitmap's own size, so src is in image pixels and dst
            // is the view's size.
            int w = mLastScanOverlay.getDrawable().getBounds().width();
            int h = mLastScanOverlay.getDrawable().getBounds().height();
            RectF src = new RectF(0, 0, w, h);

            w = mLastScanOverlay.getWidth();
            h = mLastScanOverlay.getHeight();
            RectF dst = new RectF(0, 0, w, h);

            mLastScanOverlay.setVisibility(View.VISIBLE);

            Matrix m = new Matrix();
            m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            // After the image is fitted into the view, it is moved up by three quarters of the
            // view height. For a view 1000 px tall whose height the image fills, it moves up 750
            // px and only the image's bottom 250 px show, along the top edge of the view.
            m.postTranslate(0, dst.height() * -0.75f);

            mLastScanOverlay.setImageMatrix(m);
        }
    }

    /**
     * Writes the JPEG bytes into the stream opened on the newest MediaStore row, then queues the
     * choice dialog.
     */
    private class ImageCaptureCallback implements Camera.PictureCallback {
        private OutputStream mOutputStream;

        public ImageCaptureCallback(OutputStream os) {
            mOutputStream = os;
        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                mOutputStream.write(data);
                mOutputStream.flush();

                final ReceiptScanDialog dialog = new ReceiptScanDialog();
                // Finish: hands the list to ReceiptPickerFragment; resumePreview still resets the
                // capture flags and unlocks the screen.
                dialog.setOnDoneClickListener(new ReceiptScanDialog.OnDoneClickListener() {
                    @Override
                    public void onClick() {
                        mNext = true;
                        dialog.dismiss();
                        mLastScanOverlay.setVisibility(View.INVISIBLE);

                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment fragment = new ReceiptPickerFragment();
                        fragmentTransaction.replace(R.id.fragment, fragment).commit();

                        getActivity().getIntent().putExtra("couponId", mCouponId);
                        getActivity().getIntent().putParcelableArrayListExtra("uriList", mUriList);

                        resumePreview();
                    }
                });
                // Next part: the shot is kept, the preview restarts, and the overlay shows this
                // shot as a guide.
                dialog.setOnScanClickListener(new ReceiptScanDialog.OnScanClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();

                        // Clearing mIsPreviewing makes resumePreview call startPreview again.
                        mIsPreviewing = false;
                        mIsPictureTaking = false;

                        resumePreview();

                        Utils.disableUserInteraction((ViewGroup) mView, false);
                        mProgressBar.setVisibility(View.INVISIBLE);

                        setImageOverlay();
                    }
                });
                // Retake: removes the newest shot both from MediaStore and from the list, so the
                // overlay falls back to the previous shot, or to the first step when no shot is
                // left.
                dialog.setOnAgainClickListener(new ReceiptScanDialog.OnAgainClickListener() {
                    @Override
                    public void onClick() {
                        dialog.dismiss();

                        mIsPreviewing = false;
                        mIsPictureTaking = false;

                        resumePreview();

                        Utils.disableUserInteraction((ViewGroup) mView, false);
                        mProgressBar.setVisibility(View.INVISIBLE);

                        ArrayList<Uri> tempList = new ArrayList<Uri>();
                        tempList.add(mUriList.get(mUriList.size() - 1));
                        CameraUtils.removePhotos(getActivity(), tempList);
                        mUriList.remove(mUriList.size() - 1);

                        setImageOverlay();
                    }
                });

                // The camera was opened on the main thread, so this callback and the Handler run
                // on the main looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left meanwhile: a finished screen shows nothing, a
                        // stopped one shows the dialog when it comes back.
                        if (isAdded()) {
                            // commitAllowingStateLoss lets the dialog be added even after the
                            // fragment's state has been saved.
                            getFragmentManager().beginTransaction().add(dialog, "dialog").commitAllowingStateLoss();
                        }
                    }
                }, 2000);
            }
            catch (Exception e) {
                Crashlytics.getInstance().core.logException(e);
                Log.i(TAG, "Error while taking photo", e);
                e.printStackTrace();

                // The photo is not kept; the preview comes back and the error shows.
                mUriList.remove(mUriList.size() - 1);
                resumePreview();
                showErrorDialog();
            }
            finally {
                // The stream is closed whether the write succeeded or failed, and an error on
                // close is only logged.
                if (mOutputStream != null) {
                    try {
                        mOutputStream.close();
                    }
                    catch (Exception ex) {
                        Crashlytics.getInstance().core.logException(ex);
                        Log.i(TAG, "Error while taking photo", ex);
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Works only while a preview is running and switches between torch and off. If the camera does
     * not list the target mode, nothing changes and the same parameters are applied again.
     */
    protected class FlashClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mIsPreviewing) {
                Camera.Parameters params = mCamera.getParameters();

                if (mFlashStatus == FLASH_OFF) {
                    // A camera without flash answers null.
                    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        mFlashButton.setText(getResources().getString(R.string.aan));

                        mFlashStatus = FLASH_ON;
                    }
                }
                else if (mFlashStatus == FLASH_ON) {
                    if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        mFlashButton.setText(getResources().getString(R.string.uit));

                        mFlashStatus = FLASH_OFF;
                    }
                }

                mCamera.setParameters(params);
                // The preview is restarted after the parameters are applied.
                mCamera.startPreview();
            }
        }
    }

    protected class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Closing the screen deletes every shot in the list from MediaStore before the
            // activity finishes.
            CameraUtils.removePhotos(getActivity(), mUriList);
            getActivity().finish();
        }
    }

    protected class TakeImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // mIsPictureTaking blocks a second capture until the dialog choice or an error resets
            // it. The screen is locked before the capture, so a capture that fails at once
            // unlocks it.
            if (mCamera != null && !mIsPictureTaking) {
                mIsPictureTaking = true;

                Utils.disableUserInteraction((ViewGroup) mView, true);
                mProgressBar.setVisibility(View.VISIBLE);

                // Clears the previous-shot guide before the new capture.
                mLastScanOverlay.setImageDrawable(null);

                takePicture();
            }
        }
    }

    protected class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            // Each touch event, including moves, starts a new focus cycle, and returning true
            // consumes the event.
            focusCamera();

            return true;
        }
    }
}
