/*
 * A BaseMarker that carries a nullable Long retry delay in milliseconds.
 */
package app.core;

public final class TimestampResult extends BaseMarker {
    public final Long retryAfterMillis;

    public TimestampResult(Long retryAfterMillis) {
        this.retryAfterMillis = retryAfterMillis;
    }
}
