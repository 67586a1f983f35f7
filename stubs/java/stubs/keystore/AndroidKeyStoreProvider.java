/*
 * The generators and the KeyStore view share the static ENTRIES map. A key made under a spec's
 * alias is therefore visible through every KeyStore instance, and install() replacing the provider
 * does not clear it.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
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

/**
 * Test stand-in for the device keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps its keys in memory for the life of the class loader. It offers a
 * KeyStore, a 256-bit AES KeyGenerator and a secp256r1 EC KeyPairGenerator, both initialised with
 * a KeyGenParameterSpec whose alias names the stored entry. It has no secure hardware and gives no
 * certificates, so there is no attestation chain. Call {@link #install()} before the code under
 * test touches the keystore.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One key per alias: a secret key, or the private key of a key pair. */
    private static final Map<String, Key> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore (tests only)");
        putService(new Service(this, "KeyStore", NAME, InMemoryKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new InMemoryKeyStore();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AesKeyGenerator();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcKeyPairGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new EcKeyPairGenerator();
            }
        });
    }

    /** Registers this provider, replacing one registered earlier under the same name. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static String requireAlias(KeyGenParameterSpec spec) throws InvalidAlgorithmParameterException {
        String alias = spec.getKeystoreAlias();
        if (alias == null || alias.isEmpty()) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec has no alias");
        }
        return alias;
    }

    /** The keystore view of the in-memory entries. */
    public static final class InMemoryKeyStore extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return ENTRIES.get(alias);
        }

        /** No certificates: the stand-in has no attestation chain. */
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // The device keystore returns a certificate chain for the private key of a generated
            // pair. This stub returns null for every alias.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null here, whereas the device keystore reports when the entry was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        /** A snapshot, so entries may be deleted while the aliases are walked. */
        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore cannot be written to a stream");
        }

        /** Like the device keystore, it is loaded with a null stream. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }
    }

    /** Makes a 256-bit AES key and stores it under the spec's alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            this.alias = requireAlias((KeyGenParameterSpec) params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialized");
            }
            // Always 32 bytes: the spec's key size is ignored, while the device keystore makes a
            // key of the size the spec asks for.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(alias, key);
            return key;
        }
    }

    /** Makes a secp256r1 key pair with the JDK's EC generator and stores its private key under the spec's alias. */
    public static final class EcKeyPairGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            this.alias = requireAlias((KeyGenParameterSpec) params);
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyPairGenerator delegate = jdkEcGenerator();
                // The curve is fixed here; the device keystore takes the curve from the spec's key
                // size or algorithm parameters.
                delegate.initialize(new ECGenParameterSpec("secp256r1"), random);
                KeyPair pair = delegate.generateKeyPair();
                PrivateKey privateKey = pair.getPrivate();
                ENTRIES.put(alias, privateKey);
                return pair;
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                throw new IllegalStateException("EC key generation failed", e);
            }
        }

        /** An EC generator from any provider but this one. */
        private static KeyPairGenerator jdkEcGenerator() throws NoSuchAlgorithmException {
            Provider[] providers = Security.getProviders("KeyPairGenerator.EC");
            if (providers != null) {
                for (Provider provider : providers) {
                    if (!NAME.equals(provider.getName())) {
                        return KeyPairGenerator.getInstance("EC", provider);
                    }
                }
            }
            throw new NoSuchAlgorithmException("no EC key pair generator");
        }
    }
}
