/*
 * Tests evidence upload: the challenge and evidence exchange with the test server, the retry and
 * back-off kept in EvidenceState rows, cache expiry, crash-guard bits carried into skip bits,
 * envelope size limits, keystore failure mapping and the environment signal parsers. The pure
 * functions are called with fixed clocks. Tests that talk to the server first register the
 * installation through /init, because the server answers unknown installations differently. The
 * state() helper maps its arguments onto EvidenceState in the order caller, SDK version,
 * completed, failure count, next attempt time, in-flight flags and skip bits.
 */
package app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.ProviderException
import java.util.concurrent.ScheduledThreadPoolExecutor

class EvidenceTest : SdkTestBase() {
    /**
     * Rows must carry this SDK version to count; rows with "0.6.30" are treated as belonging to
     * another version.
     */
    private val version = "0.6.31"

    /**
     * Client for the server's base URL and the app key "hostdemo", with 5 s timeouts.
     */
    private fun client() = ChallengeClient(server.url() + "/", "hostdemo", HttpTransport(5_000, 5_000))

    /** Makes the stand-in know [id] as an installation, as /init does. */
    private fun register(id: String) {
        // Posts an /init body directly, without the SDK, so the server knows the id.
        HttpTransport(5_000, 5_000).sendRouted(
            server.url() + "/init",
            """{"appKey":"hostdemo","installationId":"$id","deviceUid":"","sdkVersion":"$version"}""",
        )
    }

    /**
     * Evidence with nearly every field empty or null; only the time zone and locale vary.
     */
    private fun env(tz: String? = null, locale: String? = null) = EnvironmentEvidence(
        1L, true, emptyList(), null, null, emptyList(), null, emptyList(), null, null, null, null, null, null, null,
        "unknown", tz, locale, null, null, null, null, emptyList(), emptyList(), emptyList(),
    )

    /**
     * GuardedRunner gets the bits to skip in flags, and onSet receives each bit set while a
     * guarded step runs.
     */
    private fun fetch(id: String, flags: Int = 0, onSet: (Int) -> Unit = {}) =
        fetchEvidence(client(), id, { env() }, AttestationKeyGenerator(), GuardedRunner(flags, onSet, {}))

    private fun state(caller: String = "a", failures: Int = 0, next: Long = 0, done: Boolean = false,
                      inFlight: Int = 0, skip: Int = 0, sdk: String = version) =
        EvidenceState(caller, sdk, done, failures, next, inFlight, skip)

    @Test
    fun installDataStartsEvidenceUpload() {
        // A click with a paste code passed through the clipboard policy, so getInstallData finds a
        // match.
        val click = server.createClick("hostdemo", mapOf("c" to "1"), null)
        val sdk = start(config(com.installplus.sdk.android.InstallPlusSdk.ClipboardPolicy.HostToken(click.pasteCode)))
        assertTrue(await { sdk.getInstallData() }.matched)
        val store = SdkHolder.getStateStore(app)
        // completed is set once the upload has finished.
        waitUntil { store.evidenceStateStore.getStorageState()?.completed == true }
        val id = store.requireIdentity().installationId
        val record = server.evidence().single()
        assertEquals(id, record["installationId"])
        assertTrue((record["signalsBytes"] as Long) > 0)
        // The keystore stand-in gives no chain, so the envelope reports the failure.
        assertEquals("generation_failed", record["failure"])
        val row = store.evidenceStateStore.getStorageState()!!
        assertEquals(id, row.caller)
        // The tokenHash column holds the SDK version here.
        assertEquals(version, row.tokenHash)
        assertEquals(1, server.requestCount("/evidence-challenge"))
    }

    @Test
    fun evidenceReportsTheLaunchSourceStoredAtInstall() {
        // Sets the tracker's fields as a launch intent with the given action and category would.
        fun launch(action: String, category: String) = EntryPointTracker.run {
            launched = true
            this.action = action
            categories = setOf(category)
        }
        try {
            launch(android.content.Intent.ACTION_MAIN, android.content.Intent.CATEGORY_LAUNCHER)
            val sdk = start()
            assertTrue(await { sdk.getInstallData() }.error == null)
            waitUntil { server.evidence().size == 1 }
            // A later process, launched from a browser, sends evidence again: the install-time source stands.
            resetSdk()
            // Clearing evidence_state makes the new process upload evidence again.
            SdkHolder.getStateStore(app).database.helper.writableDatabase.delete("evidence_state", null, null)
            launch(android.content.Intent.ACTION_VIEW, android.content.Intent.CATEGORY_BROWSABLE)
            start()
            waitUntil { server.evidence().size == 2 }
            // The second upload still reports the launch source stored at install, not this
            // launch.
            assertEquals("launcher", (server.evidence()[1]["signals"] as Map<*, *>)["launch_source"])
        } finally {
            // The tracker is global, so it is reset even when an assertion fails.
            EntryPointTracker.launched = false
        }
    }

