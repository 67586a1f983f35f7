package app.core;

public final class ServerException extends SdkException {
    /**
     * No cause; never retryable, reported as SERVER_PERMANENT.
     */
    public ServerException(String str) {
        super(str, null, false, DegradationReason.SERVER_PERMANENT);
    }
}
