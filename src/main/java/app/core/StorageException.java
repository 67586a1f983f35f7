/*
 * Storage failures of category STORAGE. Every constructor ends in the three-argument one, which
 * throws NullPointerException for a null message. It passes the cause, the retryable flag and the
 * category to SdkException.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import java.util.Objects;

public final class StorageException extends SdkException {

    public StorageException(final String message, final Exception cause, final boolean retryable) {
        super(
            Objects.requireNonNull(message),
            cause,
            retryable,
            InstallPlusSdk.Error.Category.STORAGE
        );
    }

    /**
     * Builds an error with no cause that is not retryable.
     */
    public StorageException(final String message) {
        this(message, null, false);
    }

    /**
     * Keeps the cause but is never retryable.
     */
    public StorageException(final String message, final Exception cause) {
        this(message, cause, false);
    }

    /** Bit 0x2 of {@code defaultsMask} leaves the cause out. */
    public StorageException(
        final String message,
        final Exception cause,
        final int defaultsMask
    ) {
        // This form is never retryable. Bit 0x2, set for example in mask 6, drops the cause.
        this(
            Objects.requireNonNull(message),
            (defaultsMask & 0x2) != 0 ? null : cause,
            false
        );
    }
}
