/*
 * A stand-in for a device's Android keystore, since Robolectric has none. It is used only by the
 * start launcher and the tests (through Host.prepare), never by the app. Registered as the JCA
 * provider "AndroidKeyStore", it offers what DeviceIdentity and LocalVault ask of the real one:
 * a KeyStore of the keys made under a KeyGenParameterSpec alias, an EC KeyPairGenerator whose
 * keys come with a self-signed certificate carrying the spec's subject and validity, and an AES
 * KeyGenerator. Keys live in memory only, for the life of the process.
 */
package com.calrivel.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
  private static final String NAME = "AndroidKeyStore";
  // One store for every KeyStore instance, as on a device, where all instances see the same keys.
  private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

  private AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for the Android keystore");
    putService(new Spi(this, "KeyStore", NAME));
    putService(new Spi(this, "KeyPairGenerator", "EC"));
    putService(new Spi(this, "KeyGenerator", "AES"));
  }

  public static synchronized void install() {
    Provider present = Security.getProvider(NAME);
    if (present instanceof AndroidKeyStoreProvider) return;
    // A provider left by another Robolectric sandbox was built on that sandbox's copies of the
    // Android classes, so it could not read this sandbox's KeyGenParameterSpec; it is replaced.
    if (present != null) Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  /** Builds the implementations directly, so they need no public constructors. */
  private static final class Spi extends Service {
    Spi(Provider provider, String type, String algorithm) {
      super(provider, type, algorithm, AndroidKeyStoreProvider.class.getName() + "$" + type,
        null, null);
    }

    @Override public Object newInstance(Object parameter) {
      switch (getType()) {
        case "KeyStore": return new Store();
        case "KeyPairGenerator": return new EcGenerator();
        default: return new AesGenerator();
      }
    }
  }

  private static KeyGenParameterSpec spec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof KeyGenParameterSpec))
      throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
    return (KeyGenParameterSpec) params;
  }

  private static final class EcGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new InvalidParameterException("KeyGenParameterSpec required");
    }

    @Override public KeyPair generateKeyPair() {
      if (spec == null) throw new IllegalStateException("Not initialized");
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        // The spec supplies defaults for the subject, serial and validity when they were not set,
        // as the device keystore does.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
          new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
            spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
            spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(
          pair.getPrivate(), new Certificate[] { certificate }));
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException("Unable to generate key pair", error);
      }
    }
  }

  private static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("KeyGenParameterSpec required");
    }

    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new InvalidParameterException("KeyGenParameterSpec required");
    }

    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("Not initialized");
      // getKeySize() is -1 when the spec leaves it unset.
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
      return key;
    }
  }

  private static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {
      // Nothing to read: the keys are already in memory.
    }

    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("The keystore cannot be exported");
    }

    @Override public KeyStore.Entry engineGetEntry(String alias,
        KeyStore.ProtectionParameter protection) {
      return ENTRIES.get(alias);
    }

    @Override public Key engineGetKey(String alias, char[] password) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      if (entry instanceof KeyStore.PrivateKeyEntry)
        return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
      if (entry instanceof KeyStore.SecretKeyEntry)
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
      return null;
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      return entry instanceof KeyStore.PrivateKeyEntry
        ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
    }

    @Override public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = engineGetCertificateChain(alias);
      return chain == null ? null : chain[0];
    }

    @Override public Date engineGetCreationDate(String alias) {
      return null; // not recorded
    }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
        Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("Keys are made only by the generators");
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("Keys are made only by the generators");
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate certificate)
        throws KeyStoreException {
      throw new KeyStoreException("Trusted certificates are not kept");
    }

    @Override public void engineDeleteEntry(String alias) {
      ENTRIES.remove(alias);
    }

    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
    }

    @Override public boolean engineContainsAlias(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override public int engineSize() {
      return ENTRIES.size();
    }

    @Override public boolean engineIsKeyEntry(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override public String engineGetCertificateAlias(Certificate certificate) {
      return null; // no trusted-certificate entries
    }
  }
}
