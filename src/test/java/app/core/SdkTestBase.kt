/*
 * Base class for every SDK test, run by Robolectric with a plain Application. Before each test it
 * registers the keystore provider, clears any SDK left running and starts a new server; after the
 * test it clears the SDK again and stops the server. config and start build and launch an SDK
 * aimed at that server. await drives suspend calls from the test thread while pumping the paused
 * main looper, and resetSdk uses reflection to end a run the way a process exit would.
 */
package app.core

import android.app.Application
import android.os.Looper
import com.installplus.sdk.android.InstallPlusSdk
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.AttributionServer
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Shared set-up: the keystore stand-in, a fresh attribution server stand-in per test, and a clean
 * SDK state (no running SDK, no process-wide store) before and after each test. The host app's
 * manifest (meta-data, wake activity) comes from example/AndroidManifest.xml.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class SdkTestBase {
    /**
     * Assigned in startStandIns, so it is only usable from that point in a test.
     */
    protected lateinit var server: AttributionServer
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        // Registered before any SDK start, so the store's encryption has a keystore in the JVM.
        AndroidKeyStoreProvider.install()
        // Clears whatever an earlier test in this JVM left behind.
        resetSdk()
        server = AttributionServer()
        server.start()
    }

    @After
    fun stopStandIns() {
        // The SDK is closed and its threads ended before the server goes away.
        resetSdk()
        server.stop()
    }

    /**
     * Clipboard reading is off unless a test asks for a policy.
     */
    protected fun config(policy: InstallPlusSdk.ClipboardPolicy = InstallPlusSdk.ClipboardPolicy.Disabled) =
        InstallPlusSdk.Configuration(appKey = "hostdemo", serverUrl = server.url(), clipboardPolicy = policy)

    /**
     * start is itself a suspend call, hence the await.
     */
    protected fun start(configuration: InstallPlusSdk.Configuration = config()): InstallPlusSdk =
        await { InstallPlusSdk.start(app, configuration) }

    /** Runs [block] to its end, running the main looper meanwhile (Robolectric pauses it). */
    protected fun <T> await(timeoutMillis: Long = 30_000, block: suspend () -> T): T {
        var outcome: Result<T>? = null
        // The block runs on this thread until its first suspension; the continuation may be
        // resumed from any SDK thread, and it only stores the result.
        block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        val deadline = System.currentTimeMillis() + timeoutMillis
        // Polls every 5 ms while running the main looper, since work posted there would otherwise
        // never run.
        while (outcome == null) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idleMain()
            Thread.sleep(5)
        }
        // A failed block rethrows its exception here, in the test.
        return outcome!!.getOrThrow()
    }

    /**
     * Runs every task queued on the main looper at this moment.
     */
    protected fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits, running the main looper, until [condition] holds. */
    protected fun waitUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            idleMain()
            Thread.sleep(10)
        }
    }

    /**
     * Closes [closing] (by default the running SDK), waits for its threads, and drops the
     * process-wide store, as a new process would start.
     */
    protected fun resetSdk(closing: InstallPlusSdk? = null) {
        // The initializer's private state holds the started session, and from it the running SDK.
        val state = InstallPlusInitializer::class.java.getDeclaredField("state").apply { isAccessible = true }
        (closing ?: (state.get(InstallPlusInitializer) as? StartedSession)?.sdk)?.let { sdk ->
            sdk.close()
            // The last storage task (the pending session) finishes before the store is dropped.
            with(sdk.runtime) { listOf(ioExecutor, requestExecutor, dispatcher.executor, retryExecutor, monitorExecutor) }
                .forEach { it.awaitTermination(5, TimeUnit.SECONDS) }
            // The evidence thread too (close() stops it), since it writes evidence_state.
            Thread.getAllStackTraces().keys.filter { it.name == "tracklet-evidence" }.forEach { it.join(5_000) }
        }
        // Sets the state to the absent marker, so the next start begins a new session.
        state.set(InstallPlusInitializer, AbsentMarker.INSTANCE)
        val store = SdkHolder::class.java.getDeclaredField("store").apply { isAccessible = true }
        (store.get(SdkHolder) as? SdkStateStore)?.database?.helper?.close()
        // With no store held, the next getStateStore opens a new one from disk.
        store.set(SdkHolder, null)
    }
}
