/*
 * Shared HTTP helpers: a cached pool that builds its threads with newDaemonThread, a table of
 * endpoint paths paired with labels, two server URL checks, overflow-clamped addition, and parsers
 * for JSON error bodies and Retry-After headers. normalizeServerUrl is the strict check and also
 * rebuilds a canonical URL, while validateServerUrl only throws on a bad host, credentials,
 * fragment or scheme. parseRetryAfter returns a delay in milliseconds between 0 and 900000.
 */
package app.core

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal fun Long.addClamped(right: Long): Long = HttpUtils.addClamped(this, right)

internal object HttpUtils {
    val executor: ExecutorService = Executors.newCachedThreadPool(::newDaemonThread)
    val endpointLabels = listOf(
        "/report/active" to "report-active",
        "/share/prepare" to "share-prepare",
        "/resolve-open" to "resolve-open",
        "/init" to "init",
        "/event" to "event",
        "/evidence-challenge" to "evidence-challenge",
        "/evidence" to "evidence",
    )

    fun normalizeServerUrl(serverUrl: String): String {
        // Surrounding whitespace is rejected rather than trimmed, so the input must already be
        // exact.
        if (serverUrl.isEmpty() || serverUrl != serverUrl.trim()) {
            throw ConfigurationException("serverUrl must be a valid http or https URL", null)
        }
        val uri = try {
            URI(serverUrl).normalize()
        } catch (error: Exception) {
            throw ConfigurationException("serverUrl must be a valid http or https URL", null)
        }
        val scheme = uri.scheme?.lowercase()
        val domain = uri.host?.takeIf(String::isNotEmpty)?.lowercase()
        val hasCredentialsOrQueryOrFragment =
            uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null
        if (
            uri.isOpaque ||
            scheme !in setOf("https", "http") ||
            domain.isNullOrEmpty() ||
            hasCredentialsOrQueryOrFragment ||
            uri.port != -1 && uri.port !in 1..65535
        ) {
            throw ConfigurationException("serverUrl must be a valid http or https URL", null)
        }

        val defaultPort = if (scheme == "http") 80 else 443
        val portPart = uri.port.takeIf { it >= 0 && it != defaultPort }?.let { port ->
            ":$port"
        }.orEmpty()
        // Trailing slashes are dropped from the path.
        val path = uri.rawPath.orEmpty().trimEnd('/')
        return "$scheme://$domain$portPart$path"
    }

    // A negative right is treated as 0, so the result is never below left; addClamped(10, -3) is
    // 10, and addClamped(Long.MAX_VALUE - 1, 5) returns Long.MAX_VALUE instead of overflowing.
    fun addClamped(left: Long, right: Long): Long {
        val safeRight = right.coerceAtLeast(0L)
        return try {
            Math.addExact(left, safeRight)
        } catch (error: ArithmeticException) {
            Long.MAX_VALUE
        }
    }

    // Unlike normalizeServerUrl, this does not reject queries, surrounding whitespace or odd
    // ports, and returns nothing.
    fun validateServerUrl(serverUrl: String) {
        val uri = try {
            URI(serverUrl)
        } catch (error: Exception) {
            throw ConfigurationException("server URL is invalid", error)
        }
        val scheme = uri.scheme?.lowercase()
        if (
            uri.host.isNullOrBlank() ||
            uri.userInfo != null ||
            uri.fragment != null ||
            scheme !in setOf("https", "http")
        ) {
            throw ConfigurationException("server URL must be a valid http or https URL", null)
        }
    }

    // Yields null when the body is not a JSON object, "error" is not a string, or it is empty.
    fun parseErrorMessage(rawBody: String): String? {
        val decoded = try {
            JsonCodec.parse(rawBody) as? Map<*, *>
        } catch (error: Exception) {
            null
        }
        val message = decoded?.get("error") as? String
        return message?.takeIf(String::isNotEmpty)
    }

    fun parseRetryAfter(header: String?, now: Long): Long? {
        val value = header?.trim()?.takeIf(String::isNotEmpty) ?: return null
        // Delta-seconds form: the loop stops at 900 so long digit strings cannot overflow; "120"
        // gives 120000 and "5000" gives 900000.
        if (value.all(Char::isDigit)) {
            var seconds = 0L
            for (char in value) {
                seconds = seconds * 10L + char.digitToInt()
                if (seconds >= 900L) return 900_000L
            }
            return seconds * 1_000L
        }
        return try {
            // A new formatter per call, since SimpleDateFormat is not thread-safe; strict parsing
            // rejects malformed dates.
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("GMT")
            }.parse(value)?.let { date ->
                val delta = try {
                    Math.subtractExact(date.time, now)
                } catch (error: ArithmeticException) {
                    // On overflow the sign of the true difference is chosen, then clamped, so past
                    // dates give 0.
                    if (now < 0L) Long.MAX_VALUE else Long.MIN_VALUE
                }
                delta.coerceIn(0L, 900_000L)
            }
        } catch (error: Exception) {
            null
        }
    }

    fun newDaemonThread(runnable: Runnable): Thread =
        Thread(runnable, "installplus-http").apply {
            // Daemon threads do not keep the JVM alive.
            isDaemon = true
            ThreadFailureHandler.installHandler(this)
        }
}
