/*
 * Stand-in for the app's own API server (API_URL and AUTH_URL), which can't be had here.
 * A small working replacement on the JDK's HTTP server: it holds its state in memory, seeded
 * from a JSON file read at start, and answers in the server's envelope {status, message, result}.
 * Each area of the API is one class that registers its routes here.
 *
 * Start: java apistub.ApiServer <port> <seed.json>
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** The API and the auth service share one route table under their own prefixes. */
    static final Pattern PREFIX = Pattern.compile("^/(api|auth)/v1");

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One request: its method, path groups, query and form parameters, headers and body. */
    public static class Call {
        public final String method;
        public final String path;
        public final Matcher match;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final String contentType;

        Call(String method, String path, Matcher match, Map<String, String> query, byte[] body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.match = match;
            this.query = query;
            this.body = body;
            this.headers = headers;
            List<String> type = headers.get("Content-type");
            contentType = type == null ? "" : type.get(0);
            form = contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseQuery(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
        }

        public String group(int i) {
            return match.group(i);
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }

        /** A query or a form parameter. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }
    }

    /** An answer: the HTTP status and the envelope, or a raw body. */
    public static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        public static Reply ok(Object result) {
            return envelope(200, "OK", result);
        }

        public static Reply error(int status, String message) {
            return envelope(status, message, null);
        }

        public static Reply envelope(int status, String message, Object result) {
            JSONObject json = new JSONObject();
            try {
                json.put("status", status);
                json.put("message", message);
                if (result != null)
                    json.put("result", result);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply raw(int status, byte[] body, String type) {
            return new Reply(status, body, type);
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    public final JSONObject seed;
    public final AccountApi accounts;
    public final CouponApi coupons;
    public final StepApi steps;
    public final ReceiptApi receipts;
    public final PocketApi pockets;
    public final VersionApi version;
    private final List<Route> mRoutes = new ArrayList<>();
    private final HttpServer mServer;

    public ApiServer(int port, JSONObject seed) throws IOException {
        this.seed = seed;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", this::serve);
        new CustomerServicesApi(this);
        accounts = new AccountApi(this);
        coupons = new CouponApi(this);
        steps = new StepApi(this);
        receipts = new ReceiptApi(this);
        pockets = new PocketApi(this);
        version = new VersionApi(this);
    }

    public static ApiServer start(int port, String seedFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
        ApiServer server = new ApiServer(port, new JSONObject(text));
        server.mServer.start();
        log("API stand-in on http://127.0.0.1:" + server.port() + ", seed " + seedFile);
        return server;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Registers a handler for a method and a path (a regular expression after the version prefix). */
    public void route(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(path), handler));
    }

    public static void log(String line) {
        System.out.println("[api] " + line);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            reply = Reply.error(404, "Not found");
            Matcher prefix = PREFIX.matcher(path);
            String rest = prefix.find() ? path.substring(prefix.end()) : path;
            for (Route route : mRoutes) {
                Matcher m = route.pattern.matcher(rest);
                if (route.method.equals(method) && m.matches()) {
                    reply = route.handler.handle(new Call(method, rest, m, query, body, exchange.getRequestHeaders()));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Fatal Error");
        }
        log(method + " " + exchange.getRequestURI() + " -> " + reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
    }
}
