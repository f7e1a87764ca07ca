// Stand-in of the logistics server the app talks to, on the JDK's com.sun.net.httpserver (tests and the start only).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/** Routes by method and path; each area of the app adds its paths in its own *Routes file. */
public class StubServer {
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public JSONObject json() {
            try {
                return body.length == 0 ? new JSONObject() : new JSONObject(text());
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /** The token of an "Authorization: Bearer ..." header, or null. */
        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String code, String message) {
            JSONObject body = new JSONObject();
            try {
                body.put("code", code).put("message", message).put("error", message);
            } catch (Exception ignored) {
            }
            return json(status, body);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** Every request received, in order. */
    public final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    /** Device tokens handed out at pairing and still valid: token -> installation id. */
    public final Map<String, String> deviceTokens = new ConcurrentHashMap<>();

    /** Each area's paths and the state they answer from. */
    public final PairingRoutes pairing;
    public final SiteRoutes site;
    public final TrackingRoutes tracking;
    public final MapRoutes maps;
    public final MessagingRoutes messaging;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        pairing = new PairingRoutes(this);
        site = new SiteRoutes(this);
        tracking = new TrackingRoutes(this);
        maps = new MapRoutes(this);
        messaging = new MessagingRoutes(this);
    }

    public static StubServer start() throws IOException {
        StubServer server = new StubServer(0);
        server.http.start();
        return server;
    }

    /** The origin to give the app as the setting entrega.site. */
    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a route: an exact path, or a prefix ending in "*". */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    /** The device of a request's bearer token, or null when the token is unknown or revoked. */
    public String device(Request request) {
        String token = request.bearer();
        return token == null ? null : deviceTokens.get(token);
    }

    public List<Request> requests(String method, String path) {
        List<Request> out = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) if (r.method.equals(method) && r.path.equals(path)) out.add(r);
        }
        return out;
    }

    private Handler find(String method, String path) {
        Handler exact = routes.get(method + " " + path);
        if (exact != null) return exact;
        Handler best = null;
        int bestLength = -1;
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String key = e.getKey();
            if (!key.endsWith("*") || !key.startsWith(method + " ")) continue;
            String prefix = key.substring(method.length() + 1, key.length() - 1);
            if (path.startsWith(prefix) && prefix.length() > bestLength) {
                best = e.getValue();
                bestLength = prefix.length();
            }
        }
        return best;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, readAll(exchange.getRequestBody()));
            received.add(request);
            Handler handler = find(request.method, request.path);
            Reply reply;
            try {
                reply = handler == null ? Reply.error(404, "NOT_FOUND", "Não encontrado") : handler.handle(request);
            } catch (Exception e) {
                reply = Reply.error(500, "ERRO", String.valueOf(e));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            boolean head = request.method.equals("HEAD");
            exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            if (!head && reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The SHA-256 of [bytes] in lower-case hex, as the app sends and checks it. */
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format("%02x", x));
        return s.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
