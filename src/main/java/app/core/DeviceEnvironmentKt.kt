/*
 * Gathers device-environment signals and runs an attested evidence upload with its retry schedule.
 * The signal helpers lowercase and match hardware strings, cgroup text, data paths, memory-map
 * lines and mount lines against the marker lists, and cap the results in count and UTF-8 size.
 * fetchEvidence gets a challenge, collects evidence, signs the SHA-256 of challenge plus evidence
 * through signDigest, uploads it, and turns the result into a BaseMarker. nextRetryState turns
 * that marker into a Record, and isCacheExpired decides from that Record whether another run is
 * due. mapKeystoreFailure and retryWithBackoff classify key-generation failures and repeat
 * attempts.
 */
@file:JvmName("DeviceEnvironmentKt")

package app.core

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Anchored on both ends, so the whole string must be 1 to 64 letters, digits, underscores, plus
 * signs, minus signs or slashes.
 */
@JvmField val timeZonePattern: Regex = Regex("^[A-Za-z0-9_+\\-/]{1,64}$")

@JvmField val languageTagPattern: Regex = Regex("^[A-Za-z0-9\\-]{1,35}$")

/**
 * The lookarounds stop a match from starting or ending inside a longer digit run, so "err
 * 12345678901234567" gives no match.
 */
val numberPattern: Regex = Regex("(?<!\\d)-?\\d{1,15}(?!\\d)")

internal const val UTF8_BYTE_LIMIT: Int = 128

internal const val MAX_COLLECTED_ENTRIES: Int = 16

val cacheWindow: LongRange = LongRange(3_600L, 604_800L)

/**
 * Base delay of 60,000 ms, doubled per failure by the backoff functions.
 */
internal const val BACKOFF_BASE_MS: Long = 60_000L

/**
 * Upper bound of 21,600,000 ms on the doubled delay.
 */
internal const val BACKOFF_CAP_MS: Long = 21_600_000L

val cloudPhoneMarkers: List<String> =
    listOf("redfinger", "cloudphone", "cloud_phone", "armcloud", "ddyun")

val androidContainerMarkers: List<String> = listOf("redroid", "anbox", "waydroid")

val containerMarkers: List<String> =
    listOf("docker", "lxc", "kubepods", "containerd")

val suBinaryPaths: List<String> = listOf(
    "/system/bin/su",
    "/system/xbin/su",
    "/system/sbin/su",
    "/sbin/su",
    "/vendor/bin/su",
    "/su/bin/su",
    "/data/local/su",
    "/data/local/bin/su",
    "/data/local/xbin/su",
    "/debug_ramdisk/su",
)

val hookFrameworkMarkers: List<String> =
    listOf("frida", "xposed", "lspd", "edxp", "substrate", "riru")

val launchSourceCategories: Set<String> = setOf("launcher", "browser", "other", "unknown")

/**
 * Walks the cause chain twice, each time for at most 8 levels. The first pass finds a
 * KeyStoreException error code. The second pass picks the failure kind. At each level, the
 * caller's classify result wins over the built-in type check, and the first level that yields
 * either one decides. UNSUPPORTED and STRONGBOX_UNAVAILABLE pass false as the second ResultFlag
 * argument, but FAILED does not. STRONGBOX_UNAVAILABLE still reports the "generation_failed" code.
 */
fun mapKeystoreFailure(t: Throwable?, classify: (Throwable) -> ErrorInfo?): ResultFlag {
    // Numeric code from the first KeyStoreException in the cause chain.
    var keystoreErrorCode: String? = null
    // The post-increment check allows exactly 8 iterations, which bounds very long cause chains.
    var cur = t
    var depth = 0
    // The message's first standalone number, up to 15 digits plus an optional minus, is kept as
    // the error code. A longer digit run gives no match rather than a slice of it.
    while (cur != null && depth++ < 8) {
        if (cur.javaClass.name.endsWith("KeyStoreException")) {
            val matchRes = numberPattern.find(cur.message ?: "")
            val value = matchRes?.value?.takeIf { it.length <= 16 }
            if (value != null) {
                keystoreErrorCode = value
                break
            }
        }
        // A throwable whose cause is itself becomes null here, which ends the walk instead of
        // looping.
        cur = cur.cause.takeIf { it !== cur }
    }
    var kind = ErrorInfo.FAILED
    var current = t
    var steps = 0
    while (current != null && steps++ < 8) {
        val picked = classify(current)
        if (picked != null) {
            kind = picked
            break
        }
        // These types mean the algorithm, provider or parameters are not available on the device,
        // so they are reported as unsupported rather than as a failure.
        if (current is NoSuchAlgorithmException || current is NoSuchProviderException ||
            current is InvalidAlgorithmParameterException || current is UnsupportedOperationException ||
            current is LinkageError
        ) {
            kind = ErrorInfo.UNSUPPORTED
            break
        }
        current = current.cause.takeIf { it !== current }
    }
    return when (kind) {
        ErrorInfo.FAILED -> ResultFlag(ErrorPayload(emptyList(), "generation_failed", keystoreErrorCode, 0))
        ErrorInfo.UNSUPPORTED -> ResultFlag(ErrorPayload(emptyList(), "unsupported", keystoreErrorCode, 0), false)
        ErrorInfo.STRONGBOX_UNAVAILABLE -> ResultFlag(ErrorPayload(emptyList(), "generation_failed", keystoreErrorCode, 0), false)
    }
}

