package app.core;

public abstract class SdkException extends RuntimeException {
    public final DegradationReason category;
    public final boolean retryable;

    /**
     * str must be non-null; the cause may be null.
     */
    public SdkException(String str, Throwable exc, boolean z, DegradationReason degradationReason) {
        super(str, exc);
        str.getClass();
        this.retryable = z;
        this.category = degradationReason;
    }
}
