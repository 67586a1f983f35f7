package app.core

/**
 * The primary clip's description: its MIME types and its timestamp, null when not positive.
 */
internal class PrimaryClipDescription(
    val mimeTypes: List<String>,
    val timestampMs: Long?,
)
