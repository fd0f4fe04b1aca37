/*
 * Holds this device's TLS identity: an EC P-256 key pair generated once in the Android keystore
 * under a fixed alias, its self-signed certificate, and the SHA-256 fingerprint of that
 * certificate, which serves as a pin. get() creates or loads the key and caches one instance for
 * the process. tls() builds an SSLContext that presents this certificate through the key-manager
 * methods below. It accepts a peer only if the peer sends a single EC certificate that is
 * currently valid and, when a pin is given, whose fingerprint matches that pin.
 */
package com.calrivel.lan;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

final class DeviceIdentity implements javax.net.ssl.X509KeyManager {
  /**
   * Invite relies on this length to lay out the pin inside an invite code.
   */
  static final int PIN_BYTES = 32; // SHA-256

  private static final String ALIAS = "desk-note-tls-identity";
  private static DeviceIdentity cached;
  private final KeyStore.PrivateKeyEntry entry;
  private final X509Certificate certificate;
  /**
   * SHA-256 over the DER encoding of this device's own certificate; Invite.create puts it into
   * invite codes.
   */
  final byte[] pin;

  private DeviceIdentity(KeyStore.PrivateKeyEntry key) throws GeneralSecurityException {
    entry = key;
    certificate = (X509Certificate) key.getCertificate();
    pin = fingerprint(certificate);
  }

  /**
   * Synchronized so that two first calls cannot both generate a key or build separate instances.
   */
  static synchronized DeviceIdentity get() throws IOException {
    if (cached != null) return cached;
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      // A key is generated only when the alias is missing, so later calls and app restarts reuse
      // it and the pin stays the same.
      if (!store.containsAlias(ALIAS)) {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        // The keystore issues a self-signed certificate with this subject for the new key, and
        // that certificate is what the pin covers.
        generator.initialize(new KeyGenParameterSpec.Builder(
          ALIAS, KeyProperties.PURPOSE_SIGN)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256,
            KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
          .setCertificateSubject(new X500Principal("CN=CalriVel Device"))
          .build());
        generator.generateKeyPair();
      }
      cached = new DeviceIdentity((KeyStore.PrivateKeyEntry) store.getEntry(ALIAS, null));
      return cached;
    } catch (GeneralSecurityException | RuntimeException error) {
      // Keystore and runtime failures all reach callers as one IOException.
      throw new IOException("Unable to access device identity", error);
    }
  }

  /**
   * The same pin is used whichever side this device takes: the server check demands it, while the
   * client check compares it only when it is not null.
   */
  SSLContext tls(byte[] expectedPin) throws IOException {
    X509TrustManager trust = new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException { checkPeer(chain, expectedPin); }
      @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        // Acting as client, a connection without an expected pin is refused before the chain is
        // looked at.
        if (expectedPin == null) throw new CertificateException("The host fingerprint is required");
        checkPeer(chain, expectedPin);
      }
      // An empty list means no certificate authorities are suggested to the peer.
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(new javax.net.ssl.KeyManager[] { this },
        new javax.net.ssl.TrustManager[] { trust }, null);
      return context;
    } catch (GeneralSecurityException error) {
      throw new IOException("Unable to start TLS", error);
    }
  }

  private static void checkPeer(X509Certificate[] chain, byte[] expectedPin)
      throws CertificateException {
    // The peer must send exactly one certificate with an EC key, the same shape this class
    // presents itself.
    if (chain == null || chain.length != 1 ||
        !"EC".equals(chain[0].getPublicKey().getAlgorithm()))
      throw new CertificateException("Unexpected peer certificate");
    // Throws a CertificateException subclass when the certificate is expired or not yet valid.
    chain[0].checkValidity();
    // MessageDigest.isEqual compares the whole fingerprint rather than stopping at the first
    // differing byte.
    if (expectedPin != null && !MessageDigest.isEqual(expectedPin, fingerprint(chain[0])))
      throw new CertificateException("Peer fingerprint does not match");
  }

  static byte[] fingerprint(X509Certificate certificate) throws CertificateException {
    try {
      return MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
    } catch (GeneralSecurityException error) {
      throw new CertificateException("Unable to fingerprint device", error);
    }
  }

  @Override public String[] getClientAliases(String keyType, java.security.Principal[] issuers) {
    // Only the EC key type is answered, since the single key under ALIAS is EC.
    return "EC".equals(keyType) ? new String[] { ALIAS } : null;
  }
  @Override public String chooseClientAlias(String[] keyTypes, java.security.Principal[] issuers,
      java.net.Socket socket) {
    for (String keyType : keyTypes) if ("EC".equals(keyType)) return ALIAS;
    return null;
  }
  @Override public String[] getServerAliases(String keyType, java.security.Principal[] issuers) {
    return getClientAliases(keyType, issuers);
  }
  @Override public String chooseServerAlias(String keyType, java.security.Principal[] issuers,
      java.net.Socket socket) {
    return "EC".equals(keyType) ? ALIAS : null;
  }
  @Override public X509Certificate[] getCertificateChain(String alias) {
    // The chain is just this device's certificate, which matches the single-certificate rule in
    // checkPeer.
    return ALIAS.equals(alias) ? new X509Certificate[] { certificate } : null;
  }
  @Override public java.security.PrivateKey getPrivateKey(String alias) {
    return ALIAS.equals(alias) ? entry.getPrivateKey() : null;
  }
}
