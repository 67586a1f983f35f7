/*
 * Exercises install attribution end to end against a local attribution server that the base class
 * starts for each test. It covers paste-code, static-channel, clipboard and launch-link matching,
 * the encrypted storage of the /init request and answer, and the mapping of failures to error
 * categories. Each test creates clicks on the server, starts the SDK with a clipboard policy and
 * awaits getInstallData. It then checks both the returned data and what the server recorded for
 * the installation. resetSdk between phases acts as a process restart, and deleting the
 * installplus-room directory as well acts as a fresh installation.
 */
package app.core

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.installplus.sdk.android.InstallPlusSdk
import com.installplus.sdk.android.InstallPlusSdk.ClipboardPolicy
import com.installplus.sdk.android.InstallPlusSdk.Error.Category
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

class InstallAttributionTest : SdkTestBase() {
    /**
     * Several tests turn automatic startup off; restoring it here keeps later tests in the same
     * JVM from inheriting that setting.
     */
    @After
    fun restoreAutoInstall() {
        StartupFlags.enabled = true
    }

    @Test
    fun getInstallDataMatchesPasteCodeAndReportsNoneWithout() {
        // A fixed Android ID lets the test check that this exact value reaches the server as
        // deviceUid.
        val androidId = "5f2a9c1e7b3d4a60"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        val click = server.createClick("hostdemo", mapOf("campaign" to "spring"), null)
        // HostToken hands the paste code straight to the SDK, so the clipboard itself is never
        // read.
        val sdk = start(config(ClipboardPolicy.HostToken(click.pasteCode)))
        val data = await { sdk.getInstallData() }
        assertNull(data.error)
        assertTrue(data.matched)
        assertEquals(mapOf("campaign" to "spring"), data.params)
        assertFalse(data.isReinstall)
        // The server's record is looked up by the installation id the SDK persisted, which proves
        // the request carried that identity.
        val sent = server.installation(store().requireIdentity().installationId)
        assertEquals(androidId, sent["deviceUid"])
        assertEquals("paste_code", sent["matchedBy"])

        // A new installation (storage wiped) on the same device, without a paste code.
        resetSdk(sdk)
        // With its storage gone, the next start has no identity; the Android ID is unchanged, so
        // the answer is unmatched (there is no code) yet flagged as a reinstall.
        File(app.noBackupFilesDir, "installplus-room").deleteRecursively()
        val again = await { start(config()).getInstallData() }
        assertNull(again.error)
        assertFalse(again.matched)
        assertEquals(emptyMap<String, String>(), again.params)
        assertTrue(again.isReinstall)
    }

    @Test
    fun terminalAnswerIsStoredEncryptedAndReturnedAfterRestartWithoutInit() {
        // With automatic startup off, the sharer never sends /init, so the single /init counted
        // later belongs to the second SDK only.
        StartupFlags.enabled = false
        val sharer = start(config())
        val share = await { sharer.prepareShare(mapOf("ref" to "friend")) }
        // The click carries the share token, so the matched params merge the share's "ref" with
        // the click's own "campaign".
        val click = server.createClick("hostdemo", mapOf("campaign" to "spring"), share.shareToken)
        resetSdk(sharer)
        val sdk = start(config(ClipboardPolicy.HostToken(click.pasteCode)))
        val first = await { sdk.getInstallData() }
        assertTrue(first.matched)
        assertEquals(mapOf("campaign" to "spring", "ref" to "friend"), first.params)
        assertEquals(click.shareId, first.shareId)
        assertEquals(1, server.initCount())

        val stored = store()
        val terminal = stored.readAttempt()!!.terminalJson!!
        // The terminal answer is stored encrypted, so neither a param value nor a field name shows
        // up in the stored text.
        assertFalse(terminal.contains("spring") || terminal.contains("matched"))
        assertFalse(stored.readAttempt()!!.snapshotJson!!.contains(click.pasteCode))
        // The hour /init recorded as active is marked done, so no /report/active goes out for it.
        val iid = stored.requireIdentity().installationId!!
        // Each recorded active hour has three slash-separated parts, and the second and third are
        // the day and the hour.
        val (_, day, hour) = server.activeHours().single().split("/")
        // The event id is derived from the server URL and "iid\nactive\n<day>T<hour>"; a completed
        // payload under that id means the hour counts as already reported.
        assertNotNull(stored.eventOutbox.completedPayload(IdUtils.deriveUuid(server.url(), "$iid\nactive\n${day}T$hour")))

        resetSdk(sdk)
        // The second start has no paste code and no automatic startup, so the answer can only come
        // from the stored terminal record, which both server counters confirm.
        val again = await { start(config()).getInstallData() }
        assertNull(again.error)
        assertTrue(again.matched)
        assertEquals(first.params, again.params)
        assertEquals(click.shareId, again.shareId)
        assertEquals(1, server.initCount())
        assertEquals(1, server.requestCount("/init"))
    }

