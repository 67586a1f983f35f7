/*
 * Encrypts and decrypts strings with an AES-256-GCM key held in the Android Keystore, and binds
 * every ciphertext to caller-supplied AAD. createKey deletes the keystore entries whose alias
 * starts with "installplus-" and generates a fresh key. createProbe writes a version-1 token,
 * encrypted directly with that key, that verifyKey later decrypts to prove an alias still works.
 * encryptColumn writes version 2, where a random per-value AES key is wrapped by the keystore key
 * and then encrypts the body; decryptColumn reads both versions through decodeColumn and
 * decryptPayload. The last key loaded or verified is cached by alias, and cipher failures in
 * createProbe, encryptColumn and decryptColumn clear that cache.
 */
package app.core

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.util.UUID
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
class KeyStoreCipher {
    /**
     * load(null) must run before any alias or getKey call; a failure here is wrapped and thrown,
     * so constructing this class can throw.
     */
    val keyStore: KeyStore =
        KeyStore.getInstance(ANDROID_KEYSTORE).also {
            try {
                it.load(null)
            } catch (exc: Exception) {
                throw CryptoErrors.wrapCryptoError("android keystore unavailable", exc)
            }
        }

    @Volatile
    private var cachedKey: Pair<String?, SecretKey>? = null

    fun createKey(): String {
        // The cache is cleared first so that loadKey can never hand back a key that is about to be
        // deleted.
        cachedKey = null
        try {
            // Errors while listing aliases and failures of individual deletes are swallowed, so
            // key generation still goes ahead.
            val oldAliases = keyStore.aliases()
            while (oldAliases.hasMoreElements()) {
                val alias = oldAliases.nextElement()
                // Only prefixed entries are removed. Data encrypted under a deleted alias cannot
                // be decrypted afterwards.
                if (alias.startsWith("installplus-")) {
                    try {
                        keyStore.deleteEntry(alias)
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (_: Exception) {
        }
        val alias = "installplus-" + UUID.randomUUID()
        try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
                // Because randomized encryption is required, the keystore chooses each IV. This is
                // why the encrypt paths init without a GCMParameterSpec and read cipher.iv
                // afterwards.
                init(
                    KeyGenParameterSpec
                        .Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .setKeySize(AES_KEY_BITS)
                        .build(),
                )
            }.generateKey()
            // The caller must keep this alias for every later call.
            return alias
        } catch (exc: Exception) {
            throw CryptoErrors.wrapCryptoError("android keystore key generation failed", exc)
        }
    }

    fun createProbe(
        alias: String,
        payloadAad: ByteArray,
    ): String {
        // loadKey runs outside the try, so a missing key surfaces as its own StorageException and
        // does not clear the cache.
        val key = loadKey(alias)
        return try {
            val generatedCipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            generatedCipher.init(Cipher.ENCRYPT_MODE, key)
            generatedCipher.updateAAD(payloadAad)
            // The decoded layout is byte 1, the 12-byte IV that decryptPayload expects, then the
            // 24-byte probe plus a 16-byte tag: 53 bytes in all.
            Base64.encode(
                byteArrayOf(1) +
                    generatedCipher.iv +
                    generatedCipher.doFinal(KEY_PROBE_PLAINTEXT.toByteArray(Charsets.UTF_8)),
            )
        } catch (exc: Exception) {
            cachedKey = null
            throw CryptoErrors.wrapCryptoError("android storage encryption failed", exc)
        }
    }

    fun encryptColumn(
        alias: String?,
        payloadAad: ByteArray,
        value: String,
    ): String {
        val key = loadKey(alias)
        // A fresh 32-byte body key is made on each call and zeroed in the finally block.
        val bodyKey = ByteArray(AES_KEY_BITS / 8)
        SecureRandom().nextBytes(bodyKey)
        try {
            val wrapCipher =
                Cipher.getInstance(AES_GCM_TRANSFORMATION).also {
                    it.init(Cipher.ENCRYPT_MODE, key)
                    it.updateAAD(payloadAad)
                }
            // decryptPayload reads IVs at fixed 12-byte offsets, so any other size is rejected
            // here; the IllegalArgumentException is wrapped by the catch below.
            require(wrapCipher.iv.size == 12) { "unexpected wrap iv size " + wrapCipher.iv.size }
            // The wrapped key is 12 IV + 32 key + 16 tag = 60 bytes, which is the exact length
            // decodeColumn demands.
            val wrappedKey = wrapCipher.iv + wrapCipher.doFinal(bodyKey)
            val bodyCipher =
                Cipher.getInstance(AES_GCM_TRANSFORMATION).also {
                    it.init(Cipher.ENCRYPT_MODE, SecretKeySpec(bodyKey, "AES"))
                    // The same AAD guards both layers, so a wrong AAD already fails when the key
                    // is unwrapped.
                    it.updateAAD(payloadAad)
                }
            require(bodyCipher.iv.size == 12) { "unexpected body iv size " + bodyCipher.iv.size }
            val ciphertext = bodyCipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // version, big-endian u16 length of the wrapped key, wrapped key, body iv, body ciphertext
            return Base64.encode(
                byteArrayOf(STORAGE_VERSION) +
                    byteArrayOf((wrappedKey.size shr 8).toByte(), wrappedKey.size.toByte()) +
                    wrappedKey +
                    bodyCipher.iv +
                    ciphertext,
            )
        } catch (exc: Exception) {
            cachedKey = null
            throw CryptoErrors.wrapCryptoError("android storage encryption failed", exc)
        } finally {
            // Runs on both success and failure.
            bodyKey.fill(0)
        }
    }

    fun decryptColumn(
        alias: String,
        payloadAad: ByteArray,
        value: String,
    ): String {
        // Decoding comes first, so malformed input fails before the keystore is touched; its
        // StorageException escapes the try and keeps the cache.
        val packed = decodeColumn(value)
        val key = loadKey(alias)
        return try {
            decryptPayload(key, payloadAad, packed)
        } catch (exc: Exception) {
            cachedKey = null
            throw CryptoErrors.wrapCryptoError(
                "android storage decryption failed; key or data is invalid",
                exc,
            )
        }
    }

    fun verifyKey(
        alias: String,
        payloadAad: ByteArray,
        value: String,
    ): Boolean {
        // Reads the keystore directly, bypassing the cache. A missing alias, a non-secret entry or
        // an unrecoverable key gives false rather than an exception.
        val key =
            try {
                keyStore.getKey(alias, null) as? SecretKey
            } catch (_: UnrecoverableKeyException) {
                null
            } catch (exc: Exception) {
                throw CryptoErrors.wrapCryptoError("android keystore key unavailable", exc)
            } ?: return false
        val packed = decodeColumn(value)
        // Only version-1 probe tokens are accepted; a version-2 column that decryptColumn would
        // accept is rejected here.
        if (packed[0] != 1.toByte()) {
            throw StorageException("android key probe must be v1")
        }
        return try {
            // The key is cached only when decryption succeeds and yields the exact probe constant.
            val matches = decryptPayload(key, payloadAad, packed) == KEY_PROBE_PLAINTEXT
            if (matches) cachedKey = alias to key
            matches
        } catch (_: AEADBadTagException) {
            false
        } catch (_: KeyPermanentlyInvalidatedException) {
            false
        } catch (exc: StorageException) {
            throw exc
        } catch (exc: Exception) {
            throw CryptoErrors.wrapCryptoError("android keystore probe failed", exc)
        }
    }

    private fun loadKey(alias: String?): SecretKey {
        try {
            // A cache hit needs exact alias equality, and null matches null.
            cachedKey?.let { cached ->
                if (cached.first == alias) {
                    return cached.second
                }
            }
            // A StorageException is rethrown unchanged by the first catch; any other keystore
            // exception is wrapped.
            val loadedKey = keyStore.getKey(alias, null) as? SecretKey ?: throw StorageException("android keystore key missing for alias")
            cachedKey = alias to loadedKey
            return loadedKey
        } catch (exc: StorageException) {
            throw exc
        } catch (exc: Exception) {
            throw CryptoErrors.wrapCryptoError("android keystore key unavailable", exc)
        }
    }

    companion object {
        /**
         * encryptColumn writes version 2; only createProbe writes version 1.
         */
        private const val STORAGE_VERSION: Byte = 2
        private const val AES_KEY_BITS = 256
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val AES_GCM_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        private const val KEY_PROBE_PLAINTEXT = "installplus-key-probe-v1"

        /** Returns true for null or for a value whose decoded version byte is 1 or 2. */
        @JvmStatic
        fun isSupportedVersion(value: String?): Boolean {
            if (value == null) {
                return true
            }
            val version =
                try {
                    // Invalid Base64 and an empty decode both give false. Only the first byte is
                    // checked, so length is not validated here.
                    Base64.decode(value).getOrNull(0)?.toInt()
                } catch (_: Exception) {
                    return false
                }
            return version == 1 || version == 2
        }

        private fun decryptPayload(
            key: SecretKey,
            payloadAad: ByteArray,
            packed: ByteArray,
        ): String {
            // For version 1, the IV is bytes 1 through 12 and the ciphertext with its tag starts
            // at 13. A 53-byte probe leaves 40 bytes to decrypt.
            if (packed[0] == 1.toByte()) {
                val generatedCipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
                generatedCipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    GCMParameterSpec(GCM_TAG_BITS, packed.copyOfRange(1, 13)),
                )
                generatedCipher.updateAAD(payloadAad)
                return generatedCipher.doFinal(packed.copyOfRange(13, packed.size)).toString(Charsets.UTF_8)
            }
            // The big-endian length is read from bytes 1 and 2. With 60, bodyIvOffset is 63: the
            // wrap IV is at [3,15), the wrapped key at [15,63), the body IV at [63,75) and the
            // body from 75.
            val wrappedKeyLen = (packed[1].toInt() and 0xff) shl 8 or (packed[2].toInt() and 0xff)
            val bodyIvOffset = 3 + wrappedKeyLen
            val wrapCipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
            wrapCipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(GCM_TAG_BITS, packed.copyOfRange(3, 15)),
            )
            wrapCipher.updateAAD(payloadAad)
            val bodyKey = wrapCipher.doFinal(packed.copyOfRange(15, bodyIvOffset))
            // The body key is zeroed before throwing, so a wrong-length key is not left in memory.
            if (bodyKey.size != AES_KEY_BITS / 8) {
                bodyKey.fill(0)
                throw StorageException("android encrypted column is malformed")
            }
            return try {
                val bodyCipher = Cipher.getInstance(AES_GCM_TRANSFORMATION)
                bodyCipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(bodyKey, "AES"),
                    GCMParameterSpec(GCM_TAG_BITS, packed.copyOfRange(bodyIvOffset, bodyIvOffset + 12)),
                )
                bodyCipher.updateAAD(payloadAad)
                bodyCipher.doFinal(packed.copyOfRange(bodyIvOffset + 12, packed.size)).toString(Charsets.UTF_8)
            } finally {
                // The unwrapped key is cleared whether body decryption succeeds or throws.
                bodyKey.fill(0)
            }
        }

