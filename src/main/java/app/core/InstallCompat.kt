/*
 * Helpers for the compat entry point: they format URLs and messages, map SDK errors to attribution
 * error codes, and run one attribution request under a timeout. runWithTimeout acquires the SDK
 * through a RequestGate and passes the remaining time to the dispatcher through scheduleRetry. It
 * then races the result against a timer set up through callback. One AtomicBoolean, checked by
 * deliverOnce, lets only the first of result, failure or timeout reach onResult.
 */
package app.core

import attribution.Attribution
import attribution.AttributionError
import com.installplus.sdk.android.InstallPlusSdk
import com.installplus.sdk.android.InstallPlusSdk.Error.Category
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

// Unique tag for a compat registration.
internal fun newRegisterTag(): String = "appinstall-compat-register-${UUID.randomUUID()}"

// Prefix https:// only when no scheme is present (checked case-insensitively);
// an explicit http:// is left untouched.
internal fun withHttpScheme(s: String): String =
    if (s.startsWith("http://", ignoreCase = true) || s.startsWith("https://", ignoreCase = true)) {
        s
    } else {
        "https://$s"
    }

// Returns a warning message when the code-passed appKey trims to a non-empty
// value that differs from the manifest key; null otherwise.
internal fun appKeyMismatchMessage(manifestKey: String, codeKey: String?): String? {
    // A null code key means no key was passed in code, so there is nothing to compare.
    if (codeKey == null) return null
    // Whitespace-only keys count as absent; only the code key is trimmed, the manifest key is
    // compared as given.
    val code = codeKey.trim()
    if (code.isEmpty()) return null
    // Example: manifest "k1" and code " k1 " are equal after trimming, so no warning is given;
    // code "k2" yields one.
    if (code == manifestKey) return null
    return "appKey passed in code ('$code') differs from the manifest " +
        "('$manifestKey'); using the manifest"
}

// Init failure message; a missing server url on the appKey fallback path gets its own hint.
internal fun initFailureMessage(reason: String?, appKeyFallback: Boolean, hasServerUrl: Boolean): String {
    // This hint replaces any reason passed in.
    if (appKeyFallback && !hasServerUrl) {
        return "missing server url: call AppInstall.setServerDomain before init (the com.appinstall.APP_KEY / in-code appKey fallback does not read com.installplus.SERVER_URL)"
    }
    // Example: a null reason gives "init failed: configuration is incomplete".
    return "init failed: " + (reason ?: "configuration is incomplete")
}

// Describes an SDK rejection; null when accepted.
internal fun notAcceptedMessage(accepted: Boolean, label: String, error: InstallPlusSdk.Error?): String? =
    if (accepted) null else "$label not accepted: ${error?.category ?: "unknown"}"

// Maps an SDK error to an attribution error code; configuration and token-denied
// errors map to -7 only when rejectConfig is set.
internal fun toFailure(e: InstallPlusSdk.Error, rejectConfig: Boolean): AttributionError {
    val code = when {
        // TIMEOUT and CLOSED are checked before retryable, so they keep -4 and -8 even when the
        // error is retryable.
        e.category === Category.TIMEOUT -> -4
        e.category === Category.CLOSED -> -8
        // With rejectConfig false, a CONFIGURATION or TOKEN_DENIED error that is not retryable
        // falls through to -2.
        e.retryable -> -1
        rejectConfig &&
            (e.category === Category.CONFIGURATION || e.category === Category.TOKEN_DENIED) -> -7
        else -> -2
    }
    // The SDK error's message is carried over unchanged.
    return AttributionError(code, e.message)
}

internal typealias Invocation = () -> Unit

// Wraps callback so that each block it is given runs through runner.
internal fun adaptCallback(
    callback: (Long, Invocation) -> Unit,
    runner: (Invocation) -> Unit,
): (Long, Invocation) -> Unit =
    { wait, block ->
        callback(wait) { runner(block) }
    }

internal typealias ResultHandler =
    (Attribution?, AttributionError?) -> Unit

// Runs the request on the acquired sdk with the remaining milliseconds and delivers its result.
internal typealias Dispatcher = (Any, Long, ResultHandler) -> Unit

// Delivers the timeout error.
internal fun timeoutResult(callback: ResultHandler) {
    // Uses -4, the same code toFailure gives a TIMEOUT error.
    callback(null, AttributionError(-4, "install attribution timed out"))
}

// Delivers to callback at most once; later results are dropped.
internal fun deliverOnce(
    attempted: AtomicBoolean,
    callback: ResultHandler,
    attribution: Attribution?,
    error: AttributionError?,
) {
    // compareAndSet lets exactly one call win even when result and timeout race on different
    // threads.
    if (attempted.compareAndSet(false, true)) {
        callback(attribution, error)
    }
}

// Acquires through requestGate and hands the remaining time to the dispatcher;
// the first of result, failure or timeout reaches onResult.
internal fun runWithTimeout(
    requestGate: RequestGate,
    timeoutMillis: Long,
    elapsed: () -> Long,
    callback: (Long, Invocation) -> Unit,
    dispatcher: Dispatcher,
    onResult: ResultHandler,
) {
    // Start is read before acquire, so time spent acquiring counts against timeoutMillis.
    val start = elapsed()
    // One flag per request, shared by the success, failure and timeout paths.
    val attempted = AtomicBoolean(false)
    val deliverResult: (Attribution?, AttributionError?) -> Unit = { attribution, error ->
        deliverOnce(attempted, onResult, attribution, error)
    }
    requestGate.acquire(
        { sdk ->
            scheduleRetry(attempted, dispatcher, timeoutMillis, elapsed, start, deliverResult, sdk)
        },
        { error -> deliverFailure(deliverResult, error) },
    )
    // Acquire may deliver synchronously; then no timeout is scheduled.
    if (attempted.get()) {
        return
    }
    // If the result arrives first, deliverOnce drops this later timeout.
    callback(timeoutMillis) { timeoutResult(deliverResult) }
}

internal fun scheduleRetry(
    attempted: AtomicBoolean,
    dispatcher: Dispatcher,
    timeoutMillis: Long,
    elapsed: () -> Long,
    start: Long,
    deliverResult: ResultHandler,
    sdk: Any,
) {
    // Dispatch is skipped when a failure or timeout has already been delivered; a result that
    // races past this check is still dropped by deliverOnce.
    if (!attempted.get()) {
        // Remaining time, floored at zero: timeout 5000 with 1200 elapsed gives 3800; 6000 elapsed
        // gives 0.
        dispatcher.invoke(sdk, (timeoutMillis - (elapsed() - start)).coerceAtLeast(0L), deliverResult)
    }
}

/**
 * Failures skip the dispatcher and go straight through deliverOnce.
 */
internal fun deliverFailure(deliverResult: ResultHandler, error: AttributionError) {
    deliverResult(null, error)
}
