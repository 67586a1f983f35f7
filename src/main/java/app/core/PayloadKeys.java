/*
 * Builds per-event context strings by joining a fixed table.column prefix and the event id with a
 * colon, so every key names its row and column.
 */
package app.core;

/**
 * Associated-data contexts of the encrypted event columns, passed to SdkStateStore.contextBytes.
 * Each one names its table and column and includes the event id, so a value only decrypts in the
 * row and column it was written for. A read must use the same function as the matching write.
 */
public abstract class PayloadKeys {
    public static final String outboxPayloadKey(String eventId) {
        return "delivery_outbox.payload_json:" + eventId;
    }

    public static final String outboxCanonicalKey(String eventId) {
        return "delivery_outbox.canonical_payload:" + eventId;
    }

    /**
     * For event id e7 this returns completed_events.canonical_payload:e7, which differs from the
     * outbox canonical key only in its table part.
     */
    public static final String completedCanonicalKey(String eventId) {
        return "completed_events.canonical_payload:" + eventId;
    }
}
