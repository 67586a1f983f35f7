/*
 * Holds one delivery_outbox row's retry state as SdkDatabase.eligibleEventRows builds it, with the
 * fields exposed directly to Java through @JvmField.
 */
package app.core

public data class OutboxRow(
    @JvmField val eventId: String,
    @JvmField val attemptCount: Int,
    @JvmField val httpFailureCount: Int,
    @JvmField val nextAttemptAtMillis: Long,
    @JvmField val lastFailure: String,
) {
    /**
     * Hides the event id and other fields from logs; equality still uses them.
     */
    override fun toString(): String = "-"
}
