/*
 * Tests sharing and wake links: a prepared share credited to the install it brings, and wake
 * intents that are accepted, parsed, deduplicated and checked through /resolve-open. It also
 * covers share failures thrown as exceptions and the warning for a missing wake activity.
 * handleWakeIntent returns at once whether it took the intent as a wake link; the outcome arrives
 * later through the callback into reports. Tests therefore pump the looper or wait before
 * asserting, and dedup marks are read from the state store's database.
 */
package app.core

import android.content.Intent
import android.net.Uri
import com.installplus.sdk.android.InstallPlusSdk
import com.installplus.sdk.android.InstallPlusSdk.Error.Category
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Base64
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ShareAndWakeTest : SdkTestBase() {
    /**
     * Callbacks arrive on SDK threads, and in one test six threads call in at once, hence the
     * synchronized list.
     */
    private val reports: MutableList<Pair<Map<String, String>, InstallPlusSdk.Error?>> =
        Collections.synchronizedList(mutableListOf())

    private fun handle(sdk: InstallPlusSdk, intent: Intent?): Boolean =
        sdk.handleWakeIntent(intent) { params, error -> reports.add(params to error) }

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    /**
     * Builds a wake link from a JSON object with an optional "m" token and "a" click id,
     * Base64url-encoded without padding; a token "ipl.x" with no click id encodes {"m":"ipl.x"}.
     */
    private fun link(token: String?, clickId: String?): String {
        val json = listOfNotNull(token?.let { "\"m\":\"$it\"" }, clickId?.let { "\"a\":\"$it\"" })
            .joinToString(",", "{", "}")
        return "hostdemo://open/c/" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    }

    /**
     * Counts logged messages under the SDK's tag that contain the text.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("InstallPlusSdk").count { text in it.msg }

    /** Closes [sdk], lets its storage work end, and drops its storage, as a new install would have none. */
    private fun uninstall(sdk: InstallPlusSdk) {
        sdk.close()
        for (executor in listOf(sdk.runtime.requestExecutor, sdk.runtime.ioExecutor, sdk.runtime.dispatcher.executor)) {
            // Asserting termination makes sure no storage task is still writing when the files are
            // deleted.
            assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS))
        }
        resetSdk()
        File(app.noBackupFilesDir, "installplus-room").deleteRecursively()
    }

    /**
     * Fetched on each call because resetSdk replaces the store.
     */
    private fun wakeDb() = SdkHolder.getStateStore(app).database

    @Test
    fun preparedShareIsLinkedToTheNewInstallItBrings() {
        // The sharer only shares: no install request (and so no evidence work) runs beside it.
        StartupFlags.enabled = false
        // The flag is restored right after the sharer starts, so the newcomer's start sends /init
        // as usual.
        val sharer = try { start() } finally { StartupFlags.enabled = true }
        val share = await { sharer.prepareShare(mapOf("ref" to "alice")) }
        assertEquals(1, server.shareCount())
        val click = server.createClick("hostdemo", mapOf("campaign" to "friends"), share.shareToken)
        uninstall(sharer)
        val newcomer = start(config(InstallPlusSdk.ClipboardPolicy.HostToken(click.pasteCode)))
        val data = await { newcomer.getInstallData() }
        assertTrue(data.matched)
        // The install is linked to the exact share occurrence whose token the click carried.
        assertEquals(share.occurrenceId, data.shareId)
        assertEquals(mapOf("campaign" to "friends", "ref" to "alice"), data.params)
    }

    @Test
    fun wakeLinkFromClickIsHandledOnceAndResolved() {
        val sdk = start()
        await { sdk.getInstallData() }
        val click = server.createClick("hostdemo", mapOf("campaign" to "spring"), null)
        assertTrue(handle(sdk, view(click.wakeLink)))
        // Waits for both the callback and the server's resolve record, since they finish
        // independently.
        waitUntil { reports.size == 1 && server.resolvedOpens().size == 1 }
        // The blank hidden strings make the local token parse deny it; /resolve-open still runs.
        assertEquals(emptyMap<String, String>() to Category.TOKEN_DENIED, reports[0].first to reports[0].second?.category)
        assertEquals("RESOLVED", server.resolvedOpens()[0]["status"])
        assertEquals(click.clickId, server.resolvedOpens()[0]["clickId"])
        // A seen-mark newer than one minute ago shows the link was marked as it was handled.
        assertTrue(wakeDb().isWakeSeen(click.clickId, System.currentTimeMillis() - 60_000))

        // A repeat is still accepted as a wake link, but after 200 ms there is no second report
        // and no second /resolve-open.
        assertTrue(handle(sdk, view(click.wakeLink)))
        Thread.sleep(200)
        idleMain()
        assertEquals(1, reports.size)
        assertEquals(1, server.requestCount("/resolve-open"))
    }

    @Test
    fun wakeIntentShapes() {
        val sdk = start()
        // 32 lowercase hex characters; the cases below reject an uppercase or 31-character id.
        val click = "0123456789abcdef0123456789abcdef"
        // Not a wake link at all: false and no report.
        for (intent in listOf(null, Intent(Intent.ACTION_MAIN, Uri.parse(link("ipl.x", click))),
            Intent(Intent.ACTION_VIEW), view("hostdemo:opaque"))) {
            assertFalse(handle(sdk, intent))
        }
        idleMain()
        assertTrue(reports.isEmpty())
        // Malformed wake links: CONFIGURATION; a bad token or click id: TOKEN_DENIED.
        val cases = listOf(
            "hostdemo://open/c" to Category.CONFIGURATION,
            "hostdemo://open/x/" + link("ipl.x", click).substringAfterLast('/') to Category.CONFIGURATION,
            "hostdemo://open/c/%%%" to Category.CONFIGURATION,
            "hostdemo://open:99/c/" + link("ipl.x", click).substringAfterLast('/') to Category.CONFIGURATION,
            link(null, click) to Category.TOKEN_DENIED,
            link("ipl.", click) to Category.TOKEN_DENIED,
            link("jwt.x", click) to Category.TOKEN_DENIED,
            link("ipl.x", null) to Category.TOKEN_DENIED,
            link("ipl.x", click.uppercase()) to Category.TOKEN_DENIED,
            link("ipl.x", click.dropLast(1)) to Category.TOKEN_DENIED,
        )
        // Every malformed link is still accepted, and each yields exactly one report with empty
        // params.
        for ((url, category) in cases) {
            reports.clear()
            assertTrue(url, handle(sdk, view(url)))
            idleMain()
            assertEquals(url, listOf(emptyMap<String, String>() to category), reports.map { it.first to it.second?.category })
        }
        // None of the rejected links reaches the server.
        assertEquals(0, server.requestCount("/resolve-open"))
        // A well-formed link after close: CLOSED.
        sdk.close()
        reports.clear()
        // After close, even a well-formed link is accepted and reported as CLOSED.
        assertTrue(handle(sdk, view(link("ipl.x", click))))
        idleMain()
        assertEquals(listOf(Category.CLOSED), reports.map { it.second?.category })
    }

    @Test
    fun wakeSeenWithinSevenDaysIsNotReportedAgainButAnOlderMarkIs() {
        // Debug mode emits the log lines this test waits on.
        val sdk = start(config().copy(debug = true))
        await { sdk.getInstallData() }
        val recent = server.createClick("hostdemo", emptyMap(), null)
        val old = server.createClick("hostdemo", emptyMap(), null)
        val now = System.currentTimeMillis()
        // One day is 86,400,000 ms: a mark 6 days old is inside the seven-day window, and one 8
        // days old is outside it.
        wakeDb().markWakeSeen(recent.clickId, now - 6 * 86_400_000L, 0)
        wakeDb().markWakeSeen(old.clickId, now - 8 * 86_400_000L, 0)

        ShadowLog.clear()
        assertTrue(handle(sdk, view(recent.wakeLink)))
        // A suppressed duplicate sends no report, so the log line is the only sign it was handled.
        waitUntil { logged("wake link already handled") == 1 }
        idleMain()
        assertTrue(reports.isEmpty())

        assertTrue(handle(sdk, view(old.wakeLink)))
        waitUntil { reports.size == 1 }
        assertEquals(Category.TOKEN_DENIED, reports[0].second?.category)
        // The older mark is renewed.
        assertTrue(wakeDb().isWakeSeen(old.clickId, System.currentTimeMillis() - 60_000))
    }

    @Test
    fun concurrentDuplicatesAreAcceptedOnce() {
        val sdk = start()
        await { sdk.getInstallData() }
        val click = server.createClick("hostdemo", emptyMap(), null)
        val gate = CountDownLatch(1)
        // The latch releases all six threads together to race on the same link; exactly one report
        // and one resolve may come of it.
        val threads = List(6) { Thread { gate.await(); handle(sdk, view(click.wakeLink)) }.apply { start() } }
        gate.countDown()
        threads.forEach { it.join() }
        waitUntil { reports.size == 1 && server.resolvedOpens().size == 1 }
        Thread.sleep(200)
        idleMain()
        assertEquals(1, reports.size)
        assertEquals(1, server.requestCount("/resolve-open"))
    }

    @Test
    fun resolveOpen404ReleasesTheLinkForAnotherResolve() {
        val sdk = start(config().copy(debug = true))
        await { sdk.getInstallData() }
        val click = server.createClick("hostdemo", emptyMap(), null)
        // The first resolve gets a 404, which the SDK handles as a retryable network failure.
        server.failNext("/resolve-open", 404, "installation_unknown", null)
        ShadowLog.clear()
        assertTrue(handle(sdk, view(click.wakeLink)))
        waitUntil { logged("wake verification failed: NetworkRetryableException") == 1 && reports.size == 1 }
        // Nothing has been resolved yet, though the failure was reported.
        assertTrue(server.resolvedOpens().isEmpty())

        // Still in flight, so not reported again, but resolved once more.
        assertTrue(handle(sdk, view(click.wakeLink)))
        // The second attempt resolves, for two requests in total, and still adds no report.
        waitUntil { server.resolvedOpens().size == 1 }
        assertEquals("RESOLVED", server.resolvedOpens()[0]["status"])
        assertEquals(2, server.requestCount("/resolve-open"))
        idleMain()
        assertEquals(1, reports.size)
    }

    @Test
    fun shareFailuresAreThrownAsOperationException() {
        val sdk = start()
        // Returns the error carried by the thrown OperationException; fail() always throws, and
        // the final throw only gives Kotlin a path with no return.
        fun failure(): InstallPlusSdk.Error {
            try {
                await { sdk.prepareShare() }
            } catch (e: InstallPlusSdk.OperationException) {
                return e.error
            }
            fail("prepareShare succeeded")
            throw AssertionError()
        }
        // 403, as the JDK's HttpURLConnection (unlike Android's) turns a 401 on a streamed POST into
        // HttpRetryException.
        server.failNext("/share/prepare", 403, "forbidden", null)
        assertEquals(Category.TOKEN_DENIED, failure().category)
        server.failNext("/share/prepare", 400, "invalid_params", null)
        failure().let {
            assertEquals(Category.SERVER_PERMANENT, it.category)
            assertFalse(it.retryable)
        }
        server.failNext("/share/prepare", 503, null, null)
        failure().let {
            assertEquals(Category.NETWORK_RETRYABLE, it.category)
            assertTrue(it.retryable)
        }
        // No failed attempt created a share on the server.
        assertEquals(0, server.shareCount())
        sdk.close()
        // After close, prepareShare throws with CLOSED.
        assertEquals(Category.CLOSED, failure().category)
    }

    @Test
    fun missingWakeActivityIsWarnedOnce() {
        val warning = "No Activity in this app handles the wake scheme"
        // Clearing the flag lets this test observe the warning's first emission.
        DeepLinkWake.wakeFlag.set(false)
        ShadowLog.clear()
        // The hostdemo scheme has a handling activity, so no warning is logged.
        DeepLinkWake.wake(app, "hostdemo")
        assertEquals(0, logged(warning))
        start(config().copy(appKey = "nowake"))
        DeepLinkWake.wake(app, "nowake")
        assertEquals(1, logged("$warning \"nowake://\""))
        // The warning was logged just once in all.
        assertEquals(1, logged(warning))
    }
}
