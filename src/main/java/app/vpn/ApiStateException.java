/*
 * An IllegalStateException whose message is the first argument, carrying a numeric error code and
 * a sub-code as fields.
 */
package app.vpn;

public final class ApiStateException extends IllegalStateException {
    public final int errorCode;
    public final int subCode;

    public ApiStateException(String message, String str2, int errorCode, int subCode) {
        super(message);
        this.errorCode = errorCode;
        this.subCode = subCode;
    }
}
