package com.evvorix.stdlib;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data request of string parts and file parts, answered with a string. String
 * parts without a value are left out.
 */
public class MultiPartRequest extends Request<String> {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int TIMEOUT_MS = 60 * 1000;

    private final Map<String, String> mStringParts;
    private final Map<String, File> mFileParts;
    private final Response.Listener<String> mListener;
    private final String mBoundary = "----" + UUID.randomUUID().toString();

    public MultiPartRequest(int method, String url, Map<String, String> stringParts, Map<String, File> fileParts, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mStringParts = stringParts;
        mFileParts = fileParts;
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (mStringParts != null) {
                for (Map.Entry<String, String> part : mStringParts.entrySet()) {
                    if (part.getValue() == null)
                        continue;
                    writePartHeader(out, "form-data; name=\"" + part.getKey() + "\"", "text/plain; charset=UTF-8");
                    out.write(part.getValue().getBytes(UTF8));
                    out.write("\r\n".getBytes(UTF8));
                }
            }
            if (mFileParts != null) {
                for (Map.Entry<String, File> part : mFileParts.entrySet()) {
                    writePartHeader(out, "form-data; name=\"" + part.getKey() + "\"; filename=\"" + part.getValue().getName() + "\"", "image/jpeg");
                    InputStream in = new FileInputStream(part.getValue());
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0)
                            out.write(buffer, 0, n);
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes(UTF8));
                }
            }
            out.write(("--" + mBoundary + "--\r\n").getBytes(UTF8));
        } catch (IOException e) {
            throw new AuthFailureError("Could not read a file part", e);
        }
        return out.toByteArray();
    }

    private void writePartHeader(ByteArrayOutputStream out, String disposition, String type) throws IOException {
        out.write(("--" + mBoundary + "\r\nContent-Disposition: " + disposition + "\r\nContent-Type: " + type + "\r\n\r\n").getBytes(UTF8));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(new String(response.data, UTF8), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
