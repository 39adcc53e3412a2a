/*
 * Finds the first back-facing camera and the largest preview and picture sizes it supports. It
 * decodes a content Uri's image at a reduced size and deletes photos by both their file and their
 * MediaStore row. Decoding reads the stream twice: once for the bounds only, to choose a
 * power-of-two sample size, and once for the pixels. removePhotos gets each file path from
 * getRealPathFromURI, and a Uri with no path still has its row deleted.
 */
package com.evvorix.couponclub.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera and photo helpers for the barcode and receipt scanners.
 */
public class CameraUtils {

    /**
     * The id of the back-facing camera, or -1 when the device has none.
     */
    public static int getAvailableCameraId() {
        // One CameraInfo is reused for every index; each getCameraInfo call overwrites it, so only
        // the current camera's facing is tested.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Cameras are scanned in index order and the first back-facing one wins, so a device
            // with only front cameras falls through to -1.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                return i;
        }
        return -1;
    }

    public static Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        return largest(parameters.getSupportedPreviewSizes());
    }

    public static Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        return largest(parameters.getSupportedPictureSizes());
    }

    /**
     * Compares by pixel area, so 1920x1080 (2073600) beats 1280x960 (1228800); on equal areas the
     * earlier size stays, and an empty list returns null.
     */
    private static Camera.Size largest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null || size.width * size.height > best.width * best.height)
                best = size;
        }
        return best;
    }

    /**
     * Decodes the image sampled down by a power of two, as far as it stays at least reqWidth wide.
     */
    public static Bitmap getDownSizeImage(Context context, int reqWidth, Uri uri) throws FileNotFoundException {
        ContentResolver resolver = context.getContentResolver();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated, so the bitmap this pass returns is discarded.
        options.inJustDecodeBounds = true;
        decode(resolver, uri, options);

        int sampleSize = 1;
        // Doubles while one more halving keeps the width at least reqWidth: with outWidth 4000 and
        // reqWidth 800, 2000 and 1000 pass and 500 fails, so the sample size is 4 and the bitmap
        // is 1000 wide; below 1600 wide it stays 1.
        while (options.outWidth / (sampleSize * 2) >= reqWidth)
            sampleSize *= 2;

        // The same options object is reused, so the bounds flag must be cleared or the second
        // decode would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(resolver, uri, options);
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        // Each decode opens a new stream because the bounds pass has consumed the first; a Uri
        // that cannot be opened throws FileNotFoundException to the caller.
        InputStream in = resolver.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        }
        finally {
            try {
                // A failure while closing is swallowed so it cannot replace the decoded bitmap or
                // an exception thrown by decoding.
                in.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Deletes the photos' files and their MediaStore rows.
     */
    public static void removePhotos(Context context, ArrayList<Uri> uriList) {
        for (Uri uri : uriList) {
            // The path is read before the row is deleted, since the query needs the row.
            String path = getRealPathFromURI(uri, context);
            if (path != null)
                new File(path).delete();
            // The row is deleted even when no file path was found.
            context.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * The file path of a MediaStore content Uri (its _data column), or null when it has none.
     */
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor == null)
            return null;
        try {
            if (!cursor.moveToFirst())
                return null;
            // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent; the
            // finally block closes the cursor on every path, including the empty-cursor return.
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
        finally {
            cursor.close();
        }
    }
}
