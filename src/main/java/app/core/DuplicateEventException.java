/*
 * Error raised when an idempotency key is reused with a different payload; it has no cause and
 * carries the idempotency-conflict category.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

public final class DuplicateEventException extends SdkException {
    public DuplicateEventException() {
        super("idempotency key reused with different event payload", (Throwable) null, false, InstallPlusSdk.Error.Category.IDEMPOTENCY_CONFLICT);
    }
}
