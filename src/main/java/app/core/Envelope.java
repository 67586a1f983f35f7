/*
 * Seals request bodies and opens the matching responses. encryptRequest runs a key agreement
 * between the caller's key pair and the recipient's P-256 point, passes the result through
 * HpkeCrypto's labeled extract and expand steps to get an AES-GCM key and nonce, and encrypts a
 * JSON body. It returns the unpadded base64url envelope together with a 16-byte response secret
 * taken from the same context. decryptResponse needs that returned EncryptedEnvelope: it derives a
 * new key and nonce from the secret with HMAC-SHA256 and decrypts the text once decodeBase64Url
 * has checked and decoded it.
 */
package app.core;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.io.encoding.Base64;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class Envelope {
    // Big-endian two-byte encoding of n.
    public static final byte[] uint16Bytes(int n) {
        byte[] out = new byte[2];
        int idx = 0;
        int len = 2;
        while (idx < len) {
            int next = idx + 1;
            // The shift is 8 for index 0 and 0 for index 1, so n = 0x1234 gives {0x12, 0x34}; bits
            // above the low 16 are dropped.
            out[idx] = (byte) (n >>> (((2 - 1) - idx) * 8));
            idx = next;
        }
        return out;
    }

    /**
     * Requires relOffsetSec.data to be the recipient's 65-byte uncompressed point, else it throws
     * IllegalArgumentException. The result keeps relatedEvent, the encoded envelope, signingBytes
     * and the response secret for decryptResponse.
     */
    public static final EncryptedEnvelope encryptRequest(String keyFp, String fp, long requestId, ByteHolder relOffsetSec, String relatedEvent, SigningKeyPair signMsg) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        keyFp.getClass();
        fp.getClass();
        relOffsetSec.getClass();
        relatedEvent.getClass();
        signMsg.getClass();
        // Header: a version byte followed by three 16-bit values.
        byte[] header = ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new byte[]{1}, uint16Bytes(16)), uint16Bytes(1)), uint16Bytes(1));
        Charset charset = Charsets.UTF_8;
        byte[] requestLabel = "message/ipl-sdk request".getBytes(charset);
        requestLabel.getClass();
        // info binds the request label, a zero separator and the header, so changing any header
        // value changes the derived key, nonce and exporter secret.
        byte[] info = ArraysKt.plus(ArraysKt.plus(requestLabel, new byte[]{0}), header);
        byte[] recipientKey = relOffsetSec.data;
        recipientKey.getClass();
        info.getClass();
        PrivateKey privateKey = signMsg.privateKey;
        privateKey.getClass();
        KeyAgreement agreement = KeyAgreement.getInstance("");
        agreement.init(privateKey);
        // The recipient key must be an uncompressed P-256 point: 0x04 || x || y.
        if (recipientKey.length == 65 && recipientKey[0] == 4) {
            // Bytes 1 to 32 are x and bytes 33 to 64 are y. Each is read as an unsigned big-endian
            // integer, because sign 1 stops a high leading bit from making it negative.
            byte[] xBytes = ArraysKt.copyOfRange(recipientKey, 1, 33);
            BigInteger x = new BigInteger(1, xBytes);
            byte[] yBytes = ArraysKt.copyOfRange(recipientKey, 33, 65);
            BigInteger y = new BigInteger(1, yBytes);
            ECPoint point = new ECPoint(x, y);
            KeyFactory keyFactory = KeyFactory.getInstance("");
            Object params = HpkeCrypto.p256Params.getValue();
            params.getClass();
            ECParameterSpec spec = (ECParameterSpec) params;
            PublicKey publicKey = keyFactory.generatePublic(new ECPublicKeySpec(point, spec));
            publicKey.getClass();
            agreement.doPhase(publicKey, true);
            byte[] agree = agreement.generateSecret();
            agree.getClass();
            byte[] key64 = ArraysKt.plus(signMsg.signingBytes, recipientKey);
            key64.getClass();
            byte[] kemLabel = HpkeCrypto.kemLabel;
            byte[] sharedSecret = HpkeCrypto.labeledExpand(kemLabel, HpkeCrypto.labeledExtract(kemLabel, new byte[0], "", agree), "shared_secret", key64, 32);
            byte[] suiteId = HpkeCrypto.suiteId;
            byte[] emptyHash = HpkeCrypto.labeledExtract(suiteId, new byte[0], "", new byte[0]);
            byte[] infoHash = HpkeCrypto.labeledExtract(suiteId, new byte[0], "info_hash", info);
            // The context is a zero byte, then the hash of empty input, then the info hash. The
            // key (16 bytes), the nonce (12 bytes) and the exporter secret (32 bytes) are all
            // expanded from it.
            byte[] context = ArraysKt.plus(ArraysKt.plus(new byte[]{0}, emptyHash), infoHash);
            byte[] secret = HpkeCrypto.labeledExtract(suiteId, sharedSecret, "secret", new byte[0]);
            byte[] key = HpkeCrypto.labeledExpand(suiteId, secret, "key", context, 16);
            byte[] baseNonce = HpkeCrypto.labeledExpand(suiteId, secret, "base_nonce", context, 12);
            byte[] exporterSecret = HpkeCrypto.labeledExpand(suiteId, secret, "exp", context, 32);
            String json = "" + relatedEvent + "" + keyFp + "" + requestId + "" + fp + "}";
            byte[] plaintext = json.getBytes(charset);
            plaintext.getClass();
            byte[] hpkeCiphertext = HpkeCrypto.aesGcm(Cipher.ENCRYPT_MODE, key, baseNonce, plaintext);
            // The wire layout is header, then signingBytes, then ciphertext. After base64url
            // encoding, the '=' padding is stripped to give the form that decodeBase64Url accepts.
            byte[] envelope = ArraysKt.plus(ArraysKt.plus(header, signMsg.signingBytes), hpkeCiphertext);
            envelope.getClass();
            String trimEndPadding = StringsKt.trimEnd(Base64.Default.getUrlSafe().encode(envelope, 0, envelope.length), new char[]{'='});
            byte[] signingBytes = signMsg.signingBytes;
            byte[] responseLabel = "message/ipl-sdk response".getBytes(charset);
            responseLabel.getClass();
            // The 16-byte response secret is expanded from the exporter secret under the response
            // label; decryptResponse later mixes it with the response prefix.
            byte[] responseSecret = HpkeCrypto.labeledExpand(suiteId, exporterSecret, "sec", responseLabel, 16);
            return new EncryptedEnvelope(relatedEvent, trimEndPadding, signingBytes, responseSecret);
        }
        throw new IllegalArgumentException("P-256 public key must be a 65-byte uncompressed point");
    }

    /**
     * The first 16 decoded bytes are a prefix that goes into the salt, and the rest is the AES-GCM
     * ciphertext. Input shorter than 32 bytes, or input that fails authentication, raises
     * ApiException.
     */
    public static final String decryptResponse(EncryptedEnvelope e, String r) throws ApiException, IOException, InvalidKeyException, NoSuchAlgorithmException {
        r.getClass();
        byte[] decoded = decodeBase64Url(r);
        if (decoded.length < 32) {
            throw new ApiException("response too short");
        }
        byte[] signingBytes = e.signingBytes;
        byte[] responsePrefix = ArraysKt.copyOfRange(decoded, 0, 16);
        byte[] secret = e.secret;
        signingBytes.getClass();
        responsePrefix.getClass();
        byte[] salt = ArraysKt.plus(signingBytes, responsePrefix);
        salt.getClass();
        if (salt.length == 0) {
            salt = new byte[32];
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // This is the HKDF extract step, with salt signingBytes followed by the prefix, over the
        // response secret. The key (16 bytes) and nonce (12 bytes) are then expanded under the
        // labels "key" and "nonce".
        byte[] prk = mac.doFinal(secret);
        prk.getClass();
        Charset charset = Charsets.UTF_8;
        byte[] utf8Bytes = "key".getBytes(charset);
        utf8Bytes.getClass();
        byte[] hkdfExpand = HpkeCrypto.hkdfExpand(prk, utf8Bytes, 16);
        byte[] utf8Bytes2 = "nonce".getBytes(charset);
        utf8Bytes2.getClass();
        Pair pair = TuplesKt.to(hkdfExpand, HpkeCrypto.hkdfExpand(prk, utf8Bytes2, 12));
        byte[] key = (byte[]) pair.getFirst();
        byte[] nonce = (byte[]) pair.getSecond();
        try {
            return new String(HpkeCrypto.aesGcm(Cipher.DECRYPT_MODE, key, nonce, ArraysKt.copyOfRange(decoded, 16, decoded.length)), charset);
        } catch (GeneralSecurityException e2) {
            throw new ApiException("response authentication failed", e2);
        }
    }

    /**
     * Accepts only unpadded base64url characters and rejects a length whose remainder mod 4 is 1.
     * It then pads to a multiple of four before decoding, and sneakyThrow lets ApiException escape
     * unchecked.
     */
    public static final byte[] decodeBase64Url(String r) {
        try {
            r.getClass();
            for (int i = 0; i < r.length(); i++) {
                char ch = r.charAt(i);
                // '[' follows 'Z', '{' follows 'z' and ':' follows '9', so each of these is an
                // exclusive upper bound for its range.
                if (('A' > ch || ch >= '[') && (('a' > ch || ch >= '{') && (('0' > ch || ch >= ':') && ch != '-' && ch != '_'))) {
                    throw new ApiException("not base64url without padding");
                }
            }
            if (r.length() % 4 == 1) {
                throw new ApiException("invalid base64url length");
            }
            try {
                // A length of 10 gives (4 - 2) % 4 = 2, so two '=' are added; a length of 8 gives
                // (4 - 0) % 4 = 0, so none are added.
                String padded = r + StringsKt.repeat("=", (4 - (r.length() % 4)) % 4);
                return Base64.Default.getUrlSafe().decode(padded, 0, padded.length());
            } catch (IllegalArgumentException e) {
                throw new ApiException("", e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
