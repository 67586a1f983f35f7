/*
 * A single cursor, pos, walks the text. parse skips whitespace, then readValue picks a reader from
 * the first character: object, array, string, literal or number. Each reader leaves pos just past
 * what it consumed, and parse then demands that only whitespace remains. Nesting is tracked by a
 * depth argument that grows by one per object or array. A reader instance serves one parse call
 * only, since pos is never reset; writing is static and recursive over maps, iterables and arrays
 * under the same depth limit.
 */
package app.core;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Strict JSON (RFC 8259) reader and deterministic writer.
 *
 * parse gives LinkedHashMap (order and null values kept), ArrayList, String, Long for integers that
 * fit in a long, Double for anything else numeric, Boolean, or null for JSON null. Any malformed
 * input, including empty input, trailing data, duplicate keys or nesting deeper than MAX_DEPTH,
 * throws IllegalArgumentException and nothing else.
 *
 * write emits no whitespace and keeps the iteration order of maps, so the same value always gives
 * the same text.
 */
public final class JsonCodec {
    /**
     * Parsing counts the outermost object or array as depth 1, so 64 nested containers are
     * accepted and a 65th throws.
     */
    public static final int MAX_DEPTH = 64;

    private final String text;
    /**
     * Index of the next unread char; every error message reports it as the offset.
     */
    private int pos;

    private JsonCodec(String text) {
        this.text = text;
    }

