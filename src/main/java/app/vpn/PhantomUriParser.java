/*
 * Turns one phantom URI into an ordered list of VlessNode objects. It checks the scheme,
 * URL-decodes an optional label after #, base64-decodes the rest into JSON, and parses each uris
 * entry with Net.parseVlessUrl in the resolved order. A bad scheme, blob, JSON or uris object
 * throws, while one unparsable transport is only skipped; the call fails only when no transport
 * survives.
 */
package app.vpn;

import android.util.Base64;

import net.Net;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Парсер `raldarex-phantom://<base64>#<label>` — многотранспортный конфиг: одна строка
 *  с несколькими вариантами маршрута.
 *
 *  Формат:
 *    raldarex-phantom://<base64url|base64 JSON>#<опциональный хэш-лейбл>
 *  JSON-тело:
 *    { "v": 1,
 *      "uris": { "reality": "vless://...", "hy2": "vless://...",
 *                "cdn_direct": "vless://...", ... },   // ключ → URI транспорта
 *      "order": ["hy2", "reality", "cdn_direct"] }     // опц. явный порядок;
 *                                                      // иначе hy2 → cdn_direct → reality
 *  Каждая транспорт-URI разбирается [Net.parseVlessUrl]. Неразобираемые транспорты тихо
 *  отбрасываются. */

public abstract class PhantomUriParser {
    private static final String PREFIX = "raldarex-phantom://";

    /** Порядок фолбэка по умолчанию, если блоб не задал `order` явно. */
    public static final List<String> PREFERRED_ORDER =
        kotlin.collections.CollectionsKt.listOf(new String[]{"hy2", "cdn_direct", "reality"});

    public static boolean isPhantomUri(String raw) {
        return kotlin.text.StringsKt.startsWith(kotlin.text.StringsKt.trim(raw).toString(), PREFIX, true);
    }

