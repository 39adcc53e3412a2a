/*
 * Package-internal callback through which CountingOutputStream reports cumulative bytes written
 * per request.
 */
package com.evvorix.volley;

import com.android.volley.Request;

interface InternalProgressListener  {
    public void onBytesWritten(Request<?> request,int bytesWritten, int totalSize);
}
