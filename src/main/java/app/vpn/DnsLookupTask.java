/*
 * A Callable that resolves one host to all of its addresses with InetAddress.getAllByName. Any
 * thrown failure becomes an empty array, so call never throws and never returns null. DnsResolver
 * runs it on its pool under a timeout.
 */
package app.vpn;

import java.net.InetAddress;
import java.util.concurrent.Callable;

public final class DnsLookupTask implements Callable {
    public final String host;

    public DnsLookupTask(String host) {
        this.host = host;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        Object result;
        try {
            result = InetAddress.getAllByName(this.host);
        } catch (Throwable th) {
            result = new kotlin.Result.Failure(th);
        }
        // A failure from the lookup ends up here and is replaced by an empty array.
        if (result instanceof kotlin.Result.Failure) {
            result = new InetAddress[0];
        }
        return (InetAddress[]) result;
    }
}
