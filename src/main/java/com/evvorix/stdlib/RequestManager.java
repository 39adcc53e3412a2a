/*
 * Holds process-wide Volley objects: one request queue built on a shared OkHttpStack, and one
 * image loader on that queue with a BitmapLruImageCache. Both are created lazily on first use, the
 * loader creating the queue if needed. Progress listeners are registered by tag with the progress
 * stack held by that same OkHttpStack.
 */
package com.evvorix.stdlib;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.evvorix.volley.ProgressHttpStack;
import com.evvorix.volley.RequestProgressListener;

public class RequestManager {

    private static RequestQueue msRequestQueue = null;
    private static ImageLoader  msImageLoader = null;
    private static final OkHttpStack sStack = new OkHttpStack();

    public static RequestQueue getRequestQueue(Context context) {

        // Only the first caller's application context is used; later contexts are ignored.
        if (msRequestQueue == null) {

            // lazily create a single queue on the application context
            msRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), sStack);
        }

        return msRequestQueue;
    }

    public static ImageLoader getImageLoader(Context context) {

        if (msImageLoader == null) {
            msImageLoader = new ImageLoader(getRequestQueue(context), new BitmapLruImageCache());
        }

        return msImageLoader;
    }

    public static void registerProgressListener(Object tag, RequestProgressListener listener) {
        ProgressHttpStack stack = sStack.getProgressStack();
        stack.registerProgressListener(tag, listener);
    }

    public static void unregisterProgressListener(Object tag, RequestProgressListener listener) {
        // Pass the same tag and listener that were registered to remove them.
        ProgressHttpStack stack = sStack.getProgressStack();
        stack.unregisterProgressListener(tag, listener);
    }
}
