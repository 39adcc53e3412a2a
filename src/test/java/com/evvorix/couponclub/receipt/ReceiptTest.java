/*
 * Drives the receipt flow from coupon detail to upload under Robolectric, with PictureCamera
 * feeding queued JPEG bytes into the capture callback. The coupon detail opens the scanner, a
 * dialog after each photo offers another photo or done, and the picker marks a spot on one photo
 * and sends everything to ApiServer. Sent receipts are kept in prefs for later reuse. setUp gives
 * each test a running server, an auth token, a MediaStore provider and one back camera, and
 * tearDown stops the server and empties the static picture queue. A photo must be queued before
 * the photo button is clicked, because the capture polls the queue at that moment.
 */
package com.evvorix.couponclub.receipt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.couponclub.ApiStandIn;
import com.evvorix.couponclub.R;
import com.evvorix.couponclub.Utils.CameraUtils;
import com.evvorix.couponclub.coupon.CouponController;
import com.evvorix.couponclub.coupon.DetailScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import apistub.ApiServer;
import apistub.ReceiptApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCamera.class)
public class ReceiptTest {
    /**
     * The user the auth token belongs to, under which ApiServer files receipts and coupon states.
     */
    private static final String JAN = "jan@example.org";
    private ApiServer mServer;
    /**
     * Kept in a field so a test can pause, stop and restart the scanner after scanner() has built
     * it.
     */
    private ActivityController<ReceiptScannerActivity> mScanner;
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mServer = ApiStandIn.start();
        // Committed before any activity starts, so the app's API calls carry this token.
        mContext.getSharedPreferences("SXAuthPrefs", 0).edit().putString("authtoken", "token-jan").commit();
        // Registers MediaStoreStandIn under the "media" authority, so MediaStore inserts in
        // receipt() and the app's own photo saves land in it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing, giving the scanner a back camera to open.
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // sPictures is static and outlives the test instance, so leftover bytes would otherwise be
        // handed to the next test's first capture.
        PictureCamera.sPictures.clear();
    }

    @Test
    public void tutorialPhotosMarkAndUploadWithProgressKeepTheReceiptForReuse() throws Exception {
        DetailScreen detail = DetailScreen.open("c11");
        detail.closePopUp();
        // The intent the detail screen fires for the receipt step; it is passed back through
        // returnFrom at the end.
        Intent step = detail.tap("receipt");
        ReceiptScannerActivity scanner = scanner(step);

        // On a first scan the scanner starts the tutorial before anything else.
        Intent tutorialIntent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ReceiptTutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        // Built from the scanner's own intent, so the tutorial sees the same extras.
        ReceiptTutorialActivity tutorial = Robolectric.buildActivity(ReceiptTutorialActivity.class, tutorialIntent).setup().get();
        idle();
        assertEquals("Scan je kassabon", shows(tutorial, R.id.receipt_tutorial_title));
        // The close button advances the pages until the last one: two taps move the pager on by
        // two pages.
        click(tutorial, R.id.receipt_tutorial_close_button);
        click(tutorial, R.id.receipt_tutorial_close_button);
        // The header fades in once for the page the pager comes to, not at every frame.
        assertTrue(settle(tutorial.findViewById(R.id.receipt_tutorial_viewpager), tutorial.findViewById(R.id.receipt_tutorial_title)) <= 2);
        // After the pager settles, the header shows the last page's title and the button shows its
        // final label.
        assertEquals("Meer producten op dezelfde bon?", shows(tutorial, R.id.receipt_tutorial_title));
        assertEquals("ok, scan de kassabon", shows(tutorial, R.id.receipt_tutorial_close_button));
        click(tutorial, R.id.receipt_tutorial_close_button);
        assertTrue(tutorial.isFinishing());

        // jpeg(1) and jpeg(2) have different numbers of bars, so the uploaded arrays can be told
        // apart by assertArrayEquals.
        byte[] top = jpeg(1), bottom = jpeg(2);
        // The scan button asks for one more photo; the done button on the second dialog moves on
        // to the picker.
        photo(scanner, top, R.id.receipt_dialog_scan_button);
        photo(scanner, bottom, R.id.receipt_dialog_done_button);
        assertNull("the tutorial shows once", shadowOf(scanner).getNextStartedActivity());

        ViewGroup photos = (ViewGroup) scanner.findViewById(R.id.receipt_picker_images);
        assertEquals(2, photos.getChildCount());
        // A tap at a quarter of the second photo's height; the server below sees index 1 and
        // percentage 25.
        tap(photos.getChildAt(1), 0.25f);
        click(scanner, R.id.receipt_picker_send_button);
        // The upload runs off the main thread, so the test polls until the scanner finishes
        // instead of idling a fixed time.
        ApiStandIn.waitFor(scanner::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Both the bar and its label end at 100 once every photo is sent.
        assertEquals(100, ((ProgressBar) scanner.findViewById(R.id.receipt_picker_progressbar)).getProgress());
        assertEquals("Kassabon versturen… 100%", shows(scanner, R.id.receipt_picker_progress_text));
        ReceiptApi.Receipt sent = mServer.receipts.receipt(JAN, "c11");
        assertArrayEquals(top, sent.photos.get(0));
        assertArrayEquals(bottom, sent.photos.get(1));
        assertEquals(1, sent.indicatorIndex);
        assertEquals(25, sent.indicatorPercentage);
        // The server moved the coupon to the scanned state for this user.
        assertEquals("receiptScanned", mServer.coupons.userState(JAN, "c11").state);

        // The sent receipt is kept locally with both photo URIs, ready to be offered again.
        ArrayList<ReceiptModel> kept = CouponController.retrieveSendReceipts(mContext);
        assertEquals(1, kept.size());
        assertEquals("Coca-Cola Zero 1,5 liter", kept.get(0).name);
        assertEquals(2, kept.get(0).uriList.size());

        // Hands RESULT_OK back to the detail screen, which then shows its popup and colours the
        // step orange.
        detail.returnFrom(step, Activity.RESULT_OK);
        assertTrue(detail.popUp().startsWith("Meer verdienen"));
        assertEquals(detail.colourOf(R.color.cc_waiting_orange), detail.colour("receipt"));
    }

    @Test
    public void anEarlierReceiptIsReusedForAnotherCoupon() throws Exception {
        // A receipt already in the MediaStore and stored as sent, so the reuse list has one row.
        ReceiptModel earlier = receipt("Coca-Cola Zero 1,5 liter", jpeg(1));
        CouponController.storeSendReceipts(mContext, earlier);

        DetailScreen detail = DetailScreen.open("c14");
        detail.closePopUp();
        Intent step = detail.tap("receipt");
        ReceiptScannerActivity scanner = scanner(step);
        // Takes the tutorial intent off the queue, so the next started-for-result intent is the
        // reuse screen.
        shadowOf(scanner).getNextStartedActivity();
        click(scanner, R.id.receipt_scanner_reuse_button);
        Intent reuseIntent = shadowOf(scanner).peekNextStartedActivityForResult().intent;
        ReceiptReuseActivity reuse = Robolectric.buildActivity(ReceiptReuseActivity.class, reuseIntent).setup().get();
        ListView list = (ListView) reuse.findViewById(R.id.receipt_reuse_list_view);
        // Builds row 0 through the adapter, since the ListView in the test has not laid out its
        // children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Coca-Cola Zero 1,5 liter", ((TextView) row.findViewById(R.id.receipt_reuse_item_name)).getText().toString());
        list.performItemClick(row, 0, 0);
        // Feeds the reuse screen's result into the scanner as onActivityResult would, filling the
        // picker with the earlier photo.
        shadowOf(scanner).receiveResult(reuseIntent, shadowOf(reuse).getResultCode(), shadowOf(reuse).getResultIntent());
        idle();

        tap(((ViewGroup) scanner.findViewById(R.id.receipt_picker_images)).getChildAt(0), 0.5f);
        click(scanner, R.id.receipt_picker_send_button);
        ApiStandIn.waitFor(scanner::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("receiptScanned", mServer.coupons.userState(JAN, "c14").state);
        // The first kept receipt now carries a different name from the one reused.
        assertEquals("Campina vanillevla 1 liter", CouponController.retrieveSendReceipts(mContext).get(0).name);
        detail.returnFrom(step, Activity.RESULT_OK);
        assertEquals(detail.colourOf(R.color.cc_waiting_orange), detail.colour("receipt"));
    }

    @Test
    public void aRefusedUploadShowsWhyAndKeepsNothingForReuse() throws Exception {
        // Started straight from an intent with the extras the detail screen would pass.
        ReceiptScannerActivity scanner = scanner(new Intent().putExtra("couponId", "c12").putExtra("couponName", "Robijn wasmiddel Color 1,4 liter"));
        photo(scanner, jpeg(1), R.id.receipt_dialog_done_button);
        tap(((ViewGroup) scanner.findViewById(R.id.receipt_picker_images)).getChildAt(0), 0.5f);
        click(scanner, R.id.receipt_picker_send_button);
        // The refusal comes back asynchronously, so the test waits for the error dialog to appear.
        ApiStandIn.waitFor(() -> scanner.getSupportFragmentManager().findFragmentByTag("dialog") != null);

        DialogFragment dialog = (DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Toegang geweigerd", ((TextView) dialog.getView().findViewById(R.id.custom_dialog_message)).getText().toString());
        // The send button is enabled again, so the user can retry after the refusal.
        assertTrue(scanner.findViewById(R.id.receipt_picker_send_button).isEnabled());
        assertFalse(scanner.isFinishing());
        // A refused upload stores no receipt for reuse.
        assertTrue(CouponController.retrieveSendReceipts(mContext).isEmpty());
    }

    @Test
    public void aPhotoThatFailsShowsWhyAndTheNextOneIsTaken() throws Exception {
        ReceiptScannerActivity scanner = scanner(new Intent().putExtra("couponId", "c12").putExtra("couponName", "Robijn wasmiddel Color 1,4 liter"));
        // This camera has no flash: the button stays "uit".
        Camera camera = ((ReceiptScannerFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.fragment)).mCamera;
        // Parameters without flash modes, so the flash button cannot switch on.
        Camera.Parameters noFlash = camera.getParameters();
        noFlash.remove("flash-mode-values");
        camera.setParameters(noFlash);
        click(scanner, R.id.receipt_scanner_flash_button);
        assertEquals(scanner.getString(R.string.uit), shows(scanner, R.id.receipt_scanner_flash_button));

        // The camera refuses the picture, then hands no data: each time the error shows and the
        // screen can take a photo again.
        PictureCamera.sPictures.add(PictureCamera.FAILS);
        // First pass: poll returns FAILS, so takePicture throws; second pass: the queue is empty,
        // poll gives null, and the callback receives null data.
        for (int attempt = 0; attempt < 2; attempt++) {
            click(scanner, R.id.receipt_scanner_photo_button);
            // Two seconds of looper time let the capture and its error dialog run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            DialogFragment dialog = (DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("dialog");
            assertEquals(scanner.getString(R.string.de_foto_kan_niet_opgeslagen_worden),
                    ((TextView) dialog.getView().findViewById(R.id.custom_dialog_message)).getText().toString());
            dialog.getView().findViewById(R.id.custom_dialog_ok_button).performClick();
            idle();
            // Once the error is acknowledged, the photo button is usable again.
            assertTrue(scanner.findViewById(R.id.receipt_scanner_photo_button).isEnabled());
        }

        // A photo, and the app goes to the background before its choices show: they show on return.
        PictureCamera.sPictures.add(jpeg(1));
        click(scanner, R.id.receipt_scanner_photo_button);
        // The activity is paused, saved and stopped before the looper runs, so the capture result
        // arrives while the scanner is in the background.
        mScanner.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // On return the preview surface is announced again, as in scanner(), and idling then shows
        // the held choices dialog.
        mScanner.restart().resume();
        ((TextureView) scanner.findViewById(R.id.receipt_scanner_camera_peview)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        idle();
        ((DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.receipt_dialog_done_button).performClick();
        idle();
        // Only the photo that succeeded reaches the picker; the two failed attempts add nothing.
        assertEquals(1, ((ViewGroup) scanner.findViewById(R.id.receipt_picker_images)).getChildCount());
    }

    @Test
    public void aReceiptWhosePhotoIsGoneIsNoLongerOffered() throws Exception {
        // The first receipt has two photos; removing only its second photo is enough to drop it.
        ReceiptModel gone = receipt("Coca-Cola Zero 1,5 liter", jpeg(1), jpeg(2));
        CouponController.storeSendReceipts(mContext, gone);
        CouponController.storeSendReceipts(mContext, receipt("Campina vanillevla 1 liter", jpeg(3)));
        ArrayList<Uri> second = new ArrayList<>();
        second.add(gone.uriList.get(1));
        // Deletes that one photo from the MediaStore, as the app does when it cleans up.
        CameraUtils.removePhotos(mContext, second);

        // Retrieval checks each receipt's photos and drops any whose photo is gone, keeping the
        // other.
        ArrayList<ReceiptModel> kept = CouponController.retrieveSendReceipts(mContext);
        assertEquals(1, kept.size());
        assertEquals("Campina vanillevla 1 liter", kept.get(0).name);
        // The dropped receipt is also removed from the stored "receipts" set and its name key, not
        // just filtered from the list.
        assertEquals(1, mContext.getSharedPreferences("coupons", 0).getStringSet("receipts", null).size());
        assertNull(mContext.getSharedPreferences("coupons", 0).getString("NAME_COCACOLAZERO15LITER", null));
    }

    /** The scanner as the coupon detail starts it, with the camera preview on its texture. */
    private ReceiptScannerActivity scanner(Intent intent) {
        // setup() runs create, start and resume; the controller is kept for lifecycle steps later.
        mScanner = Robolectric.buildActivity(ReceiptScannerActivity.class, intent).setup();
        ReceiptScannerActivity scanner = mScanner.get();
        TextureView preview = (TextureView) scanner.findViewById(R.id.receipt_scanner_camera_peview);
        // The test calls the listener itself, so the preview starts as it does once a device's
        // surface is ready.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        return scanner;
    }

    /** Takes a photo, and once the dialog after it shows, answers it. */
    private void photo(ReceiptScannerActivity scanner, byte[] jpeg, int answer) {
        // Queued before the click, because takePicture polls the queue during the click.
        PictureCamera.sPictures.add(jpeg);
        click(scanner, R.id.receipt_scanner_photo_button);
        // Two seconds of looper time let the capture finish and post its choices dialog, found by
        // its "dialog" tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DialogFragment dialog = (DialogFragment) scanner.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(answer).performClick();
        idle();
    }

    /** A receipt sent earlier: its photos in the MediaStore. */
    private ReceiptModel receipt(String name, byte[]... photos) throws Exception {
        ReceiptModel receipt = new ReceiptModel();
        receipt.name = name;
        receipt.created = new Date();
        receipt.uriList = new ArrayList<>();
        for (byte[] photo : photos) {
            // Inserting with null values gives a new URI in the provider registered in setUp; the
            // photo bytes are then written through that URI.
            Uri uri = mContext.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            mContext.getContentResolver().openOutputStream(uri).write(photo);
            receipt.uriList.add(uri);
        }
        return receipt;
    }

    /** A receipt photo: white paper with a number of printed lines. */
    private static byte[] jpeg(int lines) throws Exception {
        // 240 by 320 white; each bar is 200 by 8 at y = 40 + 30·i, so jpeg(2) has bars at y 40 and
        // 70.
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 320);
        g.setColor(Color.BLACK);
        for (int i = 0; i < lines; i++)
            g.fillRect(20, 40 + 30 * i, 200, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A finger lifted on the view at the given part of its height. */
    private static void tap(View view, float height) {
        long now = SystemClock.uptimeMillis();
        // y is a fraction of the view's height: 0.25 on a 400-pixel view gives 100; down and up
        // share one time stamp.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, view.getHeight() * height, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, view.getHeight() * height, 0));
    }

    /**
     * Runs the pager's scroll to its end, as the frames drawn on a device do; gives the number of
     * fades the header was given meanwhile.
     */
    private static int settle(View pager, View header) {
        // header.getAnimation() is null when no fade is set, and null also counts as one entry, so
        // one fade plus null gives 2.
        Set<Animation> fades = new HashSet<>();
        // 60 frames of 16 ms, about a second, as a device would draw while the pager scrolls.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll moves the pager one step of its scroll, as a draw would on a device.
            pager.computeScroll();
            fades.add(header.getAnimation());
        }
        return fades.size();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Each click is followed by 100 ms of looper time, so work it posts runs before the next
        // assertion.
        idle();
    }

    private static String shows(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
