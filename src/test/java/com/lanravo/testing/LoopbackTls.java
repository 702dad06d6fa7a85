package com.lanravo.testing;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper for clients that only speak https (they cast to HttpsURLConnection): a self-signed
 * certificate for 127.0.0.1 (src/test/resources/standin/loopback-tls.p12) that the stand-in server
 * serves with (StandInServer.start(LoopbackTls.context())) and that HttpsURLConnection trusts while
 * trust() is in force.
 */
public final class LoopbackTls {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static SSLContext sContext;
    private static SSLSocketFactory sPlatformFactory;

    private LoopbackTls() {
    }

    /** Holds the certificate's key (for the server) and trusts only that certificate (for the client). */
    public static synchronized SSLContext context() throws Exception {
        if (sContext == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = LoopbackTls.class.getResourceAsStream("/standin/loopback-tls.p12")) {
                store.load(in, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            sContext = context;
        }
        return sContext;
    }

    /** HttpsURLConnection trusts the loopback certificate until untrust(). */
    public static synchronized void trust() throws Exception {
        if (sPlatformFactory == null) {
            sPlatformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(context().getSocketFactory());
    }

    public static synchronized void untrust() {
        if (sPlatformFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(sPlatformFactory);
        }
    }
}
