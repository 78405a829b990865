/*
 * Holds the final fields of an update description: version identifiers, download url, origin and
 * mirror list, the expected SHA-256 and two integer settings. equals, hashCode and toString all
 * cover all eight fields, so instances built from the same data compare equal and hash alike.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class RemoteVersion {
    public final int versionCode;
    public final String versionName;
    public final String url;
    public final String origin;
    public final List mirrors;
    public final String sha256;
    public final int otaRolloutPct;
    public final int otaForceCode;

    public RemoteVersion(int versionCode, String versionName, String url, String origin, List mirrors, String sha256, int otaRolloutPct, int otaForceCode) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.url = url;
        this.origin = origin;
        this.mirrors = mirrors;
        this.sha256 = sha256;
        this.otaRolloutPct = otaRolloutPct;
        this.otaForceCode = otaForceCode;
    }

    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof RemoteVersion)) {
            return false;
        }
        if(this.versionCode != ((RemoteVersion)other).versionCode) {
            return false;
        }
        if(!Intrinsics.areEqual(this.versionName, ((RemoteVersion)other).versionName)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.url, ((RemoteVersion)other).url)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.origin, ((RemoteVersion)other).origin)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.mirrors, ((RemoteVersion)other).mirrors)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.sha256, ((RemoteVersion)other).sha256)) {
            return false;
        }
        if(this.otaRolloutPct != ((RemoteVersion)other).otaRolloutPct) {
            return false;
        }
        return this.otaForceCode == ((RemoteVersion)other).otaForceCode;
    }

    @Override
    public final int hashCode() {
        // Folds versionCode through otaForceCode, multiplying by 0x1F (31) at each step, so the
        // result depends on field order; mirrors.hashCode() is called directly, so mirrors must be
        // non-null here.
        return Integer.hashCode(this.otaForceCode) + (Integer.hashCode(this.otaRolloutPct) + StringUtils.combineHash(this.sha256, (this.mirrors.hashCode() + StringUtils.combineHash(this.origin, StringUtils.combineHash(this.url, StringUtils.combineHash(this.versionName, Integer.hashCode(this.versionCode) * 0x1F, 0x1F), 0x1F), 0x1F)) * 0x1F, 0x1F)) * 0x1F;
    }

    @Override
    public final String toString() {
        // The output includes the digest and every mirror URL.
        return "RemoteVersion(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", url=" + this.url + ", origin=" + this.origin + ", mirrors=" + this.mirrors + ", sha256=" + this.sha256 + ", otaRolloutPct=" + this.otaRolloutPct + ", otaForceCode=" + this.otaForceCode + ")";
    }

    /** The data-class hash step: (acc + hash of s, 0 for null) times the multiplier. */
    private static final class StringUtils {
        static int combineHash(String s, int acc, int multiplier) {
            return (acc + (s == null ? 0 : s.hashCode())) * multiplier;
        }
    }
}
