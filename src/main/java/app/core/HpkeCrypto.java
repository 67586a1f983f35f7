/*
 * Supplies HPKE key-schedule helpers for a suite with KEM id 16 and KDF and AEAD ids 1: labeled
 * extract and expand, the plain HKDF-Expand they rely on, and AES-GCM with a 128-bit tag. The
 * static label arrays, built once at class load, fit the suiteId parameter of the labeled helpers;
 * a shared SecureRandom and lazily computed P-256 curve parameters are exposed alongside them.
 */
package app.core;

import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public abstract class HpkeCrypto {

    // "KEM" followed by KEM id 16.
    public static final byte[] kemLabel;
    // "HPKE" followed by the KEM, KDF and AEAD ids.
    public static final byte[] suiteId;
    public static final SecureRandom secureRandom;
    public static final Lazy p256Params;

    static {
        Charset charset = Charsets.UTF_8;
        byte[] bytes = "KEM".getBytes(charset);
        kemLabel = ArraysKt.plus(bytes, Envelope.uint16Bytes(16));
        byte[] bytes2 = "HPKE".getBytes(charset);
        suiteId = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(bytes2, Envelope.uint16Bytes(16)), Envelope.uint16Bytes(1)), Envelope.uint16Bytes(1));
        secureRandom = new SecureRandom();
        // lazy defaults to synchronized initialization, so the throwaway key pair is generated
        // once, by the first reader of p256Params.
        p256Params = LazyKt.lazy(HpkeCrypto::createP256Params);
    }

    // Reads the P-256 curve parameters from a freshly generated key.
    public static final ECParameterSpec createP256Params() {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC);
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            PublicKey publicKey = kpg.generateKeyPair().getPublic();
            return ((ECPublicKey) publicKey).getParams();
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException is rethrown unchanged, escaping the Lazy as an undeclared
            // checked exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * mode is a Cipher mode such as ENCRYPT_MODE or DECRYPT_MODE. Encryption returns ciphertext
     * with the 16-byte tag appended; decryption expects that layout and throws
     * AEADBadTagException, a BadPaddingException, on a wrong key, nonce or tag. No associated data
     * is used.
     */
    public static byte[] aesGcm(int mode, byte[] key, byte[] nonce, byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] bytesDoFinal = cipher.doFinal(input);
        return bytesDoFinal;
    }

    // HKDF-Expand with HMAC-SHA256.
    public static byte[] hkdfExpand(byte[] prk, byte[] info, int length) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        ByteArrayOutputStream okm = new ByteArrayOutputStream();
        byte[] t = new byte[0];
        int i = 1;
        // Each block is T(i) = HMAC(prk, T(i-1) || info || i), starting from an empty T. Example:
        // length 48 needs two 32-byte blocks, 64 bytes in all, and copyOf keeps the first 48.
        while (okm.size() < length) {
            byte[] a = ArraysKt.plus(ArraysKt.plus(t, info), new byte[]{(byte) i});
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            t = mac.doFinal(a);
            okm.write(t);
            i++;
        }
        byte[] bytesB = okm.toByteArray();
        return Arrays.copyOf(bytesB, length);
    }

    /**
     * HMAC-SHA256 keyed by salt over "HPKE-v1" || suiteId || label || ikm; an empty salt becomes
     * 32 zero bytes. The suiteId parameter shadows the static field, so either kemLabel or that
     * field can be passed.
     */
    public static byte[] labeledExtract(byte[] suiteId, byte[] salt, String label, byte[] ikm) throws InvalidKeyException, NoSuchAlgorithmException {
        Charset charset = Charsets.UTF_8;
        byte[] bytes = "HPKE-v1".getBytes(charset);
        byte[] labeledIkm = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(bytes, suiteId), label.getBytes(charset)), ikm);
        byte[] key = salt.length == 0 ? new byte[32] : salt;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] bytesDoFinal = mac.doFinal(labeledIkm);
        return bytesDoFinal;
    }

    public static byte[] labeledExpand(byte[] suiteId, byte[] prk, String label, byte[] info, int length) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        // The info is uint16Bytes(length) || "HPKE-v1" || suiteId || label || info, so the
        // requested length is bound into the derivation: asking for 32 and for 16 bytes gives
        // unrelated outputs, not one a prefix of the other.
        byte[] labeledInfo = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(Envelope.uint16Bytes(length), "HPKE-v1".getBytes(Charsets.UTF_8)), suiteId), label.getBytes(Charsets.UTF_8)), info);
        return hkdfExpand(prk, labeledInfo, length);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
