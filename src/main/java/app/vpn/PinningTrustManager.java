/*
 * Checks server certificate chains against a fixed set of public-key pins. checkServerTrusted
 * hashes the leaf certificate's key into a "sha256/..." string and runs the platform chain check,
 * which is host-aware through the extensions when a host is known. It accepts the chain only when
 * that string is in TlsPinning.pins. The platform result only decides which error is thrown on a
 * miss. Client checks and accepted issuers go straight to the wrapped trust manager.
 */
package app.vpn;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class PinningTrustManager implements X509TrustManager {
    public final X509TrustManagerExtensions extensions;
    public final String pinnedHost;
    public final X509TrustManager trustManager;

    public PinningTrustManager(X509TrustManager trustManager, X509TrustManagerExtensions extensions, String pinnedHost) {
        this.trustManager = trustManager;
        this.extensions = extensions;
        this.pinnedHost = pinnedHost;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        this.trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only the leaf certificate at index 0 is pinned; an empty chain gives null and is
        // rejected before any hashing.
        X509Certificate certificate = ((chain.length) == 0) ? null : chain[0];
        if (certificate == null) {
            throw new CertificateException("Пустая цепочка сертификата");
        }
        byte[] digest;
        try {
            // The digest covers the encoded public key, not the whole certificate, so a reissued
            // certificate with the same key still yields the same pin.
            digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            // rethrown as is, the interface only declares CertificateException
            throw sneakyThrow(e);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("sha256/");
        // NO_WRAP keeps the Base64 text on one line without a trailing newline, so the built
        // string can equal a set entry exactly.
        StringBuilder encodeToString = sb.append(Base64.encodeToString(digest, Base64.NO_WRAP));
        String pin = encodeToString.toString();
        boolean pinMatches = TlsPinning.pins.contains(pin);
        try {
            // With null extensions or a blank pinnedHost, the two-argument check runs without host
            // information.
            if (this.extensions != null && !kotlin.text.StringsKt.isBlank(this.pinnedHost)) {
                this.extensions.checkServerTrusted(chain, authType, this.pinnedHost);
            } else {
                this.trustManager.checkServerTrusted(chain, authType);
            }
            // Platform check passed: the pin alone decides. A miss drops through to the mismatch
            // exception below.
            if (pinMatches) {
                return;
            }
        } catch (Exception e) {
            // a matching pin is accepted even when the platform chain check fails
            if (pinMatches) {
                return;
            }
            // A null or blank platform message is replaced by a fixed trust-anchor text; the
            // original exception is kept as the cause.
            String message = e.getMessage();
            if (message != null) {
                if (kotlin.text.StringsKt.isBlank(message)) {
                    message = null;
                }
                if (message == null) {
                    message = "Trust anchor for certification path not found";
                }
            } else {
                message = "Trust anchor for certification path not found";
            }
            throw new CertificateException(message, e);
        }
        // Reached only when the platform check passed but the pin was not in the set.
        StringBuilder append = new StringBuilder().append("TLS pin mismatch для ");
        String arg0 = append.append(this.pinnedHost).toString();
        throw new CertificateException(arg0);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] x509Certificates = this.trustManager.getAcceptedIssuers();
        return x509Certificates;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