    @Test
    fun failedInitReplaysTheStoredSnapshotUnchanged() {
        StartupFlags.enabled = false
        val firstClick = server.createClick("hostdemo", mapOf("campaign" to "first"), null)
        val otherClick = server.createClick("hostdemo", mapOf("campaign" to "other"), null)
        // The next /init answers 503, which the SDK treats as retryable.
        server.failNext("/init", 503, "unavailable", null)
        val sdk = start(config(ClipboardPolicy.HostToken(firstClick.pasteCode)))
        val failed = await { sdk.getInstallData() }
        assertEquals(Category.NETWORK_RETRYABLE, failed.error!!.category)
        assertTrue(failed.error!!.retryable)
        // The snapshot is persisted before sending, so it survives the failure with the paste code
        // and the attempt id in it.
        val snapshot = snapshot()
        assertEquals(firstClick.pasteCode, snapshot["clipboardToken"])
        assertEquals(store().requireIdentity().attributionAttemptId, snapshot["attributionAttemptId"])

        // After a restart with another paste code, the stored request is sent as it was.
        resetSdk(sdk)
        // The new paste code is ignored: the stored snapshot is resent, so the result is still the
        // first click's campaign.
        val data = await { start(config(ClipboardPolicy.HostToken(otherClick.pasteCode))).getInstallData() }
        assertNull(data.error)
        assertEquals(mapOf("campaign" to "first"), data.params)
        // Two requests in total: the failed one and the replay.
        assertEquals(2, server.requestCount("/init"))
        assertEquals(firstClick.clickId, server.installation(store().requireIdentity().installationId)["clickId"])
        assertEquals(snapshot, snapshot())
    }

    @Test
    fun staticChannelTokenIsReadFromTheApkSigningBlock() {
        val click = server.createClick("hostdemo", mapOf("campaign" to "store"), null)
        val apk = File(app.cacheDir, "base.apk")
        // The signing block holds an unrelated pair with 40 filler bytes and the channel pair
        // whose value is the click's static token.
        apk.writeBytes(apk(listOf(0x7109871a to ByteArray(40) { it.toByte() }, CHANNEL_ID to click.staticChannelToken.toByteArray())))
        // Pointing sourceDir at the file makes the SDK read this file as its own APK.
        app.applicationInfo.sourceDir = apk.absolutePath
        val data = await { start(config()).getInstallData() }
        assertTrue(data.matched)
        assertEquals(mapOf("campaign" to "store"), data.params)
        assertEquals("static_channel", server.installation(store().requireIdentity().installationId)["matchedBy"])

        // The pair id must be unique in the block, and its absence gives no token.
        val token = "ipl.x".toByteArray()
        // Two pairs with the channel id are rejected as a whole, not resolved to the first.
        apk.writeBytes(apk(listOf(CHANNEL_ID to token, CHANNEL_ID to token)))
        assertNull(ApkSigningBlocks.findChannelValue(SynchronizedFileReader(RandomAccessFile(apk, "r"))))
        // A block without the channel id yields no value.
        apk.writeBytes(apk(listOf(0x7109871a to token)))
        assertNull(ApkSigningBlocks.findChannelValue(SynchronizedFileReader(RandomAccessFile(apk, "r"))))
    }

