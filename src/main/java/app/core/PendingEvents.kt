package app.core

/**
 * The primary clip's description: its MIME types and its timestamp, null when not positive.
 */
internal class PendingEvents(
    val items: List<String>,
    val latestMs: Long?,
)
