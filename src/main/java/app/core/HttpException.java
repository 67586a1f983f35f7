package app.core;

import java.io.IOException;

public final class HttpException extends IOException {
    public final boolean retryable;
    public final Long retryAfterMillis;
    public final String errorCode;
    public final int statusCode;

    /**
     * url and label must be non-null; the message is "HTTP code from label" plus " (errorCode)" when
     * errorCode is present.
     */
    public HttpException(int statusCode, String url, Long retryAfterMillis, boolean retryable, String label, String errorCode) {
        super("HTTP " + statusCode + " from " + label + (errorCode != null ? " (" + errorCode + ")" : ""));
        url.getClass();
        label.getClass();
        this.statusCode = statusCode;
        this.retryAfterMillis = retryAfterMillis;
        this.retryable = retryable;
        this.errorCode = errorCode;
    }
}
