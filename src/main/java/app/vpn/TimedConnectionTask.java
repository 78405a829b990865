/*
 * Runs one HTTP exchange as a Callable: it opens url on the given Network through
 * Net.openConnection, applies both timeouts, hands the connection to block and returns
 * block's result.
 */
package app.vpn;

import android.net.Network;

import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import net.Net;

public final class TimedConnectionTask implements Callable {
    public final String url;
    public final Network network;
    public final int connectTimeoutMs;
    public final int readTimeoutMs;
    public final kotlin.jvm.functions.Function1 block;

    public TimedConnectionTask(String url, Network network, int connectTimeoutMs, int readTimeoutMs, kotlin.jvm.functions.Function1 block) {
        this.url = url;
        this.network = network;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.block = block;
    }

    @Override
    public final Object call() {
        HttpURLConnection conn = Net.openConnection(url, network);
        // disconnect runs in finally whether block returns or throws. Its own failure is
        // swallowed, so the caller sees block's result or exception.
        try {
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            // The timeouts are set before block runs so they cover the connect and reads it
            // triggers. HttpURLConnection rejects negative values and treats 0 as no limit.
            return block.invoke(conn);
        } finally { try { conn.disconnect(); } catch (Throwable ignored) {} }
    }
}
