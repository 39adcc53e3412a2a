/*
 * Scans barcodes from the live camera preview and sends the first decoded value, with the coupon
 * id from the launching intent, to CouponController. When the TextureView's surface is ready, or
 * already ready in onResume, it opens a camera, sets focus, scene mode and preview size, starts
 * the preview and installs a frame callback. Each frame is posted to a Handler as a runnable that
 * runs the ZBar scanner on it. On a hit, the preview stops and queued frames are dropped. The
 * controller's answer then finishes the activity with RESULT_OK or shows a dialog and restarts the
 * preview. onPause drops queued frames, stops the controller and releases the camera.
 */
package com.evvorix.couponclub.barcode;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvorix.couponclub.CustomDialog;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.CameraUtils;
import com.evvorix.couponclub.Utils.FontUtil;
import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.stdlib.GATrackedFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

import java.io.IOException;
import java.util.Iterator;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeScannerFragment extends GATrackedFragment
		implements TextureView.SurfaceTextureListener {
	
	protected static final String TAG = "BarcodeScannerFragment";
	protected final static int FLASH_OFF = 0;
	protected final static int FLASH_ON = 1;
	/**
	 * Changes only when the camera lists the requested flash mode, so the button label and this
	 * value stay in step.
	 */
	protected int mFlashStatus = FLASH_OFF;
	protected String mCouponId;
	protected TextureView mPreviewTextureView;
	/**
	 * Set once startPreview succeeds and checked by the flash button, so flash changes are ignored
	 * before the preview runs.
	 */
	protected boolean mIsPreviewing;
	protected Camera mCamera;
	private ImageScanner mScanner;
	/**
	 * Created in onResume and set to null in onPause. Each preview frame is posted to it as a scan
	 * runnable.
	 */
	protected Handler mCheckBarcodeHandler;
	protected Runnable mCheckBarcodeRunnable;
	protected Button mFlashButton;
	protected ImageButton mCloseButton;
	protected CouponController mCouponController;
	protected TextView mInfoTextView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.barcode_scanner_fragment, null);
		// The saved coupon id is read first, but the intent extra below overrides it when present.
		// Without that extra, the fragment returns no view and sets nothing up.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("couponId")) {
				mCouponId = savedInstanceState.getString("couponId");
			}
		}
		if (getActivity().getIntent().hasExtra("couponId")) {
			mCouponId = getActivity().getIntent().getStringExtra("couponId");
			// All views, the scanner and the controller are created only on this branch, so later
			// lifecycle methods depend on the intent carrying couponId.
			mPreviewTextureView = (TextureView) view.findViewById(R.id.barcode_scanner_camera_peview);
			mFlashButton = (Button) view.findViewById(R.id.barcode_scanner_flash_button);
			mCloseButton = (ImageButton) view.findViewById(R.id.barcode_scanner_close_button);
			mInfoTextView = (TextView) view.findViewById(R.id.barcode_scanner_info);
			mInfoTextView.setTypeface(FontUtil.LatoLight(getActivity()));
			mFlashButton.setTypeface(FontUtil.LatoLight(getActivity()));
			mScanner = new ImageScanner();
			// Scan density, then enable the supported symbologies
			mScanner.setConfig(0, 256, 3);
			mScanner.setConfig(0, 257, 3);
			mScanner.setConfig(8, 0, 1);
			mScanner.setConfig(13, 0, 1);
			mScanner.setConfig(39, 0, 1);
			mScanner.setConfig(93, 0, 1);
			mScanner.setConfig(128, 0, 1);
			mPreviewTextureView.setSurfaceTextureListener(BarcodeScannerFragment.this);
			mPreviewTextureView.setOnTouchListener(new TouchListener());
			mFlashButton.setOnClickListener(new FlashClickListener());
			mCloseButton.setOnClickListener(new CloseClickListener());
			mCouponController = new CouponController(getActivity());
		} else {
			Log.e(TAG, "no couponId found");
			view = null;
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// If the surface already exists, for example when the fragment resumes with its view kept,
		// the available callback does not fire again, so the camera is opened here instead.
		if (mPreviewTextureView.isAvailable()) {
			onSurfaceTextureAvailable(mPreviewTextureView.getSurfaceTexture(), mPreviewTextureView.getWidth(), mPreviewTextureView.getHeight());
		}
		if (mCheckBarcodeHandler == null) {
			mCheckBarcodeHandler = new Handler();
		}
		Utils.createGAScreenView(getActivity(), "coupon_detail_barcode");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A non-null runnable means at least one frame was posted. Otherwise the handler is kept
		// and reused on the next onResume.
		if (mCheckBarcodeRunnable != null) {
			// Every frame still queued is dropped, as the camera is released below.
			mCheckBarcodeHandler.removeCallbacksAndMessages(null);
			mCheckBarcodeHandler = null;
		}
		// Cancels the barcode request in flight, so no listener callback arrives after the camera
		// is released below.
		mCouponController.stop();
		releaseCamera();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("couponId", mCouponId);
	}
	
	/**
	 * release camera
	 */
	protected void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared before release so that no further frame is delivered to the
			// scanner.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
	
	/**
	 * Show a dialog if there is no camera
	 */
	protected void showNoCameraFoundDialog() {
		final CustomDialog dialog = new CustomDialog();
		dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {

			@Override
			public void onClick() {
				dialog.dismiss();
				// Scanning cannot continue without a camera, so confirming the dialog closes the
				// screen.
				getActivity().finish();
			}
		});
		dialog.setTitle(getString(R.string.alerttitle));
		dialog.setMessage(getString(R.string.geen_camera));
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");

		
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		int cameraId = CameraUtils.getAvailableCameraId();
		// A value of -1 from CameraUtils means no usable camera, and a failed open below leads to
		// the same dialog.
		if (cameraId == -1) {
			showNoCameraFoundDialog();
		} else {
			try {
				mCamera = Camera.open(cameraId);
			} catch (RuntimeException e) {
				showNoCameraFoundDialog();
				return;
			}
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
				// Continuous focus is used where available. A tap switches to single auto focus
				// through focusCamera, and its callback switches back.
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
				// A camera without scene modes answers null.
				if (parameters.getSupportedSceneModes() != null && parameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
					parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
				}
				// The size chosen here is the one the scan runnable later reads to interpret each
				// frame's bytes.
				Camera.Size previewSize = CameraUtils.determineBestPreviewSize(parameters);
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				mCamera.setParameters(parameters);
			}
			// Rotates only the on-screen preview by 90 degrees. The frame bytes given to the
			// scanner keep the sensor's orientation.
			mCamera.setDisplayOrientation(90);
			try {
				mCamera.setPreviewTexture(surface);
				mCamera.startPreview();
				mIsPreviewing = true;
			} catch (IOException ioe) {
				// A failure to attach the surface or start the preview is only logged, and
				// mIsPreviewing stays unchanged.
				Log.e(TAG, " " + ioe.toString());
			}
			mCamera.setPreviewCallback(new PreviewCallback());
		}
	}
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true tells the TextureView to release the SurfaceTexture itself. The camera is
		// released in onPause.
		return true;
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}
	
	/**
	 * Binds one frame's bytes and its camera into a runnable that the Handler runs later, so a
	 * frame is scanned after its callback returns.
	 */
	protected Runnable checkBarcode(final byte[] data, final Camera camera) {
		return new Runnable() {

			@Override
			public void run() {
				Camera.Parameters parameters = camera.getParameters();
				if (parameters != null) {
					Camera.Size size = parameters.getPreviewSize();
					// "Y800" tells ZBar to read the data as one grey byte per pixel. The preview
					// buffer starts with a full-size luminance plane, so for a 640x480 preview the
					// first 307200 bytes form the image.
					Image barcode = new Image(size.width, size.height, "Y800");
					barcode.setData(data);
					int result = mScanner.scanImage(barcode);
					// scanImage returns the number of symbols found, so 0 means this frame held no
					// readable barcode.
					if (result != 0) {
						// Stop previewing
						mCamera.setPreviewCallback(null);
						mCamera.stopPreview();
						// Frames queued behind this one are dropped, so they send no second request.
						mCheckBarcodeHandler.removeCallbacksAndMessages(null);
						SymbolSet symbolSet = mScanner.getResults();
						Iterator<Symbol> iterator = symbolSet.iterator();
						// Only the first decoded symbol is sent, even if a frame holds several.
						if (iterator.hasNext()) {
							Symbol sym = iterator.next();
							Log.d(TAG, "barcode result " + sym.getData());
							mCouponController.scanBarcode(sym.getData(), mCouponId, new BarcodeScannedListener());
						}
					}
				}
			}
		};
	}
	
	protected void focusCamera() {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
				// Switches to single auto focus where supported, then triggers one focus cycle.
				// The callback restores continuous focus and cancels the cycle so continuous
				// focusing takes over again.
				if (parameters.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO) {
					if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}
					mCamera.setParameters(parameters);
				}
			}
			try {
				mCamera.autoFocus(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						Camera.Parameters parameters = camera.getParameters();
						if (parameters != null) {
							if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
								parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
								camera.setParameters(parameters);
								camera.cancelAutoFocus();
							}
						}
					}
				});
			} catch (RuntimeException re) {
				
			}
		}
	}
	
	protected class TouchListener implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			focusCamera();
			// Returning true consumes the whole gesture, so every touch on the preview can trigger
			// a focus attempt.
			return true;
		}
	}

	protected class FlashClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Flash is changed only on an open camera with a running preview.
			if (mIsPreviewing && mCamera != null) {
				Camera.Parameters parameters = mCamera.getParameters();
				if (parameters != null) {
					if (mFlashStatus == FLASH_OFF) {
						// A camera without flash answers null.
						if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							// The label shows the new state. It is set only when the mode is
							// supported, so it never claims a state the camera was not given.
							mFlashButton.setText(getResources().getString(R.string.aan));
							mFlashStatus = FLASH_ON;
						}

					} else if (mFlashStatus == FLASH_ON) {
						if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)) {
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							mFlashButton.setText(getResources().getString(R.string.uit));
							mFlashStatus = FLASH_OFF;
						}
					}
					mCamera.setParameters(parameters);
					// The preview is restarted after new parameters are applied. It is also
					// restarted when the flash mode was unsupported and nothing changed.
					mCamera.startPreview();
				}
			}
		}

	}

	protected class CloseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
		
	}

	protected class PreviewCallback implements Camera.PreviewCallback {

		@Override
		public synchronized void onPreviewFrame(byte[] data, Camera camera) {
			// Only the latest runnable is kept; onPause removes every one still queued.
			mCheckBarcodeRunnable = checkBarcode(data, camera);
			mCheckBarcodeHandler.post(mCheckBarcodeRunnable);
		}
	}
	
	protected class BarcodeScannedListener implements CouponController.GetCouponBarcodeListener {
		@Override
		public void onError() {
			// A barcode the controller reports as an error shows the self-closing dialog. Scanning
			// resumes at once by reinstalling the frame callback and restarting the preview.
			final BarcodeDialog dialog = new BarcodeDialog();
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
			mCamera.setPreviewCallback(new PreviewCallback());
			mCamera.startPreview();
		}
		
		@Override
		public void onFailed(String errorString) {
			// On failure, scanning stays stopped until the user confirms the message, and only
			// then is the frame callback reinstalled and the preview restarted.
			final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
				
				@Override
				public void onClick() {
					dialog.dismiss();
					mCamera.setPreviewCallback(new PreviewCallback());
					mCamera.startPreview();
				}
			});
			dialog.setMessage(errorString);
			dialog.setTitle(getResources().getString(R.string.alerttitle));
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
			
		}
		
		@Override
		public void onCompleted() {
			// The caller receives RESULT_OK as a sign that the barcode was accepted for this
			// coupon.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();			
		}
	}
}