/**
 * Calls attempt with indexes 0, 1 and 2 at most, sleeping 2,000 ms between calls. It returns early
 * as soon as an outcome is not primary, so there are at most 3 attempts and 4 s of sleep. An
 * interrupt during the sleep propagates as InterruptedException.
 */
fun retryWithBackoff(attempt: (Int) -> ResultFlag): ErrorPayload {
    val delay: (Long) -> Unit = ::sleepMillis
    var attemptIndex = 0
    while (true) {
        val outcome = attempt(attemptIndex)
        if (!outcome.isPrimary || attemptIndex >= 2) return outcome.source
        attemptIndex++
        delay(2000L)
    }
}

fun sleepMillis(ms: Long) {
    Thread.sleep(ms)
}

/**
 * Hashes the challenge bytes first and the statement second, so the order must match on the
 * verifying side. The cast throws ClassCastException for any ChallengeResult that is not a
 * RawPayload.
 */
fun signDigest(key: Attester, challenge: ChallengeResult, statement: ByteArray): ErrorPayload {
    return key.attest(MessageDigest.getInstance("SHA-256").run {
        update((challenge as RawPayload).bytes)
        update(statement)
        digest()
    })
}

/**
 * A previous Record counts only when both caller and tokenHash match; otherwise the schedule
 * starts fresh. The failure count is carried over, not incremented. The shift is clamped to 0..20
 * before the cap. Prior 0 or 1 gives 60,000 ms, prior 3 gives 240,000 ms, and large counts give
 * 21,600,000 ms. The next attempt is never earlier than the time already scheduled.
 */
fun nextBackoffState(
    previous: Record?,
    caller: String?,
    tokenHash: String,
    nowMs: Long,
): Record {
    val prev = previous
        ?.takeIf { it.caller == caller && it.tokenHash == tokenHash }
    val priorFailures = prev?.failureCount ?: 0
    // Infix shl binds looser than the member calls, so coerceIn limits the shift amount rather
    // than the shifted value.
    val backoffMs = (
        BACKOFF_BASE_MS shl (priorFailures.coerceAtLeast(1) - 1)
            .coerceIn(0, 20)
        ).coerceAtMost(BACKOFF_CAP_MS)
        .coerceAtLeast(0L)
    var nextEarliestAttemptMs = nowMs.addClamped(backoffMs)
    if (prev != null) {
        nextEarliestAttemptMs = max(prev.nextAttemptAtMs, nextEarliestAttemptMs)
    }
    return Record(
        caller = caller,
        tokenHash = tokenHash,
        completed = false,
        failureCount = priorFailures,
        nextAttemptAtMs = nextEarliestAttemptMs,
        flags = 0,
        lastS2sHash = prev?.lastS2sHash ?: 0,
    )
}

/**
 * Maps an evidence outcome onto the stored schedule. StoppedState and IdleState mark the record
 * completed and due now. WaitMillis keeps the failure count and waits the given delay.
 * TimestampResult adds one failure and marks the record completed at the 30th failure. A previous
 * Record is reused only for the same caller and tokenHash. Any other outcome throws.
 */
