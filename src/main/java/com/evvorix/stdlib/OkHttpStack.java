package com.evvorix.stdlib;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.evvorix.volley.CountingStackHelper;
import com.evvorix.volley.ProgressHttpStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A HurlStack whose connections come from OkHttp. Every request body, DELETE's form body
 * included, is written through CountingStackHelper, so upload progress reaches the listeners
 * registered on getProgressStack().
 */
public class OkHttpStack extends HurlStack {
    private final OkUrlFactory mUrlFactory = new OkUrlFactory(new OkHttpClient());
    private final CountingStackHelper mHelper = new CountingStackHelper();

    public ProgressHttpStack getProgressStack() {
        return mHelper;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return mUrlFactory.open(url);
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        connection.setConnectTimeout(request.getTimeoutMs());
        connection.setReadTimeout(request.getTimeoutMs());
        connection.setUseCaches(false);
        connection.setDoInput(true);
        Map<String, String> headers = new HashMap<>(additionalHeaders);
        headers.putAll(request.getHeaders());
        for (Map.Entry<String, String> header : headers.entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        connection.setRequestMethod(methodName(request.getMethod()));
        byte[] body = request.getBody();
        if (body != null && request.getMethod() != Request.Method.GET && request.getMethod() != Request.Method.HEAD) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
            mHelper.writeBody(request, connection, body).close();
        }
        int code = connection.getResponseCode();
        if (code == -1)
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        List<Header> responseHeaders = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null)
                for (String value : field.getValue())
                    responseHeaders.add(new Header(field.getKey(), value));
        }
        if (request.getMethod() == Request.Method.HEAD || code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_MODIFIED || (code >= 100 && code < 200))
            return new HttpResponse(code, responseHeaders);
        InputStream content = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new HttpResponse(code, responseHeaders, connection.getContentLength(), content);
    }

    private static String methodName(int method) {
        switch (method) {
            case Request.Method.DEPRECATED_GET_OR_POST:
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }
}
