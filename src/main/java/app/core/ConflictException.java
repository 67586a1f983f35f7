package app.core;

import java.util.Objects;

public final class ConflictException extends SdkException {

    public ConflictException(final String message, final Exception cause, final boolean retryable) {
        super(
            Objects.requireNonNull(message),
            cause,
            retryable,
            DegradationReason.STORAGE
        );
    }

    /** Bit 0x2 of {@code defaultsMask} leaves the cause out. */
    public ConflictException(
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
