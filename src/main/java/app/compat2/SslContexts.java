/*
 * Builds SSLContext instances from a protocol name and trust managers, optionally adding key
 * material read from a key store file. loadKeyStore opens the file named by a KeyStoreConfig and
 * loads it with the config's password. Its result can feed the second createSslContext, which
 * makes key managers from the store. When no trust managers are passed, that method also gets
 * trust managers from the same store through defaultTrustManagers.
 */
package app.compat2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslContexts
  {
    public static SSLContext createSslContext( String protocol, TrustManager[] managers )
        throws NoSuchAlgorithmException, KeyManagementException
      {
        SSLContext context = SSLContext.getInstance( protocol );
        // Null key managers and a null SecureRandom make the JSSE provider use its defaults; a
        // null managers array likewise falls back to the default trust managers.
        context.init( null, managers, null );
        return context;
      }

    public static SSLContext createSslContext( String protocol,
                                               TrustManager[] trustManagers,
                                               KeyStore keys,
                                               String password )
        throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, UnrecoverableKeyException
      {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        // The same password unlocks the private key entries; a null password throws
        // NullPointerException here before any context is created.
        kmf.init( keys, password.toCharArray() );

        // Without given TrustManagers, trust the certificates of the key store
        TrustManager[] tm = trustManagers == null ? defaultTrustManagers( keys ) : trustManagers;

        SSLContext sslContext = SSLContext.getInstance( protocol );
        sslContext.init( kmf.getKeyManagers(), tm, null );
        return sslContext;
      }

    public static TrustManager[] defaultTrustManagers( KeyStore keys )
        throws NoSuchAlgorithmException, KeyStoreException
      {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        // Initialising with the key store makes the certificates stored in it the trust anchors of
        // the returned managers.
        tmf.init( keys );
        return tmf.getTrustManagers();
      }

    public static KeyStore loadKeyStore( KeyStoreConfig config )
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
      {
        KeyStore keyStore = KeyStore.getInstance( config.getType() );
        File     keyStoreFile = new File( config.getPath() );
        // try-with-resources closes the stream even when load throws, for example on a wrong
        // password or a corrupt file.
        try ( FileInputStream in = new FileInputStream( keyStoreFile ) )
          {
            keyStore.load( in, config.getPassword().toCharArray() );
          }
        return keyStore;
      }

    /**
     * Plain holder for the type, file path and store password of a key store, read by
     * loadKeyStore.
     */
    public static class KeyStoreConfig
      {

        public String path;
        public String password;
        public String type;

        public KeyStoreConfig( String storeType, String storePath, String storePassword, String keyPassword )
          {
            this.type = storeType;
            this.path = storePath;
            this.password = storePassword;
          }

        public String getPath()
          {
            return path;
          }

        public String getPassword()
          {
            return password;
          }

        public String getType()
          {
            return type;
          }
      }

  }
