/*
 * Runs OkHttpStack requests against a local HttpServer that logs each request's method and body
 * and answers every request with 200 and a JSON envelope, then asserts what arrived. One test
 * checks that a DELETE carries its form body. Another checks that a multipart upload reports
 * progress to the listeners registered on the request's tag. A third feeds VolleyErrors through
 * Utils.parseVolleyError and ErrorLocalization to see which string resource each case ends on,
 * with Robolectric supplying the Android context and resources.
 */
package com.evvorix.stdlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpResponse;
import com.evvorix.couponclub.ErrorLocalization;
import com.evvorix.couponclub.R;
import com.evvorix.volley.RequestProgressListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The request plumbing that every job rests on: the stack's bodies and progress, and the error
 * keys handed to ErrorLocalization.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestStackTest {
    private HttpServer mServer;
    /**
     * Synchronized because the server's handler adds entries from its own thread while the test
     * thread reads them.
     */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back from the server's
        // address.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", exchange -> {
            // Each request is logged as "METHOD body", so the tests can check both with startsWith
            // or contains.
            mReceived.add(exchange.getRequestMethod() + " " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            byte[] answer = "{\"status\":200,\"message\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Stopping with a delay of 0 frees the port right after each test.
        mServer.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/x";
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read signals the end of the stream, so the whole body is logged before the
        // reply is sent.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void deleteSendsItsFormBody() throws Exception {
        // getParams is overridden so the DELETE has a form-encoded body; the assertion shows the
        // stack sends that body for this method too.
        Request<String> request = new CustomStringRequest(Request.Method.DELETE, url(), null, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("deviceToken", "abc");
                return params;
            }
        };
        HttpResponse response = new OkHttpStack().executeRequest(request, new HashMap<String, String>());
        assertEquals(200, response.getStatusCode());
        assertTrue(mReceived.get(0).startsWith("DELETE deviceToken=abc"));
    }

    @Test
    public void multipartUploadReportsProgressToItsTag() throws Exception {
        File photo = File.createTempFile("receipt", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // 700 KiB of zero bytes; with this size the recording listener below expects exactly two
        // reports.
        out.write(new byte[700 * 1024]);
        out.close();
        Map<String, String> strings = new HashMap<>();
        strings.put("indicatorIndex", "1");
        // A null value must be left out of the multipart body, which one of the last assertions
        // checks.
        strings.put("indicatorPercentage", null);
        Map<String, File> files = new HashMap<>();
        files.put("receipt-1", photo);
        MultiPartRequest request = new MultiPartRequest(Request.Method.POST, url(), strings, files, null, null);
        request.setTag("upload");

        final OkHttpStack stack = new OkHttpStack();
        final List<Integer> written = new ArrayList<>();
        stack.getProgressStack().registerProgressListener("upload", (tag, r, bytesWritten, totalSize) -> written.add(bytesWritten));
        // A listener that unregisters itself at its first report.
        final List<Integer> once = new ArrayList<>();
        stack.getProgressStack().registerProgressListener("upload", new RequestProgressListener() {
            @Override
            public void onBytesWritten(Object tag, Request<?> r, int bytesWritten, int totalSize) {
                once.add(bytesWritten);
                // Unregistering from inside its own callback must not break the report in
                // progress, and this listener must get no second report.
                stack.getProgressStack().unregisterProgressListener("upload", this);
            }
        });
        stack.executeRequest(request, new HashMap<String, String>());

        // getBody builds the full multipart body, so its length is the total that the last
        // progress report must equal.
        int total = request.getBody().length;
        assertEquals(1, once.size());
        assertEquals(2, written.size());
        assertEquals(total, (int) written.get(1));
        String received = mReceived.get(0);
        assertTrue(received.contains("name=\"indicatorIndex\""));
        assertTrue(!received.contains("indicatorPercentage"));
        assertTrue(received.contains("name=\"receipt-1\"; filename=\"" + photo.getName() + "\""));
    }

    @Test
    public void parseVolleyErrorGivesTheServersKeyOrTheConnectionKey() {
        byte[] body = "{\"status\":400,\"message\":\"Invalid Password\"}".getBytes(StandardCharsets.UTF_8);
        VolleyError answered = new VolleyError(new NetworkResponse(400, body, false, 0, new ArrayList<com.android.volley.Header>()));
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The server's message "Invalid Password" is turned into a key that ErrorLocalization maps
        // to the invalid_password string.
        assertEquals(context.getString(R.string.invalid_password), ErrorLocalization.localize(context, Utils.parseVolleyError(context, answered)));
        // A VolleyError without a network response, as for a timeout, ends on the offline message.
        assertEquals(context.getString(R.string.the_internet_connection_appears_to_be_offline),
                ErrorLocalization.localize(context, Utils.parseVolleyError(context, new VolleyError("timeout"))));
        // A key can also be localized directly, without going through parseVolleyError.
        assertEquals(context.getString(R.string.invalid_credentials), ErrorLocalization.localize(context, "InvalidCredentials"));
    }
}
