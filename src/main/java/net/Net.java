/*
 * The app's shared network and link helpers: opening connections (with TLS pinning for the
 * provider hosts), running one HTTP exchange, parsing share links into VlessNode, building the
 * Xray client JSON, fetching and decoding subscriptions, the TV pairing-status poll, and the
 * persisting of a control-plane bundle.
 */
package net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import app.vpn.ConfigLoader;
import app.vpn.ConnectionTask;
import app.vpn.PhantomUriParser;
import app.vpn.Status;
import app.vpn.SubscriptionBundle;
import app.vpn.SubscriptionManager;
import app.vpn.TimedConnectionTask;
import app.vpn.TlsPinning;
import app.vpn.VlessNode;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless: every member is static, and the private constructor prevents instances.
 */
public final class Net {
    /**
     * Schemes that extractLink searches for inside a token. Their order here does not matter,
     * because the earliest position in the token wins, not the first prefix in the list.
     */
    private static final String[] LINK_PREFIXES = {"http://", "https://", "vless://", "hy2://", "hysteria2://",
            "hysteria://", "raldarex-phantom://", "raldarex-one-key://"};

    private Net() {
    }

    // ---- connections ----------------------------------------------------------------------

    /** Opens url on network (or the default one); https to a TlsPinning host gets the pinning trust manager. */
    public static HttpURLConnection openConnection(String url, Network network) {
        try {
            URL u = new URL(url);
            // A non-null network binds the connection to that network, such as the one from
            // underlayNetwork; null uses the process default.
            URLConnection c = network != null ? network.openConnection(u) : u.openConnection();
            // The host is lower-cased before the TlsPinning.hosts lookup, so upper case in the URL
            // cannot skip pinning.
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (c instanceof HttpsURLConnection && TlsPinning.hosts.contains(host)) {
                TlsPinning.applyPinning((HttpsURLConnection) c, host);
            }
            // A non-HTTP scheme fails this cast with ClassCastException, which the catch rethrows
            // unchanged.
            return (HttpURLConnection) c;
        } catch (Throwable t) {
            // MalformedURLException or IOException passes through sneakyThrow with its own type,
            // so callers need no throws clause.
            throw sneakyThrow(t);
        }
    }

    /** Opens url, sets both timeouts, runs block on the connection and returns its result; failures go through. */
    public static Object httpRequest(Context ctx, String url, int connectMs, int readMs, Function1 block) {
        // Returns whatever TimedConnectionTask.call() returns. loadLink passes a ConnectionTask as
        // block and casts the result to the reply text.
        return new TimedConnectionTask(url, null, connectMs, readMs, block).call();
    }

    public static Object requestJson(Context ctx, String url, int connectMs, int readMs, Function1 block) {
        return httpRequest(ctx, url, connectMs, readMs, block);
    }

