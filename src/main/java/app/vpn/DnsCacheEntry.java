/*
 * Pairs a resolved address array with the SystemClock.elapsedRealtime milliseconds at which it was
 * stored. DnsResolver keeps these in its cache keyed by host and treats an entry as fresh for
 * 300000 ms after atMs.
 */
package app.vpn;

import java.net.InetAddress;
import java.util.Arrays;

public final class DnsCacheEntry {
    /**
     * The constructor stores the caller's array reference as given. DnsResolver returns this same
     * array to every cache hit.
     */
    public final InetAddress[] addresses;
    public final long atMs;

    public DnsCacheEntry(InetAddress[] addresses, long atMs) {
        this.addresses = addresses;
        this.atMs = atMs;
    }

    /**
     * Two entries are equal when Intrinsics.areEqual accepts their address arrays and their timestamps match
     * exactly.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DnsCacheEntry)) {
            return false;
        }
        DnsCacheEntry dnsCacheEntry = (DnsCacheEntry) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.addresses, dnsCacheEntry.addresses)) {
            return false;
        }
        return this.atMs == dnsCacheEntry.atMs;
    }

    /**
     * Computed as 31 times the content hash of the array plus the hash of atMs, so arrays with the
     * same addresses hash alike.
     */
    public final int hashCode() {
        return Long.hashCode(this.atMs) + (Arrays.hashCode(this.addresses) * 31);
    }

    /**
     * Arrays.toString prints each address rather than the array's identity.
     */
    public final String toString() {
        InetAddress[] inetAddressArr = this.addresses;
        long j = this.atMs;
        StringBuilder sb = new StringBuilder("Entry(addresses=");
        sb.append(Arrays.toString(inetAddressArr));
        sb.append(", atMs=");
        sb.append(j);
        sb.append(')');
        return sb.toString();
    }
}
