/*
 * Drives the barcode step of a coupon from start to end. The detail screen's barcode tile starts
 * the scanner, a registered back camera is given a surface, and frames built from EAN-13 bars are
 * pushed through the camera's preview callback. Each test then checks what the scanner and the
 * ApiServer from ApiStandIn.start make of those frames. A wrong code raises a dialog that closes
 * itself and leaves the user state empty. The right code records barcodeScanned and finishes with
 * RESULT_OK, and leaving the screen drops the frames still queued.
 */
package com.evvorix.couponclub.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.coupon.CouponLists;
import com.evvorix.couponclub.coupon.DetailScreen;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Arrays;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private static final String JAN = "jan@example.org";
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server and a logged-in user, whose coupon state is what the
        // asserts read through JAN.
        mServer = ApiStandIn.start();
        CouponLists.logIn();
        // Registers one back-facing camera as camera 0, so the shadowed Camera has a back camera
        // to report.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void aWrongBarcodeShowsTheDialogAndScanningGoesOnUntilTheRightOne() throws Exception {
        DetailScreen detail = DetailScreen.open("c22");
        Intent step = detail.tap("barcode");
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, step).setup().get();
        BarcodeScannerFragment fragment = (BarcodeScannerFragment) scanner.getSupportFragmentManager().findFragmentByTag("barcodeScannerFragment");
        TextureView preview = (TextureView) scanner.findViewById(R.id.barcode_scanner_camera_peview);
        // The test calls the surface listener itself. The lines after it read fragment.mCamera and
        // its preview size, so the surface must be available first.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);

        // Coca-Cola's barcode under the Senseo coupon
        frame(fragment.mCamera, "8712345000110");
        // Runs the clock until a fragment tagged dialog has been added.
        ApiStandIn.waitFor(() -> scanner.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        BarcodeDialog dialog = (BarcodeDialog) scanner.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Verkeerde streepjescode", ((TextView) dialog.getView().findViewById(R.id.barcode_dialog_title)).getText().toString());
        assertFalse(scanner.isFinishing());
        // The wrong code leaves the user's state for c22 unset on the server.
        assertNull(mServer.coupons.userState(JAN, "c22"));
        // Two seconds of main-looper time let the dialog's own dismissal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull("the dialog closes itself", scanner.getSupportFragmentManager().findFragmentByTag("dialog"));

        // A new frame, sent after the dialog is gone, is decoded again, so scanning goes on past a
        // wrong code.
        frame(fragment.mCamera, "8712345000226");
        ApiStandIn.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("barcodeScanned", mServer.coupons.userState(JAN, "c22").state);

        // Hands the scanner's result back to the detail screen, whose pop-up, tile colour and next
        // step are then checked.
        detail.returnFrom(step, Activity.RESULT_OK);
        assertEquals("Gelukt!\nNog één stap voor je eerste € 1,00: scan je kassabon waar dit product op staat.\n"
                + "Exclusief geldig voor aankopen bij • Albert Heijn • Jumbo", detail.popUp());
        assertEquals(detail.colourOf(R.color.cc_checked_green), detail.colour("barcode"));
        assertTrue(detail.opens("receipt"));
    }

    @Test
    public void queuedFramesSendOneRequestAndLeavingDropsThemAndTheDialog() throws Exception {
        DetailScreen detail = DetailScreen.open("c22");
        // The controller is kept so the test can later take the activity through pause and stop.
        ActivityController<BarcodeScannerActivity> controller = Robolectric.buildActivity(BarcodeScannerActivity.class, detail.tap("barcode")).setup();
        BarcodeScannerActivity scanner = controller.get();
        BarcodeScannerFragment fragment = (BarcodeScannerFragment) scanner.getSupportFragmentManager().findFragmentByTag("barcodeScannerFragment");
        TextureView preview = (TextureView) scanner.findViewById(R.id.barcode_scanner_camera_peview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        // This camera has no flash: the button stays "uit".
        Camera.Parameters noFlash = fragment.mCamera.getParameters();
        // Without the flash-mode-values key the parameters list no supported flash modes, so
        // tapping the flash button must leave its label at the off text.
        noFlash.remove("flash-mode-values");
        fragment.mCamera.setParameters(noFlash);
        scanner.findViewById(R.id.barcode_scanner_flash_button).performClick();
        assertEquals(scanner.getString(R.string.uit), ((TextView) scanner.findViewById(R.id.barcode_scanner_flash_button)).getText().toString());

        // Two frames of the wrong code wait to be decoded: one request, one dialog.
        frame(fragment.mCamera, "8712345000110", 2);
        shadowOf(Looper.getMainLooper()).idle();
        ApiStandIn.waitFor(() -> scanner.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // The real sleep lets any decoding still running off the main thread finish and post its
        // result. The idle after it runs those posts before the dialogs are counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        int dialogs = 0;
        for (android.support.v4.app.Fragment shown : scanner.getSupportFragmentManager().getFragments())
            dialogs += shown instanceof BarcodeDialog ? 1 : 0;
        assertEquals(1, dialogs);

        // The user leaves with frames of the right code queued and the dialog still open.
        frame(fragment.mCamera, "8712345000226", 2);
        // The user leaves with the dialog open and two good frames queued. After two seconds of
        // looper time the server still has no state for c22, so the queued frames were dropped
        // rather than sent.
        controller.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(mServer.coupons.userState(JAN, "c22"));
    }

    /**
     * A preview frame as the camera delivers it (NV21: the luminance plane, then the chroma) at
     * the preview size, with the barcode held upright in the portrait picture: the display turns
     * the landscape frame a quarter, so the bars run across the frame's rows.
     */
    static void frame(Camera camera, String code) throws Exception {
        // One delivery, then the main looper runs what the callback posted.
        frame(camera, code, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The same frame delivered a number of times, with none decoded yet. */
    static void frame(Camera camera, String code, int times) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview height becomes the bar width and half the preview width the bar height,
        // because the bars are laid across the frame turned a quarter. The BitMatrix is at least
        // that wide.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.height, size.width / 2);
        // NV21 needs width*height bytes of luminance plus half as many of interleaved chroma.
        // Filling with 128 makes the chroma neutral, so the picture is grey-scale. For a 640x480
        // preview that is 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // The bars start a quarter of the way into each row and cover half its width, so with 640
        // columns they take columns 160 to 479. Every other luminance byte is set to white, 255.
        int top = size.width / 4;
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) {
                // the point (x, y) of the frame shows on the screen at (height - 1 - y, x)
                boolean bar = x >= top && x < top + bars.getHeight() && bars.get(size.height - 1 - y, x - top);
                nv21[y * size.width + x] = (byte) (bar ? 0 : 255);
            }
        // Delivering the same buffer several times before any idle leaves that many frames waiting
        // to be decoded.
        for (int i = 0; i < times; i++)
            shadowOf(camera).invokePreviewCallback(nv21);
    }
}
