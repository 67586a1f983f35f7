/*
 * Holds the values of one evidence state row; toString always returns "-", so logging or printing
 * a state shows none of its fields.
 */
package app.core

/**
 * The single `evidence_state` row: caller is installation_id, tokenHash is sdk_version,
 * completed is finished, failureCount is failures, nextAttemptAtMs is next_attempt_at_millis,
 * flags is in_flight and lastS2sHash is skip_native.
 */
data class EvidenceState(
    val caller: String?,
    val tokenHash: String,
    val completed: Boolean,
    val failureCount: Int,
    val nextAttemptAtMs: Long,
    val flags: Int,
    val lastS2sHash: Int,
) {
    override fun toString(): String = "-"
}
