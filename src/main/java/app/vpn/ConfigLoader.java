/*
 * Turns control API replies into a subscription bundle and keeps track of which control origin to
 * use. loadConfig stores the mirror and origin lists in preferences, then parses either the
 * subscription URL or the inline lines through SubscriptionLinks. collectOrigins later reads those
 * stored origins back and puts the pinned or last good origin first. promoteOrigin and
 * onOriginFailed share the failures and hits counters to decide when activeOrigin changes.
 * readJson turns any HTTP reply into a JSONObject that carries its status.
 */
package app.vpn;

import config.SubscriptionLinks;
import net.Net;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.Regex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigLoader {

    /**
     * Shared across threads. failures counts failures charged to the pinned origin; hits counts
     * successes of any origin since the last counted failure.
     */
    public static final AtomicInteger failures = new AtomicInteger(0), hits = new AtomicInteger(0);
    /**
     * Finds the key prefix in any letter case, but only where no letter or digit comes right
     * before it, followed by at least two dash-separated alphanumeric groups. A prefix with two
     * groups such as -AB-12 matches; a prefix with one group such as -AB does not.
     */
    public static final Regex keyPattern = new Regex("(?i)(?<![a-z0-9])RALDAREX-[A-Z0-9]+(?:-[A-Z0-9]+)+");
    /**
     * Empty means no origin is pinned. It is volatile so that threads see the latest pin without
     * locking.
     */
    public static volatile String activeOrigin = "";

    /**
     * body is the configuration reply, and originUsed is the origin that answered it. Throws
     * IllegalArgumentException when there is neither a qualifying subscription URL nor usable
     * lines.
     */
    public static SubscriptionBundle loadConfig(Context ctx, JSONObject body, String originUsed) {
        JSONObject cfg = body.optJSONObject("configuration");
        // A missing configuration object is treated as empty instead of failing at this point.
        JSONObject c = cfg == null ? new JSONObject() : cfg;
        ArrayList lines = new ArrayList(); {
            JSONArray a = c.optJSONArray("lines");
            final int count = a != null ? a.length() : 0;
            for (int i = 0; i < count; ++i) {
                String s = a.optString(i);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(s, "optString(...)");
                String v = kotlin.text.StringsKt.trim(s).toString();
                if (v.length() > 0) lines.add(v);
            }
        }
        final List mirrorsFirst = new ArrayList(); {
            JSONArray a = body.optJSONArray("mirrors");
            final int count = a != null ? a.length() : 0;
            for (int i = 0; i < count; ++i) {
                String s = a.optString(i);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(s, "optString(...)");
                String v = kotlin.text.StringsKt.trim(s).toString();
                String u = kotlin.text.StringsKt.trimEnd(v, '/');
                if (u.length() > 0) mirrorsFirst.add(u);
            }
        }
        // Mirrors are saved, even as an empty list, before any later step can throw.
        SubscriptionManager.saveSubMirrors(ctx, mirrorsFirst);
        List base = mirrorsFirst;
        if (mirrorsFirst.isEmpty()) {
            base = kotlin.collections.CollectionsKt.listOf(originUsed);
        }
        List seed = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(base, 10));
        Iterator baseIterator = base.iterator();
        while (baseIterator.hasNext()) {
            String it = kotlin.text.StringsKt.trim((String) baseIterator.next()).toString();
            seed.add(kotlin.text.StringsKt.trimEnd(it, '/'));
        }
        ArrayList plausible = new ArrayList();
        for (Object o1 : seed) {
            String it = (String) o1;
            if (kotlin.text.StringsKt.startsWith(it, "http://", false) || kotlin.text.StringsKt.startsWith(it, "https://", false)) {
                plausible.add(o1);
            }
        }
        List controlOrigins = kotlin.collections.CollectionsKt.take(kotlin.collections.CollectionsKt.distinct(plausible), 8);
        // Written with apply, so the preference update is asynchronous and does not block the
        // parse that follows.
        SubscriptionManager.prefs(ctx).edit().putString("control_origins", (new JSONArray(controlOrigins)).toString()).apply();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(originUsed, "origin");
        // The answering origin is remembered as last good only if it is an http or https URL.
        // collectOrigins reads this key when nothing is pinned.
        String u = kotlin.text.StringsKt.trimEnd(kotlin.text.StringsKt.trim(originUsed).toString(), '/');
        if (kotlin.text.StringsKt.startsWith(u, "http://", false)
                || kotlin.text.StringsKt.startsWith(u, "https://", false)) {
            SubscriptionManager.prefs(ctx).edit().putString("last_good_control_origin", u).apply();
        }
        String rawSub = c.optString("subscription_url");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(rawSub, "optString(...)");
        String subUrl = kotlin.text.StringsKt.trim(rawSub).toString();
        if ((kotlin.text.StringsKt.startsWith(subUrl, "http://", false)
                        || kotlin.text.StringsKt.startsWith(subUrl, "https://", false))
                && (kotlin.text.StringsKt.contains(subUrl, "/sub/", false) || kotlin.text.StringsKt.contains(subUrl, "/user/", false))) {
            // Here sub is stored before parsing, so it changes even if parseConfig then throws.
            SubscriptionManager.prefs(ctx).edit().putString("sub", subUrl).apply();
            return Net.fetchSubscription(ctx, subUrl);
        } else {
            String joined = kotlin.collections.CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null);
            if (kotlin.text.StringsKt.isBlank(joined)) {
                throw new IllegalArgumentException("Пустой /v1/config");
            } else {
                SubscriptionBundle result = Net.fetchSubscription(ctx, joined);
                String src;
                // The source saved under sub is chosen in this order: an http(s) subscription URL,
                // then the account token under the one-key scheme, then the existing subscription
                // URL, then the fixed session value.
                if (kotlin.text.StringsKt.startsWith(subUrl, "http://", false)
                        || kotlin.text.StringsKt.startsWith(subUrl, "https://", false)) {
                    src = subUrl;
                } else if (!kotlin.text.StringsKt.isBlank(SubscriptionManager.getAccountToken(ctx))) {
                    src = "raldarex-one-key://" + SubscriptionManager.getAccountToken(ctx);
                } else {
                    src = SubscriptionManager.getSubscriptionUrl(ctx);
                    if (kotlin.text.StringsKt.isBlank(src)) {
                        src = "raldarex-one-key://session";
                    }
                }
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(src, "src");
                // Stored only after parseConfig has returned, so a parse failure in this branch
                // leaves the previous sub value in place.
                SubscriptionManager.prefs(ctx).edit().putString("sub", src).apply();
                return result;
            }
        }
    }

    /**
     * Anything shaped like a link returns false: http, https, vless, or a link that SubscriptionLinks
     * recognises. Otherwise the result is true if the text starts with the prefix or contains a
     * key found by keyPattern's Pattern.
     */
    public static boolean isAccessKey(String raw) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(raw, "raw");
        String s = raw;
        s = kotlin.text.StringsKt.trim(s).toString();
        if (!kotlin.text.StringsKt.startsWith(s, "http://", true)
                && !kotlin.text.StringsKt.startsWith(s, "https://", true)
                && !kotlin.text.StringsKt.startsWith(s, "vless://", true)
                && !SubscriptionLinks.isSupportedLink(s)
                && !SubscriptionLinks.isSubscriptionLink(s)) {
            if (kotlin.text.StringsKt.startsWith(s, "RALDAREX-", true)) return true;
            return keyPattern.containsMatchIn(s);
        } else return false;
    }

    public static void onOriginFailed(String origin) {
        // Only failures of the pinned origin count, or failures of any origin when nothing is
        // pinned. Example: with A pinned, two A failures leave failures at 2, a failure of B is
        // ignored, and A's third failure clears the pin and resets the counter.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(activeOrigin, origin) && !kotlin.text.StringsKt.isBlank(activeOrigin)) return;
        int n = failures.incrementAndGet();
        hits.set(0);
        if (n >= 3) {
            activeOrigin = "";
            failures.set(0);
        }
    }

    /** Успешный origin «закрепляем», если он подтвердился как рабочий. */
    public static void promoteOrigin(String origin) {
        // With nothing pinned, or when the pinned origin itself succeeds, it is pinned at once.
        // Another origin takes over only when hits reaches 2. Example: A is pinned and hits is 0;
        // one success of B makes hits 1 and A stays; a second success of B pins B.
        if (kotlin.text.StringsKt.isBlank(activeOrigin)
                || kotlin.jvm.internal.Intrinsics.areEqual(activeOrigin, origin)) {
            activeOrigin = origin;
            failures.set(0);
            hits.incrementAndGet();
            return;
        }
        if (hits.incrementAndGet() >= 2) {
            activeOrigin = origin;
            failures.set(0);
        }
    }

    /**
     * Returns null for empty input, for a first part without the prefix, or for a secret shorter
     * than 16 characters; 15 characters are rejected and 16 accepted.
     */
    public static ParsedCredentials parseAccessKey(String input) {
        String p = kotlin.text.StringsKt.trim(input).toString();
        if (p.length() == 0) return null;
        final List parts;
        // With a colon, the text is split at the index StringsKt.indexOf returns, and everything after it
        // becomes the secret. Without one, it is split on whitespace and blank pieces are dropped.
        if (kotlin.text.StringsKt.contains(p, ":", false)) {
            String[] parts0 = new String[2];
            int sep = kotlin.text.StringsKt.indexOf(p, ':', 0, false);
            String head = p.substring(0, sep);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(head, "substring(...)");
            parts0[0] = kotlin.text.StringsKt.trim(head).toString();
            String tail = p.substring(sep + 1);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(tail, "substring(...)");
            parts0[1] = kotlin.text.StringsKt.trim(tail).toString();
            parts = kotlin.collections.CollectionsKt.listOf(parts0);
        } else {
            Iterable iterable = new Regex("\\s+").split(p, 0);
            ArrayList dst = new ArrayList();
            for (Object element : iterable) {
                if (!kotlin.text.StringsKt.isBlank((String) element)) {
                    dst.add(element);
                }
            }
            parts = dst;
        }
        if (parts.isEmpty()) return null;
        String pub = (String) parts.get(0);
        Locale locale = Locale.ROOT;
        // The id is upper-cased with Locale.ROOT so the case-sensitive prefix check below accepts
        // lower-case input. Then each '_' becomes '-', and runs of dashes collapse, so
        // prefix-ab--cd becomes PREFIX-AB-CD.
        pub = pub.toUpperCase(locale);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(pub, "toUpperCase(...)");
        pub = kotlin.text.StringsKt.replace(pub, '_', '-', false);
        Pattern compile = Pattern.compile("-{2,}");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        String replaceAll = compile.matcher(pub).replaceAll("-");
        pub = replaceAll;
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        if (!kotlin.text.StringsKt.startsWith(pub, "RALDAREX-", false)) return null;
        String v = (String) (1 < parts.size() ? parts.get(1) : null);
        String trimmed;
        if (v != null) {
            trimmed = kotlin.text.StringsKt.trim(v).toString();
        } else {
            trimmed = null;
        }
        String secret = trimmed;
        if (secret == null) secret = "";
        if (secret.length() < 16) return null;
        ParsedCredentials creds = new ParsedCredentials(pub, secret);
        return creds;
    }

    /**
     * Returns http(s) control origins in try order without repeats. The pinned or last good origin
     * comes first, then the stored control origins, then subscription URL candidates. The
     * preferred origin is finally moved to the front.
     */
    public static List collectOrigins(Context ctx) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(ctx, "ctx");
        LinkedHashSet out = new LinkedHashSet();
        String active = activeOrigin;
        if (kotlin.text.StringsKt.isBlank(active)) {
            // Lazily open the secure preferences once, migrating the plain ones into them.
            DeviceSecurePrefs lock = DeviceSecurePrefs.INSTANCE;
            SharedPreferences prefs = DeviceSecurePrefs.cachedPrefs;
            if (prefs == null) {
                // Double-checked locking on INSTANCE means only one thread opens and migrates the
                // store. The second read picks up a store that another thread opened while this
                // one waited.
                synchronized (lock) {
                    prefs = DeviceSecurePrefs.cachedPrefs;
                    if (prefs == null) {
                        Context applicationContext = ctx.getApplicationContext();
                        kotlin.jvm.internal.Intrinsics.checkNotNull(applicationContext);
                        prefs = DeviceSecurePrefs.open(applicationContext, "raldarex_secure");
                        // Migration finishes before cachedPrefs is set, so later callers skip both
                        // the open and the migration.
                        DeviceSecurePrefs.migrate(applicationContext, "raldarex", prefs);
                        DeviceSecurePrefs.cachedPrefs = prefs;
                    }
                }
            }
            // Read only when nothing is pinned, so a pinned origin always takes priority over the
            // stored last good one.
            String stored = prefs.getString("last_good_control_origin", "");
            active = kotlin.text.StringsKt.trim(stored != null ? stored : "").toString();
        }
        addOrigin(out, active);
        Iterator fixedOut = SubscriptionManager.getControlOrigins(ctx).iterator();
        while (fixedOut.hasNext()) {
            addOrigin(out, (String) fixedOut.next());
        }
        fixedOut = SubscriptionManager.buildSubUrlCandidates(ctx, "").iterator();
        while (fixedOut.hasNext()) {
            addOrigin(out, (String) fixedOut.next());
        }
        List fixedOutAsList = kotlin.collections.CollectionsKt.toList(out);
        if (kotlin.text.StringsKt.isBlank(active)) return fixedOutAsList;
        List head = kotlin.collections.CollectionsKt.listOf(active);
        ArrayList out2 = new ArrayList();
        Iterator fixedOutIterator = fixedOutAsList.iterator();
        while (fixedOutIterator.hasNext()) {
            Object item = fixedOutIterator.next();
            if (!kotlin.jvm.internal.Intrinsics.areEqual((String) item, active))
                out2.add(item);
        }
        // active is placed first and removed from the rest, so it appears only once even if the
        // set had it later.
        List fixed2 = kotlin.collections.CollectionsKt.plus(head, out2);
        return fixed2;
    }

    public static final void addOrigin(LinkedHashSet out, String raw) {
        if (raw != null) {
            String v = kotlin.text.StringsKt.trim(raw).toString();
            if (v != null) {
                String u = kotlin.text.StringsKt.trimEnd(v, '/');
                if (u != null) {
                    if (kotlin.text.StringsKt.startsWith(u, "http://", false)
                            || kotlin.text.StringsKt.startsWith(u, "https://", false)) {
                        out.add(u);
                    }
                }
            }
        }
    }

    /**
     * Does not fail on an HTTP error status or an unparseable body. Error replies are read from
     * the error stream, bad or non-object bodies become an empty object, and every result gets its
     * status under _http.
     */
    public static JSONObject readJson(HttpURLConnection conn) throws IOException, JSONException {
        int code = conn.getResponseCode();
        InputStream in;
        // Only a 2xx status reads the normal input stream; every other status reads the error
        // stream.
        if (200 <= code && code < 300) {
            in = conn.getInputStream();
        } else {
            in = conn.getErrorStream();
        }
        String text = null; // read errors/content for diagnostics
        // getErrorStream can return null when there is no error body; the text then stays null and
        // is treated as empty.
        if (in != null) {
            Throwable failure = null;
            try {
                text = kotlin.io.TextStreamsKt.readText(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                kotlin.io.CloseableKt.closeFinally(in, failure);
            }
        }
        String s = text;
        if (text == null) s = "";
        Object parsed;
        try {
            parsed = new JSONObject(kotlin.text.StringsKt.isBlank(s) ? "{}" : s);
        } catch (Throwable result) {
            parsed = new kotlin.Result.Failure(result);
        }
        JSONObject json = (JSONObject) (parsed instanceof kotlin.Result.Failure ? new JSONObject() : parsed);
        // Example: a 502 with an HTML body turns into {"error":"HTTP 502","_http":502}, while an
        // error field the server sent is kept.
        if ((200 > code || code >= 300) && !json.has("error")) {
            json.put("error", "HTTP " + code);
        }
        json.put("_http", code);
        return json;
    }

    // Names OneKeyActivator uses for the members above.
    public static boolean isOneKey(String raw) { return isAccessKey(raw); }

    public static ParsedCredentials parseOneKey(String input) { return parseAccessKey(input); }

    public static List getOrigins(Context ctx) { return collectOrigins(ctx); }

    public static void markOriginOk(String origin) { promoteOrigin(origin); }

    public static void markOriginFailed(String origin) { onOriginFailed(origin); }

    public static SubscriptionBundle bundleFromConfig(Context ctx, JSONObject body, String originUsed) { return loadConfig(ctx, body, originUsed); }
}
