/*
 * Sets up an HttpURLConnection for one control API call and returns the JSON reply. The mode picks
 * the request kind. Mode 0 posts the JSON payload with a User-Agent built from the app's version
 * name. Mode 1 hands the connection to VpnHelper.postJson and always disconnects afterwards. Any
 * other mode, which the token constructor sets, sends a bearer-authorised GET that fails unless
 * the status is 2xx. Replies go through ConfigLoader.readJson, which stores the status under
 * _http, and checked exceptions leave d unwrapped through sneakyThrow.
 */
package app.vpn;

import android.content.Context;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Prepares and performs a control API request on a connection, selected by mode. */
public final class ConfigRequest implements kotlin.jvm.functions.Function1<Object, Object> {
    /**
     * The mode decides how payload is cast: as a JSONObject for 0 and 1, and as the token String
     * for every other value.
     */
    public final int mode; // 0=post JSON body, 1=post via VpnHelper, 2=get config with bearer token
    public final Object payload;
    /**
     * May be null. In modes 0 and 2 the User-Agent then uses the fixed version string, because no
     * version name can be read.
     */
    public final Context context;

    /**
     * Token constructor; it always selects the bearer GET branch.
     */
    public ConfigRequest(Context context, String token) {
        this.mode = 2;
        this.payload = token;
        this.context = context;
    }

    @Override
    public final Object invoke(Object p) {
        try {
            switch (mode) {
                case 0:
                    {
                        JSONObject body = (JSONObject) payload;
                        HttpURLConnection c = (HttpURLConnection) p;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(c, "conn");
                        c.setRequestMethod("POST");
                        // setDoOutput must come before getOutputStream, or the body cannot be
                        // written.
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        c.setRequestProperty("Accept", "application/json");
                        Context cx = this.context;
                        String v;
                        if (cx != null) {
                            Object result;
                            try {
                                // A missing package or any other lookup failure is caught here. An
                                // unreadable version therefore only changes the User-Agent and
                                // never aborts the request.
                                result = cx.getPackageManager().getPackageInfo(cx.getPackageName(), 0).versionName;
                            } catch (Throwable t) {
                                result = new kotlin.Result.Failure(t);
                            }
                            v = (String) (result instanceof kotlin.Result.Failure ? null : result);
                        } else {
                            v = null;
                        }
                        if (v == null) v = "";
                        String name = "1.10.51";
                        c.setRequestProperty("User-Agent", "RALDAREX-VPN/".concat(kotlin.text.StringsKt.isBlank(v) ? name : v));
                        Throwable x = null;
                        Writer w = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
                        try {
                            w.write(body.toString());
                        } catch (Throwable t) {
                            x = t;
                            // The throwable is recorded before it is rethrown, so CloseableKt.closeFinally in the
                            // finally block receives it together with the writer.
                            throw t;
                        } finally {
                            kotlin.io.CloseableKt.closeFinally(w, x);
                        }
                        // The finally block has already run by this point, so the body is fully
                        // written and the writer handed off before readJson asks for the response
                        // code.
                        return ConfigLoader.readJson(c);
                    }
                case 1:
                    {
                        Context $ctx = this.context;
                        JSONObject $body = (JSONObject) payload;
                        HttpURLConnection conn = (HttpURLConnection) p;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(conn, "conn");
                        try {
                            return SubscriptionManager.postJson($ctx, $body, conn, false);
                        } finally {
                            // disconnect runs whether postJson returns or throws. Only this mode
                            // releases the connection itself.
                            conn.disconnect();
                        }
                    }
                default:
                    {
                        HttpURLConnection conn = (HttpURLConnection) p;
                        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(conn, "conn");
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setRequestProperty("Authorization", "Bearer ".concat((String) payload));
                        String ver = null;
                        Context n = this.context;
                        Object m = null;
                        if (n != null) {
                            Object result;
                            try {
                                result = n.getPackageManager().getPackageInfo(n.getPackageName(), 0).versionName;
                            } catch (Throwable t) {
                                result = new kotlin.Result.Failure(t);
                            }
                            if (!(result instanceof kotlin.Result.Failure)) {
                                m = result;
                            }
                            ver = (String) m;
                            m = ver;
                        }
                        // m tracks ver. When the context is null or the lookup failed, both become
                        // the empty string before the fallback check.
                        if (m == null) { ver = ""; m = ver; }
                        if (kotlin.text.StringsKt.isBlank(ver)) { ver = "1.10.51"; m = ver; }
                        conn.setRequestProperty("User-Agent", "RALDAREX-VPN/".concat(ver));
                        // readJson does not throw for a non-2xx status; it records the code under
                        // _http, which is checked next.
                        JSONObject j = ConfigLoader.readJson(conn);
                        int code = j.optInt("_http", 0);
                        // Example: a 403 reply of {"error":"denied"} leads to the exception
                        // message config HTTP 403: denied.
                        if (200 <= code && code < 300) return j;
                        String err = j.optString("error");
                        if (kotlin.text.StringsKt.isBlank(err)) {
                            String s = j.toString();
                            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
                            // With no error text, the reply's own JSON text, passed through
                            // StringsKt.take with 120, is used as the detail.
                            err = kotlin.text.StringsKt.take(s, 120);
                        }
                        String msg = "config HTTP " + code + ": " + err;
                        throw new IllegalArgumentException(msg.toString());
                    }
            }
        } catch (Throwable t) {
            // Every throwable, including IOException and JSONException, propagates unchanged
            // instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Body constructor used for modes 0 and 1; the context may be null.
     */
    public ConfigRequest(Context context, JSONObject body, int mode) {
        this.mode = mode;
        this.context = context;
        this.payload = body;
    }

    /** Rethrows the given throwable unchanged, including checked exceptions. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // declared return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
