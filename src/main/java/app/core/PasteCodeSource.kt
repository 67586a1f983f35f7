/*
 * readToken may return null, writeToken stores a token, and getDiagnostics reports the read as a
 * ClipReport.
 */
package app.core

/**
 * Source of the paste code sent with /init, with the clipboard diagnostics that describe how it was
 * read.
 */
internal interface PasteCodeSource {
    fun readToken(): String?

    fun writeToken(token: String)

    fun getDiagnostics(): ClipReport
}
