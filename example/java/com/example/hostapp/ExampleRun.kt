/*
 * Drives the example host app under Robolectric against an in-process AttributionServer and prints
 * each SDK result instead of asserting on it. The companion installs the keystore provider, starts
 * the server and creates one click before any test runs. It then publishes the server URL and
 * paste code as system properties, which HostApplication reads in onCreate. Tests run in name
 * order: a_ uses the click's paste code. endProcess then clears the SDK's process-wide store and
 * sets a paste code that this server does not know, so b_ sees an unmatched new install. await and
 * waitUntil keep the paused main looper running so that callbacks posted to it can run.
 */
package com.example.hostapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.core.AppInstall
import com.installplus.sdk.android.InstallPlusSdk
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.AttributionServer
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Runs the example host app under Robolectric against the attribution server stand-in and prints
 * what the SDK returns, job by job. Not a test (surefire's default patterns skip it); run it with
 *   mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ExampleRun {
    companion object {
        private lateinit var server: AttributionServer
        private lateinit var click: AttributionServer.Click

        /** The server and a click exist before the app starts; so does the device keystore. */
        @BeforeClass @JvmStatic
        fun startServer() {
            // The provider goes in first, so the keystore already exists when the application is
            // created for the first test.
            AndroidKeyStoreProvider.install()
            server = AttributionServer().apply { start() }
            click = server.createClick("hostdemo", mapOf("campaign" to "spring", "ref" to "example"), null)
            // HostApplication.onCreate reads these properties, and Robolectric creates that
            // application for each test only after this method has run.
            System.setProperty("hostdemo.serverUrl", server.url())
            System.setProperty("hostdemo.pasteCode", click.pasteCode)
            println("server ${server.url()}: click ${click.clickId} with ${click.params}, paste code ${click.pasteCode}")
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            // Clearing both properties keeps them from leaking into other test classes in the same
            // JVM.
            System.clearProperty("hostdemo.serverUrl")
            System.clearProperty("hostdemo.pasteCode")
        }
    }

    /**
     * The cast requires the manifest's application class to be HostApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as HostApplication

    @Test
    fun a_installFromClick() {
        val sdk = startedSdk()
        val install = await { sdk.getInstallData() }
        println("install: matched=${install.matched} params=${install.params} reinstall=${install.isReinstall} error=${install.error?.category}")

        val acceptance = await { sdk.trackEvent("purchase", mapOf("sku" to "pro")) }
        println("event: accepted=${acceptance.accepted} eventId=${acceptance.eventId} error=${acceptance.error?.category}")
        // trackEvent only reports that the event was accepted into the queue; the server receives
        // it later, so the test polls the server's event count.
        waitUntil { server.eventCount() > 0 }
        println("event delivered: server has ${server.eventCount()} event(s)")

        val share = await { sdk.prepareShare(mapOf("screen" to "home")) }
        println("share: occurrenceId=${share.occurrenceId} shareToken=${share.shareToken}")

        // Launching the activity with the click's wake link runs handleWake. The wait covers both
        // the SDK callback setting wakeResult and the server seeing a /resolve-open request.
        val wake = Robolectric.buildActivity(WakeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(click.wakeLink))).setup().get()
        waitUntil { wake.wakeResult != null && server.requestCount("/resolve-open") > 0 }
        println("wake link: params=${wake.wakeResult!!.first} error=${wake.wakeResult!!.second?.category} (/resolve-open requests: ${server.requestCount("/resolve-open")})")

        AppInstall.setServerDomain(server.url())
        AppInstall.init(app)
        var compatInstall: String? = null
        // The callback reaches the main thread through MainThread.runOnMain, so it only runs while
        // waitUntil idles the looper. The 10_000 ms timeout bounds the wait for the install.
        AppInstall.getInstall(10_000) { attribution, error ->
            compatInstall = if (attribution != null) "matched=${attribution.matched} params=${attribution.params}" else "error ${error?.code} ${error?.message}"
        }
        waitUntil { compatInstall != null }
        println("compat getInstall: $compatInstall")
        var registered: String? = null
        AppInstall.register { tag -> registered = tag }
        // The tag arrives once the event is accepted. A second server event shows that the flush
        // requested after acceptance actually delivered it.
        waitUntil { registered != null && server.eventCount() > 1 }
        println("compat register: accepted as $registered; server has ${server.eventCount()} event(s)")

        sdk.close()
        // Prints the error category that getInstallData reports once the SDK has been closed.
        val afterClose = await { sdk.getInstallData() }
        println("close: then getInstallData error=${afterClose.error?.category}")
    }

    @Test
    fun b_installWithoutMatchingCode() {
        val sdk = startedSdk()
        val install = await { sdk.getInstallData() }
        println("second install, unknown paste code: matched=${install.matched} params=${install.params} error=${install.error?.category} (server installations: ${server.installationCount()})")
        sdk.close()
    }

    /**
     * The next test is a new app install: drop the SDK's process-wide store, as a new process would,
     * and give that app a well-formed paste code that this server never issued.
     */
    @After
    fun endProcess() {
        app.sdk?.close()
        // The field is static, so set(null, null) clears it, and the next test's HostApplication
        // starts without the previous store.
        Class.forName("app.core.SdkHolder").getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        // The click comes from a new AttributionServer that is never started, so its paste code is
        // well formed but unknown to the running server.
        System.setProperty("hostdemo.pasteCode", AttributionServer().createClick("hostdemo", emptyMap(), null).pasteCode)
    }

    private fun startedSdk(): InstallPlusSdk {
        // Initialization is asynchronous, so this waits until the onCreate callback has set either
        // sdk or startError. A start failure is rethrown here.
        waitUntil { app.sdk != null || app.startError != null }
        app.startError?.let { throw it }
        println("started: SDK for app key hostdemo at ${server.url()}")
        return app.sdk!!
    }

    /** Runs a suspend call to its end while running the main looper (Robolectric pauses it). */
    private fun <T> await(block: suspend () -> T): T {
        var outcome: Result<T>? = null
        // With EmptyCoroutineContext the block runs on this thread up to its first suspension. The
        // continuation stores the Result, and getOrThrow rethrows a failure.
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        waitUntil { outcome != null }
        return outcome!!.getOrThrow()
    }

    private fun waitUntil(condition: () -> Boolean) {
        // The deadline is 30 s of wall-clock time. A condition still false after that fails
        // through check with an IllegalStateException reading "timed out".
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Idling the paused main looper runs callbacks posted there. The 10 ms sleep then
            // gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
