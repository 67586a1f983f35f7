package app.core

/**
 * One item of the primary clip: its text and its HTML text.
 */
internal class ClipItem(
    val text: String?,
    val htmlText: String?,
)