    /** The reply body as UTF-8: the input stream on 2xx, else the error stream ("" when there is none). */
    public static String readBody(HttpURLConnection conn) {
        try {
            // getInputStream throws for error statuses, so any code outside 200..299 reads the
            // error stream instead. Callers then get the server's error text.
            int code = conn.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            return readStream(in);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static String readStream(InputStream in) throws java.io.IOException {
        // getErrorStream may return null when there is no body, hence the empty result.
        if (in == null) return "";
        // Closing the reader also closes the stream; readText reads up to the end of the stream.
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return kotlin.io.TextStreamsKt.readText(r);
        }
    }

    // ---- links ----------------------------------------------------------------------------

    /** Parses a vless://, hy2:// or hysteria2:// share link; throws IllegalArgumentException on bad input. */
    public static VlessNode parseVlessUrl(String raw) {
        if (raw == null) throw new IllegalArgumentException("Пустая ссылка");
        String s = raw.trim();
        // "://" must appear after position 0, so text without it, or starting with it, is refused.
        int schemeEnd = s.indexOf("://");
        if (schemeEnd <= 0) throw new IllegalArgumentException("Не ссылка: " + s);
        // The scheme is compared case-insensitively. vless picks the VLESS branch, while hy2 and
        // hysteria2 share the Hysteria 2 path.
        String scheme = s.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        boolean vless = scheme.equals("vless");
        if (!vless && !scheme.equals("hy2") && !scheme.equals("hysteria2")) {
            throw new IllegalArgumentException("Неподдерживаемая схема: " + scheme);
        }
        String rest = s.substring(schemeEnd + 3);
        String name = "";
        // The fragment is split off first, so a literal ? or / inside the name stays in the name.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            name = urlDecode(rest.substring(hash + 1)).trim();
            rest = rest.substring(0, hash);
        }
        String query = "";
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        // Anything after the first / of the authority, such as a trailing path, is dropped.
        int slash = rest.indexOf('/');
        if (slash >= 0) rest = rest.substring(0, slash);
        // The last @ separates user from host, so an @ inside the id stays in the id.
        int at = rest.lastIndexOf('@');
        String user = at >= 0 ? urlDecode(rest.substring(0, at)).trim() : "";
        String hostPort = at >= 0 ? rest.substring(at + 1) : rest;
        String host;
        String portText = "";
        // For a bracketed IPv6 host the brackets are removed and a port is read only after "]:".
        // In the example, host is "2001:db8::1" and portText is "8443".
        if (hostPort.startsWith("[")) {
            int close = hostPort.indexOf(']');
            if (close < 0) throw new IllegalArgumentException("Плохой адрес: " + hostPort);
            host = hostPort.substring(1, close);
            String tail = hostPort.substring(close + 1);
            if (tail.startsWith(":")) portText = tail.substring(1);
        } else {
            // Unbracketed hosts split at the last colon, so "h:443" gives host "h" and port "443".
            // Without a colon portText stays empty, and parsePort turns that into 443.
            int colon = hostPort.lastIndexOf(':');
            host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
            if (colon >= 0) portText = hostPort.substring(colon + 1);
        }
        host = host.trim();
        if (host.isEmpty()) throw new IllegalArgumentException("Нет адреса сервера");
        // For vless the user part is the id, and for hy2 proxyOutbound uses it as the password, so
        // both schemes require it.
        if (user.isEmpty()) throw new IllegalArgumentException("Нет id в ссылке");
        int port = parsePort(portText);
        Map<String, String> p = parseQuery(query);
        String network = opt(p, "type");
        String security = opt(p, "security");
        // A vless link without security= keeps "", which proxyOutbound writes as "none".
        if (!vless && security.isEmpty()) security = "tls";
        String path = opt(p, "path");
        // gRPC links carry their service name as serviceName. It is stored in path, and
        // proxyOutbound writes it to grpcSettings.serviceName.
        if (path.isEmpty() && "grpc".equalsIgnoreCase(network)) path = opt(p, "serviceName");
        String sni = opt(p, "sni");
        // peer is taken as the SNI only when sni itself is absent.
        if (sni.isEmpty()) sni = opt(p, "peer");
        // The trimmed link s is kept as raw: pickNode compares it, and isUdp checks its scheme.
        // The constructor arguments are positional, so their order must match VlessNode.
        VlessNode node = new VlessNode(name, user, host, port, sni, opt(p, "pbk"), opt(p, "sid"), opt(p, "flow"),
                opt(p, "fp"), s, network, security, path, opt(p, "host"), opt(p, "mode"), opt(p, "extra"),
                opt(p, "headerType"), scheme, opt(p, "mtu"));
        return node;
    }

    public static VlessNode parseProxyUrl(String raw) {
        return parseVlessUrl(raw);
    }

    private static int parsePort(String text) {
        String t = text.trim();
        // Only the leading digits count, and at most six are parsed. So "8443/x" gives 8443, and
        // "1234567" parses as 123456 and then fails the range check; Integer.parseInt cannot
        // overflow here.
        int end = 0;
        while (end < t.length() && Character.isDigit(t.charAt(end))) end++;
        // An empty port text means the default 443.
        if (t.isEmpty()) return 443;
        if (end == 0) throw new IllegalArgumentException("Плохой порт: " + text);
        int port = Integer.parseInt(t.substring(0, Math.min(end, 6)));
        if (port < 1 || port > 65535) throw new IllegalArgumentException("Плохой порт: " + text);
        return port;
    }