fun nextRetryState(
    outcome: BaseMarker,
    previous: Record?,
    caller: String?,
    tokenHash: String,
    nowMs: Long,
): Record {
    val prev = previous
        ?.takeIf { it.caller == caller && it.tokenHash == tokenHash }
    val priorFailures = prev?.failureCount ?: 0
    val lastS2sHash = prev?.lastS2sHash ?: 0
    return when (outcome) {
        StoppedState.instance, IdleState.instance ->
            Record(
                caller = caller,
                tokenHash = tokenHash,
                completed = true,
                failureCount = priorFailures,
                nextAttemptAtMs = nowMs,
                flags = 0,
                lastS2sHash = lastS2sHash,
            )
        is WaitMillis -> Record(
            caller = caller,
            tokenHash = tokenHash,
            completed = false,
            failureCount = priorFailures,
            nextAttemptAtMs = (nowMs.addClamped(outcome.delayMillis)),
            flags = 0,
            lastS2sHash = lastS2sHash,
        )
        is TimestampResult -> {
            // From 9 prior failures on, 60,000 shl 9 = 30,720,000 exceeds the cap, so every later
            // retry waits 21,600,000 ms unless the server asks for more.
            val nextFailures = priorFailures + 1
            // The shift uses the prior count, so the first failure waits 60,000 ms and the second
            // waits 120,000 ms. A larger server-supplied `retryAfterMillis` raises the delay past the 6 h
            // cap.
            Record(
                caller = caller,
                tokenHash = tokenHash,
                completed = nextFailures >= 30,
                failureCount = nextFailures,
                nextAttemptAtMs = (
                    (
                        nowMs.addClamped(
                            (
                                (BACKOFF_BASE_MS shl priorFailures.coerceIn(0, 20))
                                    .coerceAtMost(BACKOFF_CAP_MS)
                                ).coerceAtLeast(outcome.retryAfterMillis ?: 0L)
                            )
                        )
                    ),
                flags = 0,
                lastS2sHash = lastS2sHash,
            )
        }
        else -> throw IllegalArgumentException("unknown evidence outcome")
    }
}

/**
 * Returns true when a new run is needed. A missing record, or one for another caller or token,
 * always needs one, while a completed record never does. A pending record expires once its time
 * has come. It also expires when it is scheduled more than 604,800,000 ms ahead, so an overlong
 * schedule is discarded rather than honoured.
 */
fun isCacheExpired(
    cached: Record?,
    caller: String,
    tokenHash: String,
    nowMs: Long,
): Boolean {
    if (cached == null || cached.caller != caller || cached.tokenHash != tokenHash) return true
    if (cached.completed) return false
    return nowMs >= cached.nextAttemptAtMs || cached.nextAttemptAtMs - nowMs > 604_800_000L
}

/**
 * Runs one evidence round and reports how the schedule should continue. StoppedState means
 * uploaded and IdleState means give up. WaitMillis means wait a fixed time, and TimestampResult
 * means back off. The outer try covers the whole loop body, so an HttpException from
 * fetchChallenge is mapped directly and never gets the one-time challenge retry. Only
 * InterruptedException, or a cause chain with a non-timeout InterruptedIOException, escapes as an
 * exception.
 */
