/*
 * Pairs a matched code with its match mode string; both fields are final.
 */
package app.core;

public final class CodeMatch {
    public final String code;
    public final String matchMode;

    public CodeMatch(String code, String matchMode) {
        this.code = code;
        this.matchMode = matchMode;
    }
}
