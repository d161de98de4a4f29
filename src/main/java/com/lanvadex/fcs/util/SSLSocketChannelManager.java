/*
 * Builds one TLS client context from configuration and hands out SSLSocketChannel objects, each
 * over a fresh client-mode SSLEngine from that context. The constructor reads settings into static
 * fields through setFromConfig, then calls initSSLContext. Any exception there is logged and
 * leaves the context null, after which createChannel returns null. getInstance keeps one lazily
 * built manager, and the static settings are shared by every instance.
 */
package com.lanvadex.fcs.util;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSLSocketChannelManager creates and returns SSLSocketChannel objects.
 */
public class SSLSocketChannelManager implements SocketChannelManager {
    private static SSLSocketChannelManager _sslscm = null;

    /**
     * Settings written by setFromConfig and read by initSSLContext; being static, each new
     * instance overwrites them for all.
     */
    private static String _ksType = null;
    private static String _ssProtocol = null;
    private static String _tmAlgorithm = null; // trust manager algorithm
    private static String _ssProvider = null;
    private static String _ksPath = null;
    private static String _ksPassword = null;

    private SSLContext _sslContext = null;

    private Logger _log = null;

    public SSLSocketChannelManager() {
        // Set before setFromConfig, whose catch block logs through it.
        if(_log == null)
            _log = LoggerFactory.getLogger(SSLSocketChannelManager.class);
        try {
            setFromConfig();
            _sslContext = initSSLContext();
        }
        catch (Exception e) {
            _log.error("initialization error", e);
        }
    }

    public static SSLSocketChannelManager getInstance() {
        if (_sslscm == null) {
            _sslscm = new SSLSocketChannelManager();
        }

        return _sslscm;
    }

    public BaseSocketChannel createChannel(Transport t, InetSocketAddress address) throws Exception {
        // A null context means initialization failed in the constructor; callers receive null
        // rather than an exception.
        if (_sslContext == null) {
            return null;
        }

        SSLEngine engine = _sslContext.createSSLEngine();
        // Client mode makes the engine start the handshake as the connecting side.
        engine.setUseClientMode(true);
        return new SSLSocketChannel(engine, t, address);
    }

    /* load the keystore and initialize the ssl context */
    private SSLContext initSSLContext() throws Exception {
        _log.info("initSSLContext...");

        // An empty or missing password leaves the passphrase null, and KeyStore.load is then
        // called with a null password.
        char[] passphrase = null;
        if (_ksPassword != null && _ksPassword.length() > 0) {
            passphrase = _ksPassword.toCharArray();
        }

        // load the configs if we haven't
        if (_ssProtocol == null || _ssProtocol.length() == 0)
            setFromConfig();

        SSLContext sslContext = null;

        // An empty provider name selects the platform's default provider; the same choice repeats
        // for the key store and the trust manager factory below.
        if (_ssProvider != null && _ssProvider.length() > 0) {
            sslContext = SSLContext.getInstance(_ssProtocol, _ssProvider);
        } else
            sslContext = SSLContext.getInstance(_ssProtocol);

        // With a key store path, the store's certificates become the trust anchors. No key
        // managers are passed, so the context presents no client certificate, and a null
        // SecureRandom lets the platform pick one.
        if (_ksPath != null && _ksPath.length() > 0) {
            KeyStore ks = null;
            try {
                if (_ssProvider != null && _ssProvider.length() > 0) {
                    ks = KeyStore.getInstance(_ksType, _ssProvider);
                } else
                    ks = KeyStore.getInstance(_ksType);
            } catch(Exception e) {e.printStackTrace();}
            ks.load(new FileInputStream(_ksPath), passphrase);

            /* debug keystore certificates */
            if(_log.isDebugEnabled()) {
                // At debug level, logs each alias followed by the certificate stored under it.
                Enumeration<String> e = ks.aliases();
                while(e.hasMoreElements()) {
                    String al = e.nextElement().toString();
                    _log.debug("CERTIFICATE: " + al);
                    _log.debug(ks.getCertificate(al).toString());
                }
            }

            TrustManagerFactory tmf = null;
            if (_ssProvider != null && _ssProvider.length() > 0) {
                tmf = TrustManagerFactory.getInstance(_tmAlgorithm, _ssProvider);
            } else
                tmf = TrustManagerFactory.getInstance(_tmAlgorithm);
            tmf.init(ks);

            sslContext.init(null/*KManagers*/, tmf.getTrustManagers(), null/*SR*/);
        } else {
            _log.info("There is no trusted keystore present, switch to trust all server certs.");
            // Initializing with a null KeyStore makes the default trust manager use the JVM's
            // installed trust store, so servers are checked against those certificates.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null/*use installed keystore by default*/);
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        }
        return sslContext;
    }

    private void setFromConfig()
    {
        FCSJProperties props = FCSJProperties.getConfigProps();

        try {
            // With no properties object, the same defaults as the fallback values above are used:
            // JKS, TLS, SunX509, no provider and no key store path.
            if (props != null) {
                _ksType = props.getStringValue(FCSJProperties.PROP_KEYSTORE_TYPE, "JKS" );
                _ssProtocol = props.getStringValue( FCSJProperties.PROP_SSL_PROTOCOL, "TLS" );
                _tmAlgorithm = props.getStringValue( FCSJProperties.PROP_TM_ALGORITHM, "SunX509" );
                _ssProvider = props.getStringValue( FCSJProperties.PROP_SSL_PROVIDER, "" );
                _ksPath = props.getStringValue( FCSJProperties.PROP_KEYSTORE_PATH, "" );
                _ksPassword = props.getStringValue( FCSJProperties.PROP_KEYSTORE_PASSWORD, "password" );
            } else {
                // set defaults
                _ksType = "JKS";
                _ssProtocol = "TLS";
                _tmAlgorithm = "SunX509";
                _ssProvider = "";
                _ksPath = "";
                _ksPassword = "password";
            }
        } catch(Exception e) {
            // A failure while reading leaves the fields already read with their new values and the
            // rest as before.
            _log.error("configuration error", e);
        }
    }
}
