/*
 * Creates daemon threads with one fixed name for DnsResolver's pool, so unfinished lookups never
 * keep the process from exiting.
 */
package app.vpn;

import java.util.concurrent.ThreadFactory;

public final class DnsThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "corvan-dns");
        thread.setDaemon(true);
        return thread;
    }
}
