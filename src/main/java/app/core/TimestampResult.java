package app.core;

public final class TimestampResult extends BaseMarker {
    public final Long timestamp;

    public TimestampResult(Long timestamp) {
        this.timestamp = timestamp;
    }
}