    @Test
    fun retryAndBackoffStates() {
        val now = 1_000_000L
        fun retry(outcome: BaseMarker, prev: EvidenceState?) = nextRetryState(outcome, prev, "a", version, now)
        // A failure with no prior row is failure 1 and retries in 60 s; each further failure
        // doubles the delay, so failure 2 waits 120 s.
        retry(TimestampResult(null), null).let {
            assertEquals(1, it.failureCount); assertEquals(now + 60_000, it.nextAttemptAtMs); assertFalse(it.completed)
        }
        retry(TimestampResult(null), state(failures = 1, skip = 6)).let {
            // The skip bits of a matching row are carried over.
            assertEquals(2, it.failureCount); assertEquals(now + 120_000, it.nextAttemptAtMs); assertEquals(6, it.lastS2sHash)
        }
        // Failure 21 would wait 60 s × 2^20, but the delay is capped at 6 h, which is 21,600,000
        // ms.
        assertEquals(now + 21_600_000, retry(TimestampResult(null), state(failures = 20)).nextAttemptAtMs)
        // A server Retry-After above the cap is used as given.
        assertEquals(now + 30_000_000, retry(TimestampResult(30_000_000), state(failures = 20)).nextAttemptAtMs)
        assertFalse(retry(TimestampResult(null), state(failures = 28)).completed)
        // After 29 prior failures, the 30th marks the row completed, so no further attempt is
        // made.
        assertTrue(retry(TimestampResult(null), state(failures = 29)).completed)
        // A row of another installation or SDK version is ignored.
        assertEquals(1, retry(TimestampResult(null), state(caller = "b", failures = 5, skip = 6)).let { assertEquals(0, it.lastS2sHash); it.failureCount })
        assertEquals(1, retry(TimestampResult(null), state(failures = 5, sdk = "0.6.30")).failureCount)
        // A wait answer leaves the failure count alone and sets the next attempt to now plus the
        // delay.
        retry(WaitMillis(5_000), state(failures = 3)).let {
            assertEquals(3, it.failureCount); assertEquals(now + 5_000, it.nextAttemptAtMs); assertFalse(it.completed)
        }
        // Stopped and Idle outcomes both end the row as completed.
        assertTrue(retry(StoppedState.instance, state(failures = 3)).completed)
        assertTrue(retry(IdleState.instance, null).completed)

        assertEquals(now + 60_000, nextBackoffState(null, "a", version, now).nextAttemptAtMs)
        // With 3 failures the delay is 60 s × 2^2 = 240 s; in-flight flags are cleared and skip
        // bits kept.
        nextBackoffState(state(failures = 3, inFlight = 4, skip = 2), "a", version, now).let {
            assertEquals(3, it.failureCount); assertEquals(now + 240_000, it.nextAttemptAtMs)
            assertEquals(0, it.flags); assertEquals(2, it.lastS2sHash); assertFalse(it.completed)
        }
        // 10 failures would give 60 s × 2^9 = 30,720 s, so the 6 h cap applies.
        assertEquals(now + 21_600_000, nextBackoffState(state(failures = 10), "a", version, now).nextAttemptAtMs)
        // A stored next attempt later than the computed one, 9,000,000 ms against 60 s, is kept.
        assertEquals(now + 9_000_000, nextBackoffState(state(failures = 1, next = now + 9_000_000), "a", version, now).nextAttemptAtMs)
    }

