/*
 * Installs certificate pinning on a single HTTPS connection. applyPinning takes the first
 * X509TrustManager from the platform's default TrustManagerFactory and wraps it in
 * X509TrustManagerExtensions when that can be built. It places both, with the given host, in a
 * PinningTrustManager. That manager initialises a fresh TLS SSLContext, whose socket factory
 * replaces the connection's own. The pins set holds the accepted pin strings that
 * PinningTrustManager compares against.
 */
package app.vpn;

import android.net.http.X509TrustManagerExtensions;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class TlsPinning {
    public static final Set hosts = kotlin.collections.SetsKt.setOf(new String[]{"provider.example", "www.provider.example"});
    /**
     * Each entry has the form "sha256/" plus one-line Base64, the same form PinningTrustManager
     * builds; only membership is tested.
     */
    public static final Set pins = kotlin.collections.SetsKt.setOf(new String[]{"sha256/4si38pAMWqPIX/fdwApybO0FeHs7bP+ygZMQlWUznUY=", "sha256/fEkF3Fh+frJ/hGmGXyT7vONdmELoRrGPu/Dx/L/852o=", "sha256/EX/9vjqpbnRprRAW3vheGdTdP7Koeg98pMAhWrqiNMY=", "sha256/VnjR1tO4mzrnx2T5YWNtuXL8QU0wUxqpeFLROVEqwe8=", "sha256/gEm3fJp00qJotcZTnw72M8y8gl7uQ6cgmKW/duTGwEc=", "sha256/Y4IXG8Fr0usWRIkGqnw30wN1W7aRBNVbnhizvQ2tlXI="});

    // Leaves the connection untouched when no platform X509TrustManager is available.
    public static void applyPinning(HttpsURLConnection conn, String host) throws KeyManagementException, NoSuchAlgorithmException {
        Object managerResult;
        try {
            String algo = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algo);
            // A null KeyStore makes the factory use the system's default trust anchors.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            ArrayList destination = new ArrayList();
            for (TrustManager candidate : trustManagers) {
                if (candidate instanceof X509TrustManager) {
                    destination.add(candidate);
                }
            }
            // The first X509 manager wins; an empty list yields null, and the method then returns
            // without changes.
            managerResult = (X509TrustManager) kotlin.collections.CollectionsKt.firstOrNull((java.util.List) destination);
        } catch (Throwable th) {
            // Any failure while building the factory is treated like having no manager, so the
            // connection keeps its default TLS setup.
            managerResult = new kotlin.Result.Failure(th);
        }
        X509TrustManager trustManager = (X509TrustManager) (managerResult instanceof kotlin.Result.Failure ? null : managerResult);
        if (trustManager == null) {
            return;
        }
        Object extensionsResult;
        try {
            extensionsResult = new X509TrustManagerExtensions(trustManager);
        } catch (Throwable th2) {
            extensionsResult = new kotlin.Result.Failure(th2);
        }
        // If the extensions cannot be built they stay null, and PinningTrustManager falls back to
        // the check without a host.
        X509TrustManagerExtensions extensions = (X509TrustManagerExtensions) (extensionsResult instanceof kotlin.Result.Failure ? null : extensionsResult);
        PinningTrustManager pinningTrustManager = new PinningTrustManager(trustManager, extensions, host);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] pinningManagers = new TrustManager[1];
        pinningManagers[0] = pinningTrustManager;
        // Null key managers mean no client certificate is offered; the null random source leaves
        // the default in use.
        sslContext.init(null, pinningManagers, null);
        // Only this connection's socket factory changes; the process-wide default is left alone.
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
    }
}
