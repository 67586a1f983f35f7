/*
 * Decodes unpadded base64url text into a JSON object map, returning null for empty input,
 * undecodable text, unparsable JSON or JSON that is not an object.
 */
package app.core;

import java.io.Serializable;
import java.util.Map;

import kotlin.io.encoding.Base64;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class EvidenceDecoder {

    public static final Map decodeMap(String value) {
        if (value.length() == 0) {
            return null;
        }
        // Example: length 10 gets (4 - 2) % 4 = 2 '=' signs; length 8 gets none.
        try {
            // Restore the stripped padding before decoding.
            String padded = value + StringsKt.repeat("=", (4 - (value.length() % 4)) % 4);
            Serializable parsed = JsonCodec.parse(new String(Base64.Default.getUrlSafe().decode(padded, 0, padded.length()), Charsets.UTF_8));
            if (parsed instanceof Map) {
                return (Map) parsed;
            }
        } catch (Exception e) {
        }
        return null;
    }
}
