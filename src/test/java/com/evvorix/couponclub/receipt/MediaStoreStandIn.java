package com.evvorix.couponclub.receipt;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore (authority "media"), which Robolectric does not have:
 * image rows, each with its file (the _data column) in the app's cache dir. Register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media"). A row's streams are plain
 * file streams (registered with the content resolver's shadow), and a photo whose row or file is
 * gone fails to open with FileNotFoundException, as on a device.
 */
public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, File> mFiles = new HashMap<>();
    /**
     * Ids start at 1 and are never reused, since delete does not lower mNextId.
     */
    private long mNextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mNextId++;
        File file = new File(getContext().getCacheDir(), "IMG_" + id + ".jpg");
        try {
            // An empty file, so a stream opens until the row or file is removed.
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mFiles.put(id, file);
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // Each open looks the file up again, so a row deleted after insert, or a removed file,
        // fails on open.
        shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> {
            try {
                return new FileInputStream(existing(row));
            } catch (FileNotFoundException e) {
                // rethrow never returns. The throw only satisfies the compiler, and the checked
                // exception passes on unwrapped.
                throw MediaStoreStandIn.<RuntimeException>rethrow(e);
            }
        });
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(existing(row));
            } catch (FileNotFoundException e) {
                throw MediaStoreStandIn.<RuntimeException>rethrow(e);
            }
        });
        return row;
    }

    private File existing(Uri uri) throws FileNotFoundException {
        // An unknown id gives null and thus FileNotFoundException.
        File file = mFiles.get(ContentUris.parseId(uri));
        if (file == null || !file.exists())
            throw new FileNotFoundException(uri.toString());
        return file;
    }

    /** Passes the checked exception on through the stream supplier, as openInputStream declares it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable e) throws E {
        throw (E) e;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the _data column, whatever the projection. An unknown id gives an empty cursor.
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
        File file = mFiles.get(ContentUris.parseId(uri));
        if (file != null)
            cursor.addRow(new Object[] { file.getPath() });
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes only the row; its file stays in the cache dir, but its streams no longer open.
        return mFiles.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every row is treated as a JPEG, whatever the uri.
        return "image/jpeg";
    }
}
