/*
 * Acts as a Kotlin one-argument function that reads one HTTP response. invoke casts its argument
 * to an HttpURLConnection and passes it, with the stored context, endpoint and host name and a
 * false flag, to SubscriptionLinks.readResponse. It then disconnects in a finally block, so the
 * connection is closed even when reading throws.
 */
package app.vpn;

import android.content.Context;

import java.net.HttpURLConnection;

import config.SubscriptionLinks;

public final class ConnectionCheck implements kotlin.jvm.functions.Function1<Object, Object> {
    public final Context context;
    public final String endpoint;
    public final String hostName;

    public ConnectionCheck(Context context, String endpoint, String hostName) {
        this.context = context;
        this.endpoint = endpoint;
        this.hostName = hostName;
    }

    @Override
    public final Object invoke(Object obj) {
        HttpURLConnection httpUrlConn = (HttpURLConnection) obj;
        try {
            return SubscriptionLinks.readResponse(this.context, this.endpoint, this.hostName, httpUrlConn, false);
        } finally {
            try {
                httpUrlConn.disconnect();
            } catch (Throwable th) {
                // closing failures are ignored
            }
        }
    }
}
