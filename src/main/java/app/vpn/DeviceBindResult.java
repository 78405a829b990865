/*
 * Holds the immutable outcome of a device-binding request: the success flag, error message, code,
 * IP limit and devices-used count. Equality and hashing are by value over all five fields.
 * isDeviceLimitError recognises a limit rejection from either the code or the message text.
 */
package app.vpn;


public final class DeviceBindResult {
    public final String code;
    public final int devicesUsed;
    public final String error;
    public final int ipLimit;
    public final boolean ok;

    public DeviceBindResult(boolean ok, String error, String code, int ipLimit, int devicesUsed) {
        this.ok = ok;
        this.error = error;
        this.code = code;
        this.ipLimit = ipLimit;
        this.devicesUsed = devicesUsed;
    }

    /**
     * This constructor always builds a failure, with ipLimit 0 and devicesUsed -1. Bit 4 of
     * defaultsMask blanks the code: 4 gives code "" whatever code is, and 0 keeps code.
     */
    public DeviceBindResult(String error, String code, int defaultsMask) {
        this(false, error, (defaultsMask & 4) != 0 ? "" : code, 0, -1);
    }

    /**
     * Returns true only when ok is false and either the code passes Intrinsics.areEqual against
     * "device_limit" or the error passes StringsKt.contains with one of two message phrases. A successful
     * result is never a limit error.
     */
    public final boolean isDeviceLimitError() {
        if (!this.ok) {
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.code, "device_limit")) {
                if (!kotlin.text.StringsKt.contains(this.error, "Лимит устройств", true) && !kotlin.text.StringsKt.contains(this.error, "лимит устройств", true)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * All five fields must match. The two strings are compared through Intrinsics.areEqual, and the flag and
     * the ints are compared directly.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DeviceBindResult)) {
            return false;
        }
        DeviceBindResult deviceBindResult = (DeviceBindResult) obj;
        if (this.ok != deviceBindResult.ok) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.error, deviceBindResult.error)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.code, deviceBindResult.code)) {
            return false;
        }
        if (this.ipLimit != deviceBindResult.ipLimit) {
            return false;
        }
        return this.devicesUsed == deviceBindResult.devicesUsed;
    }

    /**
     * Folds ok, error, code, ipLimit and devicesUsed in that order with multiplier 31, using the
     * same fields equals checks, so equal results hash alike.
     */
    public final int hashCode() {
        return Integer.hashCode(this.devicesUsed) + ((Integer.hashCode(this.ipLimit) + StringUtils.accumulateHash(this.code, StringUtils.accumulateHash(this.error, Boolean.hashCode(this.ok) * 31, 31), 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("DeviceBindResult(ok=");
        sb.append(this.ok);
        sb.append(", error=");
        sb.append(this.error);
        sb.append(", code=");
        sb.append(this.code);
        sb.append(", ipLimit=");
        sb.append(this.ipLimit);
        sb.append(", devicesUsed=");
        sb.append(this.devicesUsed);
        sb.append(')');
        return sb.toString();
    }

    /** The outlined data-class hash step: (h + s.hashCode()) * m. */
    private static final class StringUtils {
        static int combineHash(String s, int h, int m) {
            return (h + s.hashCode()) * m;
        }

        static int accumulateHash(String s, int h, int m) {
            return combineHash(s, h, m);
        }
    }
}
