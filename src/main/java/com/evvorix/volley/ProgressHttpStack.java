/*
 * Lets callers attach and detach upload progress listeners by request tag.
 */
package com.evvorix.volley;

public interface ProgressHttpStack {
    public void registerProgressListener(Object tag,RequestProgressListener l);
    public void unregisterProgressListener(Object tag,RequestProgressListener l);
}
