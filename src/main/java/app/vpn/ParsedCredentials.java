/*
 * Immutable pair of a key's public identifier and its secret, produced by
 * ConfigLoader.parseAccessKey; equality and hashing cover both fields.
 */
package app.vpn;

/**
 * Both fields must be non-null, because hashCode calls hashCode on each directly. parseAccessKey
 * keeps to this by turning a missing secret into "" before its length check.
 */
public final class ParsedCredentials {
    public final String publicId;
    public final String secret;

    public ParsedCredentials(String publicId, String secret) {
        this.publicId = publicId;
        this.secret = secret;
    }

    @Override
    public final boolean equals(Object p) {
        if (this == p) return true;
        if (!(p instanceof ParsedCredentials))
            return false;
        ParsedCredentials v = (ParsedCredentials) p;
        String s0 = v.publicId;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.publicId, s0))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(secret, v.secret))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the hashes as 31 × hash(publicId) + hash(secret), in line with equals, so equal
        // pairs hash alike.
        int h = publicId.hashCode();
        h *= 31;
        h += secret.hashCode();
        return h;
    }

    @Override
    public final String toString() {
        return "Parsed(publicId=" + publicId + ", secret=" + secret + ")";
    }
}
