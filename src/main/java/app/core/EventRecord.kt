package app.core

/**
 * Only endpoint, attemptCount, httpFailureCount, nextAttemptAtMillis, lastFailure and endedClockLearned have defaults, so every other field
 * must be passed.
 */
internal data class EventRecord(
  @JvmField val eventId: String,
  @JvmField val type: String,
  @JvmField val occurrenceKey: String,
  @JvmField val occurredAt: String,
  @JvmField val params: Map<String, String>,
  @JvmField val installationId: String,
  @JvmField val endpoint: String = "event",
  @JvmField val idempotencyKey: String?,
  @JvmField val canonicalPayload: String,
  @JvmField val attemptCount: Int = 0,
  @JvmField val httpFailureCount: Int = 0,
  @JvmField val nextAttemptAtMillis: Long = 0L,
  @JvmField val lastFailure: String = "",
  @JvmField val clockOffsetMillis: Long,
  @JvmField val clockLearned: Boolean,
  @JvmField val endedClockLearned: Boolean = true
) {
  // Field values are kept out of the string form.
  override fun toString(): String = "-"
}