    @Test
    fun cacheExpiry() {
        val now = 5_000_000_000L
        // A missing row, another caller or another SDK version always counts as expired.
        assertTrue(isCacheExpired(null, "a", version, now))
        assertTrue(isCacheExpired(state(next = now + 1_000), "b", version, now))
        assertTrue(isCacheExpired(state(next = now + 1_000), "a", "0.6.30", now))
        // A completed row never expires, even with next set to 0.
        assertFalse(isCacheExpired(state(done = true, next = 0), "a", version, now))
        assertFalse(isCacheExpired(state(next = now + 1), "a", version, now))
        // Expired once next is at or before now, and also when next is more than 7 days
        // (604,800,000 ms) ahead, as the last two cases show.
        assertTrue(isCacheExpired(state(next = now), "a", version, now))
        assertFalse(isCacheExpired(state(next = now + 604_800_000L), "a", version, now))
        assertTrue(isCacheExpired(state(next = now + 604_800_001L), "a", version, now))
    }

    @Test
    fun crashGuardCarriesInFlightIntoSkipBits() {
        val id = "inst-guard"
        register(id)
        val store = SdkHolder.getStateStore(app).evidenceStateStore
        var seen = -1
        var midStep: EvidenceState? = null
        // The environment supplier records the guard flags it is given, runs a guarded step under
        // bit 2 that snapshots the stored row, and then returns the evidence.
        val collector = EvidenceCollector(client(), store, { id }, { guard ->
            seen = guard.flags
            guard.runGuarded(2) { midStep = store.getStorageState() }
            env()
        }, AttestationKeyGenerator())
        // Stores the given row if there is one, runs collection, and returns the row left
        // afterwards.
        fun run(row: EvidenceState?): EvidenceState {
            row?.let(store::setStorageState)
            collector.collect()
            return store.getStorageState()!!
        }
        try {
            run(null).let { assertTrue(it.completed); assertEquals(0, it.flags); assertEquals(0, it.lastS2sHash) }
            assertEquals(0, seen)
            // The guarded step's bit is on disk while it runs; a crash there leaves this row.
            assertEquals(2, midStep!!.flags)
            // Replaying the mid-step row as due now treats bit 2 as a crash: it moves into the
            // skip bits, counts one failure, and the guard is handed 2 so that step is skipped.
            run(midStep!!.copy(nextAttemptAtMs = 0)).let {
                assertTrue(it.completed); assertEquals(0, it.flags); assertEquals(2, it.lastS2sHash); assertEquals(1, it.failureCount)
            }
            assertEquals(2, seen)
            // A stored 1, in either column, becomes 2|4.
            assertEquals(6, run(state(id, inFlight = 1)).lastS2sHash)
            assertEquals(6, seen)
            assertEquals(6, run(state(id, skip = 1)).lastS2sHash)
            assertEquals(6, seen)
            // In-flight 4 and skip 2 combine to 4|2 = 6.
            assertEquals(6, run(state(id, inFlight = 4, skip = 2)).lastS2sHash)
            // Another SDK version starts with no skip bits.
            assertEquals(0, run(state(id, inFlight = 2, skip = 4, sdk = "0.6.30")).lastS2sHash)
            assertEquals(0, seen)
            // Six runs, six uploads.
            assertEquals(6, server.evidenceCount())
        } finally {
            (EvidenceCollector::class.java.getDeclaredField("executor").apply { isAccessible = true }
                .get(collector) as ScheduledThreadPoolExecutor).shutdownNow()
        }
    }

    @Test
    fun envelopeFallsBackOverLimits() {
        // Encodes an envelope for installation "i" with 40- and 100-byte arrays and returns its
        // attestation object.
        fun envelope(payload: ErrorPayload) =
            (JsonCodec.parse(client().encodeEnvelope("i", ByteArray(40), ByteArray(100), payload)) as Map<*, *>)["attestation"] as Map<*, *>
        // Two chain items within limits are kept as a chain.
        assertEquals(2, (envelope(ErrorPayload(listOf(ByteArray(500), ByteArray(600))))["chain"] as List<*>).size)
        // An empty chain with a failure reports the failure and its code instead.
        assertEquals(mapOf("failure" to "unsupported", "failureCode" to "-49"),
            envelope(ErrorPayload(emptyList(), "unsupported", "-49", 0)))
        val fallback = mapOf("failure" to "generation_failed")
        // 8 items of 4096 bytes are each allowed but make the envelope larger than 32 KB.
        val big = ErrorPayload(List(8) { ByteArray(4096) })
        assertEquals(fallback, envelope(big))
        // The fallback envelope stays within 32,768 bytes.
        assertTrue(client().encodeEnvelope("i", ByteArray(40), ByteArray(100), big).toByteArray().size <= 32_768)
        // Nine items exceed the item limit, an empty item is refused, and one item over 4096 bytes
        // is refused; each falls back.
        assertEquals(fallback, envelope(ErrorPayload(List(9) { ByteArray(10) })))
        assertEquals(fallback, envelope(ErrorPayload(listOf(ByteArray(10), ByteArray(0)))))
        assertEquals(fallback, envelope(ErrorPayload(listOf(ByteArray(4097)))))
    }

