package app.core

/**
 * Equality and hashing still use all three values; only toString changes.
 */
data class PendingCall(val token: String, val endpoint: String, val retryAfterMillis: Long?) {
    // Values are kept out of the string form.
    override fun toString(): String = "-"
}
