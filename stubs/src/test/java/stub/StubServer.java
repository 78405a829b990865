// Stand-in for the service's servers (/v1 control plane, /pay, TV pairing, /sub, update) and its proxy nodes, on 127.0.0.1, state from a JSON data file.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    public static final String APK = "RALDAREX-VPN-TV.apk";
    private static final long SESSION_MS = 3_600_000L;
    private static final Pattern NODE_ADDRESS = Pattern.compile("^[a-z0-9]+://[^@/]*@(\\[[^\\]]+\\]|[^:/?#\\[]+):(\\d+)", Pattern.CASE_INSENSITIVE);

    private final JSONObject root;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, JSONObject> keys = new HashMap<>();
    private final Map<String, JSONObject> subs = new LinkedHashMap<>();
    private final Map<String, JSONObject> pairs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, AtomicInteger> nodeConnections = new ConcurrentHashMap<>();
    private final List<ServerSocket> nodes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] apk;
    private HttpServer http;

    private record Session(String account, long until) {
    }

    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {
    }

    private StubServer(File data) throws Exception {
        root = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        for (JSONObject a : list("accounts")) {
            if (a.optJSONArray("devices") == null) {
                a.put("devices", new JSONArray());
            }
            accounts.put(a.getString("id"), a);
        }
        for (JSONObject k : list("keys")) {
            keys.put(k.getString("public_id").toUpperCase(Locale.ROOT), k);
        }
        for (JSONObject s : list("subscriptions")) {
            subs.put(s.getString("token"), s);
        }
        for (JSONObject p : list("pair_codes")) {
            pairs.put(p.getString("code"), p);
        }
        JSONObject update = update();
        String path = update.optString("apk");
        int generated = update.optInt("generate_bytes");
        if (!path.isEmpty()) {
            File f = new File(path);
            apk = Files.readAllBytes((f.isAbsolute() ? f : new File(data.getAbsoluteFile().getParentFile(), path)).toPath());
        } else {
            apk = generated > 0 ? generatedApk(generated) : null;
        }
    }

    public static StubServer start(File data, int port) throws Exception {
        StubServer s = new StubServer(data);
        try {
            for (JSONObject sub : s.subs.values()) {
                JSONArray links = sub.optJSONArray("nodes");
                for (int i = 0; links != null && i < links.length(); i++) {
                    Matcher m = NODE_ADDRESS.matcher(links.getString(i));
                    if (m.find()) {
                        s.openNode(Integer.parseInt(m.group(2)));
                    }
                }
            }
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(new File(args.length > 0 ? args[0] : "stubs/data.json"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("stub server on " + s.origin() + ", node ports " + s.nodeConnections.keySet());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String origin() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Every request so far as "METHOD /path?query", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Connections accepted so far by the node listener on that port. */
    public int nodeConnections(int port) {
        AtomicInteger n = nodeConnections.get(port);
        return n == null ? 0 : n.get();
    }

    /** The loaded data, live: tests may change a subscription, account or the update offered. */
    public JSONObject state() {
        return root;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        for (ServerSocket n : nodes) {
            try {
                n.close();
            } catch (IOException ignored) {
            }
        }
    }

    // The proxy nodes: a plain TCP listener that answers any request with 204.
    private void openNode(int port) throws IOException {
        if (nodeConnections.containsKey(port)) {
            return;
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        nodes.add(server);
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new IOException("node port " + port + ": " + e.getMessage(), e);
        }
        AtomicInteger count = new AtomicInteger();
        nodeConnections.put(port, count);
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket c = server.accept();
                    count.incrementAndGet();
                    daemon(() -> {
                        try (c) {
                            c.setSoTimeout(5000);
                            // No proxy protocol is spoken here: one read of any bytes gets the
                            // fixed reply, and the socket then closes, so a connection relayed
                            // through the core stub sees a plain HTTP answer.
                            if (c.getInputStream().read(new byte[8192]) > 0) {
                                c.getOutputStream().write("HTTP/1.1 204 No Content\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                            }
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void handle(HttpExchange x) throws IOException {
        String line = x.getRequestMethod() + " " + x.getRequestURI();
        System.out.println("[stub] " + line);
        requests.add(line);
        Reply r;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(x, new String(body, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            r = text(500, String.valueOf(e));
        }
        try (x) {
            r.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
            x.getResponseHeaders().set("Content-Type", r.type);
            x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) {
                try (OutputStream out = x.getResponseBody()) {
                    out.write(r.body);
                }
            }
        }
    }

    private Reply route(HttpExchange x, String text) throws Exception {
        String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
        String host = x.getRequestHeaders().getFirst("Host");
        String origin = host != null && !host.isBlank() ? "http://" + host : origin();
        boolean get = m.equals("GET"), post = m.equals("POST");
        JSONObject body = post && !text.isBlank() ? new JSONObject(text) : new JSONObject();
        if (post && p.equals("/v1/auth/activate")) return activate(body);
        if (post && p.equals("/v1/auth/refresh")) return refresh(body);
        if (get && p.equals("/v1/config")) return config(x.getRequestHeaders().getFirst("Authorization"), origin);
        if (post && p.equals("/pay/device/register")) return register(body);
        if (get && p.startsWith("/pay/account/")) return account(p.substring("/pay/account/".length()));
        if (post && p.equals("/app/api/tv/pair")) return pair();
        if (get && p.equals("/app/api/tv/pair/status")) return pairStatus(query(x, "code"), origin);
        if (post && p.equals("/app/api/tv/pair/link")) return pairLink(body);
        if (get && (p.startsWith("/sub/") || p.startsWith("/user/"))) return subscription(p.substring(p.indexOf('/', 1) + 1), "1".equals(query(x, "b64")));
        if (get && p.equals("/app/update.json")) return manifest(origin);
        if (get && p.equals("/app/" + APK)) return apk == null ? text(404, "Нет файла обновления") : new Reply(200, "application/vnd.android.package-archive", apk, Map.of());
        return text(404, "Not found");
    }

    // ---- control plane /v1 ----

    private Reply activate(JSONObject b) throws Exception {
        String oneKey = b.optString("one_key");
        int colon = oneKey.indexOf(':');
        JSONObject key = colon < 0 ? null : keys.get(oneKey.substring(0, colon).trim().toUpperCase(Locale.ROOT));
        if (key == null || !key.optString("secret").equals(oneKey.substring(colon + 1).trim())) {
            return json(403, fail("Неверный ключ доступа"));
        }
        JSONObject account = accounts.get(key.optString("account"));
        if (account == null || !account.optBoolean("enabled", true)) {
            return json(403, fail(account == null || account.optString("block_reason").isEmpty() ? "Доступ приостановлен" : account.optString("block_reason")));
        }
        JSONObject refused = bind(account, b.optString("device_id"), b.optString("device_label"));
        return refused != null ? json(403, refused) : json(200, session(account.getString("id")));
    }

    private Reply refresh(JSONObject b) throws Exception {
        String account = refreshTokens.remove(b.optString("refresh_token"));
        return account == null ? json(401, fail("Сессия не найдена — активируйте ключ заново")) : json(200, session(account));
    }

    private JSONObject session(String account) throws Exception {
        String access = "at_" + token(32), refresh = "rt_" + token(40);
        sessions.put(access, new Session(account, System.currentTimeMillis() + SESSION_MS));
        refreshTokens.put(refresh, account);
        return ok().put("access_token", access).put("refresh_token", refresh).put("expires_in", SESSION_MS / 1000);
    }

    private Reply config(String authorization, String origin) throws Exception {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        Session s = sessions.get(token);
        if (s == null || s.until < System.currentTimeMillis()) {
            return json(401, fail("unauthorized"));
        }
        JSONObject account = accounts.get(s.account);
        JSONObject sub = subs.get(account == null ? "" : account.optString("subscription"));
        JSONObject configuration = new JSONObject().put("lines", new JSONArray());
        if (sub != null) {
            configuration.put("subscription_url", origin + "/user/" + sub.getString("token"))
                    .put("lines", sub.optJSONArray("nodes") == null ? new JSONArray() : sub.getJSONArray("nodes"));
        }
        return json(200, ok().put("configuration", configuration).put("mirrors", new JSONArray().put(origin)));
    }

    // ---- account and device binding /pay ----

    /** Binds the device to the account within its limit; null when bound, else the refusal. */
    private JSONObject bind(JSONObject account, String deviceId, String label) throws Exception {
        if (deviceId.isBlank()) {
            return fail("Нет идентификатора устройства").put("code", "device_required");
        }
        JSONArray devices = account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).optString("device_id").equals(deviceId)) {
                devices.getJSONObject(i).put("label", label);
                return null;
            }
        }
        int limit = account.optInt("device_limit");
        if (limit > 0 && devices.length() >= limit) {
            return fail("Достигнут лимит устройств").put("code", "device_limit").put("ip_limit", limit).put("devices_used", devices.length());
        }
        devices.put(new JSONObject().put("device_id", deviceId).put("label", label).put("bound_at", System.currentTimeMillis() / 1000));
        return null;
    }

    private Reply register(JSONObject b) throws Exception {
        String subId = b.optString("sub_id"), uuid = b.optString("uuid"), deviceId = b.optString("device_id").trim();
        JSONObject sub = subs.get(subId);
        JSONObject account = sub == null ? null : accounts.get(sub.optString("account"));
        if (account == null) {
            return json(404, fail("Подписка не найдена").put("code", "device_no_account"));
        }
        String clean = deviceId.length() > 128 ? deviceId.substring(0, 128) : deviceId;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((subId.toLowerCase(Locale.ROOT) + "|" + uuid.trim().toLowerCase(Locale.ROOT) + "|" + clean).getBytes(StandardCharsets.UTF_8));
        if (!hex(hash).equalsIgnoreCase(b.optString("proof"))) {
            return json(403, fail("Неверная подпись устройства").put("code", "bad_proof"));
        }
        JSONObject refused = bind(account, deviceId, b.optString("label"));
        if (refused != null) {
            return json(403, refused);
        }
        return json(200, ok().put("ip_limit", account.optInt("device_limit")).put("devices_used", account.getJSONArray("devices").length()));
    }

    /** id: a node uuid, a subscription token or an account id. */
    private Reply account(String id) throws Exception {
        JSONObject sub = subs.get(id);
        for (JSONObject s : subs.values()) {
            JSONArray links = s.optJSONArray("nodes");
            for (int i = 0; links != null && i < links.length(); i++) {
                sub = sub == null && links.getString(i).contains("://" + id + "@") ? s : sub;
            }
            sub = sub == null && s.optString("account").equals(id) ? s : sub;
        }
        JSONObject account = sub == null ? null : accounts.get(sub.optString("account"));
        if (account == null || id.isBlank()) {
            return json(404, fail("Аккаунт не найден"));
        }
        long now = System.currentTimeMillis() / 1000, expire = sub.optLong("expire");
        boolean enabled = account.optBoolean("enabled", true) && !sub.optBoolean("paused");
        String reason = account.optString("block_reason");
        int limit = account.optInt("device_limit");
        return json(200, ok().put("name", account.optString("name")).put("expires", expire)
                .put("days_left", expire > now ? (expire - now + 86399) / 86400 : 0)
                .put("used_gb", gb(sub.optLong("used"))).put("traffic_gb", gb(sub.optLong("total")))
                .put("enabled", enabled).put("live", enabled && !expired(sub)).put("admin", account.optBoolean("admin"))
                .put("block_reason", reason.isEmpty() && sub.optBoolean("paused") ? "Доступ приостановлен" : reason)
                .put("ip_limit", limit).put("devices_used", account.getJSONArray("devices").length()).put("hwid_enforce", limit > 0)
                .put("cabinet_url", sub.optString("cabinet_url")).put("plan", account.optString("plan"))
                .put("plan_id", account.optString("plan_id")).put("trial", account.optBoolean("trial")));
    }

    // ---- TV pairing (expires: epoch seconds) ----

    private Reply pair() throws Exception {
        String code;
        do {
            code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        } while (pairs.containsKey(code));
        long expires = System.currentTimeMillis() / 1000 + root.optLong("pair_ttl_seconds", 900);
        pairs.put(code, new JSONObject().put("code", code).put("expires", expires).put("token", ""));
        return json(200, ok().put("code", code).put("expires", expires));
    }

    private JSONObject livePair(String code) throws Exception {
        JSONObject p = pairs.get(code == null ? "" : code.replace(" ", ""));
        return p != null && p.optLong("expires") > System.currentTimeMillis() / 1000 ? p : null;
    }

    private Reply pairStatus(String code, String origin) throws Exception {
        JSONObject p = livePair(code);
        if (p == null) {
            return json(200, fail("Код не найден — создайте новый").put("pending", false).put("subscription", "").put("title", ""));
        }
        JSONObject sub = subs.get(p.optString("token"));
        return json(200, (sub == null ? fail("") : ok()).put("pending", sub == null)
                .put("subscription", sub == null ? "" : origin + "/user/" + sub.getString("token"))
                .put("title", sub == null ? "" : sub.optString("title")));
    }

    private Reply pairLink(JSONObject b) throws Exception {
        JSONObject p = livePair(b.optString("code"));
        if (p == null) {
            return json(404, fail("Код не найден — создайте новый"));
        }
        if (!subs.containsKey(b.optString("token"))) {
            return json(404, fail("Подписка не найдена"));
        }
        p.put("token", b.optString("token"));
        return json(200, ok());
    }

    // ---- subscriptions ----

    private static boolean expired(JSONObject sub) throws Exception {
        long expire = sub.optLong("expire"), total = sub.optLong("total");
        return expire > 0 && expire <= System.currentTimeMillis() / 1000 || total > 0 && sub.optLong("used") >= total;
    }

    private Reply subscription(String token, boolean b64) throws Exception {
        JSONObject sub = subs.get(token);
        JSONObject account = sub == null ? null : accounts.get(sub.optString("account"));
        if (sub == null) {
            return text(404, "Подписка не найдена");
        }
        if (expired(sub)) {
            return text(403, "Подписка истекла или закончился трафик");
        }
        if (account != null && !account.optBoolean("enabled", true)) {
            return text(403, account.optString("block_reason").isEmpty() ? "Доступ приостановлен" : account.optString("block_reason"));
        }
        StringBuilder body = new StringBuilder();
        JSONArray links = sub.optJSONArray("nodes");
        for (int i = 0; links != null && i < links.length(); i++) {
            body.append(links.getString(i)).append('\n');
        }
        String title = sub.optString("title");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("subscription-userinfo", "upload=0; download=" + sub.optLong("used") + "; total=" + sub.optLong("total") + "; expire=" + sub.optLong("expire"));
        headers.put("profile-title", title.matches("\\p{ASCII}*") ? title : "base64:" + Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)));
        headers.put("support-url", sub.optString("support_url"));
        headers.put("profile-web-page-url", sub.optString("cabinet_url"));
        if (sub.optBoolean("paused")) {
            headers.put("x-subscription-paused", "1");
        }
        String out = b64 ? Base64.getEncoder().encodeToString(body.toString().getBytes(StandardCharsets.UTF_8)) : body.toString();
        return new Reply(200, "text/plain; charset=utf-8", out.getBytes(StandardCharsets.UTF_8), headers);
    }

    // ---- update ----

    private JSONObject update() throws Exception {
        JSONObject u = root.optJSONObject("update");
        return u != null ? u : new JSONObject();
    }

    private Reply manifest(String origin) throws Exception {
        JSONObject u = update();
        String sha = apk != null ? hex(MessageDigest.getInstance("SHA-256").digest(apk)) : u.optString("sha256");
        return json(200, new JSONObject().put("version_code", u.optInt("version_code", 1)).put("version_name", u.optString("version_name", "1.0"))
                .put("url", origin + "/app/" + APK).put("mirrors", u.optJSONArray("mirrors") == null ? new JSONArray() : u.getJSONArray("mirrors"))
                .put("sha256", sha).put("rollout_pct", u.optInt("rollout_pct", 100)).put("force_code", u.optInt("force_code", 0)));
    }

    /** A ZIP of about size bytes holding AndroidManifest.xml, classes.dex and seeded filler. */
    private static byte[] generatedApk(int size) throws IOException {
        // Only a ZIP shaped like an APK: the manifest and dex entries hold a few header bytes and
        // there is no signature, so Android could not install it. The update manifest's sha256 is
        // still computed from these exact bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(size + 1024);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[]{3, 0, 8, 0});
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035\0".getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("assets/filler.bin"));
            byte[] filler = new byte[size];
            new Random(size).nextBytes(filler);
            zip.write(filler);
        }
        return bytes.toByteArray();
    }

    // ---- helpers ----

    private List<JSONObject> list(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = root.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static String query(HttpExchange x, String name) {
        String q = x.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private String token(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append(Integer.toHexString(random.nextInt(16)));
        }
        return s.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static double gb(long bytes) {
        return Math.round(bytes / 1073741824.0 * 100) / 100.0;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true).put("", true);
    }

    private static JSONObject fail(String error) throws Exception {
        return new JSONObject().put("ok", false).put("", false).put("error", error);
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static void daemon(Runnable body) {
        Thread t = new Thread(body, "stub-node");
        t.setDaemon(true);
        t.start();
    }
}