@Suppress("LongParameterList")
fun fetchEvidence(
    client: ChallengeClient,
    installationId: String,
    collector: (GuardedRunner) -> EnvironmentEvidence,
    acquireKey: Attester,
    mode: GuardedRunner,
): BaseMarker {
    var retried = false
    while (true) {
        try {
            val challenge = when (
                val outcome = client.fetchChallenge(installationId)
            ) {
                is NotEnrolled -> return WaitMillis(outcome.retryAfterMillis)
                else -> outcome as RawPayload
            }
            // Evidence is collected after a challenge is obtained, so each retry collects it
            // again.
            val evidence = collector(mode).toBytes()
            // With bit 4 of the flags set, signing is skipped and a generation_failed payload is
            // uploaded in its place.
            val digest = if ((mode.flags and 4) != 0) {
                ErrorPayload(
                    emptyList(),
                    "generation_failed",
                    null,
                    0,
                )
            } else {
                // A signing failure does not stop the upload; it is replaced by a
                // generation_failed payload. Only InterruptedException is rethrown, to keep thread
                // interruption visible.
                runCatching {
                    mode.runGuarded(4) {
                        signDigest(acquireKey, challenge, evidence)
                    }
                }.getOrElse { failure ->
                    if (failure is InterruptedException) throw failure
                    ErrorPayload(
                        emptyList(),
                        "generation_failed",
                        null,
                        0,
                    )
                }
            }
            try {
                val envelope = client.encodeEnvelope(
                    installationId = installationId,
                    challenge = challenge.bytes,
                    nonce = evidence,
                    payload = digest,
                )
                client.uploadEvidence(envelope)
                return StoppedState.instance
            } catch (error: HttpException) {
                // A rejected challenge is retried once with a fresh one.
                if (error.statusCode != 400 || error.errorCode != "challenge_invalid" || retried) throw error
                // Loops back to fetch a new challenge. A second challenge_invalid is rethrown and
                // reaches the outer mapping below.
                retried = true
            }
        } catch (error: HttpException) {
            return when {
                error.statusCode == 400 && error.errorCode == "challenge_invalid" ->
                    TimestampResult(error.retryAfterMillis)
                // A 404 waits at least 86,400,000 ms, or longer if the server's retry-after is
                // larger.
                error.statusCode == 404 ->
                    WaitMillis(max(24L * 60L * 60L * 1000L, (error.retryAfterMillis ?: 0L)))
                error.retryable -> TimestampResult(error.retryAfterMillis)
                else -> IdleState.instance
            }
        } catch (error: SdkException) {
            return if (error.isInterruptedCause()) {
                throw InterruptedException("evidence run interrupted")
            } else if (error.retryable) {
                TimestampResult(null)
            } else {
                IdleState.instance
            }
        } catch (error: InterruptedException) {
            throw error
        } catch (error: Throwable) {
            return if (error.isInterruptedCause()) {
                throw InterruptedException("evidence run interrupted")
            } else {
                TimestampResult(null)
            }
        }
    }
}

/**
 * Returns true for an interrupted I/O cause within 8 levels of the chain. SocketTimeoutException
 * extends InterruptedIOException, so it is tested first to keep timeouts from counting as
 * interruptions. A null receiver gives false.
 */
fun Throwable?.isInterruptedCause(): Boolean {
    var remaining = 8
    var current: Throwable? = this
    while (current != null && remaining-- > 0) {
        if (current is SocketTimeoutException) return false
        if (current is InterruptedIOException) return true
        current = current.cause.takeIf { it !== current }
    }
    return false
}

/**
 * Returns categories and detailed signals. Each category is added at most once, followed by one
 * signal per matching marker. For example, hardware "Redroid_x86" with cgroup "0::/docker/abc"
 * gives categories [container] and signals [container_build:redroid, container_cgroup:docker]. A
 * sandbox path is flagged when it is not a standard app data directory for appPackage.
 */
fun collectSignals(
    hardware: String,
    cgroup: String?,
    hasDockerEnv: Boolean,
    sandboxPath: String?,
    appPackage: String,
): ListPair<String, String> {
    val lowerHardware = hardware.lowercase()
    val cats = mutableListOf<String>()
    val signals = mutableListOf<String>()
    val cloudHits = cloudPhoneMarkers.filter { lowerHardware.contains(it) }
    if (cloudHits.isNotEmpty()) {
        cats += "cloud_phone"
        cloudHits.forEach { signals += "cloud:$it" }
    }
    val lowerCgroup = cgroup?.lowercase().orEmpty()
    val containerBuildHits = androidContainerMarkers.filter { lowerHardware.contains(it) }
    val containerCgroupHits = containerMarkers.filter { lowerCgroup.contains(it) }
    if (hasDockerEnv || containerBuildHits.isNotEmpty() || containerCgroupHits.isNotEmpty()) {
        cats += "container"
        if (hasDockerEnv) signals += "container:dockerenv"
        containerBuildHits.forEach { signals += "container_build:$it" }
        containerCgroupHits.forEach { signals += "container_cgroup:$it" }
    }
    if (sandboxPath != null && !isSandboxPath(sandboxPath, appPackage)) {
        cats += "sandbox"
        signals += "sandbox:$sandboxPath"
    }
    return ListPair(cats, signals)
}

/**
 * Buckets the short and long sides independently of orientation. For example, 360x640 gives
 * "360_399xlt700", and 2400x1080 gives "ge440xge900". A zero or negative side gives null.
 */
