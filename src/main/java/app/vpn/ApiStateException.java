/*
 * An IllegalStateException whose message is the first argument, carrying a numeric error code and
 * a sub-code as fields.
 */
package app.vpn;

public final class ApiStateException extends IllegalStateException {
    public final int errorCode;
    public final int subCode;

    public ApiStateException(String str, String str2, int i, int i2) {
        super(str);
        this.errorCode = i;
        this.subCode = i2;
    }
}
