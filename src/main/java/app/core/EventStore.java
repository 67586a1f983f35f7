package app.core;

import java.util.List;

/** The durable event queue: queued events and the canonical payloads of completed ones. */
public interface EventStore {
    /** The canonical payload of a completed event, or null when the id was never completed. */
    String completedPayload(String eventId);

    /** Up to min(limit, 100) events due at nowMillis. */
    List<EventRecord> queryEvents(long nowMillis, int limit, boolean includeFarFuture);

    /** Records a failed delivery attempt and schedules the next one. */
    void recordRetry(String eventId, String failure, long nowMillis, Long retryAfterMillis, boolean httpFailure);

    /** Replaces the queued event stored under eventId. */
    void putEvent(String eventId, EventRecord event);

    /** True for an id that is queued or completed. */
    boolean contains(String eventId);

    /** Enqueues an event; an id already queued or completed must carry the same canonical payload. */
    void enqueue(EventRecord event);

    /** Marks an event completed with its canonical payload. */
    void markComplete(String eventId, String canonicalPayload);

    /** The earliest next attempt time of the queued events, or null when none. */
    Long nextAttemptAt(boolean includeFarFuture);

    /** Deletes the queued event; a completed entry stays. */
    void remove(String eventId);
}
