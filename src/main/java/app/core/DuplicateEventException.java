package app.core;

public final class DuplicateEventException extends SdkException {
    public DuplicateEventException() {
        super("idempotency key reused with different event payload", (Throwable) null, false, DegradationReason.IDEMPOTENCY_CONFLICT);
    }
}
