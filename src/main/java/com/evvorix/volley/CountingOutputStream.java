/*
 * Wraps another OutputStream, passes every write through unchanged, and reports the running byte
 * count against a fixed total to an InternalProgressListener. Whole-array writes are split into
 * 512 KiB chunks, so a large body yields several progress callbacks instead of one.
 */
package com.evvorix.volley;

import android.support.annotation.NonNull;

import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
    final OutputStream mWrapped;
    final InternalProgressListener mInternalProgressListener;
    final Request<?> mRequest;
    final int mTotalLength;
    final int mChunkSize;
    /**
     * Cumulative across all writes on this stream; it is never reset.
     */
    int mBytesWritten;

    public CountingOutputStream(@NonNull Request<?> request, @NonNull OutputStream out, @NonNull InternalProgressListener internalProgressListener,int totalLength) {
        mRequest  = request;
        mWrapped  = out;
        mInternalProgressListener = internalProgressListener;
        mTotalLength = totalLength;
        // Large bodies are written in chunks of at most 512kb
        mChunkSize= 512*1024;
    }

    @Override
    public void write(@NonNull byte[] buffer) throws IOException {
        int remaining = buffer.length;
        int off;
        // Example: a 1,200,000-byte body is written as 524,288, 524,288 and 151,424 bytes,
        // reporting 524,288, 1,048,576 and 1,200,000 in turn.
        for (off = 0; off < remaining; off += mChunkSize) {
            int length = Math.min(mChunkSize, remaining-off);
            write(buffer, off,length);
        }
    }

    private void notifyBytesWritten(int bytesWritten) {
        mBytesWritten += bytesWritten;
        mInternalProgressListener.onBytesWritten(mRequest,mBytesWritten,mTotalLength);
    }

    @Override
    public void write(@NonNull byte[] buffer, int offset, int count) throws IOException {
        // The count is added only after the wrapped write returns, so a write that throws reports
        // no progress.
        mWrapped.write(buffer,offset,count);
        notifyBytesWritten(count);
    }

    @Override
    public void write(int oneByte) throws IOException {
        mWrapped.write(oneByte);
        notifyBytesWritten(1);
    }

    @Override
    public void close() throws IOException {
        mWrapped.close();
    }

    @Override
    public void flush() throws IOException {
        mWrapped.flush();
    }
}
