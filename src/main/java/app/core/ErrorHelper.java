/*
 * fail always throws a StorageException whose message is str followed by obj's string form.
 */
package app.core;

public final class ErrorHelper {
    public static final void fail(String str, Object obj) {
        throw new StorageException(new StringBuilder(str).append(obj).toString(), (Exception) null, 6);
    }
}
