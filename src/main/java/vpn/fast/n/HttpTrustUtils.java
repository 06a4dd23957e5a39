/*
 * Builds a TLS socket factory whose certificate checks, like its host name checks, are passed on
 * to the platform defaults. createSSLSocketFactory puts PlatformTrustManager into a new TLS
 * SSLContext. That manager looks up the system X509 trust manager on each client or server check
 * and forwards the chain to it, so a chain the system rejects throws here too.
 * PlatformHostnameVerifier likewise forwards to HttpsURLConnection's default verifier.
 */
package vpn.fast.n;

import android.annotation.SuppressLint;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * app request security
 *
 */
public abstract class HttpTrustUtils {

    @SuppressLint("TrulyRandom")
    public static SSLSocketFactory createSSLSocketFactory() {
        SSLContext sc;
        // Stays null when getInstance or init throws, because the exception is discarded; callers
        // then get null rather than an error.
        SSLSocketFactory ssf = null;
        try {
            sc = SSLContext.getInstance("TLS");
            // A null key-manager array means no client certificate is offered.
            sc.init(null, new TrustManager[]{new PlatformTrustManager()}, new SecureRandom());
            ssf = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssf;
    }

    public static class PlatformHostnameVerifier implements HostnameVerifier {

        @SuppressLint("BadHostnameVerifier")
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    public static class PlatformTrustManager implements X509TrustManager {
        @SuppressLint("TrustAllX509TrustManager")
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        @SuppressLint("TrustAllX509TrustManager")
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Always returns an empty array, whatever the system store holds; the check methods
            // above do not use this value.
            return new X509Certificate[0];
        }

        // Platform trust manager backed by the system certificate store
        private static X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory load the platform's default certificate store.
                // A new factory is built on every call, so each check repeats this lookup.
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Wrapping keeps CertificateException, the type the check methods declare, as the
                // only failure they throw.
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }

    }
}
