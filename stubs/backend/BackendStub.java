// Stand-in for the app's backend (BuildConfig.API_BASE, which cannot be reached here): a small HTTP
// server that answers the logins (code, key, Google ID token, Apple ticket, Telegram through its bot's
// confirm), the key import, logout, links, season and AI route from an accounts data file, and
// serves the speed test's download (/__down?bytes=N, /downloads/...) and upload (/__up) paths.
// Run: java stubs/backend/BackendStub.java examples/accounts.json 8080
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStub {
    private final JSONArray accounts;
    /** The bot's and support's links (/api/links). */
    private final JSONObject links;
    private final HttpServer server;
    /** Tokens that logout requests carried, in order. */
    public final List<String> loggedOut = new ArrayList<>();

    public BackendStub(Path dataFile, int port) throws Exception {
        JSONObject data = new JSONObject(Files.readString(dataFile));
        accounts = data.getJSONArray("accounts");
        links = data.optJSONObject("links") == null ? new JSONObject() : data.getJSONObject("links");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/api/auth/code", ex -> {
            String code = new JSONObject(body(ex)).optString("code");
            JSONObject acc = find("access_code", code);
            if (acc == null) { send(ex, 404, new JSONObject().put("found", false)); return; }
            send(ex, 200, answer(acc));
        });
        route("/api/import-keys", ex -> {
            String sid = query(ex, "sid");
            JSONObject acc = find("sid", sid);
            if (acc == null) acc = find("access_code", sid);
            if (acc == null) { send(ex, 404, new JSONObject().put("error", "not found")); return; }
            send(ex, 200, new JSONObject().put("keys", acc.optJSONArray("keys") == null ? new JSONArray() : acc.getJSONArray("keys"))
                .put("plan", acc.optString("plan_label")).put("until", acc.optString("vpn_until")));
        });
        server.setExecutor(Executors.newCachedThreadPool());
        speedPaths(server);
        route("/api/auth/logout", ex -> {
            synchronized (loggedOut) { loggedOut.add(new JSONObject(body(ex)).optString("token")); }
            send(ex, 200, new JSONObject().put("ok", true));
        });
        login("/api/auth/key", "key", "key");
        login("/api/auth/google", "id_token", "google_id_token");
        login("/api/auth/apple", "ticket", "apple_ticket");
        // The sign-in page: one link back to the app per account that has an Apple ticket.
        route("/api/auth/apple/start", ex -> {
            StringBuilder page = new StringBuilder("<html><body>");
            for (int i = 0; i < accounts.length(); i++) {
                String ticket = accounts.getJSONObject(i).optString("apple_ticket");
                if (!ticket.isEmpty()) page.append("<p><a href=\"meldatro://auth?ticket=").append(ticket).append("\">").append(ticket).append("</a>");
            }
            byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        });
        // Telegram: POST starts a login (or, with a bearer token, a link) and gives the bot's link with
        // a nonce; GET ?nonce= answers 202 until the bot confirms it (/api/telegram/confirm, what the
        // bot's webhook does when the user presses Start).
        route("/api/auth/telegram", ex -> {
            if (ex.getRequestMethod().equals("POST")) { send(ex, 200, telegramStart(null)); return; }
            String nonce = query(ex, "nonce");
            if (!telegram.containsKey(nonce)) { send(ex, 404, new JSONObject().put("error", "unknown nonce")); return; }
            JSONObject acc = telegram.get(nonce);
            if (acc == PENDING || acc.has("_link")) send(ex, 202, new JSONObject().put("pending", true));
            else { telegram.remove(nonce); send(ex, 200, answer(acc)); }
        });
        route("/api/auth/telegram/link", ex -> {
            JSONObject acc = bearer(ex);
            if (acc == null) { send(ex, 401, new JSONObject().put("error", "unauthorized")); return; }
            send(ex, 200, telegramStart(new JSONObject().put("_link", acc)));
        });
        route("/api/telegram/confirm", ex -> {
            JSONObject in = new JSONObject(body(ex));
            JSONObject waiting = telegram.get(in.optString("nonce"));
            JSONObject acc = waiting != null && waiting.has("_link") ? waiting.getJSONObject("_link") : find("telegram_id", in.optString("telegram_id"));
            if (waiting == null || acc == null) { send(ex, 404, new JSONObject().put("found", false)); return; }
            acc.put("telegram_id", in.optString("telegram_id"));
            telegram.put(in.optString("nonce"), acc);
            send(ex, 200, new JSONObject().put("ok", true));
        });
        route("/api/telegram/bot-link", ex -> send(ex, 200, new JSONObject().put("url", links.optString("bot") + "?start=" + new JSONObject(body(ex)).optString("start"))));
        route("/api/links", ex -> send(ex, 200, links));
        route("/api/season", ex -> {
            JSONObject acc = bearer(ex);
            if (acc == null || !acc.has("season")) send(ex, 404, new JSONObject().put("error", "no season"));
            else send(ex, 200, acc.getJSONObject("season"));
        });
        route("/api/ai", ex -> {
            JSONObject acc = bearer(ex);
            if (acc == null || !acc.has("ai")) send(ex, 404, new JSONObject().put("error", "no AI route"));
            else send(ex, 200, acc.getJSONObject("ai"));
        });
    }

    private static final JSONObject PENDING = new JSONObject();
    /** Telegram logins by nonce: PENDING, the link's holder, or the account that the bot confirmed. */
    private final Map<String, JSONObject> telegram = new ConcurrentHashMap<>();

    private JSONObject telegramStart(JSONObject waiting) throws Exception {
        String nonce = UUID.randomUUID().toString();
        telegram.put(nonce, waiting == null ? PENDING : waiting);
        return new JSONObject().put("nonce", nonce).put("url", links.optString("bot") + "?start=" + nonce);
    }

    /** A login that finds the account whose field equals the request's field. */
    private void login(String path, String requestField, String accountField) {
        route(path, ex -> {
            JSONObject acc = find(accountField, new JSONObject(body(ex)).optString(requestField));
            if (acc == null) send(ex, 404, new JSONObject().put("found", false));
            else send(ex, 200, answer(acc));
        });
    }

    private JSONObject bearer(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth == null || !auth.startsWith("Bearer ") ? null : find("token", auth.substring(7));
    }

    /** The account as a login answers it; days_left follows from the end date. */
    private static JSONObject answer(JSONObject acc) throws Exception {
        String until = acc.optString("vpn_until");
        JSONObject out = new JSONObject().put("found", true)
            .put("access_code", acc.optString("access_code"))
            .put("servers", acc.optJSONArray("servers") == null ? new JSONArray() : acc.getJSONArray("servers"))
            .put("plan_label", acc.optString("plan_label"))
            .put("vpn_until", until);
        if (acc.has("token")) out.put("token", acc.getString("token"));
        if (!until.isEmpty()) out.put("days_left", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(until)));
        return out;
    }

    private static void speedPaths(HttpServer server) {
        server.createContext("/__down", ex -> {
            String n = query(ex, "bytes");
            sendZeros(ex, n == null ? 0 : Long.parseLong(n));
        });
        server.createContext("/downloads/", ex -> sendZeros(ex, 4_000_000L));
        server.createContext("/__up", ex -> {
            ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
    }

    private static void sendZeros(HttpExchange ex, long size) throws IOException {
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        byte[] zeros = new byte[65536];
        try (OutputStream os = ex.getResponseBody()) {
            for (long left = size; left > 0; left -= zeros.length) os.write(zeros, 0, (int) Math.min(zeros.length, left));
        } catch (IOException closedByClient) {
            // The tester stops reading at its deadline.
        }
    }

    private interface Route { void handle(HttpExchange ex) throws Exception; }

    /** A request that fails (bad JSON, say) gets a 400 with the reason. */
    private void route(String path, Route route) {
        server.createContext(path, ex -> {
            try {
                route.handle(ex);
            } catch (Exception e) {
                byte[] bytes = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(400, bytes.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
            }
        });
    }

    public int start() { server.start(); return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private JSONObject find(String key, String value) throws Exception {
        if (value == null || value.isEmpty()) return null;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject acc = accounts.getJSONObject(i);
            if (value.equals(acc.optString(key))) return acc;
        }
        return null;
    }

    private static String body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? "{}" : text;
    }

    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) return URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = new BackendStub(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("backend stand-in on 127.0.0.1:" + stub.start());
    }
}
