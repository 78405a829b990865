/*
 * An immutable value holding a pairing code and its expiry, with equality and hashing over both
 * fields. The constructor takes expires before code. hashCode calls code.hashCode, so it needs a
 * non-null code, while equals uses Objects.equals and accepts null.
 */
package app.vpn;

import java.util.Objects;

public final class StartCode {
    public final String code;
    public final long expires;

    public StartCode(long expires, String code) {
        this.code = code;
        this.expires = expires;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StartCode)) {
            return false;
        }
        StartCode other = (StartCode) o;
        if (!Objects.equals(this.code, other.code)) {
            return false;
        }
        return expires == other.expires;
    }

    @Override
    public final int hashCode() {
        int result = code.hashCode() * 31;
        return Long.hashCode(expires) + result;
    }

    @Override
    public final String toString() {
        return "Start(code=" + code + ", expires=" + expires + ")";
    }
}