    @Test
    fun challengeInvalidIsRetriedOnceAndOtherAnswersMap() {
        register("i1")
        // The first evidence answer is challenge_invalid, so a new challenge is fetched and the
        // upload is sent once more, and that one succeeds.
        server.failNext("/evidence", 400, "challenge_invalid", null)
        val set = mutableListOf<Int>()
        assertSame(StoppedState.instance, fetch("i1", onSet = { set += it }))
        assertEquals(2, server.requestCount("/evidence-challenge"))
        assertEquals(1, server.evidenceCount())
        // Signing runs under bit 4, and is skipped when bit 4 is to be skipped.
        assertEquals(listOf(4, 4), set)
        set.clear()
        // With bit 4 already set to skip, signing never runs, so no bit is set, and the result is
        // still Stopped.
        assertSame(StoppedState.instance, fetch("i1", flags = 4, onSet = { set += it }))
        assertEquals(emptyList<Int>(), set)

        // Two challenge_invalid answers in a row give up after the single retry, with no
        // Retry-After; the challenge count goes from 3 to 5.
        server.failNext("/evidence", 400, "challenge_invalid", null)
        server.failNext("/evidence", 400, "challenge_invalid", null)
        assertNull((fetch("i1") as TimestampResult).retryAfterMillis)
        assertEquals(5, server.requestCount("/evidence-challenge"))

        // A 503 with Retry-After 120 s maps to 120,000 ms.
        server.failNext("/evidence", 503, null, 120)
        assertEquals(120_000L, (fetch("i1") as TimestampResult).retryAfterMillis)
        // invalid_attestation ends the exchange in the Idle outcome.
        server.failNext("/evidence", 400, "invalid_attestation", null)
        assertSame(IdleState.instance, fetch("i1"))
        assertEquals(2, server.evidenceCount())
    }

    @Test
    fun notEnrolledAndUnknownInstallationWait() {
        register("i2")
        server.setEvidenceEnrolled(false, 7_200)
        // While not enrolled, the server's retry time is used: 7,200 s gives 2 h.
        assertEquals(7_200_000L, (fetch("i2") as WaitMillis).delayMillis)
        server.setEvidenceEnrolled(false, 60)
        // 60 s is raised to the 1 h minimum, and 10,000,000 s is cut to 7 days.
        assertEquals(3_600_000L, (fetch("i2") as WaitMillis).delayMillis)
        server.setEvidenceEnrolled(false, 10_000_000)
        assertEquals(604_800_000L, (fetch("i2") as WaitMillis).delayMillis)
        server.setEvidenceEnrolled(true, 0)
        // An unknown installation waits one day, and no evidence is posted for any of these.
        assertEquals(86_400_000L, (fetch("unknown-installation") as WaitMillis).delayMillis)
        assertEquals(0, server.requestCount("/evidence"))
    }

    @Test
    fun keystoreFailureMapping() {
        // The KeyStoreException is found through the cause chain; its error code is kept as the
        // message, and the long id is not.
        mapKeystoreFailure(RuntimeException("wrap", KeyStoreException("Keystore error -49 (id 1234567890123456)"))) { null }.let {
            assertTrue(it.isPrimary); assertEquals("generation_failed", it.source.errorCode); assertEquals("-49", it.source.errorMessage)
        }
        // With no error code in the text, the message is null.
        assertNull(mapKeystoreFailure(KeyStoreException("id 1234567890123456")) { null }.source.errorMessage)
        // A missing algorithm maps to unsupported, not primary; when the lambda reports StrongBox
        // unavailable, the same cause maps to generation_failed.
        mapKeystoreFailure(ProviderException(NoSuchAlgorithmException("EC"))) { null }.let {
            assertFalse(it.isPrimary); assertEquals("unsupported", it.source.errorCode)
        }
        mapKeystoreFailure(ProviderException(NoSuchAlgorithmException("EC"))) { ErrorInfo.STRONGBOX_UNAVAILABLE }.let {
            assertFalse(it.isPrimary); assertEquals("generation_failed", it.source.errorCode)
        }
        // Only an InterruptedIOException itself counts as interrupted: SocketTimeoutException
        // extends it but returns false.
        assertTrue(RuntimeException(InterruptedIOException()).isInterruptedCause())
        assertFalse(RuntimeException(SocketTimeoutException()).isInterruptedCause())
    }

