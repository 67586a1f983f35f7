/*
 * Small value types for attestation, keystore failures and challenge answers, plus GuardedRunner,
 * which brackets a step with set and clear calls.
 */
package app.core

/** How a keystore failure is reported; see mapKeystoreFailure. */
enum class ErrorInfo { FAILED, UNSUPPORTED, STRONGBOX_UNAVAILABLE }

/**
 * One attestation attempt: the payload to send and whether another attempt is worth making
 * (retryWithBackoff retries while isPrimary is true). Java passes 0 for "do not retry".
 */
class ResultFlag @JvmOverloads constructor(val source: ErrorPayload, val isPrimary: Boolean = true) {
    /**
     * Any nonzero retry gives isPrimary true, so both 1 and -1 ask for another attempt.
     */
    constructor(source: ErrorPayload, retry: Int) : this(source, retry != 0)
}

/** Answer of /evidence-challenge: RawPayload (the issued challenge) or NotEnrolled. */
abstract class ChallengeResult

/** not_enrolled: wait this many milliseconds (the server's seconds, already multiplied). */
class NotEnrolled(val retryAfterMillis: Long) : ChallengeResult()

/**
 * Crash guard: flags is the mask of steps to skip; runGuarded marks bit as in flight (onSet)
 * before the step and clears it (onClear) when the step returns or throws.
 */
class GuardedRunner(val flags: Int, private val onSet: (Int) -> Unit, private val onClear: (Int) -> Unit) {
    fun <T> runGuarded(bit: Int, block: () -> T): T {
        // The bit is set before block starts, so if the process dies inside block, onClear never
        // runs and the bit stays set.
        onSet(bit)
        try {
            return block()
        } finally {
            onClear(bit)
        }
    }
}

internal typealias Record = EvidenceState
