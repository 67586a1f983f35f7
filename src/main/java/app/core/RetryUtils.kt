/*
 * Retry helpers: a key-seeded jittered backoff, an attempt limit that drops a row, and a
 * stored-versus-incoming value check.
 */
@file:JvmName("RetryUtils")

package app.core

fun computeBackoff(key: String, attempt: Int, retryAfterMs: Long?, longCap: Boolean): Long {
    // Attempt 3 gives a cap of 4,000 ms. Attempt 11 gives 1,024,000, which is cut to the long or
    // short limit.
    val capMs = (if (longCap) 900_000L else 60_000L).coerceAtMost(1_000L shl (attempt - 1).coerceAtLeast(0).coerceAtMost(10))
    // Deterministic jitter derived from the attempt number and the key
    var h = 0x6A09E667F3BCC909L xor attempt.toLong()
    for (c in key) h = h * 31 xor c.code.toLong()
    // ushr 1 keeps h non-negative, so the factor runs from 0 to 1000 and the result stays within
    // capMs.
    val jittered = (h ushr 1) % 1001 * capMs / 1000
    return maxOf(jittered, retryAfterMs?.let { it.coerceIn(0L, 900_000L) } ?: 0L)
}

fun failIfExhausted(key: String, deliveryAttempts: Int, message: String, nowMs: Long, outbox: EventOutbox, onWarning: (String) -> Unit) {
    // The attempt being recorded counts, so a row with 5,759 earlier attempts is removed.
    if (deliveryAttempts + 1 >= 5_760) {
        outbox.remove(key)
        onWarning("Tracklet dropped an unreadable event row: still failing after 5760 attempts ($message)")
    } else {
        outbox.recordRetry(key, message, nowMs, null, true)
    }
}

fun requireSameValue(stored: String, incoming: String) {
    // An empty value on either side is never a conflict.
    if (stored.isNotEmpty() && incoming.isNotEmpty() && stored != incoming) throw DuplicateEventException()
}