    @Test
    fun clipboardReaderExtractsCodeFromPlainTextHtmlMarkerAndBase64() {
        val code = server.createClick("hostdemo", emptyMap(), null).pasteCode
        val markerCode = server.createClick("hostdemo", emptyMap(), null).pasteCode
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Puts clip on the system clipboard, runs one read with a callback that captures the
        // report, and returns the outcome together with that report.
        fun read(clip: ClipData): Pair<ReadOutcome?, ClipReport?> {
            clipboard.setPrimaryClip(clip)
            var report: ClipReport? = null
            return ClipboardReader.readClipboard(clipboard, { report = it }, { false }) to report
        }

        // The code sits inside a sentence, so it is found by substring rather than exact match.
        val (plain, plainReport) = read(ClipData.newPlainText("invite", "Your invite code: $code, enjoy"))
        assertEquals(code, (plain as ReadSuccess).code)
        assertEquals("found", plainReport!!.result)
        assertEquals("substring", plainReport.matchMode)

        // The HTML marks a second code with the "ipl-pb-" prefix while the plain text has the
        // first; the marked code wins.
        val html = "<p>Join <span data-c=\"ipl-pb-$markerCode\">now</span></p>"
        val (marked, markedReport) = read(ClipData.newHtmlText("invite", "code $code", html))
        assertEquals(markerCode, (marked as ReadSuccess).code)
        assertEquals("marker", markedReport!!.markerState)

        // A clip that is only the Base64 of the code is decoded back to it.
        val encoded = Base64.getEncoder().encodeToString(code.toByteArray())
        assertEquals(code, (read(ClipData.newPlainText("invite", encoded)).first as ReadSuccess).code)

        val (none, noneReport) = read(ClipData.newPlainText("note", "no code in here"))
        // A clip with no code yields the shared UnknownResult object and a "no_code" report.
        assertSame(UnknownResult, none)
        assertEquals("no_code", noneReport!!.result)
    }

    @Test
    fun automaticPolicyReadsClipboardOnceAnActivityHasFocus() {
        val click = server.createClick("hostdemo", mapOf("campaign" to "clip"), null)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("invite", click.pasteCode))
        // Builds one throwaway activity first, so the slow first build does not eat into the
        // clipboard wait.
        warmUpActivities()
        val sdk = start(config(ClipboardPolicy.Automatic))
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The tracker has picked up the activity just built as the current one.
        assertSame(activity.get(), ActivityTracker.currentActivity?.get())
        // Without focus the request waits for the clipboard.
        val until = System.currentTimeMillis() + 300
        // For 300 ms the main looper is kept running; /init stays unsent because no window has
        // focus yet.
        while (System.currentTimeMillis() < until) idleMain().also { Thread.sleep(10) }
        assertEquals(0, server.requestCount("/init"))

