/*
 * Holds a session's id, its start and end timestamps, its duration and one clock offset per
 * timestamp, and toString returns a dash so none of them reach logs.
 */
package app.core

/**
 * An app session not yet reported, kept as encrypted JSON in `sdk_identity.pending_session_enc`.
 * A null clock offset means the server clock was not learned for that timestamp.
 */
internal data class PendingSession(
    val sessionId: String,
    val occurredAt: String,
    val endedAt: String,
    val durationMillis: Long,
    val occurredClockOffsetMillis: Long?,
    val endedClockOffsetMillis: Long?,
) {
    override fun toString(): String = "-"
}
