package app.core;

import java.io.Serializable;
import java.util.Map;

import ub.a0_2;

public abstract class EvidenceDecoder {

    /**
     * Returns null for empty input, text that cannot be decoded, or JSON that is not an object.
     */
    public static final Map decodeMap(String value) {
        if (value.length() == 0) {
            return null;
        }
        try {
            // Restore the stripped padding before decoding.
            String padded = value + a0_2.z("=", (4 - (value.length() % 4)) % 4);
            Serializable parsed = JsonParser.parse(new String(ib.d_2.h(ib.d_2.f.t(), padded, 0, 0, 6, null), ub.c_2.b));
            if (parsed instanceof Map) {
                return (Map) parsed;
            }
        } catch (Exception e) {
        }
        return null;
    }
}
