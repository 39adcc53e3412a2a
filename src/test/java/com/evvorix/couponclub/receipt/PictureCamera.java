package com.evvorix.couponclub.receipt;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The camera as a test drives it: Robolectric's camera shadow, whose takePicture hands the next
 * queued JPEG to the app's picture callback, as the device does once the photo is taken.
 */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    /**
     * Static, so it is shared by every test; ReceiptTest's tearDown clears it between tests.
     */
    static final Deque<byte[]> sPictures = new ArrayDeque<>();
    /** Queued, it makes the capture fail, as a device does when it can't take the picture. */
    static final byte[] FAILS = new byte[0];

    @RealObject private Camera mCamera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // On an empty queue poll gives null, and the callback then receives no data.
        byte[] picture = sPictures.poll();
        // Compared by identity: only FAILS itself throws, and any other empty array is handed on.
        if (picture == FAILS)
            throw new RuntimeException("takePicture failed");
        jpeg.onPictureTaken(picture, mCamera);
    }
}
