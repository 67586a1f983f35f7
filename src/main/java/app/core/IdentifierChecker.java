package app.core;

import ub.a0_2;
import ub.d0_2;

public abstract class IdentifierChecker {
    /**
     * Labels a placeholder identifier, or returns an empty string for one that looks real; checks
     * use the trimmed value.
     */
    public static final String classify(String str) {
        if (str == null) {
            return "null";
        }
        String trimmed = d0_2.Y0(str).toString();
        if (trimmed.length() == 0) {
            return "empty";
        }
        if (a0_2.w(trimmed, "unknown", true)) {
            return "unknown";
        }
        if (a0_2.w(trimmed, "9774d56d682e549c", true)) {
            return "magic";
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (trimmed.charAt(i) != '0') {
                return "";
            }
        }
        return "zeros";
    }
}