fun resolutionBucket(widthPx: Int, heightPx: Int): String? {
    if (widthPx <= 0 || heightPx <= 0) return null
    val short = minOf(widthPx, heightPx)
    val long = maxOf(widthPx, heightPx)
    val shortLabel = when {
        short < 360 -> "lt360"
        short < 400 -> "360_399"
        short < 440 -> "400_439"
        else -> "ge440"
    }
    val longLabel = when {
        long < 700 -> "lt700"
        long < 800 -> "700_799"
        long < 900 -> "800_899"
        else -> "ge900"
    }
    return "${shortLabel}x$longLabel"
}

/**
 * Only the first three values are used. For example, (3, 4, 0) gives 5.0, and an infinite or NaN
 * result gives null.
 */
fun accelerationMagnitude(values: FloatArray?): Double? {
    if (values == null || values.size < 3) return null
    val (x, y, z) = Triple(
        values[0].toDouble(),
        values[1].toDouble(),
        values[2].toDouble(),
    )
    return sqrt(x * x + y * y + z * z).takeIf { it.isFinite() }
}

/**
 * Trims the value, then drops one trailing char at a time until the UTF-8 encoding fits. For
 * example, "héllo" is 6 bytes, so with a limit of 5 it becomes "héll". Blank input, or a limit too
 * small for any char, gives null.
 */
fun truncateUtf8(maxBytes: Int, value: String?): String? {
    var normalized = value?.trim().orEmpty()
    if (normalized.isEmpty()) return null
    while (normalized.toByteArray(Charsets.UTF_8).size > maxBytes) {
        normalized = normalized.dropLast(1)
    }
    return normalized.ifEmpty { null }
}

/**
 * True only for <base>/<pkg>, where base is /data/data, /data/user/<n>, /data/user_de/<n> or
 * /mnt/expand/<volume>/user/<n>. One trailing slash is tolerated. An empty package always gives
 * false, so collectSignals then flags any non-null path.
 */
fun isSandboxPath(path: String, appPackage: String): Boolean {
    val normalized = path.removeSuffix("/")
    val pkg = appPackage.takeIf { it.isNotEmpty() } ?: return false
    if (!normalized.endsWith("/$pkg")) return false
    val dir = normalized.removeSuffix("/$pkg")
    return dir == "/data/data" ||
        Regex("""/data/user(_de)?/\d+|/mnt/expand/[^/]+/user/\d+""").matches(dir)
}

/**
 * The marker match ignores case and may occur anywhere in the line. The result is the text after
 * the last slash, for example "frida-agent.so" from a library path. It falls back to the marker
 * name when the line has no slash or ends with one.
 */
fun detectHookFramework(mapLine: String): String? {
    val lower = mapLine.lowercase()
    val marker = hookFrameworkMarkers.firstOrNull { lower.contains(it) } ?: return null
    val arkPath = mapLine.trim()
    val librarySlug = if ('/' in arkPath) {
        arkPath.substringAfterLast('/').takeIf { it.isNotEmpty() }
    } else {
        null
    }
    return librarySlug ?: marker
}

/**
 * Gives one entry per flagged line in input order, so duplicates such as several magisk lines are
 * kept.
 */
fun findWritableMounts(mounts: String): List<String> =
    mounts.lineSequence().mapNotNull(::detectRwMount).toList()

/**
 * Expects whitespace-separated fields, with the mount point second and the options fourth. A line
 * with fewer than 4 fields is ignored even if it mentions magisk. For example, "/dev/block/dm-0
 * /system ext4 rw,seclabel 0 0" gives "rw:/system", while "rwx" or "ro" options give null.
 */
fun detectRwMount(line: String): String? {
    val fields = line.trim().split(Regex("\\s+"))
    if (fields.size < 4) return null
    if (line.contains("magisk", ignoreCase = true)) return "magisk"
    val (mountPath, options) = fields[1] to fields[3]
    val optionParts = options.split(',')
    return when {
        mountPath == "/" && "rw" in optionParts -> "rw:/"
        mountPath == "/system" && "rw" in optionParts -> "rw:/system"
        mountPath == "/vendor" && "rw" in optionParts -> "rw:/vendor"
        else -> null
    }
}

/**
 * Truncates each entry to 128 bytes and drops blank entries before de-duplicating. Two long
 * entries that share their first 128 bytes therefore collapse into one. The first 16 in input
 * order are kept.
 */
fun truncateEntries(entries: List<String>): List<String> =
    entries
        .mapNotNull { truncateUtf8(UTF8_BYTE_LIMIT, it) }
        .distinct()
        .take(MAX_COLLECTED_ENTRIES)
