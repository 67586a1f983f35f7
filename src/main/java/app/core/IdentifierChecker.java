/*
 * Classifies an identifier string after trimming it. Returns null, empty, unknown (matched
 * case-insensitively), magic for one fixed value, zeros when every character is '0', and an empty
 * string otherwise.
 */
package app.core;

import kotlin.text.StringsKt;

public abstract class IdentifierChecker {
    public static final String classify(String str) {
        if (str == null) {
            return "null";
        }
        String trimmed = StringsKt.trim((CharSequence) str).toString();
        if (trimmed.length() == 0) {
            return "empty";
        }
        if (StringsKt.equals(trimmed, "unknown", true)) {
            return "unknown";
        }
        if (StringsKt.equals(trimmed, "9774d56d682e549c", true)) {
            return "magic";
        }
        // " 0000 " trims to "0000" and gives zeros, while "00a0" gives "".
        for (int i = 0; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) != '0') {
                return "";
            }
        }
        return "zeros";
    }
}
