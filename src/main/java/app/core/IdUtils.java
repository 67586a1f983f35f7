/*
 * Static helpers for identifiers and keys. They decode a wake payload into optional fields, derive
 * a deterministic name-based UUID from two strings under a fixed namespace, and check key and
 * hex-id formats. None of them holds state.
 */
package app.core;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import kotlin.text.Charsets;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public abstract class IdUtils {
    /**
     * Returns null, never throws, for a payload over 65536 characters, one that fails to decode,
     * or one that raises any exception. The "m" value becomes null when it is missing, not a
     * string or empty, while "a" only has to be a string.
     */
    public static final WakePayload parseWakePayload(String payload) {
        try {
            if (payload.length() > 65536) {
                throw new IllegalArgumentException("wake payload too long");
            }

            // A null map from the decoder falls through to the final return null.
            Map decodedMap = EvidenceDecoder.decodeMap(payload);
            if (decodedMap != null) {
                Object mValue = decodedMap.get("m");
                String mText = mValue instanceof String ? (String) mValue : null;
                String nonEmptyM = mText == null || mText.length() <= 0 ? null : mText;
                Object aValue = decodedMap.get("a");
                String aText = aValue instanceof String ? (String) aValue : null;
                return new WakePayload(nonEmptyM, aText);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static final UUID NAMESPACE = UUID.fromString("0eadd574-b6ee-4097-8d30-3669e9f4dbfa");

    /**
     * The same primary and secondary pair always yields the same UUID. The newline separator keeps
     * ("ab","c") and ("a","bc") apart.
     */
    public static final String deriveUuid(String primary, String secondary) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ByteBuffer allocate = ByteBuffer.allocate(16);
        UUID uuid = NAMESPACE;
        // The namespace is hashed first as its 16 raw bytes, most significant half then least
        // significant, and the names follow.
        sha1.update(allocate.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        sha1.update((primary + "\n" + secondary).getBytes(Charsets.UTF_8));
        byte[] digest = sha1.digest();

        // Name-based UUID: set version 5 and the RFC 4122 variant bits.
        digest[6] = (byte) ((digest[6] & 15) | 80);
        // Only the first 16 of the 20 SHA-1 bytes are used after these bit changes.
        digest[8] = (byte) ((digest[8] & 63) | 128);

        long jMostSigBits = 0;
        long jLeastSigBits = 0;
        // Packs bytes 0 to 7 big-endian into the high half and bytes 8 to 15 into the low half.
        // The & 255 stops sign extension of negative bytes.
        for (int i = 0; i < 8; i++) {
            jMostSigBits = (jMostSigBits << 8) | (digest[i] & 255);
        }
        for (int i2 = 8; i2 < 16; i2++) {
            jLeastSigBits = (jLeastSigBits << 8) | (digest[i2] & 255);
        }

        String string = new UUID(jMostSigBits, jLeastSigBits).toString();
        return string;
    }

    /**
     * The key must start with "ipl." with something after it (length 4 is exactly the prefix), be
     * at most 16384 bytes in UTF-8, and contain no whitespace anywhere.
     */
    public static final boolean isValidIplKey(String key) {
        if (!StringsKt.startsWith(key, "ipl.", false) ||
                key.length() == 4 ||
                key.getBytes(Charsets.UTF_8).length > 16384) {
            return false;
        }
        for (int index = 0; index < key.length(); index++) {
            if (CharsKt.isWhitespace(key.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts exactly 32 characters of lowercase hex, so a dashed UUID or uppercase "A" to "F"
     * returns false.
     */
    public static final boolean isHexUuid(String str) {
        if (str.length() != 32) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char cCharAt = str.charAt(i);
            // ':' is the character after '9' and 'g' the one after 'f', so these checks test for
            // ranges '0' to '9' and 'a' to 'f'.
            if ('0' > cCharAt || cCharAt >= ':') {
                if ('a' > cCharAt || cCharAt >= 'g') {
                    return false;
                }
            }
        }
        return true;
    }
}
