/*
 * Stateless string helpers: trimming and UTF-8 byte-bounded truncation, key and date-hour
 * validation, extraction of 13-character codes from text, MIME summaries for ClipReport, and
 * parsing JSON responses into maps. truncateUtf8 builds on trimWhitespace, and extractCodes builds
 * on isCodeChar and isValidCode13.
 */
package app.core

import java.util.Locale

internal object ValueUtils {
  @JvmStatic
  fun truncateUtf8(value: String): String {
    // Trimming first keeps edge whitespace from using up the 512-byte budget.
    var output = trimWhitespace(value)
    var bytes = 0
    var index = 0
    while (index < output.length) {
      val codePoint = output.codePointAt(index)
      // UTF-8 byte length of the code point; a surrogate pair is one 4-byte code point spanning
      // two chars.
      val byteCount =
        when {
          codePoint < 0x80 -> 1
          codePoint < 0x800 -> 2
          codePoint < 0x10000 -> 3
          else -> 4
        }
      // Stops before any character that would pass 512 bytes: with 511 bytes used, a 3-byte
      // character ends the loop there.
      if (bytes + byteCount > 512) break
      bytes += byteCount
      index += Character.charCount(codePoint)
    }
    return trimWhitespace(output.substring(0, index))
  }

  fun normalize(value: String?): String {
    val candidate = value ?: return ""
    if (candidate.length !in 1..128) return ""
    // One disallowed character rejects the whole value rather than being stripped.
    return candidate.takeIf { it.all(::isKeyChar) }.orEmpty()
  }

  @JvmStatic
  fun isValidActiveHour(
    yyyyMmDd: String,
    hh: String
  ): Boolean {
    if (!Regex("""\d{4}-\d{2}-\d{2}""").matches(yyyyMmDd)) return false
    if (!Regex("""[01]\d|2[0-3]""").matches(hh)) return false
    // The regexes check shape only; parsing must also accept that hour as a UTC instant.
    return Timestamps.parseMillis("${yyyyMmDd}T${hh}:00:00.000Z") != null
  }

  fun extractCodes(input: String): String? {
    val codes = LinkedHashSet<String>()
    var index = 0
    while (index < input.length) {
      if (!isCodeChar(input[index])) {
        index++
        continue
      }
      val start = index
      // Takes a maximal run of code characters, so a run of 14 is skipped whole and never split
      // into a 13.
      while (index < input.length && isCodeChar(input[index])) index++
      if (index - start == 13) {
        val code = input.substring(start, index)
        // All-digit runs are rejected; the ordered set returns the first valid code in the text,
        // or null.
        if (isValidCode13(code) && code.any { it in 'A'..'Z' }) codes.add(code)
      }
    }
    return codes.firstOrNull()
  }

  @JvmStatic
  fun isValidCode13(value: String): Boolean =
    value.length == 13 &&
      "02468ACEGJMPRTWY".contains(value.last()) &&
      value.all { character ->
        character in '0'..'9' ||
          (character in 'A'..'Z' && character != 'I' && character != 'L' && character != 'O' && character != 'U')
      }

  private fun isCodeChar(character: Char): Boolean =
    character in '0'..'9' || (character in 'A'..'Z' && character != 'I' && character != 'L' && character != 'O' && character != 'U')

  @JvmStatic
  fun buildMimeSummary(
    mimeTypes: List<String>,
    itemCount: Int,
    source: String
  ): ClipReport =
    ClipReport(
      mimes =
        mimeTypes
          .map { raw ->
            val type = raw.substringBefore(';').trim().lowercase(Locale.ROOT)
            when {
              type == "text/plain" || type == "text/html" || type == "text/uri-list" -> type
              type.startsWith("image/") -> "image/*"
              else -> "other"
            }
          }.distinct()
          .take(8),
      items = itemCount,
      result = source
    )

  @JvmStatic
  fun parseMap(
    body: String,
    label: String
  ): Map<*, *> {
    val parsed =
      try {
        JsonCodec.parse(body)
      } catch (error: IllegalArgumentException) {
        // Both parse failures and a non-object top level surface as NetworkRetryableException.
        throw NetworkRetryableException("invalid $label response", error)
      }
    return (parsed as? Map<*, *>) ?: throw NetworkRetryableException("invalid $label response", null)
  }

  /**
   * Non-map input gives an empty map; null values become empty strings, and on equal key strings
   * the later entry wins.
   */
  @JvmStatic
  fun toStringMap(value: Any?): Map<String, String> =
    (value as? Map<*, *>)
      ?.entries
      ?.associate { (key, mappedValue) -> key.toString() to (mappedValue?.toString() ?: "") }
      .orEmpty()

  private fun isKeyChar(character: Char): Boolean =
    character in 'A'..'Z' ||
      character in 'a'..'z' ||
      character in '0'..'9' ||
      character == '.' ||
      character == '_'

  fun trimWhitespace(value: String): String {
    val isWhitespace: (Char) -> Boolean = { character -> character.isWhitespace() || character == '\u0085' }
    var start = 0
    while (start < value.length && isWhitespace(value[start])) start++
    var end = value.length - 1
    // If every character is whitespace, end falls below start and the result is empty.
    while (end >= start && isWhitespace(value[end])) end--
    return value.substring(start, end + 1)
  }
}