    private static Map<String, String> parseQuery(String query) {
        // The first value of a repeated key wins, a key without = maps to "", and an empty key is
        // dropped. Example: "type=ws&type=grpc&x" gives {type=ws, x=""}.
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = urlDecode(eq >= 0 ? part.substring(0, eq) : part).trim();
            String v = eq >= 0 ? urlDecode(part.substring(eq + 1)).trim() : "";
            if (!k.isEmpty() && !out.containsKey(k)) out.put(k, v);
        }
        return out;
    }

    private static String opt(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String urlDecode(String s) {
        try {
            // '+' is escaped to %2B first, because URLDecoder turns '+' into a space. This keeps
            // values such as pbk or a password intact, while %20 still becomes a space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Throwable t) {
            // A malformed % sequence makes decode throw, so the undecoded text is returned
            // instead.
            return s;
        }
    }

    private static boolean startsWithIgnoreCase(String s, String prefix) {
        // Null-safe and case-insensitive. This is false when s is shorter than the prefix.
        return s != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private static String schemeOf(String raw) {
        String s = raw == null ? "" : raw.trim();
        int i = s.indexOf("://");
        return i > 0 ? s.substring(0, i).toLowerCase(Locale.ROOT) : "";
    }

    /** A UDP-transport link: hy2, hysteria2, hysteria or tuic. */
    public static boolean isUdpUrl(String raw) {
        String scheme = schemeOf(raw);
        return scheme.equals("hy2") || scheme.equals("hysteria2") || scheme.equals("hysteria") || scheme.equals("tuic");
    }

    /** A QUIC-carried link that is not one of the UDP schemes: a vless link with type=quic. */
    public static boolean isQuicUrl(String raw) {
        // UDP schemes are excluded first, so a hy2 link with type=quic is not counted here.
        if (raw == null || isUdpUrl(raw)) return false;
        String s = raw.toLowerCase(Locale.ROOT);
        // Matches type=quic as the first or a later query parameter anywhere in the lower-cased
        // link.
        return s.contains("?type=quic") || s.contains("&type=quic");
    }

    /** Despite the name: true for a UDP (hy2/hysteria2) node. */
    public static boolean isTcpOnly(VlessNode node) {
        return isUdp(node);
    }

    public static boolean isUdp(VlessNode node) {
        // A node counts as UDP by its protocol field or, failing that, by the scheme of its raw
        // link, which also covers hysteria and tuic.
        String proto = node.protocol == null ? "" : node.protocol.toLowerCase(Locale.ROOT);
        return proto.equals("hy2") || proto.equals("hysteria2") || isUdpUrl(node.raw);
    }

    /** The endpoint for UdpProbe.measure: an InetSocketAddress of the node (unresolved when DNS fails). */
    public static Object udpProbeTarget(VlessNode node) {
        // The InetSocketAddress constructor tries DNS resolution at once, so this call can block
        // on the lookup.
        return new InetSocketAddress(node.host, node.port);
    }

    public static boolean isHy2Link(String s) {
        return startsWithIgnoreCase(s == null ? null : s.trim(), "hy2://");
    }

    public static boolean isHysteriaLink(String s) {
        String t = s == null ? null : s.trim();
        return startsWithIgnoreCase(t, "hysteria2://") || startsWithIgnoreCase(t, "hysteria://");
    }

    /** The first link or access key in pasted text, with surrounding punctuation trimmed; "" when none. */
    public static String extractLink(String text) {
        if (text == null) return "";
        String trimmed = text.trim();
        // A leading byte-order mark from pasted or file text is removed before the scan.
        if (trimmed.startsWith("\uFEFF")) trimmed = trimmed.substring(1).trim();
        if (trimmed.isEmpty()) return "";
        for (String line : trimmed.split("\\r?\\n")) {
            for (String token : line.trim().split("\\s+")) {
                String t = stripPunctuation(token);
                String lower = t.toLowerCase(Locale.ROOT);
                int first = -1;
                for (String prefix : LINK_PREFIXES) {
                    int i = lower.indexOf(prefix);
                    if (i >= 0 && (first < 0 || i < first)) first = i;
                }
                if (first >= 0) return stripPunctuation(t.substring(first));
            }
        }
        // Pass two runs only when no token held a scheme: it returns the first stripped token that
        // ConfigLoader.parseAccessKey accepts.
        for (String token : trimmed.split("\\s+")) {
            String t = stripPunctuation(token);
            if (ConfigLoader.parseAccessKey(t) != null) return t;
        }
        // Last, the whole trimmed text is returned when ConfigLoader accepts it as an access key;
        // otherwise the result is "".
        return ConfigLoader.isAccessKey(trimmed) || ConfigLoader.parseAccessKey(trimmed) != null ? trimmed : "";
    }

    private static String stripPunctuation(String token) {
        int start = 0;
        int end = token.length();
        while (start < end && "<([{\"'«".indexOf(token.charAt(start)) >= 0) start++;
        while (end > start && ">)]}.,;\"'»".indexOf(token.charAt(end - 1)) >= 0) end--;
        return token.substring(start, end);
    }

    // ---- Xray client config --------------------------------------------------------------

    /**
     * Xray client JSON for node: SOCKS inbound 127.0.0.1:10808, outbound "proxy" first, stats on,
     * routing by profile (bypass-ru, antifilter, proxy-all), TLS ClientHello fragment when asked.
     */
    public static String buildClientConfig(VlessNode node, boolean bypassRu, boolean tlsFragment, String routingProfile) {
        try {
            JSONObject root = new JSONObject();
            // Only warnings and errors from the core are logged.
            root.put("log", new JSONObject().put("loglevel", "warning"));
            // The empty stats object, together with the policy flags, turns on the outbound and
            // user counters. XrayManager.traffic reads the "proxy" uplink and downlink counters,
            // which depend on this.
            root.put("stats", new JSONObject());
            root.put("policy", new JSONObject()
                    .put("levels", new JSONObject().put("0", new JSONObject().put("statsUserUplink", true).put("statsUserDownlink", true)))
                    .put("system", new JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)));
            JSONObject socks = new JSONObject()
                    .put("tag", "socks").put("protocol", "socks").put("listen", "127.0.0.1").put("port", 10808)
                    .put("settings", new JSONObject().put("auth", "noauth").put("udp", true))
                    .put("sniffing", new JSONObject().put("enabled", true)
                            .put("destOverride", new JSONArray().put("http").put("tls").put("quic")));
            root.put("inbounds", new JSONArray().put(socks));
            String security = node.security == null ? "" : node.security.toLowerCase(Locale.ROOT);
            // The ClientHello fragment applies only to TLS over a TCP transport. Reality, none and
            // UDP nodes skip it even when tlsFragment is true.
            boolean fragment = tlsFragment && security.equals("tls") && !isUdp(node);
            // Order matters here. When no rule matches, Xray sends traffic to the first outbound,
            // so proxy must stay first; XrayManager.measureDelay also tests the first outbound.
            JSONArray outbounds = new JSONArray().put(proxyOutbound(node, fragment))
                    .put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))
                    .put(new JSONObject().put("tag", "block").put("protocol", "blackhole"));
            if (fragment) {
                // A freedom dialer that splits the TLS hello into 100–200 byte pieces sent 10–20
                // ms apart. proxyOutbound sends the proxy's own connection through it with
                // sockopt.dialerProxy.
                outbounds.put(new JSONObject().put("tag", "fragment").put("protocol", "freedom")
                        .put("settings", new JSONObject().put("fragment", new JSONObject()
                                .put("packets", "tlshello").put("length", "100-200").put("interval", "10-20"))));
            }
            root.put("outbounds", outbounds);
            root.put("dns", new JSONObject().put("servers", new JSONArray().put("1.1.1.1").put("8.8.8.8")));
            String profile = routingProfile == null ? "" : routingProfile.trim().toLowerCase(Locale.ROOT);
            // An empty or null profile falls back to the bypassRu flag. Any unrecognised profile
            // name behaves like proxy-all, since only bypass-ru and antifilter add rules.
            if (profile.isEmpty()) profile = bypassRu ? "bypass-ru" : "proxy-all";
            JSONArray rules = new JSONArray();
            // Private and LAN addresses always go direct, and this rule comes first, so no profile
            // sends them through the proxy.
            rules.put(rule("ip", new JSONArray().put("geoip:private"), "direct"));
            if (profile.equals("bypass-ru")) {
                // bypass-ru sends the .ru and .su suffixes, one internationalised suffix and
                // geosite:category-ru direct by domain, and geoip:ru direct by address. Everything
                // else falls through to proxy.
                rules.put(rule("domain", new JSONArray().put("regexp:\\.ru$").put("regexp:\\.su$")
                        .put("regexp:\\.xn--p1ai$").put("geosite:category-ru"), "direct"));
                rules.put(rule("ip", new JSONArray().put("geoip:ru"), "direct"));
            } else if (profile.equals("antifilter")) {
                // antifilter inverts the default: only the listed blocked domains and IPs go to
                // proxy. The final rule, with network tcp,udp and no other condition, matches all
                // remaining traffic and sends it direct.
                rules.put(rule("domain", new JSONArray().put("geosite:ru-blocked"), "proxy"));
                rules.put(rule("ip", new JSONArray().put("geoip:ru-blocked"), "proxy"));
                rules.put(new JSONObject().put("type", "field").put("network", "tcp,udp").put("outboundTag", "direct"));
            }
            // With IPIfNonMatch, a domain that matches no domain rule is resolved, and the IP
            // rules are tried again on the result.
            root.put("routing", new JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules));
            return root.toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String buildNodeConfig(VlessNode node, boolean bypassRu, boolean tlsFragment, String routingProfile) {
        return buildClientConfig(node, bypassRu, tlsFragment, routingProfile);
    }

    private static JSONObject rule(String key, JSONArray values, String tag) throws org.json.JSONException {
        // One field rule: key is "ip" or "domain", values is the match list, and tag names the
        // target outbound.
        return new JSONObject().put("type", "field").put(key, values).put("outboundTag", tag);
    }

    private static JSONObject proxyOutbound(VlessNode node, boolean fragment) throws org.json.JSONException {
        // The tag "proxy" is the name the routing rules and the stats query refer to.
        JSONObject out = new JSONObject().put("tag", "proxy");
        JSONObject stream = new JSONObject();
        // UDP nodes become a Hysteria 2 outbound and return early, so flow, transport, reality and
        // fragment never apply to them. The link's user part serves as the password.
        if (isUdp(node)) {
            out.put("protocol", "hysteria2");
            JSONObject server = new JSONObject().put("address", node.host).put("port", node.port).put("password", node.uuid);
            out.put("settings", new JSONObject().put("servers", new JSONArray().put(server)));
            // TLS is always on, with ALPN h3. serverName is the sni or, when that is empty, the
            // host.
            stream.put("network", "hysteria2").put("security", "tls")
                    .put("tlsSettings", new JSONObject().put("serverName", node.sni.isEmpty() ? node.host : node.sni)
                            .put("alpn", new JSONArray().put("h3")));
            out.put("streamSettings", stream);
            return out;
        }
        // VLESS itself takes "none" as its encryption value. flow is added only when the link set
        // one.
        JSONObject user = new JSONObject().put("id", node.uuid).put("encryption", "none");
        if (!node.flow.isEmpty()) user.put("flow", node.flow);
        JSONObject vnext = new JSONObject().put("address", node.host).put("port", node.port)
                .put("users", new JSONArray().put(user));
        out.put("protocol", "vless").put("settings", new JSONObject().put("vnext", new JSONArray().put(vnext)));
        // A missing network means tcp, and a missing security means none.
        String network = node.network == null || node.network.isEmpty() ? "tcp" : node.network.toLowerCase(Locale.ROOT);
        String security = node.security == null || node.security.isEmpty() ? "none" : node.security.toLowerCase(Locale.ROOT);
        stream.put("network", network).put("security", security);
        // SNI order: sni first, then the Host header, then the server address.
        String serverName = node.sni.isEmpty() ? (node.hostHeader.isEmpty() ? node.host : node.hostHeader) : node.sni;
        // Without fp, both TLS and REALITY use the chrome fingerprint.
        String fp = node.fp.isEmpty() ? "chrome" : node.fp;
        if (security.equals("reality")) {
            // REALITY takes the server's public key and short id from pbk and sid; spiderX is left
            // empty.
            stream.put("realitySettings", new JSONObject().put("serverName", serverName).put("fingerprint", fp)
                    .put("publicKey", node.pbk).put("shortId", node.sid).put("spiderX", ""));
        } else if (security.equals("tls")) {
            stream.put("tlsSettings", new JSONObject().put("serverName", serverName).put("fingerprint", fp));
        }
        // WebSocket path defaults to "/", and a Host header is added only when the link gave one.
        if (network.equals("ws")) {
            JSONObject ws = new JSONObject().put("path", node.path.isEmpty() ? "/" : node.path);
            if (!node.hostHeader.isEmpty()) ws.put("headers", new JSONObject().put("Host", node.hostHeader));
            stream.put("wsSettings", ws);
        } else if (network.equals("grpc")) {
            // path holds the service name that parseVlessUrl copied from serviceName; an empty one
            // is passed on as is.
            stream.put("grpcSettings", new JSONObject().put("serviceName", node.path));
        } else if (network.equals("xhttp") || network.equals("splithttp")) {
            // xhttp and splithttp both become xhttpSettings, and mode defaults to auto.
            JSONObject xhttp = new JSONObject().put("path", node.path.isEmpty() ? "/" : node.path)
                    .put("mode", node.mode == null || node.mode.isEmpty() ? "auto" : node.mode);
            if (!node.hostHeader.isEmpty()) xhttp.put("host", node.hostHeader);
            // extra must be JSON object text; it is parsed here so the core receives an object,
            // not a string.
            if (!node.extraJson.isEmpty()) {
                try {
                    xhttp.put("extra", new JSONObject(node.extraJson));
                } catch (Throwable ignored) {
                    // an unreadable extra is left out
                }
            }
            stream.put("xhttpSettings", xhttp);
        } else if (network.equals("httpupgrade")) {
            JSONObject hu = new JSONObject().put("path", node.path.isEmpty() ? "/" : node.path);
            if (!node.hostHeader.isEmpty()) hu.put("host", node.hostHeader);
            stream.put("httpupgradeSettings", hu);
        } else if (network.equals("tcp") && node.headerType.equalsIgnoreCase("http")) {
            // Plain TCP with headerType=http gets HTTP header camouflage, with path and Host
            // written as arrays. Other networks, such as quic, get no transport block at all.
            JSONObject request = new JSONObject().put("path", new JSONArray().put(node.path.isEmpty() ? "/" : node.path));
            if (!node.hostHeader.isEmpty()) {
                request.put("headers", new JSONObject().put("Host", new JSONArray().put(node.hostHeader)));
            }
            stream.put("tcpSettings", new JSONObject().put("header", new JSONObject().put("type", "http").put("request", request)));
        }
        // Pairs with the "fragment" outbound from buildClientConfig; both exist only when fragment
        // is true.
        if (fragment) stream.put("sockopt", new JSONObject().put("dialerProxy", "fragment"));
        out.put("streamSettings", stream);
        return out;
    }

    // ---- subscriptions --------------------------------------------------------------------

    /**
     * An http(s) subscription (GET, body base64 or plain, metadata from the response headers), a
     * raldarex-phantom:// link, one share link or inline text of links. Non-2xx throws with the
     * body text as the message; input where nothing parses throws IllegalArgumentException.
     */
    public static SubscriptionBundle fetchSubscription(Context ctx, String link) {
        String src = link == null ? "" : link.trim();
        // Only http(s) is fetched. Any other input, including a base64 blob, is handled locally.
        if (startsWithIgnoreCase(src, "http://") || startsWithIgnoreCase(src, "https://")) {
            return fetchHttp(ctx, src);
        }
        List<VlessNode> nodes = new ArrayList<>();
        // Inline input is base64-decoded when needed and then parsed line by line. Unlike
        // fetchHttp, an empty result throws here.
        parseLinesInto(decodeBody(src), nodes);
        if (nodes.isEmpty()) throw new IllegalArgumentException("Нет поддерживаемых ссылок: vless://, hy2:// или raldarex-phantom://");
        // Inline bundles carry zero expiry and traffic, empty metadata, and both flags false.
        return new SubscriptionBundle(nodes, 0L, 0L, 0L, Collections.emptyList(), "", "", "", false, false);
    }

    private static SubscriptionBundle fetchHttp(Context ctx, String url) {
        HttpURLConnection conn = openConnection(url, null);
        try {
            // 10 s to connect and 20 s to read. HttpURLConnection follows redirects only within
            // the same protocol, not between http and https.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            // The User-Agent carries the app version from SubscriptionManager.
            conn.setRequestProperty("User-Agent", "RALDAREX-VPN/" + SubscriptionManager.getAppVersion(ctx));
            conn.setRequestProperty("Accept", "text/plain,*/*");
            int code = conn.getResponseCode();
            // A non-2xx reply throws with the server's trimmed error text, or "HTTP <code>" when
            // that is empty. The catch rethrows it unchanged, and finally still disconnects.
            if (code < 200 || code >= 300) {
                String err = readStream(conn.getErrorStream()).trim();
                throw new IllegalStateException(err.isEmpty() ? "HTTP " + code : err);
            }
            String body = readStream(conn.getInputStream());
            List<VlessNode> nodes = new ArrayList<>();
            String text = decodeBody(body.trim());
            parseLinesInto(text, nodes);
            // An empty body is accepted and gives a bundle with no nodes; only non-empty text with
            // no usable line is an error.
            if (nodes.isEmpty() && !text.trim().isEmpty()) {
                throw new IllegalArgumentException("Не удалось разобрать подписку");
            }
            long used = 0L;
            long total = 0L;
            long expire = 0L;
            // The header holds key=value pairs separated by ;. Example: "upload=100; download=400;
            // total=1000; expire=12345" gives used 500, total 1000 and expire 12345. Negative
            // values become 0, and unknown keys are skipped.
            String info = conn.getHeaderField("subscription-userinfo");
            if (info != null) {
                for (String part : info.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq < 0) continue;
                    String k = part.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    // Parsing goes through double, so "2.5e9" gives 2500000000 and a fractional
                    // value is truncated; unparsable text counts as 0.
                    long v = parseLong(part.substring(eq + 1).trim());
                    if (k.equals("upload") || k.equals("download")) used += Math.max(0L, v);
                    else if (k.equals("total")) total = Math.max(0L, v);
                    else if (k.equals("expire")) expire = Math.max(0L, v);
                }
            }
            String title = header(conn, "profile-title");
            // A title prefixed with base64: in any case is decoded as UTF-8; a bad encoding leaves
            // the title empty.
            if (startsWithIgnoreCase(title, "base64:")) {
                try {
                    title = new String(Base64.decode(title.substring(7).trim(), Base64.DEFAULT), StandardCharsets.UTF_8).trim();
                } catch (Throwable ignored) {
                    title = "";
                }
            }
            String paused = header(conn, "x-subscription-paused").toLowerCase(Locale.ROOT);
            // Paused is set by "1", "true" or "yes" in any case; anything else, or a missing
            // header, means not paused.
            boolean isPaused = paused.equals("1") || paused.equals("true") || paused.equals("yes");
            return new SubscriptionBundle(nodes, expire, used, total, Collections.emptyList(), header(conn, "support-url"),
                    header(conn, "profile-web-page-url"), title, isPaused, true);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            // Runs after success and failure alike; a disconnect error is swallowed so it cannot
            // replace the real result or exception.
            try {
                conn.disconnect();
            } catch (Throwable ignored) {
                // closing failures are ignored
            }
        }
    }

    private static String header(HttpURLConnection conn, String name) {
        String v = conn.getHeaderField(name);
        return v == null ? "" : v.trim();
    }

    private static long parseLong(String s) {
        try {
            return (long) Double.parseDouble(s);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Plain text with links stays; otherwise a base64 (standard or URL-safe) body is decoded when it holds links. */
    private static String decodeBody(String body) {
        // Any "://" means plain link text, which is returned as is.
        if (body.contains("://")) return body;
        // Whitespace is removed so base64 split over several lines decodes as one block.
        String compact = body.replaceAll("\\s+", "");
        if (compact.isEmpty()) return body;
        // The standard alphabet is tried first, then URL-safe. A decode counts only when the
        // result contains "://", so text that merely happens to be valid base64 is not taken.
        int[] flags = {Base64.DEFAULT, Base64.URL_SAFE};
        for (int flag : flags) {
            try {
                String decoded = new String(Base64.decode(compact, flag), StandardCharsets.UTF_8);
                if (decoded.contains("://")) return decoded;
            } catch (Throwable ignored) {
                // try the next alphabet
            }
        }
        // Neither alphabet produced links, so the original text is parsed line by line as it is.
        return body;
    }

    private static void parseLinesInto(String text, List<VlessNode> out) {
        for (String line : text.split("\\r?\\n")) {
            String l = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (l.isEmpty() || l.startsWith("#")) continue;
            try {
                if (PhantomUriParser.isPhantomUri(l)) {
                    out.addAll(PhantomUriParser.parse(l));
                } else if (startsWithIgnoreCase(l, "vless://") || isHy2Link(l) || startsWithIgnoreCase(l, "hysteria2://")) {
                    out.add(parseVlessUrl(l));
                }
            } catch (Throwable ignored) {
                // one bad line is skipped
            }
        }
    }

    /** Keeps UDP nodes when udp and TCP nodes when tcp. */
    public static ArrayList filterByProtocol(List nodes, boolean udp, boolean tcp) {
        // With both flags false the result is empty, and applyBundle then falls back to the full
        // list.
        ArrayList out = new ArrayList();
        for (Object o : nodes) {
            VlessNode n = (VlessNode) o;
            // Each element is cast to VlessNode, so a list holding anything else throws
            // ClassCastException.
            if (isUdp(n) ? udp : tcp) out.add(n);
        }
        return out;
    }

    /** The node whose link equals key, else one on the same server, else the first; null for an empty list. */
    public static VlessNode pickNode(List nodes, String key) {
        // A null or empty list has no choice, so the result is null.
        if (nodes == null || nodes.isEmpty()) return null;
        String k = key == null ? "" : key.trim();
        if (!k.isEmpty()) {
            for (Object o : nodes) {
                // Step one is an exact match on the trimmed raw link.
                if (((VlessNode) o).raw.trim().equals(k)) return (VlessNode) o;
            }
            VlessNode wanted = null;
            try {
                wanted = parseVlessUrl(k);
            } catch (Throwable ignored) {
                // not a node link
            }
            if (wanted != null) {
                for (Object o : nodes) {
                    VlessNode n = (VlessNode) o;
                    if (n.host.equalsIgnoreCase(wanted.host) && n.port == wanted.port && n.uuid.equals(wanted.uuid)) return n;
                }
            }
        }
        // A key that is not a node link, or that matches nothing, gives the first node.
        return (VlessNode) nodes.get(0);
    }

    /** Persists a control-plane bundle the way the link-import path does. */
    public static void applyBundle(Context ctx, SubscriptionBundle bundle) {
        List nodes = bundle.nodes;
        // An empty bundle is refused before anything is written.
        if (nodes.isEmpty()) throw new IllegalArgumentException("В подписке нет серверов");
        SharedPreferences prefs = SubscriptionManager.prefs(ctx);
        // The subscription is stored under the URL saved in the pref "sub"; null is treated as "".
        String url = prefs.getString("sub", "");
        if (url == null) url = "";
        // Nodes are filtered by the user's UDP/TCP choice. If that removes them all, the
        // unfiltered list is saved, so the saved list is never empty.
        ArrayList filtered = filterByProtocol(nodes, SubscriptionManager.isProtoUdp(ctx), SubscriptionManager.isProtoTcp(ctx));
        List saved = filtered.isEmpty() ? nodes : filtered;
        // The selection follows the stored raw subscription through pickNode and falls back to the
        // first saved node.
        VlessNode selected = pickNode(saved, SubscriptionManager.getRawSubscription(ctx));
        SubscriptionManager.upsertSubscription(ctx, url, saved, selected, bundle.expireAt, bundle.usedBytes,
                bundle.totalBytes, bundle.profileTitle, bundle.cabinetUrl);
        // The feed gets every node, unfiltered, after the subscription itself is saved.
        SubscriptionManager.saveFeedNodes(ctx, nodes);
        bundle.applyExtras(ctx);
        // Only an http(s) URL is remembered as the last good one; deep links and inline text are
        // not.
        if (startsWithIgnoreCase(url, "http://") || startsWithIgnoreCase(url, "https://")) {
            SubscriptionManager.setLastGoodSubUrl(ctx, url);
        }
    }

    // ---- panel ----------------------------------------------------------------------------

    /** Panel bases for /app/... requests: SubscriptionManager.buildCandidateUrls, http(s) only. */
    public static List<String> getPanelOrigins(Context ctx) {
        // LinkedHashSet keeps the candidate order and drops repeats, while addUrlCandidate decides
        // what gets added.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Object o : SubscriptionManager.buildCandidateUrls(ctx)) SubscriptionManager.addUrlCandidate(out, (String) o);
        return new ArrayList<>(out);
    }

    /** Polls GET {panel}/app/api/tv/pair/status?code=... on each panel origin; the first JSON reply wins. */
    public static Status loadLink(Context ctx, String code) {
        Throwable last = null;
        String query;
        try {
            // The code is form-encoded so spaces and symbols survive in the query string; null is
            // sent as empty.
            query = URLEncoder.encode(code == null ? "" : code.trim(), "UTF-8");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        // Origins are tried in order with 5 s to connect and 8 s to read. The first body that
        // parses as JSON returns, even with ok false; network errors and non-JSON bodies move on
        // to the next origin.
        for (String origin : getPanelOrigins(ctx)) {
            try {
                String body = (String) httpRequest(ctx, origin + "/app/api/tv/pair/status?code=" + query, 5000, 8000,
                        new ConnectionTask(ctx, 3));
                JSONObject o = new JSONObject(body);
                // Missing fields default to false or "", and subscription is trimmed.
                return new Status(o.optBoolean("ok", false), o.optBoolean("pending", false),
                        o.optString("subscription", "").trim(), o.optString("title", ""), o.optString("error", ""));
            } catch (Throwable t) {
                last = t;
            }
        }
        // When every origin failed, the last error is rethrown; with no origins at all, a fixed
        // no-connection message is thrown instead.
        throw sneakyThrow(last == null ? new IllegalStateException("Нет связи с панелью") : last);
    }

    // ---- underlying network ---------------------------------------------------------------

    /** Capabilities of the default non-VPN network with internet, or null. */
    public static NetworkCapabilities getUnderlayCaps(Context ctx) {
        Network n = underlayNetwork(ctx);
        // No usable network, or no ConnectivityManager, gives null.
        if (n == null) return null;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkCapabilities(n);
    }

    /** The active network when it is not a VPN, else the first (preferably validated) non-VPN network with internet. */
    public static Network underlayNetwork(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network active = cm.getActiveNetwork();
            NetworkCapabilities ac = active == null ? null : cm.getNetworkCapabilities(active);
            // An active network that is not a VPN is returned as is, without checking INTERNET or
            // VALIDATED.
            if (ac != null && !ac.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return active;
            Network fallback = null;
            // When the active network is a VPN or unknown, all networks are scanned. VPNs and
            // networks without INTERNET are skipped, the first VALIDATED one wins at once, and
            // otherwise the first unvalidated candidate is kept.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return n;
                if (fallback == null) fallback = n;
            }
            return fallback;
        } catch (Throwable t) {
            // Any error from the system service is treated as no network.
            return null;
        }
    }

    /** Wi-Fi 1, cellular 2, Ethernet 3, else 0. */
    public static int transportOf(NetworkCapabilities caps) {
        // The checks run in this order, so a network with several transports reports the first
        // match: Wi-Fi, then cellular, then Ethernet.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return 1;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return 2;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return 3;
        return 0;
    }

    /** A short label of the underlying transport, "" when there is none. */
    public static String underlayLabel(Context ctx) {
        NetworkCapabilities caps = getUnderlayCaps(ctx);
        if (caps == null) return "";
        switch (transportOf(caps)) {
            case 1:
                return "Wi\u2011Fi";
            case 2:
                return "Мобильная сеть";
            case 3:
                return "Ethernet";
            default:
                // A network of another transport, such as Bluetooth or VPN, gets the generic
                // label.
                return "Сеть";
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged while javac infers T as
        // RuntimeException and asks for no throws clause. The RuntimeException return type only
        // lets callers write "throw sneakyThrow(t)" so the compiler sees the path end; the method
        // never returns.
        throw (T) thrown;
    }
}
