/*
 * Receives cumulative upload progress and totals for requests carrying the tag it was registered
 * under.
 */
package com.evvorix.volley;

import com.android.volley.Request;

public interface RequestProgressListener {
    public void onBytesWritten(Object tag,Request<?> pRequest,int pBytesWritten, int pTotalSize);
}
