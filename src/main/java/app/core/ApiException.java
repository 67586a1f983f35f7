/*
 * Checked exception with a message and an optional cause; the short constructor leaves the cause
 * null.
 */
package app.core;

public final class ApiException extends Exception {
    public ApiException(String str) {
        this(str, (Exception) null);
    }

    public ApiException(String str, Exception exc) {
        super(str, exc);
    }
}
