// Stand-in for the rider app's backend (and the Directions/PayU/web pages it reaches), JDK only, in-memory state
// seeded from stub-server-data.txt. Old API: app/login, app/user, app/bike, app/pay, app/upload and other, every
// parameter in the query string (or a form body), requestType choosing the request, answers {"code":..,"data":..}.
// New REST API under reports/v1/api/ with a `token` header. SMS codes are printed to stdout.
// Start: java -cp <classes>:stubs/server/data com.zenraren.stubserver.StubServer 8080
package com.zenraren.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final String DATA = "stub-server-data.txt";
    static final String[] GROUPS = {"app/login", "app/user", "app/bike", "app/pay", "app/upload", "other"};

    interface Handler {
        Res handle(Req r) throws Exception;
    }

    /** A non-200 answer of the old API ({"code": code, "data": ""}). */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("code " + code);
            this.code = code;
        }
    }

    private final State state = new State();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> paths = new LinkedHashMap<>();
    private final List<String> failing = new ArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[stub-server] listening on " + s.url() + " (set -Daperider.server=" + s.url() + ")");
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.load();
        LoginApi.register(s);
        OtherApi.register(s);
        MapApi.register(s);
        RideApi.register(s);
        MoneyApi.register(s);
        HistoryApi.register(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    private void load() throws IOException {
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream(DATA);
        if (in == null) {
            File f = new File("stubs/server/data/" + DATA);
            in = new FileInputStream(f.exists() ? f : new File(DATA));
        }
        try (InputStream i = in) {
            state.load(i);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public State state() {
        return state;
    }

    /** The SMS code last "sent" to the phone (as logged), or null. */
    public String lastCode(String phone) {
        synchronized (state) {
            State.Sms sms = state.codes.get(phone);
            return sms == null ? null : sms.code;
        }
    }

    /** Signs the phone in as 10002 would (creating the account if needed) and returns the new token. */
    public String signIn(String phone) {
        synchronized (state) {
            State.Account a = state.account(phone);
            if (a == null) a = state.newAccount(phone);
            return state.issueToken(a);
        }
    }

    /** The lock of a bike closes (as a GPRS lock reports to the server): ends its ride when inside the area. */
    public boolean closeLock(String number) {
        synchronized (state) {
            return RideApi.closeLock(state, state.bikes.get(number));
        }
    }

    /**
     * The next request of this requestType (or requestType:METHOD, or to a path ending so) answers HTTP 500, as a
     * failing backend does.
     */
    public void failNext(String key) {
        synchronized (failing) {
            failing.add(key);
        }
    }

    void route(String group, String requestType, String method, Handler h) {
        routes.put(group + ":" + requestType + (method == null ? "" : ":" + method), h);
    }

    void path(String fragment, Handler h) {
        paths.put(fragment, h);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        Req r = null;
        try {
            r = new Req(this, ex);
            String type = r.p("requestType"), path = r.path, method = r.method;
            boolean fail;
            synchronized (failing) {
                fail = failing.removeIf(k -> k.equals(type) || k.equals(type + ":" + method) || path.endsWith(k));
            }
            res = fail ? Res.raw(500, "text/plain", "error") : dispatch(r);
        } catch (Fail f) {
            res = Res.code(f.code);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            res = Res.code(201).with("error", String.valueOf(e));
        }
        byte[] body = res.bytes();
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + (r != null && r.p("requestType") != null ? " requestType=" + r.p("requestType") : "")
                + " -> " + res.status + (res.json != null ? " code=" + res.json.get("code") : ""));
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Res dispatch(Req r) throws Exception {
        for (Map.Entry<String, Handler> e : paths.entrySet()) {
            if (r.path.contains(e.getKey())) {
                synchronized (state) {
                    return e.getValue().handle(r);
                }
            }
        }
        for (String g : GROUPS) {
            if (r.path.endsWith("/" + g)) {
                String group = g.substring(g.indexOf('/') + 1);
                String type = r.p("requestType");
                Handler h = routes.get(group + ":" + type + ":" + r.method);
                if (h == null) h = routes.get(group + ":" + type);
                if (h == null) return Res.code(201).with("error", "unknown requestType " + type);
                synchronized (state) {
                    return h.handle(r);
                }
            }
        }
        return Res.raw(404, "text/plain", "not found");
    }

    static void log(String s) {
        System.out.println("[stub-server] " + s);
    }

    // ---- request / answer ----

    static class Req {
        final StubServer server;
        final State state;
        final String method, path, base;
        final Map<String, String> params = new LinkedHashMap<>();
        final HttpExchange ex;
        final byte[] body;

        Req(StubServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.state = server.state;
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + server.port());
            parse(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String q) {
            if (q == null || q.isEmpty()) return;
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                String v = i < 0 ? "" : kv.substring(i + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String p(String k) {
            return params.get(k);
        }

        /** A required parameter: missing or empty answers 201. */
        String need(String k) {
            String v = params.get(k);
            if (v == null || v.isEmpty() || "null".equals(v)) throw new Fail(201);
            return v;
        }

        double num(String k) {
            try {
                return Double.parseDouble(need(k));
            } catch (NumberFormatException e) {
                throw new Fail(201);
            }
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }

        /** The signed-in account of the `token` parameter; a bad token answers 206 (login expired). */
        State.Account auth() {
            return authBy(p("token"));
        }

        State.Account authBy(String token) {
            String phone = token == null ? null : state.tokens.get(token);
            State.Account a = phone == null ? null : state.account(phone);
            if (a == null) throw new Fail(206);
            return a;
        }

        /** The account of the token, or null when logged out / unknown. */
        State.Account optionalAuth() {
            String phone = p("token") == null ? null : state.tokens.get(p("token"));
            return phone == null ? null : state.account(phone);
        }

        /** Parts of a multipart body: name -> {filename, content type, bytes}. */
        Map<String, Object[]> parts() {
            Map<String, Object[]> out = new LinkedHashMap<>();
            String ct = header("Content-Type");
            if (ct == null || !ct.contains("boundary=")) return out;
            String b = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
            byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
            List<Integer> at = new ArrayList<>();
            for (int i = 0; i + delim.length <= body.length; i++) {
                int j = 0;
                while (j < delim.length && body[i + j] == delim[j]) j++;
                if (j == delim.length) at.add(i);
            }
            for (int k = 0; k + 1 < at.size(); k++) {
                int start = at.get(k) + delim.length + 2, end = at.get(k + 1) - 2;
                String part = new String(body, start, Math.max(0, end - start), StandardCharsets.ISO_8859_1);
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h);
                String name = attr(head, "name"), file = attr(head, "filename"), type = "application/octet-stream";
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                }
                byte[] data = part.substring(h + 4).getBytes(StandardCharsets.ISO_8859_1);
                out.put(name, new Object[]{file, type, data});
            }
            return out;
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int s = i + key.length() + 3;
            return head.substring(s, head.indexOf('"', s));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static class Res {
        int status = 200;
        String type = "application/json; charset=utf-8";
        Map<String, Object> json;
        Object rawJson;   // a REST body (any JSON value)
        byte[] raw;

        static Res ok(Object data) {
            Res r = new Res();
            r.json = Json.obj("code", 200, "data", data == null ? "" : data);
            return r;
        }

        static Res code(int code) {
            Res r = new Res();
            r.json = Json.obj("code", code, "data", "");
            return r;
        }

        static Res rest(Object body) {
            Res r = new Res();
            r.rawJson = body;
            return r;
        }

        static Res raw(int status, String type, String text) {
            return raw(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Res raw(int status, String type, byte[] bytes) {
            Res r = new Res();
            r.status = status;
            r.type = type;
            r.raw = bytes;
            return r;
        }

        /** Adds a top-level key next to code/data. */
        Res with(String key, Object value) {
            if (value != null) json.put(key, value);
            return this;
        }

        byte[] bytes() {
            if (raw != null) return raw;
            return Json.write(json != null ? json : rawJson).getBytes(StandardCharsets.UTF_8);
        }
    }
}