        // Window focus is what lets the clipboard read go ahead.
        activity.windowFocusChanged(true)
        val data = await { sdk.getInstallData() }
        assertTrue(data.matched)
        assertEquals(mapOf("campaign" to "clip"), data.params)
        assertEquals("paste_code", server.installation(store().requireIdentity().installationId)["matchedBy"])
        @Suppress("UNCHECKED_CAST")
        val diag = snapshot()["clipboardDiag"] as Map<String, Any?>
        assertEquals("found", diag["result"])
        assertEquals("exact", diag["matchMode"])
        assertEquals(false, diag["timedOut"])
    }

    @Test
    fun launchWakeTokenReachesInit() {
        // Process-wide: an earlier test in this JVM has already consumed the launch intent.
        synchronized(LaunchIntentHolder.instance) {
            // Resetting the holder lets this test's launch intent be seen as a fresh one.
            LaunchIntentHolder.pendingIntent = null
            LaunchIntentHolder.consumed = false
        }
        val click = server.createClick("hostdemo", mapOf("campaign" to "wake"), null)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds no code, so only the launch link can produce the match.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "nothing to see"))
        warmUpActivities()
        val sdk = start(config(ClipboardPolicy.Automatic))
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse(click.wakeLink))
        // The activity is launched with the wake link as its intent, and focus then starts the
        // install request.
        Robolectric.buildActivity(Activity::class.java, launch).setup().windowFocusChanged(true)
        val data = await { sdk.getInstallData() }
        assertTrue(data.matched)
        assertEquals(mapOf("campaign" to "wake"), data.params)
        assertEquals("open_token", server.installation(store().requireIdentity().installationId)["matchedBy"])
        // The open token from the launch link is stored in the snapshot that /init sent.
        assertEquals(click.openToken, snapshot()["launchOpenToken"])
    }

    @Test
    fun initFailuresMapToErrorCategories() {
        // With automatic startup off, each getInstallData call sends its own /init, so each queued
        // failure is met exactly once.
        StartupFlags.enabled = false
        val sdk = start(config())
        val cases = listOf(
            Triple(401, "invalid_app_key", Category.TOKEN_DENIED),
            Triple(403, "forbidden", Category.TOKEN_DENIED),
            Triple(503, "unavailable", Category.NETWORK_RETRYABLE),
            Triple(400, "invalid_request", Category.SERVER_PERMANENT),
        )
        for ((status, code, category) in cases) {
            server.failNext("/init", status, code, null)
            val error = await { sdk.getInstallData() }.error
            assertEquals("HTTP $status", category, error!!.category)
            // Only 5xx statuses come back as retryable.
            assertEquals("HTTP $status", status >= 500, error.retryable)
        }

        // A server that does not answer within the install budget.
        resetSdk(sdk)
        // A 500 ms install budget keeps the timeout case short.
        val slow = start(config().copy(timeouts = InstallPlusSdk.Timeouts(installMillis = 500)))
        // The server's private lock is fetched by reflection; holding it while the call runs keeps
        // the server from answering within the budget.
        val lock = server.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(server)
        val timedOut = synchronized(lock) { await { slow.getInstallData() } }
        assertEquals(Category.TIMEOUT, timedOut.error!!.category)

        slow.close()
        // Once closed, the SDK answers with CLOSED and sends no request.
        assertEquals(Category.CLOSED, await { slow.getInstallData() }.error!!.category)
    }

    /**
     * The first activity of a run takes Robolectric seconds to build, longer than the clipboard
     * wait leaves for the activity to appear (2.5 s), which a real launch never takes.
     */
    private fun warmUpActivities() = Robolectric.buildActivity(Activity::class.java).setup().destroy()

    /**
     * The process-wide store, the same one the running SDK uses.
     */
    private fun store(): SdkStateStore = SdkHolder.getStateStore(app)

    /** The decrypted /init snapshot of the current attempt. */
    private fun snapshot(): Map<String, Any?> {
        val store = store()
        // Decrypts the snapshot column with the store's key alias and a context built from the
        // table and column name, then parses it and requires a JSON object.
        val json = store.keystore.decryptColumn(
            store.loadKeyAlias(),
            SdkStateStore.contextBytes("attribution_attempt.snapshot_json"),
            store.readAttempt()!!.snapshotJson!!,
        )
        return SdkStateStore.requireJsonObject(JsonCodec.parse(json), "snapshot")
    }

    /** A small APK: one stored entry, an APK Signing Block with [pairs], the central directory, EOCD with a comment. */
    private fun apk(pairs: List<Pair<Int, ByteArray>>): ByteArray {
        // All numeric fields are written little-endian, as the ZIP and signing-block formats
        // require.
        fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        val entry = "PK\u0003\u0004entry".toByteArray()
        // Each pair is an 8-byte length, then a 4-byte id, then the value; the length counts id
        // plus value, so a 40-byte value gives 44 and takes 52 bytes.
        val pairBytes = pairs.fold(ByteArray(0)) { acc, (id, value) ->
            acc + le(12).putLong(4L + value.size).putInt(id).array() + value
        }
        // The block size excludes the leading size field: it covers the pairs, the trailing 8-byte
        // size and the 16-byte magic, so 52 bytes of pairs give 76.
        val size = pairBytes.size + 24L
        val block = le(8).putLong(size).array() + pairBytes + le(8).putLong(size).array() +
            "APK Sig Block 42".toByteArray()
        val directory = "PK\u0001\u0002central".toByteArray()
        val comment = "built by test".toByteArray()
        // The central directory offset is set to entry plus block, so the block ends exactly where
        // the directory starts: 9 + 84 = 93 for the 52-byte example.
        val eocd = le(22).putInt(0x06054b50).putShort(0).putShort(0).putShort(1).putShort(1)
            .putInt(directory.size).putInt(entry.size + block.size).putShort(comment.size.toShort()).array()
        // The trailing comment means the end record is not the file's last 22 bytes; a reader has
        // to locate it.
        return entry + block + directory + eocd + comment
    }

    private companion object {
        /**
         * The pair id the channel reader looks for.
         */
        const val CHANNEL_ID = 987894612
    }
}
