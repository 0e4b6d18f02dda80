package fi.dallatra.ape;

import android.content.Context;

import fi.dallatra.ape.comm.SSLSocketFactoryEx;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManagerFactory;

/**
 * Trust material for the TMCP connection. The app ships no certificate of its own, so the server
 * is checked against the platform's default trust store.
 */
public class ApeCommCertificates {

    private final TrustManagerFactory trustManagerFactory;

    public ApeCommCertificates(Context context) throws NoSuchAlgorithmException, KeyStoreException {
        trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
    }

    public SSLSocketFactoryEx getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        return new SSLSocketFactoryEx(trustManagerFactory.getTrustManagers());
    }
}
