/*
 * Unchecked IllegalStateException subtype that carries only a message.
 */
package app.core;

public final class IllegalInstallStateException extends IllegalStateException {
    public IllegalInstallStateException(String str) {
        super(str);
    }
}
