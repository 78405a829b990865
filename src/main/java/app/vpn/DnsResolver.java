/*
 * Resolves a host name to addresses within a bounded wait and never returns null. The key is
 * normalised first; an empty key gives an empty array, and a dotted-quad literal is parsed
 * directly. Otherwise a fresh, non-empty cache entry is reused, and failing that a DnsLookupTask
 * runs on the shared daemon pool. Only non-empty results are cached, so failures and timeouts are
 * retried on the next call.
 */
package app.vpn;

import android.os.SystemClock;

import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import kotlin.ranges.RangesKt;

public abstract class DnsResolver {
    public static final ConcurrentHashMap<String, DnsCacheEntry> cache = new ConcurrentHashMap<>();
    public static final ExecutorService executor = Executors.newCachedThreadPool(new DnsThreadFactory());

    /** The service's name for resolveHost. */
    public static InetAddress[] resolve(long timeoutMs, String host) {
        return resolveHost(timeoutMs, host);
    }

    public static InetAddress[] resolveHost(long timeoutMs, String host) {
        InetAddress[] resolved;
        // The key is normalised by StringsKt.trim and lower-cased in Locale.ROOT, so the cache key does
        // not depend on letter case or the device locale.
        String key = kotlin.text.StringsKt.trim(host).toString().toLowerCase(Locale.ROOT);
        if (kotlin.text.StringsKt.isBlank(key)) {
            return new InetAddress[0];
        }
        Pattern pattern = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");
        // literal IPv4 addresses are parsed directly, without the cache or the executor
        if (pattern.matcher(key).matches()) {
            Object literal;
            try {
                literal = new InetAddress[]{InetAddress.getByName(key)};
            } catch (Throwable th) {
                literal = new kotlin.Result.Failure(th);
            }
            if (literal instanceof kotlin.Result.Failure) {
                literal = null;
            }
            InetAddress[] inetAddressArr = (InetAddress[]) literal;
            return inetAddressArr != null ? inetAddressArr : new InetAddress[0];
        }
        // elapsedRealtime is monotonic, so a wall-clock change cannot make an entry look fresh or
        // stale.
        long now = SystemClock.elapsedRealtime();
        ConcurrentHashMap<String, DnsCacheEntry> entries = cache;
        DnsCacheEntry dnsCacheEntry = entries.get(key);
        // non-empty results are reused for five minutes
        if (dnsCacheEntry != null && now - dnsCacheEntry.atMs < 300000 && dnsCacheEntry.addresses.length != 0) {
            return dnsCacheEntry.addresses;
        }
        // The wait is bounded by RangesKt.coerceIn to between 50 and 5000 ms, so a caller cannot
        // block longer than that here.
        long waitMs = RangesKt.coerceIn(timeoutMs, 50L, 5000L);
        Future future = executor.submit(new DnsLookupTask(key));
        try {
            resolved = (InetAddress[]) future.get(waitMs, TimeUnit.MILLISECONDS);
            if (resolved == null) {
                resolved = new InetAddress[0];
            }
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread. The caller gets an empty array, and
            // nothing is cached.
            future.cancel(true);
            resolved = new InetAddress[0];
        } catch (Exception e) {
            future.cancel(true);
            resolved = new InetAddress[0];
        }
        // Concurrent misses on the same key may each run a lookup; the last put wins.
        if (resolved.length != 0) {
            entries.put(key, new DnsCacheEntry(resolved, SystemClock.elapsedRealtime()));
        }
        return resolved;
    }
}