    @Test
    fun environmentSignalParsers() {
        // Fingerprint fields are separated by "|".
        val fp = "Redfinger|brand|model|product|device|hw|fp"
        // The arguments are the fingerprint, cgroup text, a flag, the app's data directory and its
        // package. The first of the result pair holds labels, and the second holds details such as
        // the matched cgroup.
        collectSignals(fp, "0::/kubepods/x", false, "/data/user/0/com.host/virtual/data/user/0/com.demo", "com.demo").let {
            assertEquals(listOf("cloud_phone", "container", "sandbox"), it.first)
            assertEquals("container_cgroup:kubepods", it.second[1])
        }
        // Ordinary data directory layouts for the app's own package give no labels.
        for (path in listOf("/data/data/com.demo/", "/data/user/10/com.demo", "/data/user_de/0/com.demo", "/mnt/expand/ab-1/user/0/com.demo")) {
            assertEquals(path, emptyList<String>(), collectSignals("x", null, false, path, "com.demo").first)
        }
        // An empty package name always gives the sandbox label.
        assertEquals(listOf("sandbox"), collectSignals("x", null, false, "/data/user/0/com.demo", "").first)
        assertEquals(listOf("container"), collectSignals("anbox", null, true, null, "p").first)

        // Only mounts with a real rw option count, so "rw2" on /vendor does not; the marker text
        // adds the last label.
        assertEquals(listOf("rw:/", "rw:/system", "magisk"), findWritableMounts(
            "/dev/root / ext4 rw,relatime 0 0\n/dev/v /vendor ext4 ro,rw2 0 0\noverlay /system overlay rw 0 0\n" +
                "tmpfs /sbin tmpfs ro,seclabel 0 0 # MAGISK\nmagisk /x\n",
        ))
        // A mapped library of the hook framework is reported by its file name.
        assertEquals("libfrida-gadget.so", detectHookFramework("7f00-7f01 r-xp 0 fd:01 9 /data/local/tmp/libfrida-gadget.so "))
        assertEquals("xposed", detectHookFramework("XposedBridge.jar"))
        assertNull(detectHookFramework("7f00 r-xp /system/lib64/libc.so"))
        // Width and height each fall into bands: 1280 and 720 are above the top bands, 359 is
        // under 360 and 700 falls in 700_799, and a zero size gives null.
        assertEquals("ge440xge900", resolutionBucket(1280, 720))
        assertEquals("lt360x700_799", resolutionBucket(359, 700))
        assertNull(resolutionBucket(0, 700))
        // Entries are cut to 128 characters, so the two long ones become equal and are merged, and
        // blank ones are dropped; at most 16 entries are kept.
        assertEquals(listOf("a".repeat(128)), truncateEntries(listOf("a".repeat(200), "a".repeat(130), "  ")))
        assertEquals(16, truncateEntries(List(20) { "e$it" }).size)
    }

    @Test
    fun evidenceJsonKeepsValidTimezoneAndLanguage() {
        fun json(tz: String?, locale: String?) = JsonCodec.parse(String(env(tz, locale).toBytes())) as Map<*, *>
        json("America/New_York", "zh-Hant-TW").let { assertEquals("America/New_York", it["tz"]); assertEquals("zh-Hant-TW", it["lang"]) }
        // An offset-style zone is dropped, and the trailing "posix" subtag is removed from the
        // language.
        json("GMT+05:30", "en-US-posix").let { assertFalse(it.containsKey("tz")); assertEquals("en-US", it["lang"]) }
        assertEquals("es-419", json(null, "es-419")["lang"])
        // A numeric region such as 419 is kept, but a variant subtag is dropped.
        assertEquals("de", json(null, "de-1996")["lang"])
        // Without a locale, lang is omitted, while launch_source and env_checked are always
        // written.
        assertTrue(json(null, null).let { it.containsKey("launch_source") && !it.containsKey("lang") && it["env_checked"] == true })
    }
}
