package app.core;

public final class NetworkRetryableException extends SdkException {
    /**
     * Every instance carries the flag true and DegradationReason.NETWORK_RETRYABLE.
     */
    public NetworkRetryableException(String message, Exception exc) {
        super(message, exc, true, DegradationReason.NETWORK_RETRYABLE);
    }
}
