/*
 * Keeps progress listeners keyed by request tag and supplies writeBody, which sends a request body
 * through a CountingOutputStream whose callbacks come back to this object. Each chunk written
 * triggers onBytesWritten, which looks up the listeners registered under the request's tag and
 * forwards the cumulative count and total to each. Listeners registered after the body starts only
 * see the remaining chunks.
 */
package com.evvorix.volley;

import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.Request;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountingStackHelper implements ProgressHttpStack,InternalProgressListener {

    /**
     * Registration runs on the UI thread while a network thread reports progress, and a listener
     * may unregister itself from its callback: the map and lists are safe for both.
     */
    Map<Object,List<RequestProgressListener>> mProgressListeners = new ConcurrentHashMap<>();

    @Override
    public void onBytesWritten(Request<?> request, int bytesWritten, int totalSize) {
        // Untagged requests, and tags with no registrations, produce only log output.
        Object tag = request.getTag();
        Log.d("StackHelper","tag: "+tag+" bytesWritten: "+bytesWritten+" totalSize: "+totalSize);
        if(tag!=null) {
            List<RequestProgressListener> listeners = mProgressListeners.get(tag);
            if(listeners==null) {
                Log.d("StackHelper","No listeners");
            } else {
                Log.d("StackHelper","Notifying listeners");
                for(RequestProgressListener l : listeners) {
                    Log.d("StackHelper","Notifying listener: "+l);
                    l.onBytesWritten(tag,request,bytesWritten,totalSize);
                }
                Log.d("StackHelper","Notifying listeners - done");
            }
        }
    }

    @Override
    public void registerProgressListener(Object tag,RequestProgressListener l) {
        List<RequestProgressListener> listeners = mProgressListeners.get(tag);
        if(listeners==null) {
            // The list is created on first registration. Registering the same listener twice adds
            // it twice, so it is notified twice and needs two unregister calls.
            listeners = new CopyOnWriteArrayList<>();
            mProgressListeners.put(tag,listeners);
        }
        listeners.add(l);
    }

    @Override
    public void unregisterProgressListener(Object tag,RequestProgressListener l) {
        List<RequestProgressListener> listeners = mProgressListeners.get(tag);
        // Lists stay in the map even after their last listener is removed.
        if(listeners!=null)
            listeners.remove(l);
    }

    public OutputStream writeBody(@NonNull Request<?> request, @NonNull HttpURLConnection connection, @NonNull byte[] body) throws IOException {
        // Progress is reported while the body is written through CountingOutputStream
        Log.d("StackHelper","writeBody: "+body.length);
        OutputStream contentOutputStream = new CountingOutputStream(request,new DataOutputStream(connection.getOutputStream()),this,body.length);
        contentOutputStream.write(body);
        // The stream is returned unclosed, and closing it is left to the caller.
        return contentOutputStream;
    }
}
