/*
 * Keeps subscriptions, the selected node and connection settings in one SharedPreferences obtained
 * through prefs, which opens the encrypted file once, migrates the older plain file into it and
 * caches it. A JSON list of subscriptions under "subs" with active_sub_id sits beside flat keys
 * for the active one (sub, raw, json, domain, label, nodes); upsertSubscription, saveRawConfig and
 * the update methods keep both in step, and saveActiveSubscription copies an entry into the flat
 * keys. Most readers first call migrateLegacyPrefs, whose one-time steps are each guarded by a
 * boolean flag. Node health is a latency cache and a TCP failure streak stored as JSON, filled by
 * the probes and read by nodeScore and isNodeDead. The network methods build ordered candidate
 * origins, register the device and fetch account data, skipping plain http origins on other hosts.
 */
package app.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.raldarex.vpn.RaldarexVpnService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.Net;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionManager {
   /**
    * Set by markActiveNode from elapsedRealtime. nodeScore reads lastNodeRaw and lastNodeRawMillis
    * for its 45 s freshness bonus.
    */
   public static volatile long lastNodeSwitchMillis;
   public static volatile String lastNodeRaw = "";
   public static volatile long lastNodeRawMillis;
   /**
    * lastRawKey and lastConfigCache form a one-entry memo for getSubscriptionConfig, keyed by
    * raw|profile|tls. Every path that changes the stored config or the routing settings clears
    * both fields.
    */
   public static volatile String lastRawKey = "";
   public static volatile String lastConfigCache = "";
   /**
    * Two separate instances exist. getDeviceId is synchronized on the instance it is called on,
    * and the code calls it through deviceIdProvider, which deviceInfo also refers to.
    */
   public static final SubscriptionManager INSTANCE = new SubscriptionManager();
   public static final SubscriptionManager deviceIdProvider = new SubscriptionManager();

   /**
    * Double-checked locking on DeviceSecurePrefs.INSTANCE: the fast path reads the cached prefs
    * without a lock, and only the first caller inside the lock opens the file. The application
    * context is used so the cached object holds no activity.
    */
   public static SharedPreferences prefs(Context ctx) {
      DeviceSecurePrefs lock = DeviceSecurePrefs.INSTANCE;
      SharedPreferences cached = DeviceSecurePrefs.cachedPrefs;
      if (cached == null) {
         synchronized (lock) {
            cached = DeviceSecurePrefs.cachedPrefs;
            if (cached == null) {
               Context app = ctx.getApplicationContext();
               cached = DeviceSecurePrefs.open(app, "raldarex_secure");
               // The migration runs before the prefs are published, so no other thread sees them
               // before the old data has been copied in.
               DeviceSecurePrefs.migrate(app, "raldarex", cached);
               DeviceSecurePrefs.cachedPrefs = cached;
            }
         }
      }

      return cached;
   }

   /**
    * This getter and those like it turn a stored null into an empty string, so callers can trim or
    * test for blank without a null check.
    */
   public static String getLabel(Context ctx) {
      String label = prefs(ctx).getString("label", "");
      return label != null ? label : "";
   }

   public static String getSubscriptionUrl(Context ctx) {
      String sub = prefs(ctx).getString("sub", "");
      return sub != null ? sub : "";
   }

   public static String getRawSubscription(Context ctx) {
      String raw = prefs(ctx).getString("raw", "");
      return raw != null ? raw : "";
   }

   public static String getRawJson(Context ctx) {
      String json = prefs(ctx).getString("json", "");
      return json != null ? json : "";
   }

   public static String getDomain(Context ctx) {
      String domain = prefs(ctx).getString("domain", "");
      return domain != null ? domain : "";
   }

   /**
    * The value is stored as a JSON array string. Entries that are not http(s) are dropped, and
    * unparseable JSON gives an empty list instead of an exception.
    */
   public static List getSubMirrors(Context ctx) {
      String raw = prefs(ctx).getString("sub_mirrors", "");
      if (raw == null) {
         raw = "";
      }

      if (isBlank(raw)) {
         return Collections.emptyList();
      } else {
         try {
            JSONArray arr = new JSONArray(raw);
            List<String> out = new ArrayList<>();

            for(int i = 0; i < arr.length(); ++i) {
               String u = arr.optString(i).trim();
               if (u.startsWith("http://") || u.startsWith("https://")) {
                  out.add(u);
               }
            }

            return out;
         } catch (Throwable e) {
            return Collections.emptyList();
         }
      }
   }

   /**
    * Each element must be a String, or the cast throws. Values are trimmed, kept only when they
    * are http(s), de-duplicated and capped at six.
    */
   public static void saveSubMirrors(Context ctx, List mirrors) {
      List<String> cleaned = new ArrayList<>();

      for(Object m : mirrors) {
         String t = ((String)m).trim().replace("", "");
         if (t.startsWith("http://") || t.startsWith("https://")) {
            cleaned.add(t);
         }
      }

      // The LinkedHashSet keeps the first position of each duplicate: [a, b, a, c] becomes [a, b,
      // c] before the cap of six is applied.
      cleaned = new ArrayList<>(new LinkedHashSet<>(cleaned));
      cleaned = cleaned.subList(0, Math.min(6, cleaned.size()));
      prefs(ctx).edit().putString("sub_mirrors", new JSONArray(cleaned).toString()).apply();
   }

   public static void setTunnelUnhealthy(Context ctx, boolean unhealthy) {
      prefs(ctx).edit().putBoolean("tunnel_unhealthy", unhealthy).apply();
   }

   /**
    * Blocking stores the message cut to 240 characters, a negative cap as 0, and the used count.
    * Unblocking removes all three keys instead of writing defaults.
    */
   public static void setDeviceLimit(Context ctx, boolean blocked, String message, int cap, int used) {
      SharedPreferences.Editor ed = prefs(ctx).edit().putBoolean("device_limit_blocked", blocked);
      if (blocked) {
         ed.putString("device_limit_message", take(message, 240))
            .putInt("device_limit_cap", cap < 0 ? 0 : cap)
            .putInt("device_limit_used", used);
      } else {
         ed.remove("device_limit_message").remove("device_limit_cap").remove("device_limit_used");
      }

      ed.apply();
   }

   public static List getControlOrigins(Context ctx) {
      String raw = prefs(ctx).getString("control_origins", "");
      if (raw == null) {
         raw = "";
      }

      if (isBlank(raw)) {
         return Collections.emptyList();
      } else {
         try {
            JSONArray arr = new JSONArray(raw);
            List<String> out = new ArrayList<>();

            for(int i = 0; i < arr.length(); ++i) {
               String u = trimEnd(arr.optString(i).trim(), '/');
               if (u.startsWith("http://") || u.startsWith("https://")) {
                  out.add(u);
               }
            }

            return out;
         } catch (Throwable e) {
            return Collections.emptyList();
         }
      }
   }

   public static long getExpireAt(Context ctx) {
      return prefs(ctx).getLong("expire_at", 0L);
   }

   public static boolean isAccountEnabled(Context ctx) {
      // Defaults to true, so a missing key means the account is enabled.
      return prefs(ctx).getBoolean("account_enabled", true);
   }

   public static String getBlockReason(Context ctx) {
      String r = prefs(ctx).getString("block_reason", "");
      return r == null ? "" : r;
   }

   public static String getExpiryNoticeKind(Context ctx) {
      String k = prefs(ctx).getString("expiry_notice_kind", "");
      return k == null ? "" : k;
   }

   public static void setExpiryNotice(Context ctx, String kind, long expireAt) {
      prefs(ctx).edit().putString("expiry_notice_kind", kind).putLong("expiry_notice_expire", expireAt).apply();
   }

   /**
    * Writes the flat keys, then copies the enabled flag and reason into the active list entry so a
    * later saveActiveSubscription keeps them. With no active id, or an id not in the list, the
    * list is left untouched.
    */
   public static void setAccountStatus(Context ctx, boolean enabled, String reason) {
      SharedPreferences.Editor ed = prefs(ctx).edit()
         .putBoolean("account_enabled", enabled)
         .putString("block_reason", reason);
      ed.apply();
      migrateLegacyPrefs(ctx);
      String sid = getActiveSubId(ctx);
      if (!isBlank(sid)) {
         List<SubscriptionEntry> list = new ArrayList<>(getSubscriptions(ctx));
         int idx = -1;

         for(int i = 0; i < list.size(); ++i) {
            if (Objects.equals(list.get(i).id, sid)) {
               idx = i;
               break;
            }
         }

         if (idx < 0) {
            return;
         }

         SubscriptionEntry old = list.get(idx);
         list.set(idx, new SubscriptionEntry(old.id, old.url, old.label, old.nodes, old.raw, old.json, old.domain, old.expireAt, old.usedBytes, old.totalBytes, enabled, reason, old.cabinetUrl));
         saveSubscriptions(ctx, list, sid);
      }
   }

   /**
    * url must be non-null; a blank value is ignored and does not clear the stored one.
    */
   public static void setLastGoodSubUrl(Context ctx, String url) {
      String u = url.trim();
      if (!isBlank(u)) {
         prefs(ctx).edit().putString("last_good_sub_url", u).apply();
      }
   }

   public static String getAccountToken(Context ctx) {
      String t = prefs(ctx).getString("", "");
      if (t == null) {
         t = "";
      }

      return t.trim();
   }

   public static boolean isWanted(Context ctx) {
      return prefs(ctx).getBoolean("wanted", false);
   }

   /**
    * One-time upgrade: on a device without tls_fragment_v4, the first call switches fragmentation
    * on and clears the cached json so the config is rebuilt. Later calls only read the flag, which
    * defaults to true.
    */
   public static boolean isTlsFragmentEnabled(Context ctx) {
      SharedPreferences sp = prefs(ctx);
      if (!sp.getBoolean("tls_fragment_v4", false)) {
         sp.edit()
            .putBoolean("tls_fragment", true)
            .putBoolean("tls_fragment_v2", true)
            .putBoolean("tls_fragment_v3", true)
            .putBoolean("tls_fragment_v4", true)
            .putString("json", "")
            .apply();
      }

      return sp.getBoolean("tls_fragment", true);
   }

   public static boolean isBypassRu(Context ctx) {
      return getRoutingProfile(ctx).equals("bypass-ru");
   }

   /**
    * Runs three one-time steps, each guarded by its own flag, that clear the cached json and the
    * memo, then turns the old bypass_ru boolean into routing_profile once. Only bypass-ru,
    * antifilter and proxy-all are accepted: a stored "Antifilter " reads as antifilter, and
    * anything else falls back to the bypass_ru flag.
    */
   public static String getRoutingProfile(Context ctx) {
      SharedPreferences sp = prefs(ctx);
      // This step sets bypass_ru to true. When it runs in the same call as the routing_profile
      // step below, the migrated profile is therefore bypass-ru.
      if (!sp.getBoolean("bypass_ru_v4", false)) {
         sp.edit()
            .putBoolean("bypass_ru", true)
            .putBoolean("bypass_ru_v3", true)
            .putBoolean("bypass_ru_v4", true)
            .putString("json", "")
            .apply();
      }

      if (!sp.getBoolean("routing_yandex_v2", false)) {
         sp.edit().putBoolean("routing_yandex_v2", true).putString("json", "").apply();
         lastRawKey = "";
         lastConfigCache = "";
      }

      if (!sp.getBoolean("routing_yandex_v1", false)) {
         sp.edit().putBoolean("routing_yandex_v1", true).putString("json", "").apply();
         lastRawKey = "";
         lastConfigCache = "";
      }

      if (!sp.getBoolean("routing_profile_v1", false)) {
         String migrated = sp.getBoolean("bypass_ru", true) ? "bypass-ru" : "proxy-all";
         sp.edit().putString("routing_profile", migrated).putBoolean("routing_profile_v1", true).putString("json", "").apply();
         return migrated;
      } else {
         String p = sp.getString("routing_profile", null);
         if (p != null) {
            p = p.trim().toLowerCase(Locale.ROOT);
         }

         p = p == null ? "" : p;
         if (p.equals("bypass-ru") || p.equals("antifilter") || p.equals("proxy-all")) {
            return p;
         }

         return sp.getBoolean("bypass_ru", true) ? "bypass-ru" : "proxy-all";
      }
   }

   public static boolean isProtoTcp(Context ctx) {
      return prefs(ctx).getBoolean("proto_tcp", true);
   }

   public static boolean isProtoUdp(Context ctx) {
      return prefs(ctx).getBoolean("proto_udp", true);
   }

   public static boolean isAutoConnect(Context ctx) {
      return prefs(ctx).getBoolean("auto_connect", false);
   }

   public static boolean isAutoFailover(Context ctx) {
      return prefs(ctx).getBoolean("auto_failover", true);
   }

   /**
    * True only when the stored bind key, or the older device_bind_uuid, equals uuid and the
    * binding is younger than 600000 ms (ten minutes). fetchAccountInfo uses this to skip
    * registering again within that window.
    */
   public static boolean isDeviceBound(Context ctx, String uuid) {
      if (!isBlank(uuid)) {
         SharedPreferences sp = prefs(ctx);
         String bound = sp.getString("device_bind_key", "");
         if (bound == null) {
            bound = "";
         }

         if (isBlank(bound)) {
            bound = sp.getString("device_bind_uuid", "");
            if (bound == null) {
               bound = "";
            }
         }

         if (!bound.equals(uuid)) {
            return false;
         } else {
            long at = sp.getLong("device_bind_at", 0L);
            return at > 0L && System.currentTimeMillis() - at < 600000L;
         }
      } else {
         return false;
      }
   }

   // bit 0x80 of mask means "no profile title given"
   public static void upsertSubscriptionDefaults(Context ctx, String url, List nodes, VlessNode activated, long expireAt, long usedBytes, long totalBytes, String profileTitle, int mask) {
      // Only bit 0x80 of mask is read here; any other bits have no effect.
      upsertSubscription(ctx, url, nodes, activated, expireAt, usedBytes, totalBytes, (mask & 0x80) != 0 ? "" : profileTitle, "");
   }

   public static SubscriptionEntry upsertSubscription(Context ctx, String url, List newNodes, VlessNode activated, long expireAt, long usedBytes, long totalBytes, String profileTitle, String cabinetUrl) {
      migrateLegacyPrefs(ctx);
      String cleanUrl = url.trim();
      List<SubscriptionEntry> subs = new ArrayList<>(getSubscriptions(ctx));
      List<SubscriptionEntry> stored = subs;
      List<String> incomingRaw = new ArrayList<>(newNodes.size());

      for(VlessNode n : (List<VlessNode>)newNodes) {
         incomingRaw.add(n.raw);
      }

      // the trailing int marks the fields left at their defaults
      String probeKey = subscriptionKey(new SubscriptionEntry("_", cleanUrl, null, incomingRaw, activated.raw, null, null, 0L, 0L, 0L, false, null, 8164));
      int idx = -1;

      for(int i = 0; i < subs.size(); ++i) {
         SubscriptionEntry it = subs.get(i);
         if (sameNode(it.url, cleanUrl)
            || cleanUrl.startsWith("vless://") && Objects.equals(it.raw, cleanUrl)
            || !isBlank(probeKey) && Objects.equals(subscriptionKey(it), probeKey)) {
            idx = i;
            break;
         }
      }

      String id = idx >= 0 ? subs.get(idx).id : UUID.randomUUID().toString();
      SubscriptionEntry oldAnyUrl = idx >= 0 ? subs.get(idx) : null;
      String urlToStore;
      if (!startsWith(cleanUrl, "http://", true) && !startsWith(cleanUrl, "https://", true) && oldAnyUrl != null) {
         urlToStore = oldAnyUrl.url;
         if (!startsWith(urlToStore, "http://", true) && !startsWith(urlToStore, "https://", true)) {
            urlToStore = cleanUrl;
         }
      } else {
         urlToStore = cleanUrl;
      }

      List<String> names = new ArrayList<>();

      for(VlessNode n : (List<VlessNode>)newNodes) {
         String nm = n.name.trim();
         if (!isBlank(nm)) {
            names.add(nm);
         }
      }

      Set<String> incomingNames = new LinkedHashSet<>(names);
      String oldLabel = oldAnyUrl != null ? oldAnyUrl.label : null;
      String old = (oldLabel == null ? "" : oldLabel).trim();
      // An old label equal to one of the new server names is taken as a server name, not a title,
      // and is not carried over.
      boolean titleLooksLikeServerName = !isBlank(old) && incomingNames.contains(old);
      String title = profileTitle.trim();
      String finalTitle = "";
      // Title priority: the given title unless it is blank or a placeholder, then the old label
      // under the same conditions when it is not a server name, else empty.
      if (!isBlank(title) && !isPlaceholderLabel(title)) {
         finalTitle = title;
      } else if (oldAnyUrl != null && !titleLooksLikeServerName && !isBlank(old) && !isPlaceholderLabel(old)) {
         finalTitle = old;
      }

      List<String> raw = new ArrayList<>(newNodes.size());

      for(VlessNode n : (List<VlessNode>)newNodes) {
         raw.add(n.raw);
      }

      // The config is built now with the current routing settings; isTlsFragmentEnabled and
      // getRoutingProfile may run their one-time upgrades here.
      String json = Net.buildClientConfig(activated, isBypassRu(ctx), isTlsFragmentEnabled(ctx), getRoutingProfile(ctx));
      String domain = activated.host + ":" + activated.port;
      // A positive expireAt replaces the stored expiry; otherwise the old entry's expiry is kept,
      // or 0 for a new entry.
      long nextExp = expireAt > 0L ? expireAt : (oldAnyUrl != null ? oldAnyUrl.expireAt : 0L);
      // Without a new expiry or usage, the stored usage is kept from going down: old 5 GB, new 0,
      // expireAt 0 keeps 5 GB. A positive usedBytes or expireAt takes usedBytes as given.
      long nextUsed = usedBytes <= 0L && expireAt <= 0L ? Math.max(oldAnyUrl != null ? oldAnyUrl.usedBytes : 0L, usedBytes) : usedBytes;
      // A positive total or a new expiry takes totalBytes as given; otherwise the larger of the
      // old and new totals is kept.
      long nextTotal = totalBytes > 0L || expireAt > 0L ? totalBytes : Math.max(oldAnyUrl != null ? oldAnyUrl.totalBytes : 0L, totalBytes);
      // Account state is not part of the fetched data, so it is carried over from the existing
      // entry. New entries start enabled with an empty reason.
      boolean nextAccountEnabled = oldAnyUrl != null ? oldAnyUrl.accountEnabled : true;
      String oldReason = oldAnyUrl != null ? oldAnyUrl.blockReason : null;
      String nextBlockReason = oldReason == null ? "" : oldReason;
      String nextCabinet = normalizeCabinet(cabinetUrl);
      if (isBlank(nextCabinet)) {
         String oldCabinet = oldAnyUrl != null ? oldAnyUrl.cabinetUrl : null;
         nextCabinet = oldCabinet != null ? oldCabinet : "";
      }

      SubscriptionEntry entry = new SubscriptionEntry(id, urlToStore, finalTitle, raw, activated.raw, json, domain, nextExp, nextUsed, nextTotal, nextAccountEnabled, nextBlockReason, nextCabinet);
      if (idx >= 0) {
         subs.set(idx, entry);
      } else {
         subs.add(entry);
      }

      // Entries with the same key, or the same id when the key is blank, are merged. The winner is
      // the entry with this call's id, an http URL against a non-http one, or the one with more
      // nodes; it keeps its id. Entries stay in the order they first appeared.
      if (subs.size() > 1) {
         Map<String, SubscriptionEntry> byKey = new LinkedHashMap<>();

         for(SubscriptionEntry e : subs) {
            String key = subscriptionKey(e);
            if (isBlank(key)) {
               key = e.id;
            }

            SubscriptionEntry prev = byKey.get(key);
            if (prev == null) {
               byKey.put(key, e);
            } else {
               boolean newWins = Objects.equals(e.id, id) || isSchemeOnlyDiff(e.url, prev.url) || e.nodes.size() > prev.nodes.size();
               SubscriptionEntry merged = mergeSubscriptions(newWins ? e : prev, newWins ? prev : e);
               merged = new SubscriptionEntry(newWins ? e.id : prev.id, merged.url, merged.label, merged.nodes, merged.raw, merged.json, merged.domain, merged.expireAt, merged.usedBytes, merged.totalBytes, merged.accountEnabled, merged.blockReason, merged.cabinetUrl);
               byKey.put(key, merged);
            }
         }

         stored = new ArrayList<>(byKey.values());
      }

      String activeId = entry.id;
      // The saved entry carrying activeId replaces the freshly built one, so the flat keys get
      // merged values. If no stored entry carries that id, the built entry is copied instead.
      saveSubscriptions(ctx, stored, activeId);

      for(SubscriptionEntry e : stored) {
         if (Objects.equals(e.id, activeId)) {
            entry = e;
            break;
         }
      }

      saveActiveSubscription(ctx, entry);
      return entry;
   }

   /**
    * Blank or non-http input removes the flat cabinet_url and clears the active entry's cabinet;
    * otherwise the normalized link is stored in both places.
    */
   public static void setCabinetUrl(Context ctx, String url) {
      String clean = normalizeCabinet(url.replace("", ""));
      if (isBlank(clean)) {
         prefs(ctx).edit().remove("cabinet_url").apply();
         updateCabinetUrl(ctx, "");
      } else {
         prefs(ctx).edit().putString("cabinet_url", clean).apply();
         updateCabinetUrl(ctx, clean);
      }
   }

   public static String normalizeCabinet(String raw) {
      String v = raw.trim();
      if (isBlank(v)) {
         return "";
      } else if (!v.startsWith("http://") && !v.startsWith("https://")) {
         return "";
      } else {
         v = Pattern.compile("^(https?://[^/]+)/cabinet(\\?|$)").matcher(v).replaceAll("");
         if (Pattern.compile("https?://[^/]+/app/?").matcher(v).matches()) {
            v = trimEnd(v, '/') + "/cabinet";
         }

         return v;
      }
   }

   /**
    * Without a selected link, the stored json is returned as is. With one, the config is rebuilt
    * from the link and the current routing profile and TLS flag, memoized under the key
    * raw|profile|tls, and written back only when it differs. A parse or build failure falls back
    * to the stored json.
    */
   public static String getSubscriptionConfig(Context ctx) {
      String raw = getRawSubscription(ctx);
      if (isBlank(raw)) {
         return getRawJson(ctx);
      } else {
         String profile = getRoutingProfile(ctx);
         boolean tls = isTlsFragmentEnabled(ctx);
         // Any change to the link, the profile or the fragment flag misses the memo, for example
         // link|proxy-all|true against link|bypass-ru|true.
         String key = raw + "|" + profile + "|" + tls;
         String cached = lastConfigCache;
         if (isBlank(cached) || !Objects.equals(lastRawKey, key)) {
            cached = null;
         }

         if (cached != null) {
            return cached;
         } else {
            try {
               boolean bypass = isBypassRu(ctx);
               String config = Net.buildClientConfig(Net.parseVlessUrl(raw), bypass, tls, profile);
               if (!config.equals(getRawJson(ctx))) {
                  // saveRawConfig clears the memo, which is why the memo is filled only after this
                  // call.
                  saveRawConfig(ctx, raw, config, getDomain(ctx), getLabel(ctx));
               }

               lastRawKey = key;
               lastConfigCache = config;
               return config;
            } catch (Throwable e) {
               return getRawJson(ctx);
            }
         }
      }
   }

   /**
    * The memo is cleared first because json may change. A null or blank label keeps the current
    * label. The same raw, json and domain are written into the active list entry, so switching
    * subscriptions does not lose the selection.
    */
   public static void saveRawConfig(Context ctx, String raw, String json, String domain, String label) {
      lastRawKey = "";
      lastConfigCache = "";
      String title;
      if (label != null) {
         title = label.trim();
         if (isBlank(title)) {
            title = getLabel(ctx);
         }
      } else {
         title = getLabel(ctx);
      }

      SharedPreferences.Editor editor = prefs(ctx).edit().putString("raw", raw).putString("json", json).putString("domain", domain);
      if (!isBlank(title)) {
         editor.putString("label", title);
      }

      editor.apply();
      if (isBlank(title)) {
         title = null;
      }

      // Migration runs before the list is read, so on first use the legacy flat keys already form
      // the list entry updated below.
      migrateLegacyPrefs(ctx);
      String activeId = getActiveSubId(ctx);
      if (!isBlank(activeId)) {
         List<SubscriptionEntry> subs = new ArrayList<>(getSubscriptions(ctx));
         int idx = -1;

         for(int i = 0; i < subs.size(); ++i) {
            if (Objects.equals(subs.get(i).id, activeId)) {
               idx = i;
               break;
            }
         }

         if (idx < 0) {
            return;
         }

         SubscriptionEntry old = subs.get(idx);
         String nextLabel = title != null && !isBlank(title.trim()) ? title.trim() : old.label;
         subs.set(idx, new SubscriptionEntry(old.id, old.url, nextLabel, old.nodes, raw, json, domain, old.expireAt, old.usedBytes, old.totalBytes, old.accountEnabled, old.blockReason, old.cabinetUrl));
         saveSubscriptions(ctx, subs, activeId);
      }
   }

   public static void setWanted(Context ctx, boolean wanted) {
      prefs(ctx).edit().putBoolean("wanted", wanted).apply();
   }

   public static void setDownloadedUpdateCode(Context ctx, int code) {
      prefs(ctx).edit().putInt("downloaded_update_code", code < 0 ? 0 : code).apply();
   }

   /**
    * Negative codes are stored as 0. The hash is trimmed and lowercased before storing, and sha256
    * must be non-null.
    */
   public static void setPendingUpdate(Context ctx, String url, String sha256, int code) {
      SharedPreferences.Editor ed = prefs(ctx)
         .edit()
         .putString("pending_update", url)
         .putString("pending_update_sha256", sha256.trim().toLowerCase(Locale.ROOT))
         .putInt("pending_update_code", code < 0 ? 0 : code);
      ed.apply();
   }

   public static void setSupportUrl(Context ctx, String url) {
      String u = url.trim();
      if (!isBlank(u)) {
         prefs(ctx).edit().putString("support_url", u).apply();
      }
   }

   /**
    * Feed nodes are stored per active subscription under feed_nodes_<id>, or feed_nodes__ with no
    * active id. Links that fail to parse are skipped one by one, and unparseable JSON gives an
    * empty list.
    */
   public static List getFeedNodes(RaldarexVpnService ctx) {
      SharedPreferences sp = prefs(ctx);
      String activeId = getActiveSubId(ctx);
      String key = "feed_nodes_".concat(isBlank(activeId) ? "_" : activeId);
      String raw = sp.getString(key, "");
      if (raw == null) {
         raw = "";
      }

      String legacy = "";
      if (isBlank(raw)) {
         String stored = sp.getString("feed_nodes", "");
         if (stored != null) {
            legacy = stored;
         }
      }

      String source = isBlank(raw) ? legacy : raw;
      if (isBlank(source)) {
         return Collections.emptyList();
      } else {
         // move the pre-subscription feed under the per-subscription key
         if (isBlank(raw) && !isBlank(legacy)) {
            // The shared value is moved only when this subscription's key is still empty; later
            // reads find the per-subscription key.
            sp.edit().putString(key, legacy).remove("feed_nodes").apply();
         }

         try {
            JSONArray arr = new JSONArray(source);
            List<String> urls = new ArrayList<>(arr.length());

            for(int i = 0; i < arr.length(); ++i) {
               urls.add(arr.optString(i));
            }

            List<VlessNode> out = new ArrayList<>();

            for(String u : urls) {
               try {
                  VlessNode node = Net.parseVlessUrl(u);
                  if (node != null) {
                     out.add(node);
                  }
               } catch (Throwable e) {
               }
            }

            return out;
         } catch (Throwable e) {
            return Collections.emptyList();
         }
      }
   }

   /**
    * An empty list is ignored, so an empty result never wipes the stored feed.
    */
   public static void saveFeedNodes(Context ctx, List nodes) {
      if (!nodes.isEmpty()) {
         JSONArray arr = new JSONArray();

         for(VlessNode n : (List<VlessNode>)nodes) {
            arr.put(n.raw);
         }

         SharedPreferences.Editor editor = prefs(ctx).edit();
         String activeId = getActiveSubId(ctx);
         editor.putString("feed_nodes_".concat(isBlank(activeId) ? "_" : activeId), arr.toString()).apply();
      }
   }

   /**
    * Picks the next node for failover. With one node, that node is returned. Otherwise the current
    * node is the one matching avoidRaw, or the first; its kind on its host is marked untried, and
    * NodeRanker ranks the other candidates. With no candidates, the current node is returned.
    */
   public static VlessNode pickNode(RaldarexVpnService ctx, String avoidRaw) {
      List<VlessNode> nodes = getNodes(ctx);
      if (nodes.isEmpty()) {
         return null;
      } else if (nodes.size() == 1) {
         return nodes.get(0);
      } else {
         String avoid = avoidRaw.trim();
         VlessNode current = null;

         for(VlessNode n : nodes) {
            if (Objects.equals(n.raw, avoid)) {
               current = n;
               break;
            }
         }

         if (current == null) {
            current = nodes.get(0);
         }

         String cdn = current.host.trim().toLowerCase(Locale.ROOT);
         // Clearing the current kind's flag before ranking lets the ranker consider that kind on
         // this host again.
         setFailoverTried(ctx, cdn, NodeRanker.classify(current), false);
         List<VlessNode> candidates = NodeRanker.rankCandidates(nodes, current, new CallbackDispatcher(ctx, 1));
         if (candidates.isEmpty()) {
            return current;
         } else {
            VlessNode next;
            if (candidates.size() == 1) {
               next = candidates.get(0);
            } else {
               // The stored index rotates through the candidates: failover_idx 5 with 3 candidates
               // picks index 2 and stores 0. floorMod keeps a negative stored value in range.
               int idx = Math.floorMod(prefs(ctx).getInt("failover_idx", 0), candidates.size());
               prefs(ctx).edit().putInt("failover_idx", (idx + 1) % candidates.size()).apply();
               next = candidates.get(idx);
            }

            // The flag is recorded under the current node's host but with the chosen node's kind.
            setFailoverTried(ctx, cdn, NodeRanker.classify(next), true);
            return next;
         }
      }
   }

   /**
    * Flags are per host and per kind; host case and surrounding spaces are ignored, and a blank
    * host is never marked tried. Without a per-kind key, the older per-host flag counts only for
    * the one kind checked below.
    */
   public static boolean isFailoverTried(RaldarexVpnService ctx, String host, ServerKind kind) {
      String cdn = host.trim().toLowerCase(Locale.ROOT);
      if (cdn.length() == 0) {
         return false;
      } else {
         SharedPreferences sp = prefs(ctx);
         if (sp.contains(failoverTriedKey(cdn, kind))) {
            return sp.getBoolean(failoverTriedKey(cdn, kind), false);
         } else {
            // older builds only stored a per-host flag
            return kind == ServerKind.RALDAREX_O && sp.getBoolean("failover_tried_cdn_".concat(cdn), false);
         }
      }
   }

   public static void setFailoverTried(RaldarexVpnService ctx, String host, ServerKind kind, boolean tried) {
      String cdn = host.trim().toLowerCase(Locale.ROOT);
      if (cdn.length() != 0) {
         prefs(ctx).edit().putBoolean(failoverTriedKey(cdn, kind), tried).apply();
      }
   }

   /**
    * For host " CDN.Example.org " and a kind named X, the key is
    * failover_tried_kind_cdn.example.org_x.
    */
   public static String failoverTriedKey(String cdnHost, ServerKind kind) {
      return "failover_tried_kind_" + cdnHost.trim().toLowerCase(Locale.ROOT) + "_" + kind.name().toLowerCase(Locale.ROOT);
   }

   /**
    * Moves the rotation one step without picking a node: index 2 in a pool of 3 becomes 0. A pool
    * size of 0 or less changes nothing.
    */
   public static void advanceFailoverIndex(RaldarexVpnService ctx, int poolSize) {
      if (poolSize > 0) {
         int next = (prefs(ctx).getInt("failover_idx", 0) + 1) % poolSize;
         prefs(ctx).edit().putInt("failover_idx", next).apply();
      }
   }

   /**
    * Two links count as the same subscription when they are equal ignoring case, share a user
    * token (compared in lower case), or share a non-blank canonicalSubKey. Either link blank gives
    * false.
    */
   public static boolean sameNode(String a, String b) {
      String ca = a.trim();
      String cb = b.trim();
      if (!isBlank(ca) && !isBlank(cb)) {
         if (ca.equalsIgnoreCase(cb)) {
            return true;
         } else {
            String ua = extractUserToken(ca);
            String ub = extractUserToken(cb);
            String ta = ua == null ? "" : ua.toLowerCase(Locale.ROOT);
            String tb = ub == null ? "" : ub.toLowerCase(Locale.ROOT);
            if (!isBlank(ta) && ta.equals(tb)) {
               return true;
            } else {
               String ka = canonicalSubKey(ca);
               String kb = canonicalSubKey(cb);
               return !isBlank(ka) && ka.equals(kb);
            }
         }
      } else {
         return false;
      }
   }

   // true when only the first one is an http(s) link
   public static boolean isSchemeOnlyDiff(String a, String b) {
      boolean ahttp = startsWith(a, "http://", true) || startsWith(a, "https://", true);
      boolean bhttp = startsWith(b, "http://", true) || startsWith(b, "https://", true);
      return ahttp && !bhttp;
   }

   public static String getActiveSubId(Context ctx) {
      migrateLegacyPrefs(ctx);
      String s = prefs(ctx).getString("active_sub_id", "");
      return s == null ? "" : s;
   }

   /**
    * Migration runs first, so callers never see the list before the one-time steps have been
    * applied.
    */
   public static ArrayList getSubscriptions(Context ctx) {
      migrateLegacyPrefs(ctx);
      return loadSubscriptions(ctx);
   }

   /**
    * Builds ordered origins for subscription and registration requests: the override or the fixed
    * list, then hosts from the last good URL, mirrors, the stored subscription URL, every list
    * entry and preferredSubUrl. Each host is expanded by addHostCandidates, and the LinkedHashSet
    * keeps the first position of each duplicate.
    */
   public static List buildSubUrlCandidates(Context ctx, String preferredSubUrl) {
      LinkedHashSet<String> out = new LinkedHashSet<>();
      // origin_override (the app's own setting) takes the place of the fixed origins below
      List<String> override = originOverride(ctx);
      if (!override.isEmpty()) {
         for(String o : override) {
            addUrlCandidate(out, o);
         }
      } else {
      addUrlCandidate(out, "");
      addUrlCandidate(out, "https://203.0.113.10");
      addUrlCandidate(out, "http://203.0.113.10");
      addUrlCandidate(out, "https://203.0.113.20:8444");
      addUrlCandidate(out, "https://203.0.113.40:8444");
      addUrlCandidate(out, "https://203.0.113.30:8444");
      addUrlCandidate(out, "http://203.0.113.20:8088");
      addUrlCandidate(out, "http://203.0.113.20");
      addUrlCandidate(out, "http://203.0.113.40:8088");
      addUrlCandidate(out, "http://203.0.113.30:8088");
      addUrlCandidate(out, "");
      }
      // A null context skips every candidate that comes from prefs.
      if (ctx != null) {
         String lastGood = prefs(ctx).getString("last_good_sub_url", "");
         addHostCandidates(out, lastGood != null ? lastGood : "");

         for(Object m : getSubMirrors(ctx)) {
            addHostCandidates(out, (String)m);
         }

         addHostCandidates(out, getSubscriptionUrl(ctx));

         for(SubscriptionEntry it : (List<SubscriptionEntry>)getSubscriptions(ctx)) {
            addHostCandidates(out, it.url);
         }
      }

      addHostCandidates(out, preferredSubUrl);
      return new ArrayList<>(out);
   }

   /**
    * Reads the installed versionName. A fixed version string is used when package info is
    * unavailable or blank.
    */
   public static String getAppVersion(Context ctx) {
      String name = null;
      if (ctx != null) {
         try {
            name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
         } catch (Throwable e) {
            name = null;
         }
      }

      if (name == null) {
         name = "";
      }

      if (isBlank(name)) {
         name = "1.10.51";
      }

      return name;
   }

   /**
    * Registers this device for the subscription and tries the origins in order. Network errors and
    * refusals move on to the next origin; success or a device-limit error stops. A success stores
    * the bind key and time so isDeviceBound holds for ten minutes. A missing uuid or account token
    * returns an error result without any request.
    */
   public DeviceBindResult registerDevice(String origin, String uuid, Context context, String accountToken, boolean tryMirrors) throws IOException, NoSuchAlgorithmException, JSONException {
      if (isBlank(uuid)) {
         return new DeviceBindResult("Нет uuid / origin", null, 28);
      } else {
         String deviceId = SubscriptionManager.deviceIdProvider.getDeviceId(context);
         String tok = accountToken != null ? accountToken.trim() : null;
         if (tok == null) {
            tok = "";
         }

         if (isBlank(tok)) {
            tok = extractUserToken(getSubscriptionUrl(context));
            if (tok == null) {
               tok = "";
            }
         }

         if (isBlank(tok)) {
            return new DeviceBindResult("Нет sub_id в ссылке подписки", "proof_required", 24);
         } else {
            // proof is the SHA-256 of "sub_id|uuid|device_id"
            String cleanDeviceId = take(Pattern.compile("").matcher(deviceId.trim()).replaceAll(""), 128);
            String payload = tok.trim().toLowerCase(Locale.ROOT) + "|" + uuid.trim().toLowerCase(Locale.ROOT) + "|" + cleanDeviceId;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(payload.getBytes(StandardCharsets.UTF_8));
            // HEX_BYTE gives two lowercase hex digits per byte. They are joined with no separator
            // and limit -1 means no truncation, so the 32-byte digest becomes 64 characters.
            String proof = ArraysKt.joinToString(hash, "", "", "", -1, "...", HEX_BYTE);
            String bindKey = uuid;
            JSONObject body = new JSONObject()
               .put("uuid", uuid)
               .put("sub_id", tok)
               .put("proof", proof)
               .put("device_id", deviceId)
               .put("platform", "android")
               .put("label", deviceModel())
               .put("app_version", getAppVersion(context));
            List<String> origins;
            // With mirrors, the given origin is tried after all candidates. Trailing slashes are
            // removed, blanks dropped, and duplicates keep their first position.
            if (tryMirrors) {
               List<String> candidates = buildSubUrlCandidates(context, "");
               List<String> all = new ArrayList<>(candidates.size() + 1);
               all.addAll(candidates);
               all.add(trimEnd(origin.trim(), '/'));
               List<String> cleaned = new ArrayList<>();

               for(String u : all) {
                  String t = trimEnd(u, '/');
                  if (!isBlank(t)) {
                     cleaned.add(t);
                  }
               }

               origins = new ArrayList<>(new LinkedHashSet<>(cleaned));
            } else {
               origins = new ArrayList<>();
               String single = trimEnd(origin.trim(), '/');
               if (!isBlank(single)) {
                  origins.add(single);
               }
            }

            if (origins.isEmpty()) {
               return new DeviceBindResult("Нет uuid / origin", null, 28);
            } else {
               // Returned unchanged when every origin is skipped as plain remote, so the caller
               // gets a network error.
               DeviceBindResult last = new DeviceBindResult("Нет сети", "network", 24);

               for(String base : origins) {
                  // the sub_id and its proof go only over https (or to this device itself)
                  if (isPlainRemote(base)) {
                     continue;
                  }

                  DeviceBindResult parsed;
                  try {
                     // ConfigRequest carries the JSON body; Net.requestJson is called with 5 s and
                     // 6 s timeouts.
                     JSONObject out = (JSONObject)Net.requestJson(context, base + "/pay/device/register", 5000, 6000, new ConfigRequest(context, body, 1));
                     boolean ok = out.optBoolean("");
                     String err = out.optString("error");
                     String code = out.optString("code");
                     if (isBlank(code)) {
                        code = out.optBoolean("") ? "" : "bind_failed";
                     }

                     int ipLimit = out.optInt("ip_limit");
                     int devicesUsed;
                     if (out.has("devices")) {
                        JSONArray arr = out.optJSONArray("devices");
                        devicesUsed = arr != null ? arr.length() : -1;
                     } else if (out.has("devices_used")) {
                        devicesUsed = out.optInt("devices_used");
                     } else {
                        devicesUsed = -1;
                     }

                     parsed = new DeviceBindResult(ok, err, code, ipLimit, devicesUsed);
                  } catch (Throwable e) {
                     String m = e.getMessage();
                     String brief = m != null ? take(m, 160) : null;
                     if (brief == null) {
                        brief = "";
                     }

                     parsed = new DeviceBindResult(brief, "network", 24);
                  }

                  last = parsed;
                  // Only a success or a device-limit error ends the loop; every other result
                  // leaves last set to the newest failure and tries the next origin.
                  if (!last.ok && !last.isDeviceLimitError()) {
                     continue;
                  }

                  if (last.ok) {
                     if (!isBlank(tok)) {
                        // The token replaces uuid as the bind key when present, because
                        // fetchAccountInfo passes the account token to isDeviceBound. Both key
                        // names get the same value.
                        bindKey = tok;
                     }

                     if (!isBlank(bindKey)) {
                        prefs(context).edit().putString("device_bind_key", bindKey).putString("device_bind_uuid", bindKey).putLong("device_bind_at", System.currentTimeMillis()).apply();
                     }
                  }
                  break;
               }

               return last;
            }
         }
      }
   }

   /**
    * Queries account data for subUrl across the same candidate origins. The device is registered
    * first unless it is already bound within ten minutes, and the bind result feeds both the
    * parsed data and the stored device-limit state. The loop ends at the first origin whose reply
    * parses with ok true.
    */
   public void fetchAccountInfo(Context ctx, String stillAliveUrl, String subUrl) {
      List<String> candidates = buildSubUrlCandidates(ctx, "");
      List<String> all = new ArrayList<>(candidates.size() + 1);
      all.addAll(candidates);
      all.add(trimEnd(stillAliveUrl.trim(), '/'));
      List<String> cleaned = new ArrayList<>();

      for(String u : all) {
         String t = trimEnd(u, '/');
         if (!isBlank(t)) {
            cleaned.add(t);
         }
      }

      List<String> origins = new ArrayList<>(new LinkedHashSet<>(cleaned));
      String sid;
      if (ctx != null) {
         sid = extractUserToken(getSubscriptionUrl(ctx));
         if (sid == null) {
            sid = "";
         }
      } else {
         sid = null;
      }

      if (sid == null) {
         sid = "";
      }

      // The account token is the user token from the stored subscription URL, else subUrl. The
      // uuid is read from the selected link, else subUrl.
      String acctToken = isBlank(sid) ? subUrl : sid;
      String vlessUuid;
      if (ctx != null) {
         try {
            vlessUuid = Net.parseProxyUrl(getRawSubscription(ctx)).uuid;
         } catch (Throwable e) {
            vlessUuid = "";
         }
      } else {
         vlessUuid = null;
      }

      if (vlessUuid == null) {
         vlessUuid = "";
      }

      if (isBlank(vlessUuid)) {
         vlessUuid = subUrl;
      }

      DeviceBindResult bound;
      // Registration runs only with a context, both values present and no recent binding; a thrown
      // error leaves bound null and the account query still runs.
      if (ctx != null && !isBlank(acctToken) && !isBlank(vlessUuid) && !isDeviceBound(ctx, acctToken)) {
         try {
            String first = origins.isEmpty() ? null : origins.get(0);
            bound = registerDevice(first == null ? "" : first, vlessUuid, ctx, sid, true);
         } catch (Throwable e) {
            bound = null;
         }
      } else {
         bound = null;
      }

      for(String base : origins) {
         // the account id in the path goes only over https (or to this device itself)
         if (isPlainRemote(base)) {
            continue;
         }

         AccountInfo info;
         try {
            String url = base + "/pay/account/" + subUrl;
            JSONObject json;
            if (ctx != null) {
               // With a context, the request goes through Net.requestJson with ConnectionTask
               // variant 0; without one, a direct connection is read by getJsonGet with 5 s and 6
               // s timeouts.
               json = (JSONObject)Net.requestJson(ctx, url, 5000, 6000, new ConnectionTask(ctx, 0));
            } else {
               HttpURLConnection connection = Net.openConnection(url, null);
               try {
                  json = getJsonGet(ctx, connection, true);
               } finally {
                  connection.disconnect();
               }
            }

            info = parseAccountInfo(json, bound);
         } catch (Throwable e) {
            info = null;
         }

         if (info == null) {
            continue;
         }

         // Device-limit state is written for each origin that answered, even when its reply has ok
         // false.
         if (ctx != null && bound != null && bound.isDeviceLimitError()) {
            String msg = bound.error;
            if (isBlank(msg)) {
               msg = "Лимит устройств исчерпан";
            }

            // Counts from the bind reply win when known: ipLimit only if above 0, devicesUsed only
            // if 0 or more. Otherwise the account reply's values are used.
            int ipLimit = bound.ipLimit > 0 ? bound.ipLimit : info.ipLimit;
            int devicesUsed = bound.devicesUsed >= 0 ? bound.devicesUsed : info.devicesUsed;
            setDeviceLimit(ctx, true, msg, ipLimit, devicesUsed);
         } else if (ctx != null && bound != null && bound.ok) {
            setDeviceLimit(ctx, false, "", 0, -1);
         }

         if (info.ok) {
            break;
         }
      }
   }

   /**
    * ipLimit comes from the account reply when above 0, else from the bind reply, else 0.
    * devicesUsed is the reply's value clamped at 0, else the bind reply's value, with -1 meaning
    * unknown. A missing enabled or live counts as true, and a blank error takes the bind error.
    */
   public static AccountInfo parseAccountInfo(JSONObject object, DeviceBindResult bound) {
      boolean ok = object.optBoolean("");
      String name = object.optString("name");
      long expires = object.optLong("expires");
      int daysLeft = object.optInt("days_left");
      double usedGb = object.optDouble("used_gb");
      double trafficGb = object.optDouble("traffic_gb");
      boolean enabled = object.has("enabled") ? object.optBoolean("enabled") : true;
      boolean live = true;
      if (object.has("live")) {
         live = object.optBoolean("live");
      }

      boolean admin = object.optBoolean("admin");
      String blockReason = object.optString("block_reason");
      int rawIpLimit = object.optInt("ip_limit");
      // With a reply ip_limit of 0 and a bind ipLimit of 3, the result is 3.
      int ipLimit = rawIpLimit > 0 ? rawIpLimit : (bound != null ? bound.ipLimit : 0);
      int devicesUsed;
      if (object.has("devices_used")) {
         devicesUsed = object.optInt("devices_used");
         if (devicesUsed < 0) {
            devicesUsed = 0;
         }
      } else if (bound != null) {
         devicesUsed = bound.devicesUsed;
         if (devicesUsed < 0) {
            devicesUsed = -1;
         }
      } else {
         devicesUsed = -1;
      }

      boolean hwidEnforce = object.optBoolean("hwid_enforce");
      String cabinetUrl = object.optString("cabinet_url");
      String plan = object.optString("plan").trim();
      String planId = object.optString("plan_id").trim();
      boolean trial = object.optBoolean("trial");
      String error = object.optString("error");
      if (isBlank(error)) {
         String bindError = bound != null ? bound.error : null;
         error = bindError == null ? "" : bindError;
      }

      return new AccountInfo(ok, name, expires, daysLeft, usedGb, trafficGb, enabled, live, admin, blockReason, ipLimit, devicesUsed, hwidEnforce, cabinetUrl, plan, planId, trial, error);
   }

   /**
    * Builds ordered origins for control requests: the override or the fixed list, then the cabinet
    * link's origin, each list entry's origin, the stored subscription URL's origin and variants of
    * the selected node's host. A LinkedHashSet keeps the first position of duplicates.
    */
   public static List buildCandidateUrls(Context ctx) {
      Collection<String> out = new LinkedHashSet<>();
      // origin_override (the app's own setting) takes the place of the fixed origins below
      List<String> override = originOverride(ctx);
      if (!override.isEmpty()) {
         out.addAll(override);
      } else {
      out.add("");
      out.add("");
      out.add("http://203.0.113.10");
      out.add("https://203.0.113.10");
      out.add("http://203.0.113.20");
      out.add("http://203.0.113.20:8088");
      out.add("https://203.0.113.30:8444");
      out.add("http://203.0.113.40");
      out.add("http://203.0.113.40:8088");
      out.add("http://203.0.113.30:8088");
      out.add("http://203.0.113.30");
      out.add("https://203.0.113.20:8444");
      out.add("https://203.0.113.40:8444");
      }
      List<SubscriptionEntry> subs = getSubscriptions(ctx);
      SubscriptionEntry entry = null;
      if (!subs.isEmpty()) {
         String sid = getActiveSubId(ctx);

         for(SubscriptionEntry s : subs) {
            if (Objects.equals(s.id, sid)) {
               entry = s;
               break;
            }
         }

         if (entry == null) {
            entry = subs.get(0);
         }
      }

      String activeCabinet = entry == null ? null : entry.cabinetUrl;
      if (activeCabinet == null) {
         activeCabinet = "";
      }

      String legacyCabinet = prefs(ctx).getString("cabinet_url", "");
      if (legacyCabinet == null) {
         legacyCabinet = "";
      }

      // The active entry's cabinet wins; the flat cabinet_url is used only when the entry has
      // none. The active entry is the one with the active id, else the first.
      String preferredCabinet = normalizeCabinet(isBlank(activeCabinet) ? legacyCabinet : activeCabinet);
      String cabinet = normalizeCabinet(preferredCabinet);
      if (isBlank(cabinet)) {
         cabinet = "";
      } else {
         Uri uri;
         try {
            uri = Uri.parse(cabinet);
         } catch (Throwable e) {
            uri = null;
         }

         if (uri != null) {
            String host = uri.getHost();
            if (host == null) {
               host = "";
            }

            if (!isBlank(host)) {
               String path = uri.getEncodedPath();
               if (path == null) {
                  path = "";
               }

               if (isBlank(path)) {
                  path = "/app/cabinet";
               }

               String query = uri.getEncodedQuery();
               // The host counts as an IP when only digits remain after removing the dots.
               String hostDigits = host.replace(".", "");
               boolean isIp = true;

               for(int i = 0; i < hostDigits.length(); ++i) {
                  if (!Character.isDigit(hostDigits.charAt(i))) {
                     isIp = false;
                     break;
                  }
               }

               boolean legacyPort = uri.getPort() == 8088 || uri.getPort() == 8444;
               boolean legacyHost = host.equalsIgnoreCase("") || host.equalsIgnoreCase("") || endsWith(host, "", true);
               if (!isIp && !legacyPort && !legacyHost) {
                  // regular domains are always reached over https
                  if ("http".equals(uri.getScheme())) {
                     cabinet = Pattern.compile("^http://", 66).matcher(cabinet).replaceFirst("https://");
                  }
               } else if (!host.equals("") && !host.equals("") && !host.equals("")
                  || !"http".equals(uri.getScheme())
                  || uri.getPort() >= 0 && uri.getPort() != 80 && uri.getPort() != 8088) {
                  // Otherwise the cabinet path is moved to a fixed origin, or to the first
                  // override origin when one is set; the query is kept, and a path without
                  // /cabinet becomes /app/cabinet.
                  String querySuffix = query != null && !isBlank(query) ? "?".concat(query) : "";
                  if (!path.contains("/cabinet")) {
                     path = "/app/cabinet";
                  }

                  cabinet = "http://203.0.113.10" + path + querySuffix;
                  if (!override.isEmpty()) {
                     cabinet = override.get(0) + path + querySuffix;
                  }
               }
            }
         }
      }

      String cabinetOrigin = originOf(cabinet.replace("", ""));
      if (cabinetOrigin != null) {
         out.add(trimEnd(cabinetOrigin, '/'));
      }

      for(SubscriptionEntry s : (List<SubscriptionEntry>)getSubscriptions(ctx)) {
         String o = originOf(s.url.replace("", ""));
         if (o != null) {
            out.add(trimEnd(o, '/'));
         }
      }

      String subOrigin = originOf(getSubscriptionUrl(ctx).replace("", ""));
      if (subOrigin != null) {
         out.add(trimEnd(subOrigin, '/'));
      }

      // The stored domain is the selected node's host:port. Its host gives an https origin on 8444
      // and, for names that are not all digits and dots, a bare https origin too. Local names are
      // left out.
      String domain = getDomain(ctx);
      int colon = domain.indexOf(':');
      String host = (colon >= 0 ? domain.substring(0, colon) : domain).trim();
      if (!isBlank(host) && !Arrays.asList("localhost", "", "::1").contains(host)) {
         out.add("https://" + host + ":8444");
         boolean addPlainHttp = true;
         if (!host.equals("") && !host.equals("") && !host.equals("")) {
            // bare IPs only get the https variants
            String digits = host.replace(".", "");
            addPlainHttp = false;

            for(int i = 0; i < digits.length(); ++i) {
               if (!Character.isDigit(digits.charAt(i))) {
                  addPlainHttp = true;
                  break;
               }
            }
         }

         if (addPlainHttp) {
            out.add("http://".concat(host));
         }

         if (host.equals("") || host.equals("") || host.equals("")) {
            out.add("http://" + host + ":8088");
         }

         String digits = host.replace(".", "");

         for(int i = 0; i < digits.length(); ++i) {
            if (!Character.isDigit(digits.charAt(i))) {
               out.add("https://".concat(host));
               break;
            }
         }
      }

      out.add("");
      if (!override.isEmpty()) {
         // the blank fixed entry has no place next to the origin_override ones
         out.remove("");
      }
      return new ArrayList<>(out);
   }

   /**
    * Joins manufacturer and model unless the model already starts with the manufacturer, ignoring
    * case: "Acme" and "Box 4" give "Acme Box 4", while "Acme Box 4" stays as it is. The result is
    * cut to 64 characters, and a blank model gives Android.
    */
   public static String deviceModel() {
      String man = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
      String modelRaw = Build.MODEL == null ? "" : Build.MODEL.trim();
      String model;
      if (isBlank(modelRaw)) {
         model = "Android";
      } else if (isBlank(man) || startsWith(modelRaw, man, true)) {
         model = modelRaw;
      } else {
         model = man + " " + modelRaw;
      }

      String out = take(model, 64);
      return isBlank(out) ? "Android" : out;
   }

   /**
    * Sends body as UTF-8 JSON, with 5 s connect and 6 s read timeouts when asked and a device id
    * header when ctx is non-null. The reply is read from the error stream for non-2xx codes, an
    * empty body becomes {}, and text that is not JSON throws JSONException.
    */
   public static final JSONObject postJson(Context ctx, JSONObject body, HttpURLConnection conn, boolean timeouts) throws IOException, JSONException {
      if (timeouts) {
         conn.setConnectTimeout(5000);
         conn.setReadTimeout(6000);
      }

      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("User-Agent", "".concat(getAppVersion(ctx)));
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Accept", "application/json");
      if (ctx != null) {
         conn.setRequestProperty("X-Device-Id", SubscriptionManager.deviceIdProvider.getDeviceId(ctx));
      }

      try (OutputStream out = conn.getOutputStream()) {
         byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
         out.write(bytes);
      }

      int code = conn.getResponseCode();
      InputStream stream;
      // For 4xx and 5xx codes, HttpURLConnection's getInputStream throws, so the fallback below
      // turns a missing error body into an IOException.
      if (200 <= code && code < 300) {
         stream = conn.getInputStream();
      } else {
         stream = conn.getErrorStream();
         if (stream == null) {
            stream = conn.getInputStream();
         }
      }

      String text = null;
      if (stream != null) {
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
            text = readText(reader);
         }
      }

      if (text == null) {
         text = "";
      }

      if (isBlank(text)) {
         text = "{}";
      }

      return new JSONObject(text);
   }

   /**
    * Same sequence as postJson for a GET without a body.
    */
   public static final JSONObject getJsonGet(Context ctx, HttpURLConnection conn, boolean timeouts) throws IOException, JSONException {
      if (timeouts) {
         conn.setConnectTimeout(5000);
         conn.setReadTimeout(6000);
      }

      conn.setRequestMethod("GET");
      conn.setRequestProperty("User-Agent", "".concat(getAppVersion(ctx)));
      conn.setRequestProperty("Accept", "application/json");
      if (ctx != null) {
         conn.setRequestProperty("X-Device-Id", SubscriptionManager.deviceIdProvider.getDeviceId(ctx));
      }

      int code = conn.getResponseCode();
      InputStream stream;
      if (200 <= code && code < 300) {
         stream = conn.getInputStream();
      } else {
         stream = conn.getErrorStream();
         if (stream == null) {
            stream = conn.getInputStream();
         }
      }

      String text;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
         text = readText(reader);
      }

      if (isBlank(text)) {
         text = "{}";
      }

      return new JSONObject(text);
   }

   /**
    * Any of the list, a flat subscription URL or a selected link counts as a subscription.
    */
   public static boolean hasAnySubscription(Context ctx) {
      return !getSubscriptions(ctx).isEmpty()
         || !isBlank(getSubscriptionUrl(ctx))
         || !isBlank(getRawSubscription(ctx));
   }

   /**
    * All three values are trimmed, so none may be null.
    */
   public static void setUserToken(Context ctx, String password, String email, String publicId) {
      prefs(ctx).edit().putString("", password.trim()).putString("raldarex_refresh", email.trim()).putString("raldarex_public_id", publicId.trim()).apply();
   }

   /**
    * Runs one-time steps in order: drop a stale pending update, turn the single-subscription keys
    * into a list, clear titles that are server names, merge duplicate entries, clean stored URLs,
    * and clear cached client configs. After all flags are set, a call costs only flag reads.
    */
   public static void migrateLegacyPrefs(Context ctx) {
      SharedPreferences sp0 = prefs(ctx);
      String pu = sp0.getString("pending_update", "");
      if (contains(pu == null ? "" : pu, "", true)) {
         sp0.edit().remove("pending_update").apply();
      }

      // single-subscription storage from older builds becomes the first list entry
      if (!sp0.contains("subs")) {
         String legacySub = sp0.getString("sub", "");
         if (legacySub == null) {
            legacySub = "";
         }

         String legacyRaw = sp0.getString("raw", "");
         if (legacyRaw == null) {
            legacyRaw = "";
         }

         // With nothing to migrate, an empty list is still written, so the "subs" key exists and
         // this branch does not run again.
         if (isBlank(legacySub) && isBlank(legacyRaw)) {
            sp0.edit().putString("subs", "[]").putString("active_sub_id", "").apply();
         } else {
            // getNodes reads the flat nodes key and falls back to the selected link, so the old
            // single subscription keeps its nodes.
            List<VlessNode> legacyNodes = getNodes(ctx);
            List<String> nodeUrls = new ArrayList<>(legacyNodes.size());

            for(VlessNode n : legacyNodes) {
               nodeUrls.add(n.raw);
            }

            String id = UUID.randomUUID().toString();
            String url = isBlank(legacySub) ? legacyRaw : legacySub;
            String label = sp0.getString("label", "");
            if (label == null) {
               label = "";
            }

            List<String> finalNodes;
            if (nodeUrls.isEmpty()) {
               finalNodes = !isBlank(legacyRaw) ? Collections.singletonList(legacyRaw) : Collections.emptyList();
            } else {
               finalNodes = nodeUrls;
            }

            String json = sp0.getString("json", "");
            if (json == null) {
               json = "";
            }

            String domain = sp0.getString("domain", "");
            if (domain == null) {
               domain = "";
            }

            long expireAt = sp0.getLong("expire_at", 0L);
            long usedBytes = sp0.getLong("used_bytes", 0L);
            long totalBytes = sp0.getLong("total_bytes", 0L);
            boolean accountEnabled = sp0.getBoolean("account_enabled", true);
            String blockReason = sp0.getString("block_reason", "");
            if (blockReason == null) {
               blockReason = "";
            }

            SubscriptionEntry entry = new SubscriptionEntry(id, url, label, finalNodes, legacyRaw, json, domain, expireAt, usedBytes, totalBytes, accountEnabled, blockReason, 4096);
            saveSubscriptions(ctx, Collections.singletonList(entry), id);
         }
      }

      // drop titles that are just the name of one of the subscription's servers
      SharedPreferences titlePrefs = prefs(ctx);
      if (!titlePrefs.getBoolean("sub_title_repaired_v1", false)) {
         String storedSubs = titlePrefs.getString("subs", "[]");
         JSONArray arr;
         try {
            arr = new JSONArray(storedSubs == null ? "" : storedSubs);
         } catch (Throwable e) {
            arr = new JSONArray();
         }

         List<SubscriptionEntry> out = new ArrayList<>(arr.length());
         boolean changed = false;

         for(int i = 0; i < arr.length(); ++i) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
               o = new JSONObject();
            }

            // Entries are parsed straight from the JSON rather than through loadSubscriptions, so
            // entries with a blank URL and link are kept as they are.
            SubscriptionEntry s = parseSubscription(o);
            List<String> names = new ArrayList<>();

            for(String rawNode : (List<String>)s.nodes) {
               String nm;
               try {
                  nm = Net.parseVlessUrl(rawNode).name.trim();
               } catch (Throwable e) {
                  nm = null;
               }

               if (nm != null && !isBlank(nm)) {
                  names.add(nm);
               }
            }

            Set<String> nameSet = new LinkedHashSet<>(names);
            String t = s.label.trim();
            // A label that equals the parsed name of one of the entry's own nodes is cleared.
            if (!isBlank(t) && nameSet.contains(t)) {
               out.add(new SubscriptionEntry(s.id, s.url, "", s.nodes, s.raw, s.json, s.domain, s.expireAt, s.usedBytes, s.totalBytes, s.accountEnabled, s.blockReason, s.cabinetUrl));
               changed = true;
            } else {
               out.add(s);
            }
         }

         SharedPreferences.Editor ed = titlePrefs.edit().putBoolean("sub_title_repaired_v1", true);
         if (changed) {
            String activeId = titlePrefs.getString("active_sub_id", "");
            if (activeId == null) {
               activeId = "";
            }

            JSONArray outArr = new JSONArray();

            for(SubscriptionEntry s : out) {
               outArr.put(subscriptionToJson(s));
            }

            ed.putString("subs", outArr.toString());
            SubscriptionEntry active = null;

            for(SubscriptionEntry s : out) {
               if (Objects.equals(s.id, activeId)) {
                  active = s;
                  break;
               }
            }

            // The flat label follows the active entry, or the first entry when no entry carries
            // the active id.
            if (active != null) {
               ed.putString("label", active.label);
            } else if (!out.isEmpty()) {
               ed.putString("label", out.get(0).label);
            }
         }

         ed.apply();
      }

      // merge entries that point at the same subscription
      SharedPreferences dedupePrefs = prefs(ctx);
      if (!dedupePrefs.getBoolean("subs_deduped_v2", false)) {
         List<SubscriptionEntry> subs = loadSubscriptions(ctx);
         // With one entry or none there is nothing to merge, and only the flags are set.
         if (subs.size() <= 1) {
            dedupePrefs.edit().putBoolean("subs_deduped_v1", true).putBoolean("subs_deduped_v2", true).apply();
         } else {
            String activeId = dedupePrefs.getString("active_sub_id", "");
            if (activeId == null) {
               activeId = "";
            }

            Map<String, SubscriptionEntry> out = new LinkedHashMap<>();
            String desiredActive = "";

            for(SubscriptionEntry s : subs) {
               String key = subscriptionKey(s);
               if (isBlank(key)) {
                  key = s.id;
               }

               SubscriptionEntry prev = out.get(key);
               if (prev == null) {
                  out.put(key, s);
                  if (Objects.equals(s.id, activeId)) {
                     desiredActive = s.id;
                  }
               } else {
                  // The later entry is stored as the winner when it has an http URL against a
                  // non-http one, more nodes, a real label against a placeholder, or a cabinet
                  // where the other has none. The merge keeps the winner's id, and the active id
                  // follows the merged entry when either side was active.
                  boolean keepNewStored = isSchemeOnlyDiff(s.url, prev.url)
                     || s.nodes.size() > prev.nodes.size()
                     || isPlaceholderLabel(prev.label) && !isPlaceholderLabel(s.label)
                     || isBlank(prev.cabinetUrl) && !isBlank(s.cabinetUrl);
                  SubscriptionEntry merged = keepNewStored ? mergeSubscriptions(s, prev) : mergeSubscriptions(prev, s);
                  out.put(key, merged);
                  if (Objects.equals(s.id, activeId) || Objects.equals(prev.id, activeId)) {
                     desiredActive = merged.id;
                  }
               }
            }

            List<SubscriptionEntry> deduped = new ArrayList<>(out.values());
            // The list is rewritten only when something merged; otherwise only the flags are set.
            if (deduped.size() != subs.size()) {
               if (isBlank(desiredActive)) {
                  String firstId = deduped.isEmpty() ? null : deduped.get(0).id;
                  desiredActive = firstId == null ? "" : firstId;
               }

               saveSubscriptions(ctx, deduped, desiredActive);
               SubscriptionEntry active = null;

               for(SubscriptionEntry x : deduped) {
                  if (Objects.equals(x.id, desiredActive)) {
                     active = x;
                     break;
                  }
               }

               if (active != null) {
                  saveActiveSubscription(ctx, active);
               }

               dedupePrefs.edit().putBoolean("subs_deduped_v1", true).putBoolean("subs_deduped_v2", true).apply();
            } else {
               dedupePrefs.edit().putBoolean("subs_deduped_v1", true).putBoolean("subs_deduped_v2", true).apply();
            }
         }
      }

      SharedPreferences purgePrefs = prefs(ctx);
      if (!purgePrefs.getBoolean("legacy_bootstrap_purged_v1", false)) {
         SharedPreferences.Editor ed = purgePrefs.edit();

         // Each stored URL key is passed through normalizeUrl, and only values that change are
         // rewritten.
         for(String k : Arrays.asList("sub", "cabinet_url", "domain", "last_good_sub_url", "last_good_control_origin")) {
            String v = purgePrefs.getString(k, "");
            if (v == null) {
               v = "";
            }

            String cleaned = normalizeUrl(v);
            if (!cleaned.equals(v)) {
               ed.putString(k, cleaned);
            }
         }

         List<String> mirrors = new ArrayList<>();

         for(Object m : getSubMirrors(ctx)) {
            String cleaned = normalizeUrl((String)m);
            if (!isBlank(cleaned)) {
               mirrors.add(cleaned);
            }
         }

         mirrors = new ArrayList<>(new LinkedHashSet<>(mirrors));
         // Mirrors are always rewritten, even as an empty array; control origins only when at
         // least one remains.
         ed.putString("sub_mirrors", new JSONArray(mirrors).toString());
         List<String> origins = new ArrayList<>();

         for(Object o : getControlOrigins(ctx)) {
            String cleaned = normalizeUrl((String)o);
            if (!isBlank(cleaned)) {
               origins.add(cleaned);
            }
         }

         origins = new ArrayList<>(new LinkedHashSet<>(origins));
         if (!origins.isEmpty()) {
            ed.putString("control_origins", new JSONArray(origins).toString());
         }

         // A failure while rewriting the list is ignored, so the flag is still set and this step
         // does not repeat.
         try {
            List<SubscriptionEntry> subs = loadSubscriptions(ctx);
            List<SubscriptionEntry> out = new ArrayList<>(subs.size());

            for(SubscriptionEntry s : subs) {
               out.add(new SubscriptionEntry(s.id, normalizeUrl(s.url), s.label, s.nodes, s.raw, s.json, normalizeUrl(s.domain), s.expireAt, s.usedBytes, s.totalBytes, s.accountEnabled, s.blockReason, normalizeUrl(s.cabinetUrl)));
            }

            if (!out.isEmpty()) {
               String activeId = purgePrefs.getString("active_sub_id", "");
               if (activeId == null) {
                  activeId = "";
               }

               // With no active id, the first entry becomes active.
               saveSubscriptions(ctx, out, isBlank(activeId) ? out.get(0).id : activeId);
            }
         } catch (Throwable e) {
         }

         ed.putBoolean("legacy_bootstrap_purged_v1", true).apply();
      }

      // cached client configs are rebuilt once after the socks probe change
      if (!sp0.getBoolean("socks_probe_v1", false)) {
         // Clears the flat json and every list entry's json, together with the memo, so each
         // config is rebuilt on the next read.
         sp0.edit().putBoolean("socks_probe_v1", true).putString("json", "").apply();
         lastRawKey = "";
         lastConfigCache = "";

         try {
            List<SubscriptionEntry> subs = loadSubscriptions(ctx);
            List<SubscriptionEntry> out = new ArrayList<>(subs.size());

            for(SubscriptionEntry s : subs) {
               out.add(new SubscriptionEntry(s.id, s.url, s.label, s.nodes, s.raw, "", s.domain, s.expireAt, s.usedBytes, s.totalBytes, s.accountEnabled, s.blockReason, s.cabinetUrl));
            }

            if (!out.isEmpty()) {
               String activeId = sp0.getString("active_sub_id", "");
               if (activeId == null) {
                  activeId = "";
               }

               saveSubscriptions(ctx, out, isBlank(activeId) ? out.get(0).id : activeId);
            }
         } catch (Throwable e) {
         }
      }
   }

   public static final String normalizeUrl(String value) {
      return !isBlank(value) && value.contains("") ? value.replace("", "") : value;
   }

   /**
    * A new node list also removes every failover-tried flag in both key forms, since they describe
    * the old pool. The list is then copied into the active list entry.
    */
   public static void saveNodes(Context ctx, List nodes) {
      JSONArray arr = new JSONArray();

      for(VlessNode n : (List<VlessNode>)nodes) {
         arr.put(n.raw);
      }

      SharedPreferences.Editor editor = prefs(ctx).edit().putString("nodes", arr.toString());
      List<String> stale = new ArrayList<>();

      for(String k : prefs(ctx).getAll().keySet()) {
         if (k.startsWith("failover_tried_cdn_") || k.startsWith("failover_tried_kind_")) {
            stale.add(k);
         }
      }

      for(String k : stale) {
         editor.remove(k);
      }

      editor.apply();
      updateActiveSubNodes(ctx, nodes);
   }

   /**
    * Reads the flat nodes list and skips links that fail to parse. With none left, it returns the
    * selected link as a single node, or an empty list.
    */
   public static List getNodes(Context ctx) {
      String stored = prefs(ctx).getString("nodes", "");
      List<String> urls;
      try {
         JSONArray arr = new JSONArray(stored != null ? stored : "");
         urls = new ArrayList<>(arr.length());

         for(int i = 0; i < arr.length(); ++i) {
            urls.add(arr.optString(i));
         }
      } catch (Throwable e) {
         urls = Collections.emptyList();
      }

      List<VlessNode> nodes = new ArrayList<>();

      for(String u : urls) {
         try {
            VlessNode node = Net.parseVlessUrl(u);
            if (node != null) {
               nodes.add(node);
            }
         } catch (Throwable e) {
         }
      }

      if (!nodes.isEmpty()) {
         return nodes;
      } else {
         String raw = getRawSubscription(ctx);
         if (!isBlank(raw)) {
            try {
               return Collections.singletonList(Net.parseVlessUrl(raw));
            } catch (Throwable e) {
            }
         }

         return Collections.emptyList();
      }
   }

   /**
    * Unparseable JSON gives an empty list. Entries whose URL and link are both blank are dropped.
    */
   public static ArrayList loadSubscriptions(Context ctx) {
      String raw = prefs(ctx).getString("subs", "[]");
      if (raw == null) {
         raw = "";
      }

      JSONArray arr;
      try {
         arr = new JSONArray(raw);
      } catch (Throwable e) {
         arr = new JSONArray();
      }

      List<SubscriptionEntry> subs = new ArrayList<>(arr.length());

      for(int i = 0; i < arr.length(); ++i) {
         JSONObject o = arr.optJSONObject(i);
         if (o == null) {
            o = new JSONObject();
         }

         subs.add(parseSubscription(o));
      }

      ArrayList<SubscriptionEntry> out = new ArrayList<>();

      for(SubscriptionEntry it : subs) {
         if (!isBlank(it.url) || !isBlank(it.raw)) {
            out.add(it);
         }
      }

      return out;
   }

   /**
    * The list and the active id are written in one apply, so readers never see one without the
    * other.
    */
   public static void saveSubscriptions(Context ctx, List subs, String activeId) {
      JSONArray outArr = new JSONArray();

      for(Object s : subs) {
         outArr.put(subscriptionToJson((SubscriptionEntry)s));
      }

      prefs(ctx).edit().putString("subs", outArr.toString()).putString("active_sub_id", activeId).apply();
   }

   /**
    * Keys in order of preference: user/ plus the lowercased user token; a user/ key from
    * canonicalSubKey; for non-http URLs, uuid/ plus the uuid of the first node or the selected
    * link; the canonical URL; and the entry id as a last resort.
    */
   public static String subscriptionKey(SubscriptionEntry it) {
      String url = it.url;
      String token = extractUserToken(url);
      if (token != null) {
         return "user/".concat(token.toLowerCase(Locale.ROOT));
      } else {
         String canon = canonicalSubKey(url);
         if (canon.startsWith("user/")) {
            return canon;
         } else {
            String u = url.trim();
            if (!startsWith(u, "http://", true) && !startsWith(u, "https://", true)) {
               // non-http entries are keyed by the uuid of their first node
               String firstNode = it.nodes.isEmpty() ? null : (String)it.nodes.get(0);
               String uuid;
               if (firstNode != null) {
                  try {
                     uuid = Net.parseProxyUrl(firstNode).uuid.toLowerCase(Locale.ROOT);
                  } catch (Throwable e) {
                     uuid = null;
                  }
               } else {
                  uuid = null;
               }

               if (uuid == null) {
                  uuid = "";
               }

               // The selected link is tried only when the first node gave no uuid.
               if (isBlank(uuid)) {
                  String fromRaw;
                  try {
                     fromRaw = Net.parseProxyUrl(it.raw).uuid.toLowerCase(Locale.ROOT);
                  } catch (Throwable e) {
                     fromRaw = null;
                  }

                  uuid = fromRaw != null ? fromRaw : "";
               }

               if (!isBlank(uuid)) {
                  return "uuid/".concat(uuid);
               } else {
                  return isBlank(canon) ? it.id : canon;
               }
            } else {
               return isBlank(canon) ? "" + it.id : canon;
            }
         }
      }
   }

   /**
    * a wins each text field unless it is blank, while the URL prefers an http link over a non-http
    * one. The node list is the longer one, a on a tie. Expiry and usage take the larger value. id,
    * domain and account state always come from a.
    */
   public static SubscriptionEntry mergeSubscriptions(SubscriptionEntry a, SubscriptionEntry b) {
      String url = isSchemeOnlyDiff(a.url, b.url) ? a.url : (isSchemeOnlyDiff(b.url, a.url) ? b.url : (isBlank(a.url) ? b.url : a.url));
      String label = isBlank(a.label) ? b.label : a.label;
      String cabinet = isBlank(a.cabinetUrl) ? b.cabinetUrl : a.cabinetUrl;
      List nodes = a.nodes.size() < b.nodes.size() ? b.nodes : a.nodes;
      String raw = isBlank(a.raw) ? b.raw : a.raw;
      String json = isBlank(a.json) ? b.json : a.json;
      long expireAt = Math.max(a.expireAt, b.expireAt);
      long usedBytes = Math.max(a.usedBytes, b.usedBytes);
      long totalBytes = Math.max(a.totalBytes, b.totalBytes);
      return new SubscriptionEntry(a.id, url, label, nodes, raw, json, a.domain, expireAt, usedBytes, totalBytes, a.accountEnabled, a.blockReason, cabinet);
   }

   public static boolean isPlaceholderLabel(String label) {
      String t = StringsKt.removePrefix(label.trim(), "").toString().trim().toLowerCase(Locale.ROOT);
      String collapsed = Pattern.compile("").matcher(t).replaceAll(" ");
      return isBlank(collapsed) || collapsed.equals("") || collapsed.equals("") || collapsed.equals("");
   }

   /**
    * Returns the path segment after the first "user" segment, but only when it has at least eight
    * characters; otherwise null, and null also when the URL cannot be parsed.
    */
   public static String extractUserToken(String subUrl) {
      String path;
      try {
         path = Uri.parse(subUrl.trim()).getPath();
      } catch (Throwable e) {
         path = null;
      }

      Iterable parts = StringsKt.split(trimStart(path == null ? "" : path, '/'), new char[]{}, false, 0);
      List<String> segments = new ArrayList<>();

      for(Object part : parts) {
         if (!isBlank((String)part)) {
            segments.add((String)part);
         }
      }

      int userIdx = segments.indexOf("user");
      if (userIdx >= 0 && userIdx + 1 < segments.size()) {
         String token = segments.get(userIdx + 1);
         return token.length() >= 8 ? token : null;
      }

      return null;
   }

   public static String canonicalSubKey(String raw) {
      String v = raw.trim();
      if (isBlank(v)) {
         return "";
      } else if (startsWith(v, "vless://", true)) {
         return v;
      } else {
         Uri uri;
         try {
            uri = Uri.parse(v);
         } catch (Throwable e) {
            uri = null;
         }

         if (uri == null) {
            return v.toLowerCase(Locale.ROOT);
         } else {
            String s = uri.getScheme();
            if (s == null) {
               s = "https";
            }

            String scheme = s.toLowerCase(Locale.ROOT);
            String h = uri.getHost();
            String host = (h == null ? "" : h).toLowerCase(Locale.ROOT);
            if (isBlank(host)) {
               return v.toLowerCase(Locale.ROOT);
            } else {
               int port = uri.getPort();
               // The port part is empty for no port, https on 443 and http on 80; any other port
               // is kept as ":port".
               String portPart = port < 0 || scheme.equals("https") && port == 443 || scheme.equals("http") && port == 80 ? "" : ":" + port;
               String p = uri.getEncodedPath();
               String path = trimEnd(p != null ? p : "", '/');
               if (isBlank(path)) {
                  path = "/";
               }

               Iterable parts = StringsKt.split(trimStart(path, '/'), new char[]{}, false, 0);
               List<String> segments = new ArrayList<>();

               for(Object part : parts) {
                  if (!isBlank((String)part)) {
                     segments.add((String)part);
                  }
               }

               int userIdx = segments.indexOf("user");
               if (userIdx >= 0 && userIdx + 1 < segments.size()) {
                  return "user/".concat(segments.get(userIdx + 1).toLowerCase(Locale.ROOT));
               } else {
                  return (scheme + "://" + host + portPart + path).toLowerCase(Locale.ROOT);
               }
            }
         }
      }
   }

   /**
    * Writes the JSON shape that parseSubscription reads. A JSONException is rethrown unchecked
    * through sneakyThrow.
    */
   public static JSONObject subscriptionToJson(SubscriptionEntry s) {
      try {
         JSONArray nodes = new JSONArray();

         for(Object n : s.nodes) {
            nodes.put((String)n);
         }

         return new JSONObject().put("", s.id).put("url", s.url).put("label", s.label).put("nodes", nodes).put("raw", s.raw).put("json", s.json).put("domain", s.domain).put("expire_at", s.expireAt).put("used_bytes", s.usedBytes).put("total_bytes", s.totalBytes).put("account_enabled", s.accountEnabled).put("block_reason", s.blockReason).put("cabinet_url", s.cabinetUrl);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Missing nodes give an empty list, blank node strings are dropped, and a missing
    * account_enabled reads as true.
    */
   public static SubscriptionEntry parseSubscription(JSONObject o) {
      JSONArray arr = o.optJSONArray("nodes");
      if (arr == null) {
         arr = new JSONArray();
      }

      List<String> nodes = new ArrayList<>(arr.length());

      for(int i = 0; i < arr.length(); ++i) {
         nodes.add(arr.optString(i));
      }

      List<String> cleanNodes = new ArrayList<>();

      for(String n : nodes) {
         if (!isBlank(n)) {
            cleanNodes.add(n);
         }
      }

      String storedId = o.optString("");
      // An entry stored without an id gets a new random id on each load until the list is saved
      // again.
      String id = isBlank(storedId) ? UUID.randomUUID().toString() : storedId;
      return new SubscriptionEntry(id, o.optString("url"), o.optString("label"), cleanNodes, o.optString("raw"), o.optString("json"), o.optString("domain"), o.optLong("expire_at"), o.optLong("used_bytes"), o.optLong("total_bytes"), o.optBoolean("account_enabled", true), o.optString("block_reason"), o.optString("cabinet_url"));
   }

   /**
    * Copies one entry into the flat keys that readers such as getRawSubscription and getNodes use.
    * The cabinet is normalized, and an invalid one is removed rather than stored.
    */
   public static void saveActiveSubscription(Context ctx, SubscriptionEntry s) {
      JSONArray nodes = new JSONArray();

      for(Object n : s.nodes) {
         nodes.put((String)n);
      }

      SharedPreferences.Editor editor = prefs(ctx).edit()
         .putString("sub", s.url)
         .putString("raw", s.raw)
         .putString("json", s.json)
         .putString("domain", s.domain)
         .putString("label", s.label)
         .putString("nodes", nodes.toString())
         .putLong("expire_at", s.expireAt)
         .putLong("used_bytes", s.usedBytes)
         .putLong("total_bytes", s.totalBytes)
         .putBoolean("account_enabled", s.accountEnabled)
         .putString("block_reason", s.blockReason)
         .putString("active_sub_id", s.id);
      String cab = normalizeCabinet(s.cabinetUrl);
      if (!isBlank(cab)) {
         editor.putString("cabinet_url", cab);
      } else {
         editor.remove("cabinet_url");
      }

      editor.apply();
   }

   /**
    * Replaces the active entry's node links. With no active id, or an id not in the list, nothing
    * is written.
    */
   public static void updateActiveSubNodes(Context ctx, List nodes) {
      migrateLegacyPrefs(ctx);
      String activeId = getActiveSubId(ctx);
      if (!isBlank(activeId)) {
         List<SubscriptionEntry> subs = new ArrayList<>(getSubscriptions(ctx));
         int idx = -1;

         for(int i = 0; i < subs.size(); ++i) {
            if (Objects.equals(subs.get(i).id, activeId)) {
               idx = i;
               break;
            }
         }

         if (idx < 0) {
            return;
         }

         SubscriptionEntry old = subs.get(idx);
         List<String> urls = new ArrayList<>(nodes.size());

         for(VlessNode n : (List<VlessNode>)nodes) {
            urls.add(n.raw);
         }

         subs.set(idx, new SubscriptionEntry(old.id, old.url, old.label, urls, old.raw, old.json, old.domain, old.expireAt, old.usedBytes, old.totalBytes, old.accountEnabled, old.blockReason, old.cabinetUrl));
         saveSubscriptions(ctx, subs, activeId);
      }
   }

   /**
    * Sets the active entry's cabinet as given, without normalizing it; callers normalize first.
    */
   public static void updateCabinetUrl(Context ctx, String cabinetUrl) {
      migrateLegacyPrefs(ctx);
      String activeId = getActiveSubId(ctx);
      if (!isBlank(activeId)) {
         List<SubscriptionEntry> subs = new ArrayList<>(getSubscriptions(ctx));
         int idx = -1;

         for(int i = 0; i < subs.size(); ++i) {
            if (Objects.equals(subs.get(i).id, activeId)) {
               idx = i;
               break;
            }
         }

         if (idx < 0) {
            return;
         }

         SubscriptionEntry old = subs.get(idx);
         subs.set(idx, new SubscriptionEntry(old.id, old.url, old.label, old.nodes, old.raw, old.json, old.domain, old.expireAt, old.usedBytes, old.totalBytes, old.accountEnabled, old.blockReason, cabinetUrl));
         saveSubscriptions(ctx, subs, activeId);
      }
   }

   /**
    * Key fields are lowercased and fall back to defaults: tcp, the transport as header type, "/",
    * chrome and auto. A plain TCP link to A.b:443 with none of these fields gives
    * tcp|tcp|a.b|443|/|chrome|auto. Nodes that differ only in name or uuid share one entry.
    */
   public static String nodeCacheKey(VlessNode node) {
      String network = node.network;
      if (isBlank(network)) {
         String raw = node.raw;
         if (Net.isUdpUrl(raw)) {
            network = "";
         } else if (Net.isQuicUrl(raw)) {
            network = "";
         } else {
            network = "tcp";
         }
      }

      String transport = network.toLowerCase(Locale.ROOT);
      String headerType = (isBlank(node.headerType) ? transport : node.headerType).toLowerCase(Locale.ROOT);
      String path = (isBlank(node.path) ? "/" : node.path).toLowerCase(Locale.ROOT);
      String fingerprint = (isBlank(node.fingerprint) ? "chrome" : node.fingerprint).toLowerCase(Locale.ROOT);
      String mode = (isBlank(node.mode) ? "auto" : node.mode).toLowerCase(Locale.ROOT);
      String host = node.host.trim().toLowerCase(Locale.ROOT);
      return transport + "|" + headerType + "|" + host + "|" + node.port + "|" + path + "|" + fingerprint + "|" + mode;
   }

   /**
    * Entries older than 600000 ms (ten minutes) read as null, as do missing ones. A fresh entry
    * returns the stored time, with -1 for unreachable.
    */
   public static Long getCachedLatency(RaldarexVpnService ctx, VlessNode node) {
      String k = nodeCacheKey(node);
      JSONObject row = getLatencyCache(ctx).optJSONObject(k);
      if (row == null) {
         return null;
      } else {
         long ts = row.optLong("", 0L);
         // cached results are trusted for ten minutes
         if (ts > 0L && System.currentTimeMillis() - ts <= 600000L) {
            return row.optLong("", -1L);
         } else {
            return null;
         }
      }
   }

   /**
    * Each call replaces the node's entry and time and rewrites the whole cache. A success (0 or
    * more) also clears the node's TCP failure streak.
    */
   public static void recordLatency(RaldarexVpnService ctx, VlessNode node, long rttMs) {
      try {
         String k = nodeCacheKey(node);
         if (!isBlank(k)) {
            JSONObject cache = getLatencyCache(ctx);
            long now = System.currentTimeMillis();
            cache.put(k, new JSONObject().put("", rttMs).put("", now));
            prefs(ctx).edit().putString("latency_cache_v2", cache.toString()).apply();
            if (rttMs >= 0L) {
               JSONObject fails = getTcpFailStreak(ctx);
               if (fails.has(k)) {
                  fails.remove(k);
                  prefs(ctx).edit().putString("tcp_fail_streak_v2", fails.toString()).apply();
               }
            }
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   public static void recordNodeUnreachable(RaldarexVpnService ctx, VlessNode node) {
      recordLatency(ctx, node, -1L);
   }

   public static boolean isNodeDead(RaldarexVpnService ctx, VlessNode node) {
      Long v = getCachedLatency(ctx, node);
      return v != null && v < 0L;
   }

   /**
    * Nodes for which Net.isTcpOnly is true are not recorded here. A success stores the latency; a
    * failure adds one to the node's streak.
    */
   public static void recordTcpResult(RaldarexVpnService ctx, VlessNode node, long rttMs) {
      try {
         if (!Net.isTcpOnly(node)) {
            if (rttMs >= 0L) {
               recordLatency(ctx, node, rttMs);
            } else {
               String k = nodeCacheKey(node);
               // The third failure in a row marks the node dead: -1 is cached, and isNodeDead
               // reports it for ten minutes.
               int fails = getTcpFailStreak(ctx).optInt(k, 0) + 1;
               JSONObject f = getTcpFailStreak(ctx);
               f.put(k, fails);
               prefs(ctx).edit().putString("tcp_fail_streak_v2", f.toString()).apply();
               // three failed probes in a row mark the node as dead
               if (fails >= 3) {
                  recordNodeUnreachable(ctx, node);
               }
            }
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Returns the connect time in ms, DNS included and at least 1. A blank host, a port outside
    * 1..65535, failed resolution, a refused protect or any connect error gives -1.
    */
   public static long probeTcpLatency(RaldarexVpnService ctx, String host, int port) {
      String h = host.trim();
      long result = -1L;
      if (h.length() != 0 && 1 <= port && port < 65536) {
         long t0 = SystemClock.elapsedRealtime();

         try {
            // The DNS timeout is 350 ms, already inside the 200..600 range. An IPv4 address is
            // preferred, else the first address.
            InetAddress[] addrs = DnsResolver.resolveHost(RangesKt.coerceIn(350, 200, 600), h);
            InetAddress target = null;

            for(InetAddress addr : addrs) {
               if (addr instanceof Inet4Address) {
                  target = addr;
                  break;
               }
            }

            if (target == null) {
               target = addrs.length == 0 ? null : addrs[0];
               if (target == null) {
                  return -1L;
               }
            }

            // whatever DNS left of the 700 ms budget, at least 150 ms
            int left = 700 - (int)(SystemClock.elapsedRealtime() - t0);
            if (left < 150) {
               left = 150;
            }

            try (Socket socket = new Socket()) {
               socket.setTcpNoDelay(true);
               // The service's protect keeps the probe socket out of the VPN tunnel; if it fails,
               // no connection is tried.
               if (!ctx.protect(socket)) {
                  return -1L;
               }

               socket.connect(new InetSocketAddress(target, port), left);
            }

            result = RangesKt.coerceAtLeast(SystemClock.elapsedRealtime() - t0, 1L);
         } catch (Throwable e) {
            result = -1L;
         }
      }

      return result;
   }

   /**
    * Probes every node in parallel with at most six threads, each running ProbeTask kind 1.
    * Results come back in input order, with -1 for a timeout or failure.
    */
   public static List<Pair<VlessNode, Long>> measureLatencies(RaldarexVpnService ctx, List nodes) {
      if (nodes.isEmpty()) {
         return Collections.emptyList();
      } else {
         int size = nodes.size();
         ExecutorService pool = Executors.newFixedThreadPool(size > 6 ? 6 : size);
         List<Pair<VlessNode, Long>> results;

         try {
            List<Pair<VlessNode, Future>> pending = new ArrayList<>(nodes.size());

            for(VlessNode node : (List<VlessNode>)nodes) {
               Future future = pool.submit(new ProbeTask(1, ctx, node));
               pending.add(new Pair<>(node, future));
            }

            // all probes share one 2.8 s deadline
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(2800L);
            results = new ArrayList<>(pending.size());

            for(Pair<VlessNode, Future> pair : pending) {
               VlessNode node = (VlessNode)pair.getFirst();
               Future future = (Future)pair.getSecond();
               // Later futures get only what is left of the shared deadline. Once it has passed,
               // the remaining futures are cancelled without waiting.
               long remaining = deadline - System.nanoTime();
               Long latency;
               if (remaining <= 0L) {
                  future.cancel(true);
                  latency = -1L;
               } else {
                  try {
                     latency = (Long)future.get(RangesKt.coerceAtLeast(remaining, 1L), TimeUnit.NANOSECONDS);
                  } catch (Throwable e) {
                     future.cancel(true);
                     latency = -1L;
                  }
               }

               results.add(new Pair<>(node, latency));
            }
         } finally {
            // shutdownNow interrupts probes still running, so the method returns once the deadline
            // has passed, without waiting for them.
            pool.shutdownNow();
         }

         return results;
      }
   }

   /**
    * Runs only when UDP is enabled and the UDP probe is idle. It tries up to four nodes, from
    * those not marked dead or else all of them, returns the first one that answers with its
    * latency recorded, and returns null otherwise.
    */
   public static Pair<VlessNode, Long> probeUdpNode(RaldarexVpnService ctx) {
      if (isProtoUdp(ctx)) {
         UdpProbe probe = UdpProbe.INSTANCE;
         if (!UdpProbe.isBusy()) {
            try {
               probe.start(ctx);
            } catch (Throwable e) {
            }

            // Shuffling spreads the probes across nodes from one call to the next.
            List<VlessNode> ordered = CollectionsKt.shuffled(getNodes(ctx));
            List<VlessNode> udpNodes = new ArrayList<>();

            for(VlessNode n : ordered) {
               if (Net.isTcpOnly(n)) {
                  udpNodes.add(n);
               }
            }

            List<VlessNode> alive = new ArrayList<>();

            for(VlessNode n : udpNodes) {
               if (!isNodeDead(ctx, n)) {
                  alive.add(n);
               }
            }

            if (alive.isEmpty()) {
               alive = new ArrayList<>();

               for(VlessNode n : (List<VlessNode>)getNodes(ctx)) {
                  if (Net.isTcpOnly(n)) {
                     alive.add(n);
                  }
               }
            }

            // At most four nodes are measured per call.
            for(VlessNode node : alive.subList(0, Math.min(4, alive.size()))) {
               long latency;
               try {
                  Object measured = UdpProbe.INSTANCE.measure(Net.udpProbeTarget(node));
                  latency = ((Number)measured).longValue();
               } catch (Throwable e) {
                  latency = -1L;
               }

               if (latency >= 0L) {
                  recordLatency(ctx, node, latency);
                  Long boxed = latency;
                  return new Pair<>(node, boxed);
               }
            }
         }
      }

      return null;
   }

   /** An http:// origin on another machine, where what is sent would travel unencrypted. */
   static boolean isPlainRemote(String origin) {
      // Origins that are not http are never plain remote. An http origin whose host cannot be
      // resolved counts as remote and is skipped by the callers.
      if (!startsWith(origin, "http://", true)) {
         return false;
      }

      try {
         return !InetAddress.getByName(Uri.parse(origin).getHost()).isLoopbackAddress();
      } catch (Throwable e) {
         return true;
      }
   }

   public static boolean isLocalHost(String host) {
      String h = host.trim().toLowerCase(Locale.ROOT);
      if (isBlank(h)) {
         return false;
      } else {
         return h.equals("") || h.equals("") || h.equals("") || h.equals("") || h.equals("") || h.equals("") || h.equals("localhost") || h.equals("") ? true : false;
      }
   }

   /**
    * Returns a stored id of at least eight characters. Otherwise it builds "and-" plus the system
    * ANDROID_ID when that has at least eight characters, or "and-" plus a random UUID.
    */
   public synchronized String getDeviceId(Context context) {
      SharedPreferences devicePrefs = DeviceSecurePrefs.INSTANCE.getDevicePrefs(context);
      String stored = devicePrefs.getString("device_id", null);
      String existing = stored != null ? stored.trim() : null;
      if (existing == null) {
         existing = "";
      }

      if (existing.length() >= 8) {
         return existing;
      } else {
         String androidId;
         try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
         } catch (Throwable e) {
            androidId = null;
         }

         String trimmed = androidId != null ? androidId.trim() : null;
         if (trimmed == null) {
            trimmed = "";
         }

         String id = trimmed.length() >= 8 ? "and-".concat(trimmed) : "and-" + UUID.randomUUID();
         // commit() writes synchronously, so the id is on disk before it is returned, and
         // synchronized keeps two threads from storing different ids.
         devicePrefs.edit().putString("device_id", id).commit();
         return id;
      }
   }

   /**
    * Expands a URL into candidate origins from its host. Local names add only their origin. Other
    * hosts get https on 8444, a bare https origin when they are not all digits and dots, and the
    * original origin when it is https. URLs without a host add nothing.
    */
   public static final void addHostCandidates(LinkedHashSet out, String raw) {
      if (raw != null && !isBlank(raw)) {
         String origin = originOf(raw.replace("", ""));
         if (origin == null) {
            return;
         }

         Uri uri;
         try {
            uri = Uri.parse(origin);
         } catch (Throwable e) {
            uri = null;
         }

         if (uri == null) {
            return;
         }

         String h = uri.getHost();
         String host = (h == null ? "" : h).trim().toLowerCase(Locale.ROOT);
         if (isBlank(host)) {
            return;
         }

         if (host.equals("")) {
            return;
         }

         if (host.equals("localhost") || host.equals("::1") || host.equals("")) {
            addUrlCandidate(out, origin);
            return;
         }

         if (!host.equals("")) {
            addUrlCandidate(out, "https://" + host + ":8444");
            String digits = host.replace(".", "");

            for(int i = 0; i < digits.length(); ++i) {
               if (!Character.isDigit(digits.charAt(i))) {
                  addUrlCandidate(out, "https://".concat(host));
                  break;
               }
            }

            if (!host.equals("") && !host.equals("") && !host.equals("")) {
               if ("https".equals(uri.getScheme())) {
                  addUrlCandidate(out, origin);
               }

               return;
            }

            addUrlCandidate(out, "http://" + host + ":8088");
            addUrlCandidate(out, "http://".concat(host));
            addUrlCandidate(out, origin);
            return;
         }

         addUrlCandidate(out, "https://".concat(host));
         addUrlCandidate(out, "http://".concat(host));
         addUrlCandidate(out, origin);
      }
   }

   /**
    * Trailing slashes are removed and only http(s) values are added.
    */
   public static final void addUrlCandidate(LinkedHashSet out, String url) {
      if (url != null) {
         String v = trimEnd(url.trim(), '/').replace("", "");
         if (v.startsWith("http://") || v.startsWith("https://")) {
            out.add(v);
         }
      }
   }

   public static String originOf(String url) {
      Uri uri;
      try {
         uri = Uri.parse(url.trim());
      } catch (Throwable e) {
         uri = null;
      }

      if (uri == null) {
         return null;
      } else {
         String authority = uri.getAuthority();
         if (authority == null) {
            authority = "";
         }

         if (Arrays.asList("http", "https").contains(uri.getScheme()) && !isBlank(authority)) {
            return uri.getScheme() + "://" + authority;
         }

         return null;
      }
   }

   /**
    * uid is used as the host for the failover flag and is skipped when empty. The switch time, and
    * for a non-blank link the link itself, are recorded for nodeScore and copied into the lastPick
    * fields.
    */
   public static final void markActiveNode(String uid, RaldarexVpnService ctx, VlessNode node) {
      if (uid.length() > 0) {
         setFailoverTried(ctx, uid, NodeRanker.classify(node), true);
      }

      String raw = node.raw;
      lastNodeSwitchMillis = SystemClock.elapsedRealtime();
      lastPickAt = lastNodeSwitchMillis;
      String trimmed = raw.trim();
      if (trimmed.length() != 0) {
         lastNodeRaw = trimmed;
         lastNodeRawMillis = SystemClock.elapsedRealtime();
         lastPickRaw = lastNodeRaw;
         lastPickRawAt = lastNodeRawMillis;
      }
   }

   /**
    * Score = 2 + throughput - penalty + transport reward + freshness bonus, and -1000 for a dead
    * node. A 150 ms node with Net.isTcpOnly true and a link that is neither UDP nor QUIC gives 2 +
    * 5 - 0.05 + 0.1 = 7.05.
    */
   public static double nodeScore(RaldarexVpnService ctx, VlessNode node, long latencyMs) {
      if (isNodeDead(ctx, node)) {
         return -1000.0;
      } else {
         double latency;
         if (latencyMs < 0L) {
            Long cached = getCachedLatency(ctx, node);
            if (cached != null && cached > 0L) {
               latency = cached;
            } else {
               latency = 800.0;
            }
         } else {
            latency = latencyMs;
         }

         boolean tcpOnly = Net.isTcpOnly(node);
         double transportReward = 0.15;
         double throughput = 0.05;
         double penalty = tcpOnly ? 0.05 : 0.15;
         if (!Net.isUdpUrl(node.raw)) {
            transportReward = Net.isQuicUrl(node.raw) ? 0.05 : 0.1;
         }

         // bonus for the node that was switched to in the last 45 s
         double freshReward = Objects.equals(node.raw, lastNodeRaw) && SystemClock.elapsedRealtime() - lastNodeRawMillis < 45000L ? 0.25 : 0.0;
         // Throughput is 1000 / (latency + 50), kept between 0.05 and 8. With no measured latency,
         // the cached value is used, else 800 ms, which gives about 1.18.
         double ratio = 1000.0 / (latency + 50.0);
         if (!(ratio < 0.05)) {
            throughput = 8.0;
            if (!(ratio > 8.0)) {
               throughput = ratio;
            }
         }

         return 2.0 + throughput - penalty + transportReward + freshReward;
      }
   }

   /**
    * An empty or corrupt value gives an empty object, so the next write starts a new cache.
    */
   public static JSONObject getLatencyCache(RaldarexVpnService ctx) {
      String raw = prefs(ctx).getString("latency_cache_v2", "");
      if (raw == null) {
         raw = "";
      }

      try {
         return new JSONObject(raw);
      } catch (Throwable e) {
         return new JSONObject();
      }
   }

   public static JSONObject getTcpFailStreak(RaldarexVpnService ctx) {
      String raw = prefs(ctx).getString("tcp_fail_streak_v2", "");
      if (raw == null) {
         raw = "";
      }

      try {
         return new JSONObject(raw);
      } catch (Throwable e) {
         return new JSONObject();
      }
   }

   /**
    * Counts both Java whitespace and Unicode space characters; an empty value is blank.
    */
   private static boolean isBlank(CharSequence value) {
      for(int i = 0; i < value.length(); ++i) {
         char ch = value.charAt(i);
         if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
            return false;
         }
      }

      return true;
   }

   private static boolean startsWith(String value, String prefix, boolean ignoreCase) {
      return value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
   }

   private static boolean endsWith(String value, String suffix, boolean ignoreCase) {
      // A suffix longer than the value gives a negative offset, for which regionMatches returns
      // false.
      return value.regionMatches(ignoreCase, value.length() - suffix.length(), suffix, 0, suffix.length());
   }

   private static boolean contains(String value, String part, boolean ignoreCase) {
      for(int i = 0; i <= value.length() - part.length(); ++i) {
         if (value.regionMatches(ignoreCase, i, part, 0, part.length())) {
            return true;
         }
      }

      return false;
   }

   private static String trimEnd(String value, char ch) {
      int end = value.length();
      while(end > 0 && value.charAt(end - 1) == ch) {
         --end;
      }

      return value.substring(0, end);
   }

   private static String trimStart(String value, char ch) {
      int start = 0;
      while(start < value.length() && value.charAt(start) == ch) {
         ++start;
      }

      return value.substring(start);
   }

   /**
    * Counts UTF-16 chars, so a cut can fall between the two halves of a surrogate pair.
    */
   private static String take(String value, int count) {
      return value.length() > count ? value.substring(0, count) : value;
   }

   private static String readText(BufferedReader reader) throws IOException {
      StringBuilder sb = new StringBuilder();
      char[] buffer = new char[8192];

      int read;
      while((read = reader.read(buffer)) != -1) {
         sb.append(buffer, 0, read);
      }

      return sb.toString();
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased, so a checked exception is thrown as is. The RuntimeException
      // return type lets callers write "throw sneakyThrow(e)".
      throw (T)thrown;
   }
   // ---- names the other classes use for the members above ----

   // per-byte hex for the device-bind proof: two lowercase digits a byte
   private static final Function1<Byte, CharSequence> HEX_BYTE = new Function1<Byte, CharSequence>() {
      @Override
      public CharSequence invoke(Byte b) {
         // OR-ing with 0x100 always yields three hex digits, and dropping the first keeps two:
         // byte 0x0a gives "10a" and then "0a"; byte -1 gives "1ff" and then "ff".
         return Integer.toHexString((b & 0xff) | 0x100).substring(1);
      }
   };

   // the service reads these as Prefs.lastPickAt / lastPickRaw / lastPickRawAt; markActiveNode keeps them equal to lastNode*
   public static volatile long lastPickAt;
   /**
    * Written only by markActiveNode.
    */
   public static volatile String lastPickRaw = "";
   public static volatile long lastPickRawAt;

   /**
    * The same object as deviceIdProvider.
    */
   public static final SubscriptionManager deviceInfo = deviceIdProvider;

   // pref origin_override: one origin ("http://127.0.0.1:8080") or several separated by commas
   public static List<String> originOverride(Context ctx) {
      if (ctx == null) {
         return Collections.emptyList();
      }

      String raw = prefs(ctx).getString("origin_override", "");
      if (raw == null || isBlank(raw)) {
         return Collections.emptyList();
      }

      LinkedHashSet<String> out = new LinkedHashSet<>();
      for(String part : raw.split("[,\\s]+")) {
         String v = trimEnd(part.trim(), '/');
         if (v.startsWith("http://") || v.startsWith("https://")) {
            out.add(v);
         }
      }

      return new ArrayList<>(out);
   }

   public static boolean wanted(Context ctx) {
      return isWanted(ctx);
   }

   public static boolean shouldRecover(Context ctx) {
      return isWanted(ctx);
   }

   public static void setAutoConnect(Context ctx, boolean enabled) {
      prefs(ctx).edit().putBoolean("auto_connect", enabled).apply();
   }

   public static void saveTokens(Context ctx, String accessToken, String refreshToken, String publicId) {
      setUserToken(ctx, accessToken, refreshToken, publicId);
   }

   // the third value setUserToken writes
   public static String getPublicId(Context ctx) {
      // Trimmed, with an empty string when unset.
      String id = prefs(ctx).getString("raldarex_public_id", "");
      return id == null ? "" : id.trim();
   }

   public static void saveSupportUrl(Context ctx, String url) {
      setSupportUrl(ctx, url);
   }

   public static boolean sameSubscription(String a, String b) {
      return sameNode(a, b);
   }

   public static boolean getProtoUdp(Context ctx) {
      return isProtoUdp(ctx);
   }

   public static boolean getProtoTcp(Context ctx) {
      return isProtoTcp(ctx);
   }

   public static String getSelectedNodeRaw(Context ctx) {
      return getRawSubscription(ctx);
   }

   public static SubscriptionEntry saveSubscription(Context ctx, String url, List nodes, VlessNode activated, long expireAt, long usedBytes, long totalBytes, String profileTitle, String cabinetUrl) {
      return upsertSubscription(ctx, url, nodes, activated, expireAt, usedBytes, totalBytes, profileTitle == null ? "" : profileTitle, cabinetUrl == null ? "" : cabinetUrl);
   }

   // the service's order: used, total, expiry, then the support link (no title, no cabinet)
   public static SubscriptionEntry saveSubscription(Context ctx, String url, List nodes, VlessNode picked, long usedBytes, long totalBytes, long expireAt, String supportUrl) {
      // upsertSubscription takes the expiry before the usage values, the reverse of this method's
      // order. A null support link leaves the stored one unchanged.
      SubscriptionEntry entry = upsertSubscription(ctx, url, nodes, picked, expireAt, usedBytes, totalBytes, "", "");
      if (supportUrl != null) {
         setSupportUrl(ctx, supportUrl);
      }

      return entry;
   }

   public static void saveSubscriptionWithDefaults(Context ctx, String url, List nodes, VlessNode activated, long expireAt, long usedBytes, long totalBytes, String profileTitle, int mask) {
      upsertSubscriptionDefaults(ctx, url, nodes, activated, expireAt, usedBytes, totalBytes, profileTitle, mask);
   }

   // all fetched nodes (the feed); the service's working pool has its own key
   public static void saveAllNodes(Context ctx, List nodes) {
      // The feed is stored per subscription, apart from the flat "nodes" list and the working
      // pool.
      saveFeedNodes(ctx, nodes);
   }

   public static List<VlessNode> getSavedNodes(Context ctx) {
      return (List<VlessNode>)getNodes(ctx);
   }

   public static void saveNodeList(Context ctx, List nodes) {
      saveNodes(ctx, nodes);
   }

   public static void saveMirrors(Context ctx, List mirrors) {
      saveSubMirrors(ctx, mirrors);
   }

   public static void saveCabinetUrl(Context ctx, String url) {
      setCabinetUrl(ctx, url);
   }

   public static void rememberSubscriptionUrl(Context ctx, String url) {
      setLastGoodSubUrl(ctx, url);
   }

   // by position against Net.buildClientConfig(node, isBypassRu, isTlsFragmentEnabled, getRoutingProfile)
   public static boolean getConfigMode(Context ctx) {
      // Each of these three getters returns one argument of Net.buildClientConfig; the names do
      // not describe the values.
      return isBypassRu(ctx);
   }

   public static boolean getConfigFlags(Context ctx) {
      return isTlsFragmentEnabled(ctx);
   }

   public static String getConfigExtras(Context ctx) {
      return getRoutingProfile(ctx);
   }

   public static void saveSingleNode(Context ctx, String raw, String json, String domain, String label) {
      saveRawConfig(ctx, raw, json, domain, label);
   }

   public static String extractOrigin(String url) {
      return originOf(url);
   }

   // ---- core.Prefs names used by RaldarexVpnService ----

   public static String tunnelJson(Context ctx) {
      return getSubscriptionConfig(ctx);
   }

   public static String selectedRaw(Context ctx) {
      return getRawSubscription(ctx);
   }

   // the cached node list of the subscription, or the selected link when no list is stored; "" when nothing is cached
   public static String subscriptionCache(Context ctx) {
      // A blank value or "[]" counts as nothing stored, and the selected link is returned instead.
      String stored = prefs(ctx).getString("nodes", "");
      if (stored == null || isBlank(stored) || stored.trim().equals("[]")) {
         return getRawSubscription(ctx);
      }

      return stored;
   }

   public static List<VlessNode> nodes(Context ctx) {
      return (List<VlessNode>)getNodes(ctx);
   }

   public static void persistNodes(Context ctx, List nodes) {
      saveNodes(ctx, nodes);
   }

   static String workingPoolKey(Context ctx) {
      String activeId = getActiveSubId(ctx);
      return "working_pool_".concat(isBlank(activeId) ? "_" : activeId);
   }

   // the service's working pool: a third node list beside "nodes" and the feed
   public static List<VlessNode> workingPool(Context ctx) {
      // Stored per active subscription under working_pool_<id>. Links that fail to parse are
      // skipped, and broken JSON returns what has been read so far.
      String stored = prefs(ctx).getString(workingPoolKey(ctx), "");
      List<VlessNode> out = new ArrayList<>();
      if (stored == null || isBlank(stored)) {
         return out;
      }

      try {
         JSONArray arr = new JSONArray(stored);
         for(int i = 0; i < arr.length(); ++i) {
            try {
               VlessNode node = Net.parseVlessUrl(arr.optString(i));
               if (node != null) {
                  out.add(node);
               }
            } catch (Throwable e) {
            }
         }
      } catch (Throwable e) {
      }

      return out;
   }

   public static void saveWorkingPool(Context ctx, List nodes) {
      JSONArray arr = new JSONArray();
      for(VlessNode n : (List<VlessNode>)nodes) {
         arr.put(n.raw);
      }

      prefs(ctx).edit().putString(workingPoolKey(ctx), arr.toString()).apply();
   }

   public static boolean autoFailover(Context ctx) {
      return isAutoFailover(ctx);
   }

   public static boolean isBlocked(RaldarexVpnService ctx, VlessNode node) {
      return isNodeDead(ctx, node);
   }

   public static void blockNode(RaldarexVpnService ctx, VlessNode node) {
      recordNodeUnreachable(ctx, node);
   }

   public static String channelEndpoint(Context ctx) {
      return getDomain(ctx);
   }

   public static Long cachedLatency(RaldarexVpnService ctx, VlessNode node) {
      return getCachedLatency(ctx, node);
   }

   public static void rememberRoute(RaldarexVpnService ctx, String host, ServerKind kind, boolean tried) {
      setFailoverTried(ctx, host, kind, tried);
   }

   public static String endpointKey(VlessNode node) {
      return nodeCacheKey(node);
   }

   /**
    * Matches the trimmed link exactly against the stored nodes; no match gives null.
    */
   public static VlessNode findNode(Context ctx, String raw) {
      String key = raw == null ? "" : raw.trim();
      for(VlessNode n : (List<VlessNode>)getNodes(ctx)) {
         if (Objects.equals(n.raw, key)) {
            return n;
         }
      }

      return null;
   }

   public static void storeLatency(RaldarexVpnService ctx, VlessNode node, long rttMs) {
      recordTcpResult(ctx, node, rttMs);
   }

   public static long tcpPing(RaldarexVpnService ctx, String host, int port) {
      return probeTcpLatency(ctx, host, port);
   }

   public static void markAlive(RaldarexVpnService ctx, VlessNode node, long rttMs) {
      recordLatency(ctx, node, rttMs);
   }

   public static void noteSwitch(String uid, RaldarexVpnService ctx, VlessNode node) {
      markActiveNode(uid, ctx, node);
   }

   public static void setPoolTarget(RaldarexVpnService ctx, int poolSize) {
      advanceFailoverIndex(ctx, poolSize);
   }

   public static Pair<VlessNode, Long> fallbackPick(RaldarexVpnService ctx) {
      return probeUdpNode(ctx);
   }

   public static void saveSelection(Context ctx, String raw, String json, String domain, String label) {
      saveRawConfig(ctx, raw, json, domain, label);
   }

   // these three feed VpnTools.buildTunnelJson = Net.buildClientConfig(node, isBypassRu, isTlsFragmentEnabled, getRoutingProfile)
   public static boolean allowLan(Context ctx) {
      // These three names return the routing inputs of Net.buildClientConfig in its argument
      // order, not the values the names suggest.
      return isBypassRu(ctx);
   }

   public static boolean bypassLocal(Context ctx) {
      return isTlsFragmentEnabled(ctx);
   }

   public static String dnsServer(Context ctx) {
      return getRoutingProfile(ctx);
   }

   // the "prefer fastest" switch (TvActivity, SettingToggleListener)
   public static boolean poolEnabled(Context ctx) {
      // Defaults to true when the pref is unset.
      return prefs(ctx).getBoolean("prefer_fastest", true);
   }

   // no pref of its own: the pool is strict (TCP nodes only) when UDP nodes are switched off (proto_udp)
   public static boolean strictPool(Context ctx) {
      // The pool is strict exactly when proto_udp is off.
      return !isProtoUdp(ctx);
   }

   public static String subscriptionUrl(Context ctx) {
      return getSubscriptionUrl(ctx);
   }

   public static long expiresAt(Context ctx) {
      return getExpireAt(ctx);
   }

   public static boolean accessActive(Context ctx) {
      return isAccountEnabled(ctx);
   }

   public static String accessMessage(Context ctx) {
      return getBlockReason(ctx);
   }

   // SubscriptionException's code and detail are strings, so setDeviceLimit (ints) does not fit: kept under sub_error_*
   public static void saveSubscriptionError(Context ctx, boolean failed, String message, String code, String detail) {
      // Message and detail are cut to 240 characters and stored with the time. Clearing removes
      // all four keys and leaves sub_error false.
      SharedPreferences.Editor ed = prefs(ctx).edit().putBoolean("sub_error", failed);
      if (failed) {
         ed.putString("sub_error_message", take(message == null ? "" : message, 240))
            .putString("sub_error_code", code == null ? "" : code)
            .putString("sub_error_detail", take(detail == null ? "" : detail, 240))
            .putLong("sub_error_at", System.currentTimeMillis());
      } else {
         ed.remove("sub_error_message").remove("sub_error_code").remove("sub_error_detail").remove("sub_error_at");
      }

      ed.apply();
   }

   public static String label(Context ctx) {
      return getLabel(ctx);
   }
}
