/*
 * Carries out one HTTP exchange on a connection passed to d, with the branch fixed by variant at
 * construction. Every branch casts the argument to HttpURLConnection and disconnects it on both
 * success and failure, so the caller gives up the connection by passing it in. Branches 1, 2 and
 * the default first read the installed package's versionName to build the User-Agent header, then
 * read the response body as a string. Any throwable, checked or not, escapes d unwrapped through
 * rethrow.
 */
package app.vpn;

import android.content.Context;

import net.Net;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

/**
 * Works on an open connection; {@code variant} selects what is done: 0 hands it to {@link VpnHelper},
 * 1 reads the update server's answer, 2 posts an empty JSON object, anything else sends a GET.
 */
public final class ConnectionTask implements Function1<Object, Object> {
    /**
     * Read again on every call to d and never changed after construction, so one instance always
     * takes the same branch.
     */
    public final int variant;
    /**
     * Branches 2 and the default test this for null and skip the version lookup. In branch 1 a
     * null context fails inside the lookup's catch, so it also ends in the fallback version.
     */
    public final Context context;

    public ConnectionTask(Context context, int variant) {
        this.variant = variant;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj) {
        // This outer try exists so that checked exceptions such as those from getResponseCode or
        // stream I/O can leave d, which declares none.
        try {
            switch (this.variant) {
                case 0: {
                    HttpURLConnection conn = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(conn, "conn");
                    Context context = this.context;
                    try {
                        // The finally block releases the connection whether readResponse returns
                        // or throws.
                        return SubscriptionManager.getJsonGet(context, conn, false);
                    } finally {
                        conn.disconnect();
                    }
                }
                case 1: {
                    HttpURLConnection conn2 = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(conn2, "connection");
                    String text;
                    try {
                        // Redirects must be enabled before getResponseCode at 137, because that
                        // call sends the request.
                        conn2.setInstanceFollowRedirects(true);
                        Context context2 = this.context;
                        Object versionName;
                        try {
                            versionName = context2.getPackageManager().getPackageInfo(context2.getPackageName(), 0).versionName;
                        } catch (Throwable failure) {
                            // A failed package lookup is caught and wrapped in Result.Failure instead of
                            // propagating, so the update request still goes out.
                            versionName = new kotlin.Result.Failure(failure);
                        }
                        // The wrapper is mapped to null, so a failed lookup and a missing
                        // versionName both end up as an empty string on the next lines.
                        String resolvedVersion = (String) (versionName instanceof kotlin.Result.Failure ? null : versionName);
                        if (resolvedVersion == null) {
                            resolvedVersion = "";
                        }
                        // StringsKt.isBlank decides whether the resolved version is replaced by "1.10.51". The
                        // resulting application token is then combined with the updater prefix
                        // through StringsKt.removePrefix.
                        conn2.setRequestProperty("User-Agent", "RALDAREX-VPN-Updater/" + kotlin.text.StringsKt.removePrefix("RALDAREX-VPN/" + (kotlin.text.StringsKt.isBlank(resolvedVersion) ? "1.10.51" : resolvedVersion), "RALDAREX-VPN/"));
                        conn2.setRequestProperty("Accept", "application/json,text/plain,*/*");
                        int code = conn2.getResponseCode();
                        // Only 2xx codes pass. For example, 304 or 404 throws
                        // IllegalArgumentException, and its message carries the numeric code.
                        if (200 > code || code >= 300) {
                            throw new IllegalArgumentException("Сервер обновлений ответил " + code);
                        }
                        InputStream inputStream = conn2.getInputStream();
                        Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                        Charset charset = kotlin.text.Charsets.UTF_8;
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
                        // The reader uses an 8192-character buffer over charset UTF-8. It is
                        // handed to CloseableKt.closeFinally on both paths: with the read error before that error
                        // is rethrown, or with null after a successful read.
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        try {
                            text = kotlin.io.TextStreamsKt.readText(bufferedReader);
                        } catch (Throwable readError) {
                            kotlin.io.CloseableKt.closeFinally(bufferedReader, readError);
                            throw readError;
                        }
                        kotlin.io.CloseableKt.closeFinally(bufferedReader, null);
                    } catch (Throwable error) {
                        conn2.disconnect();
                        throw error;
                    }
                    conn2.disconnect();
                    return text;
                }
                case 2: {
                    HttpURLConnection conn3 = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(conn3, "conn");
                    String body;
                    try {
                        // The method, output flag and headers must all be set before
                        // getOutputStream at 184. After the connection is made, HttpURLConnection
                        // no longer accepts these changes.
                        conn3.setRequestMethod("POST");
                        conn3.setDoOutput(true);
                        conn3.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        conn3.setRequestProperty("Accept", "application/json");
                        Context context3 = this.context;
                        String resolvedVersion = null;
                        if (context3 != null) {
                            Object versionName;
                            try {
                                versionName = context3.getPackageManager().getPackageInfo(context3.getPackageName(), 0).versionName;
                            } catch (Throwable failure) {
                                versionName = new kotlin.Result.Failure(failure);
                            }
                            resolvedVersion = (String) (versionName instanceof kotlin.Result.Failure ? null : versionName);
                        }
                        if (resolvedVersion == null) {
                            resolvedVersion = "";
                        }
                        conn3.setRequestProperty("User-Agent", "RALDAREX-VPN/" + (kotlin.text.StringsKt.isBlank(resolvedVersion) ? "1.10.51" : resolvedVersion));
                        OutputStream output = conn3.getOutputStream();
                        try {
                            // The request body is always the literal two-character JSON object,
                            // encoded with charset UTF-8.
                            byte[] bytes = "{}".getBytes(kotlin.text.Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            output.write(bytes);
                        } catch (Throwable writeError) {
                            kotlin.io.CloseableKt.closeFinally(output, writeError);
                            throw writeError;
                        }
                        kotlin.io.CloseableKt.closeFinally(output, null);
                        // The response is read only after the output stream has been passed to
                        // CloseableKt.closeFinally, so the request body is finished before the reply is awaited.
                        body = Net.readBody(conn3);
                    } catch (Throwable error) {
                        // Errors from disconnect are swallowed so that the original failure is the
                        // one rethrown.
                        try {
                            conn3.disconnect();
                        } catch (Throwable ignored) {
                        }
                        throw error;
                    }
                    // A failing disconnect on the success path is also ignored, so the body that
                    // was already read is still returned.
                    try {
                        conn3.disconnect();
                    } catch (Throwable ignored) {
                    }
                    return body;
                }
                default: {
                    HttpURLConnection conn4 = (HttpURLConnection) obj;
                    Intrinsics.checkNotNullParameter(conn4, "conn");
                    String body;
                    try {
                        conn4.setRequestMethod("GET");
                        conn4.setRequestProperty("Accept", "application/json");
                        Context context4 = this.context;
                        String resolvedVersion = null;
                        if (context4 != null) {
                            Object versionName;
                            try {
                                versionName = context4.getPackageManager().getPackageInfo(context4.getPackageName(), 0).versionName;
                            } catch (Throwable failure) {
                                versionName = new kotlin.Result.Failure(failure);
                            }
                            resolvedVersion = (String) (versionName instanceof kotlin.Result.Failure ? null : versionName);
                        }
                        if (resolvedVersion == null) {
                            resolvedVersion = "";
                        }
                        // Same fallback as the other branches, assigned here before the header is
                        // built. The User-Agent therefore always ends in either the installed
                        // version or "1.10.51".
                        if (kotlin.text.StringsKt.isBlank(resolvedVersion)) {
                            resolvedVersion = "1.10.51";
                        }
                        conn4.setRequestProperty("User-Agent", "RALDAREX-VPN/" + resolvedVersion);
                        body = Net.readBody(conn4);
                    } catch (Throwable error) {
                        try {
                            conn4.disconnect();
                        } catch (Throwable ignored) {
                        }
                        throw error;
                    }
                    try {
                        conn4.disconnect();
                    } catch (Throwable ignored) {
                    }
                    return body;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow never returns normally. This throw only ends the path and never runs.
            throw rethrow(undeclared);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic casts are unchecked at run time, so this cast cannot fail. The original
        // throwable propagates with its own type and is not wrapped.
        throw (T) thrown;
    }
}