    public static Serializable parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("JSON text is null");
        }
        JsonCodec reader = new JsonCodec(text);
        // Leading whitespace is skipped here because readValue expects pos on a value's first
        // character.
        reader.skipWhitespace();
        Serializable value = reader.readValue(0);
        reader.skipWhitespace();
        // Example: "1 2" reads 1, skips the space and stops at '2', so trailing data is reported
        // at offset 2.
        if (reader.pos != text.length()) {
            throw reader.error("trailing data");
        }
        return value;
    }

    public static void write(Object value, StringBuilder out) {
        writeValue(value, out, 0);
    }

    /**
     * Returns rather than throws, so callers write throw error(...) and the compiler sees the
     * branch end.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("invalid JSON at offset " + pos + ": " + message);
    }

    private void skipWhitespace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            pos++;
        }
    }

    /**
     * Depth is raised only on entering an object or array, so scalars never trip the limit.
     */
    private Serializable readValue(int depth) {
        if (pos >= text.length()) {
            throw error("unexpected end of input");
        }
        char c = text.charAt(pos);
        switch (c) {
            case '{':
                return readObject(depth + 1);
            case '[':
                return readArray(depth + 1);
            case '"':
                return readString();
            case 't':
                // expectWord checks only the prefix, so "truex" passes here and then fails as
                // trailing data or a missing separator.
                expectWord("true");
                return Boolean.TRUE;
            case 'f':
                expectWord("false");
                return Boolean.FALSE;
            case 'n':
                expectWord("null");
                return null;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("unexpected character");
        }
    }

    private void expectWord(String word) {
        if (!text.startsWith(word, pos)) {
            throw error("unexpected character");
        }
        pos += word.length();
    }

    private LinkedHashMap<String, Object> readObject(int depth) {
        // Checked before the bracket is consumed, so the reported offset is the bracket that went
        // too deep.
        if (depth > MAX_DEPTH) {
            throw error("nesting too deep");
        }
        pos++;
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        skipWhitespace();
        // An empty object is handled up front so the loop can insist on a key; this also makes a
        // trailing comma such as {"a":1,} fail with "expected a string key".
        if (pos < text.length() && text.charAt(pos) == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw error("expected a string key");
            }
            String key = readString();
            // Rejected before the value is read, so the offset points just past the repeated key's
            // closing quote.
            if (map.containsKey(key)) {
                throw error("duplicate key");
            }
            skipWhitespace();
            if (pos >= text.length() || text.charAt(pos) != ':') {
                throw error("expected ':'");
            }
            pos++;
            skipWhitespace();
            // Members share the object's depth; only a nested container adds one.
            map.put(key, readValue(depth));
            skipWhitespace();
            if (pos >= text.length()) {
                throw error("unexpected end of input");
            }
            char c = text.charAt(pos++);
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                // Backs up so the reported offset is the offending character, not the one after
                // it.
                pos--;
                throw error("expected ',' or '}'");
            }
        }
    }

    private ArrayList<Object> readArray(int depth) {
        if (depth > MAX_DEPTH) {
            throw error("nesting too deep");
        }
        pos++;
        ArrayList<Object> list = new ArrayList<>();
        skipWhitespace();
        if (pos < text.length() && text.charAt(pos) == ']') {
            pos++;
            return list;
        }
        while (true) {
            skipWhitespace();
            // No check for ']' happens here, so [1,] fails inside readValue with "unexpected
            // character".
            list.add(readValue(depth));
            skipWhitespace();
            if (pos >= text.length()) {
                throw error("unexpected end of input");
            }
            char c = text.charAt(pos++);
            if (c == ']') {
                return list;
            }
            if (c != ',') {
                pos--;
                throw error("expected ',' or ']'");
            }
        }
    }

    /**
     * Expects pos on the opening quote, which it skips, and returns with pos just past the closing
     * quote.
     */
    private String readString() {
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            // Raw characters below U+0020 must be escaped in JSON, so they are refused; anything
            // at or above it, including non-ASCII, is copied as is.
            if (c < 0x20) {
                pos--;
                throw error("control character in string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("unterminated escape");
            }
            char e = text.charAt(pos++);
            switch (e) {
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case '/': sb.append('/'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u': {
                    // Needs four hex digits after the u; for example 0041 builds code
                    // ((0*16+0)*16+4)*16+1 = 65, appended as 'A'. Each escape yields one UTF-16
                    // char.
                    if (pos + 4 > text.length()) {
                        throw error("short unicode escape");
                    }
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(text.charAt(pos + i), 16);
                        if (digit < 0) {
                            throw error("bad unicode escape");
                        }
                        code = code * 16 + digit;
                    }
                    // Advances only after all four digits are valid, so a bad digit is reported at
                    // the escape's first hex digit.
                    pos += 4;
                    sb.append((char) code);
                    break;
                }
                default:
                    pos--;
                    throw error("bad escape");
            }
        }
    }

    /**
     * Follows the JSON number grammar: optional '-', then a lone 0 or a run starting with 1-9, an
     * optional fraction with at least one digit, and an optional exponent with optional sign and
     * at least one digit. "01" stops after the 0, leaving '1' for the caller to reject.
     */
    private Serializable readNumber() {
        int start = pos;
        boolean integral = true;
        if (text.charAt(pos) == '-') {
            pos++;
        }
        if (pos >= text.length()) {
            throw error("bad number");
        }
        char c = text.charAt(pos);
        if (c == '0') {
            pos++;
        } else if (c >= '1' && c <= '9') {
            while (pos < text.length() && isDigit(text.charAt(pos))) {
                pos++;
            }
        } else {
            throw error("bad number");
        }
        if (pos < text.length() && text.charAt(pos) == '.') {
            integral = false;
            pos++;
            if (pos >= text.length() || !isDigit(text.charAt(pos))) {
                throw error("bad fraction");
            }
            while (pos < text.length() && isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            integral = false;
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                pos++;
            }
            if (pos >= text.length() || !isDigit(text.charAt(pos))) {
                throw error("bad exponent");
            }
            while (pos < text.length() && isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        String number = text.substring(start, pos);
        // Example: "42" gives Long 42, "1.5e3" gives Double 1500.0, and "9223372036854775808", one
        // past Long.MAX_VALUE, fails parseLong and becomes a Double.
        if (integral) {
            try {
                return Long.parseLong(number);
            } catch (NumberFormatException ignored) {
                // Out of the long range: falls through to a Double.
            }
        }
        double value = Double.parseDouble(number);
        // Double.parseDouble returns infinity rather than failing for exponents such as 1e400, so
        // that case becomes an error; tiny values such as 1e-400 come back as 0.0 and are kept.
        if (Double.isInfinite(value)) {
            throw error("number out of range");
        }
        return value;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static void writeValue(Object value, StringBuilder out, int depth) {
        // The top value is depth 0 and each map, iterable or array adds one for its children; the
        // check runs before the null test, so it applies to scalars too.
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("JSON value nested too deep");
        }
        if (value == null) {
            out.append("null");
        } else if (value instanceof CharSequence) {
            writeString(value.toString(), out);
        } else if (value instanceof Character) {
            writeString(value.toString(), out);
        } else if (value instanceof Boolean) {
            out.append(((Boolean) value).booleanValue() ? "true" : "false");
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof BigInteger) {
            // Integral types, BigInteger of any size included, print as plain decimal digits.
            out.append(value.toString());
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                throw new IllegalArgumentException("JSON cannot hold " + value);
            }
            // The wrapper's own toString is used, so 1.0 prints as 1.0 and 1e10 as 1.0E10, both
            // valid JSON.
            out.append(value.toString());
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            // Entries come out in the map's own iteration order, which is why a LinkedHashMap from
            // parse writes back in its original key order.
            for (Object entryObject : ((Map<?, ?>) value).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObject;
                if (!first) {
                    out.append(',');
                }
                first = false;
                // Keys go through String.valueOf, so a key 7 becomes "7" and a null key becomes
                // "null".
                writeString(String.valueOf(entry.getKey()), out);
                out.append(':');
                writeValue(entry.getValue(), out, depth + 1);
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeValue(item, out, depth + 1);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            out.append('[');
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    out.append(',');
                }
                writeValue(Array.get(value, i), out, depth + 1);
            }
            out.append(']');
        } else {
            // Any other type, such as BigDecimal or a plain object, is refused rather than written
            // via toString.
            throw new IllegalArgumentException("JSON cannot hold a " + value.getClass().getName());
        }
    }

    /**
     * Escapes only the quote, the backslash and control characters: '/' and non-ASCII chars are
     * written raw, and controls without a short form use a lowercase four-digit escape, so char 1
     * becomes u0001 after a backslash.
     */
    private static void writeString(String value, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }
}
