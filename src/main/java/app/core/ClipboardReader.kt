/*
 * Reads the primary clipboard looking for a 13-character code of digits and capital letters, and
 * returns a ReadOutcome or null. Every path that has a clipboard manager also passes a ClipReport
 * to the caller's callback. On API 31 and above the clip description is checked first, so clips
 * with neither plain nor HTML text are rejected without reading the clip. The clip itself is
 * wrapped in a lazy value that every helper shares. A marker in the first item's HTML wins over
 * the plain text. The plain text is then tried as a whole code, a substring, and base64.
 */
package app.core

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

internal object ClipboardReader {
    /** Marker: the literal "ipl-pb-" prefix followed by a 13-character code with a boundary tail. */
    internal val markerPattern = Regex("${Regex.escape("ipl-pb-")}([0-9A-Z]{13})(?![0-9A-Z])")
    /** Standalone 13-character code candidates, counted for the report. */
    internal val boundedCodePattern = Regex("(?<![0-9A-Z])[0-9A-Z]{13}(?![0-9A-Z])")
    /** Matches a text that is exactly a 13-character code. */
    internal val codePattern = Regex("[0-9A-Z]{13}")

    fun readClipboard(
        clipboardManager: ClipboardManager?,
        reportClipboardRead: (ClipReport) -> Unit,
        isHarmonyOs: () -> Boolean,
    ): ReadOutcome? {
        // A missing manager ends the read at once, with no report.
        if (clipboardManager == null) return UnknownResult
        // The clip is fetched only when a helper first needs it, and that same ClipData is then
        // reused by every helper in this call. On the prescreen-reject path it is never fetched at
        // all.
        val clipData = lazy { primaryClip(clipboardManager) }
        val sdkInt = Build.VERSION.SDK_INT
        var mimeCounts = emptyList<String>()
        var clipTsMs: Long? = null
        // Only API 31 and above read the description. On older versions mimeCounts stays empty and
        // clipTsMs stays null.
        if (sdkInt >= 31) {
            // A missing description is reported with item count -1. The result is empty on
            // HarmonyOS and no_focus otherwise, and the method returns null.
            val describeResult = describePrimaryClip(clipboardManager) ?: run {
                reportClipboardRead(
                    ValueUtils.buildMimeSummary(
                        emptyList(),
                        -1,
                        if (isHarmonyOs()) "empty" else "no_focus"
                    )
                )
                return null
            }
            mimeCounts = describeResult.mimeTypes
            clipTsMs = describeResult.timestampMs
            val hasPlain = mimeCounts.contains("text/plain")
            val hasHtml = mimeCounts.contains("text/html")
            // A clip with neither text/plain nor text/html is reported as prescreen_reject without
            // reading the clip.
            if (!hasPlain && !hasHtml) {
                reportClipboardRead(
                    buildReport(
                        clipTsMs,
                        ValueUtils.buildMimeSummary(mimeCounts, -1, "prescreen_reject"),
                        null
                    )
                )
                return UnknownResult
            }
        }
        // This check runs before the plain text is read, so a marker code takes priority over any
        // code in the text.
        val markerCode = extractMarkerCode(firstHtmlText(clipData))
        if (markerCode != null) {
            reportClipboardRead(
                buildReport(
                    clipTsMs,
                    ValueUtils.buildMimeSummary(mimeCounts, itemCount(clipData), "found"),
                    items(clipData)
                )
            )
            return ReadSuccess(markerCode)
        }
        val text = firstText(clipData)
        // firstText gives null only when there is no clip. For example, API 28 reports no_code,
        // while API 30 reports empty on HarmonyOS and no_focus elsewhere.
        if (text == null) {
            val earlyResult = when {
                sdkInt < 29 -> "no_code"
                isHarmonyOs() -> "empty"
                else -> "no_focus"
            }
            reportClipboardRead(ValueUtils.buildMimeSummary(mimeCounts, -1, earlyResult))
            return null
        }
        val count = itemCount(clipData)
        val cliData = items(clipData)
        // Tries four steps in order, and the first hit wins. First the trimmed text as a whole
        // code: exact if trimming removed nothing, trimmed otherwise. Then a code found by
        // ValueUtils.extractCodes, then a base64 decoding.
        val readPlain = run {
            val trimmed = text.trim()
            if (ValueUtils.isValidCode13(trimmed))
                return@run CodeMatch(trimmed, if (trimmed.length == text.length) "exact" else "trimmed")
            val substring = ValueUtils.extractCodes(trimmed)
            if (substring != null) return@run CodeMatch(substring, "substring")
            val token = trimmed.trimEnd('=')
            // Decodes standard or URL-safe base64 with the padding stripped.
            val decoded = run {
                // Rejects a token that is shorter than 4 characters, has more than two padding
                // characters stripped, or has a length of 1 mod 4. That last case leaves only 6
                // bits, which cannot form a byte.
                if (token.length < 4 || trimmed.length - token.length > 2 || token.length % 4 == 1) return@run null
                var acc = 0
                var bits = 0
                val out = ByteArrayOutputStream()
                for (c in token) {
                    val v = when (c) {
                        in 'A'..'Z' -> c - 'A'
                        in 'a'..'z' -> c - 'a' + 26
                        in '0'..'9' -> c - '0' + 52
                        '+', '-' -> 62
                        '/', '_' -> 63
                        else -> return@run null
                    }
                    // Each character adds 6 bits. Whenever 8 or more are pending, the top 8 are
                    // written out. Four characters give 24 bits and 3 bytes. Six characters give
                    // 36 bits, 4 bytes and 4 dropped bits.
                    acc = (acc shl 6) or v; bits += 6
                    if (bits >= 8) { bits -= 8; out.write((acc shr bits) and 0xFF) }
                }
                try {
                    // newDecoder reports malformed input instead of replacing it. So bytes that
                    // are not valid UTF-8 throw, and the result becomes null.
                    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(out.toByteArray())).toString()
                } catch (_: CharacterCodingException) {
                    null
                }
            }
            if (decoded != null) {
                val dec = decoded.trim()
                // A decoded text that is itself a whole code is taken only if it holds a capital
                // letter. An all-digit decoded text falls back to extractCodes.
                val c = if (ValueUtils.isValidCode13(dec) && dec.any { it in 'A'..'Z' }) dec
                else ValueUtils.extractCodes(dec)
                if (c != null) return@run CodeMatch(c, "base64")
            }
            null
        }
        if (readPlain != null) {
            reportClipboardRead(
                buildReport(
                    clipTsMs,
                    ValueUtils.buildMimeSummary(mimeCounts, count, "found").copy(matchMode = readPlain.matchMode),
                    cliData
                )
            )
            return ReadSuccess(readPlain.code)
        }
        // When no code is found, both branches report no_code. API 29 and above return
        // UnknownResult, while older versions return null.
        if (sdkInt >= 29) {
            reportClipboardRead(
                buildReport(
                    clipTsMs,
                    ValueUtils.buildMimeSummary(mimeCounts, count, "no_code"),
                    cliData
                )
            )
            return UnknownResult
        }
        reportClipboardRead(
            buildReport(
                clipTsMs,
                ValueUtils.buildMimeSummary(mimeCounts, count, "no_code"),
                cliData
            )
        )
        return null
    }

    /**
     * Adds the clip timestamp to the summary. When items are known, it also adds marker, length,
     * plain-text class and candidate diagnostics. With null items, only the timestamp is added.
     */
    internal fun buildReport(
        clipTsMs: Long?,
        buildMimeSummaryResult: ClipReport,
        items: List<ClipItem>?
    ): ClipReport {
        val report = buildMimeSummaryResult.copy(clipTsMs = clipTsMs)
        if (items == null) return report
        // Searches every item case-insensitively, while extractMarkerCode only checks the first
        // item with the case-sensitive pattern. The value is -1 when no item has the marker.
        val markerItem = items.indexOfFirst { it.htmlText?.contains("ipl-pb-", ignoreCase = true) == true }
        val markerState = when {
            markerItem >= 0 -> "marker"
            items.any { it.htmlText != null } -> "no_marker"
            else -> "no_html"
        }
        val markerNorm = if (markerItem >= 0) {
            val v = items[markerItem].htmlText!!
            // Adding 7 skips the prefix. The tail is the run of ASCII letters and digits after it.
            // For example, "ipl-pb-ab12 x" gives "ab12", so markerTail is 4 and tailLower is true.
            val raw = v.substring(v.indexOf("ipl-pb-", ignoreCase = true) + 7)
            raw.takeWhile { (it in '0'..'9') || (it in 'a'..'z') || (it in 'A'..'Z') }
        } else null
        val plain = items.getOrNull(0)?.text
        val plainTrim = plain?.trim()
        // Cases are checked in this order. Null text is none, and whitespace-only text is blank. A
        // whole code is code, and an http or https prefix (in any case) is url.
        val plainCls = when {
            plain == null -> "none"
            plainTrim.isNullOrEmpty() -> "blank"
            codePattern.matches(plainTrim) -> "code"
            plainTrim.startsWith("http://", ignoreCase = true) ||
                plainTrim.startsWith("https://", ignoreCase = true) -> "url"
            else -> "text"
        }
        // Counts non-overlapping bounded candidates, with each search resuming just after the
        // previous match. It stops at 2, so the value is 0, 1 or 2.
        val boundedCount = plain?.let {
            var n = 0; var idx = 0
            while (idx < it.length && n < 2) {
                val m = boundedCodePattern.find(it, idx) ?: break
                n++; idx = m.range.last + 1
            }
            n
        } ?: 0
        return report.copy(
            markerState = markerState,
            markerTail = markerNorm?.length?.coerceAtMost(20),
            tailLower = markerNorm?.any { it in 'a'..'z' },
            markerItem = markerItem,
            htmlLen = items.getOrNull(0)?.htmlText?.length?.coerceAtMost(4096),
            plainLen = plain?.length?.coerceAtMost(4096),
            plainCls = plainCls,
            // Bounded regex walk counts at most 2 candidates.
            cand13 = boundedCount,
        )
    }

    internal fun primaryClip(clipboardManager: ClipboardManager): ClipData? {
        return clipboardManager.primaryClip
    }

    internal fun firstText(clipData: Lazy<ClipData?>): String? {
        val clip = clipData.value ?: return null
        // An existing clip without text yields an empty string.
        return (if (clip.getItemCount() >= 1) textAt(clip, 0) else null) ?: ""
    }

    internal fun items(clipData: Lazy<ClipData?>): List<ClipItem>? {
        val clip = clipData.value ?: return null
        // Builds one ClipItem per clip item, holding the text as a String and the HTML text.
        return List(clip.getItemCount()) {
            ClipItem(clip.getItemAt(it).text?.toString(), clip.getItemAt(it).htmlText)
        }
    }

    internal fun describePrimaryClip(clipboardManager: ClipboardManager): PrimaryClipDescription? {
        val description = clipboardManager.primaryClipDescription ?: return null
        // A timestamp of zero or less is stored as null.
        val latestMs = description.timestamp.takeIf { it > 0 }
        return PrimaryClipDescription(
            List(description.mimeTypeCount) { description.getMimeType(it) },
            latestMs
        )
    }

    internal fun textAt(clipData: ClipData, index: Int): String? = clipData.getItemAt(index).text?.toString()

    internal fun itemCount(clipData: Lazy<ClipData?>): Int {
        // The value -1 means no clip was available, which keeps it distinct from a clip with zero
        // items.
        return clipData.value?.getItemCount() ?: -1
    }

    internal fun extractMarkerCode(htmlText: String?): String? =
        htmlText?.let { markerPattern.find(it)?.groupValues?.get(1)?.takeIf(ValueUtils::isValidCode13) }

    internal fun firstHtmlText(clipData: Lazy<ClipData?>): String? {
        val clip = clipData.value ?: return null
        return if (clip.getItemCount() >= 1) htmlTextAt(clip, 0) else null
    }

    internal fun htmlTextAt(clipData: ClipData, index: Int): String? = clipData.getItemAt(index).htmlText
}