    /** Разобрать phantom-URI в упорядоченный список транспортных узлов. Базовое имя (из хэш-лейбла)
     *  с ключом транспорта подставляется в имя узла, если оно ещё не содержит phantom. */
    public static ArrayList<VlessNode> parse(String uri) {
        String raw = kotlin.text.StringsKt.trim(uri).toString();
        if (!isPhantomUri(raw)) throw new IllegalArgumentException("нужен " + PREFIX);
        String body = raw.substring(PREFIX.length());

        // Отделить хэш-лейбл (#...). На случай варианта «raldarex-phantom://host/<b64>»
        // берём часть после `/`.
        String base = "";
        // The label after # is URL-decoded as UTF-8. If decoding throws, the undecoded text is
        // kept, so My%20VPN becomes My VPN while %zz stays literal. The label is then cut from the
        // body.
        int hash = kotlin.text.StringsKt.indexOf(body, '#', 0, false);
        if (hash >= 0) {
            Object labelResult;
            try {
                String encodedLabel = body.substring(hash + 1);
                String decodedLabel = URLDecoder.decode(encodedLabel, "UTF-8");
                labelResult = decodedLabel;
            } catch (Throwable th) {
                labelResult = new kotlin.Result.Failure(th);
            }
            String encodedLabel = body.substring(hash + 1);
            Object decodedOrRaw = labelResult instanceof kotlin.Result.Failure ? encodedLabel : labelResult;
            base = kotlin.text.StringsKt.trim((String) decodedOrRaw).toString();
            body = body.substring(0, hash);
        }
        // Only the text after a slash is kept when what stands before it is a host (it has a
        // character base64 never uses, such as a dot or a colon); a standard base64 blob may hold
        // slashes itself and stays whole.
        int slash = kotlin.text.StringsKt.indexOf(body, '/', 0, false);
        if (slash >= 0 && !body.substring(0, slash).matches("[A-Za-z0-9+_-]*")) {
            body = body.substring(slash + 1);
        }
        // Standard base64's + and / are read as their url-safe forms - and _.
        String b64 = kotlin.text.StringsKt.trim(body).toString().replace('+', '-').replace('/', '_');

        // Декодировать тело: url-safe с дополненным паддингом, затем url-safe без паддинга.
        int padding = (4 - b64.length() % 4) % 4;
        if (padding < 0) {
            throw new IllegalArgumentException("Count 'n' must be non-negative, but was " + padding + ".");
        }
        // Padding brings the length up to a multiple of four: 10 characters get ==, 11 get =, and
        // 12 get none.
        StringBuilder pad = new StringBuilder();
        for (int i = 0; i < padding; i++) pad.append('=');
        Object decodedResult;
        try {
            byte[] bytes = Base64.decode(b64 + pad, Base64.URL_SAFE);
            decodedResult = new String(bytes, kotlin.text.Charsets.UTF_8);
        } catch (Throwable th) {
            decodedResult = new kotlin.Result.Failure(th);
        }
        // A Result.Failure marks the first decode as failed, so the original unpadded
        // text is decoded again with other Base64 flags. If that also fails, its error message
        // goes into the IllegalArgumentException.
        if (decodedResult instanceof kotlin.Result.Failure) {
            try {
                byte[] bytes = Base64.decode(b64, Base64.URL_SAFE | Base64.NO_PADDING);
                decodedResult = new String(bytes, kotlin.text.Charsets.UTF_8);
            } catch (Throwable th2) {
                decodedResult = new kotlin.Result.Failure(th2);
            }
        }
        Throwable e = decodedResult instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) decodedResult).exception : null;
        if (e != null) throw new IllegalArgumentException("phantom blob: " + e.getMessage());

        JSONObject obj;
        try {
            // Invalid JSON surfaces as the original JSONException through sneakyThrow, not as an
            // IllegalArgumentException.
            obj = new JSONObject((String) decodedResult);
        } catch (JSONException ex) {
            throw sneakyThrow(ex);
        }
        JSONObject uris = obj.optJSONObject("uris");
        if (uris == null) throw new IllegalArgumentException("phantom: нет uris");

        // ключ → URI транспорта (берём только непустые строки).
        LinkedHashMap<String, String> byKey = new LinkedHashMap<>();
        // Entries whose key or value comes out empty are dropped. byKey keeps the order
        // uris.keys() returns, which only matters for the all-keys fallback.
        Iterator keys = uris.keys();
        while (keys.hasNext()) {
            Object next = keys.next();
            String key = kotlin.text.StringsKt.trim((String) next).toString();
            String optString = uris.optString(key, "");
            String v = kotlin.text.StringsKt.trim(optString).toString();
            if (key.length() > 0 && v.length() > 0) byKey.put(key, v);
        }
        if (byKey.isEmpty()) throw new IllegalArgumentException("phantom: пустой набор транспортов");

        // Итоговый порядок: явный `order` (только существующие ключи, без дублей) →
        // иначе PREFERRED_ORDER (существующие) → иначе все ключи.
        ArrayList<String> order = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        JSONArray orderArray = obj.optJSONArray("order");
        if (orderArray != null) {
            // Keys absent from uris, or repeated, are ignored: with uris holding hy2 and reality,
            // [hy2, x, hy2, reality] resolves to [hy2, reality]. If nothing valid remains,
            // PREFERRED_ORDER and then all keys are used.
            for (int i = 0, n = orderArray.length(); i < n; i++) {
                String optString2 = orderArray.optString(i, "");
                String k2 = kotlin.text.StringsKt.trim(optString2).toString();
                boolean isNew;
                if (k2.length() > 0 && byKey.containsKey(k2)) { isNew = seen.add(k2); } else isNew = false;
                if (isNew) order.add(k2);
            }
        }
        if (order.isEmpty()) {
            for (String k2 : PREFERRED_ORDER) if (byKey.containsKey(k2)) order.add(k2);
        }
        if (order.isEmpty()) {
            Set<String> keySet = byKey.keySet();
            order.addAll(keySet);
        }

        obj.optInt("v", 1);
        // Without a label, the base name is Phantom, so hy2 from an unlabelled blob becomes
        // Phantom · hy2.
        String label = kotlin.text.StringsKt.isBlank(base) ? "Phantom" : base;

        ArrayList<VlessNode> result = new ArrayList<>(order.size());
        for (String key : order) {
            String vlessUri = byKey.get(key);
            String trimmed = null;
            if (vlessUri != null) trimmed = kotlin.text.StringsKt.trim(vlessUri).toString();
            if (trimmed == null) trimmed = "";
            if (trimmed.length() == 0) continue;
            Object rawNode;
            // A parse failure of any Throwable type only drops this transport; the remaining ones
            // still go into the result.
            try {
                rawNode = Net.parseVlessUrl(trimmed);
            } catch (Throwable th3) {
                rawNode = new kotlin.Result.Failure(th3);
            }
            Object parsed = rawNode instanceof kotlin.Result.Failure ? null : rawNode;
            VlessNode node = (VlessNode) parsed;
            if (node == null) continue; // битый ключ тихо пропускаем
            // тег ключа кладётся в имя узла.
            String name = node.name;
            if (!kotlin.text.StringsKt.isBlank(name) && kotlin.text.StringsKt.contains(name, "phantom", true)) {
                // имя уже содержит phantom — не трогаем
            } else {
                // The copy keeps every other field unchanged, including raw, so comparisons by raw
                // string still see the transport's own URI.
                VlessNode src = node;
                node = new VlessNode(label + " · " + key, node.uuid, node.host, node.port,
                    node.sni, node.pbk, node.sid, node.flow, node.fp, node.raw,
                    node.network, node.security, node.path, node.hostHeader, node.mode, node.extraJson);
                node.headerType = src.headerType;
                node.protocol = src.protocol;
                node.mtu = src.mtu;
            }
            result.add(node);
        }
        // Reached when every transport failed to parse, so a successful call never returns an
        // empty list.
        if (result.isEmpty()) throw new IllegalArgumentException("phantom: нет разбираемых транспортов");
        return result;
    }

    /** Пробрасывает проверяемое исключение без объявления в сигнатуре. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception escape without a throws clause. This
        // method never returns, so the caller's throw exists only to satisfy the compiler.
        throw (T) thrown;
    }
}