        private fun decodeColumn(value: String): ByteArray {
            val packed =
                try {
                    Base64.decode(value)
                } catch (exc: Exception) {
                    throw StorageException("android encrypted column is malformed", exc)
                }
            val version = packed.getOrNull(0)?.toInt()
            return when (version) {
                // The version-1 minimum is 29 bytes: version, 12-byte IV and 16-byte tag, with
                // empty plaintext.
                1 -> packed.takeIf { it.size >= 1 + 12 + GCM_TAG_BITS / 8 }
                    ?: throw StorageException("android encrypted column is malformed")
                2 -> {
                    // 91 = 1 version + 2 length + 60 wrapped key + 12 IV + 16 tag. An empty decode
                    // has no version byte and falls to the unsupported branch.
                    if (packed.size < 91) {
                        throw StorageException("android encrypted column is malformed")
                    }
                    // wrapped key is iv (12) + key (32) + tag (16) = 60 bytes
                    val wrappedKeyLen = (packed[1].toInt() and 0xff) shl 8 or (packed[2].toInt() and 0xff)
                    packed.takeIf {
                        // The constant 31 is the 3 header bytes plus a 12-byte IV plus a 16-byte
                        // tag.
                        wrappedKeyLen == 60 && it.size >= wrappedKeyLen + 31
                    } ?: throw StorageException("android encrypted column is malformed")
                }
                else -> throw StorageException("android encrypted column version is unsupported")
            }
        }
    }
}
