/*
 * Checks how the SDK starts, stops and recovers. It covers validation of the manifest and runtime
 * configuration, one SDK per process and app key, and initialize callbacks delivered on the main
 * thread or dropped on cancel. It also covers close and restart, and rebuilding persisted state
 * when the stored key, keystore entry or database version no longer fits. Tests inspect the
 * runtime's executors and the state store's identity row. The server's initCount and
 * installationCount show whether a restart sent a new /init or created a new installation.
 * resetSdk runs between starts because a second start in the same process otherwise returns the
 * running SDK.
 */
package app.core

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.installplus.sdk.android.InstallPlusSdk
import com.installplus.sdk.android.InstallPlusSdk.Error.Category
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.crypto.KeyGenerator
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class StartTest : SdkTestBase() {
    @Test
    fun startReturnsWorkingSdkFromManifestConfiguration() {
        // The click's paste code reaches the SDK through the HostToken clipboard policy, so a
        // match must return exactly this click's params.
        val click = server.createClick("hostdemo", mapOf("campaign" to "spring"), null)
        val configuration = com.installplus.sdk.android.InstallPlusSdk.loadConfiguration(app, server.url())
        assertEquals("hostdemo", configuration.appKey)
        val sdk = start(configuration.copy(clipboardPolicy = com.installplus.sdk.android.InstallPlusSdk.ClipboardPolicy.HostToken(click.pasteCode)))
        val data = await { sdk.getInstallData() }
        assertTrue(data.matched)
        assertEquals(mapOf("campaign" to "spring"), data.params)
    }

    /**
     * Returns the category of the InitializationException that start throws. If start returns
     * instead, fail throws. The final throw only satisfies the Category return type, because the
     * Kotlin compiler does not see that fail never returns.
     */
    private fun startFailure(configuration: InstallPlusSdk.Configuration): Category {
        try {
            start(configuration)
        } catch (e: InstallPlusSdk.InitializationException) {
            return e.error.category
        }
        fail("start accepted $configuration")
        throw AssertionError()
    }

    private fun store() = SdkHolder.getStateStore(app)

    /**
     * The !! makes a missing identity row fail the test at once rather than later with a null.
     */
    private fun identity() = store().database.loadIdentity()!!

    /**
     * All five runtime executors, so a test can wait until each one has terminated after close.
     */
    private fun executors(sdk: InstallPlusSdk) = sdk.runtime.run {
        listOf(requestExecutor, dispatcher.executor, retryExecutor, ioExecutor, monitorExecutor)
    }

    @Test
    fun invalidConfigurationIsRefused() {
        // Blank runtime URL falls back to the manifest's; a given one wins.
        assertEquals("http://localhost:8080", InstallPlusSdk.loadConfiguration(app, "  ").serverUrl)
        val ok = config()
        // Each copy breaks one rule: a key starting with a digit, a key of 33 characters, a
        // non-HTTP scheme, a query, user info in the URL, a zero install timeout, a wake timeout
        // of 120_001 and a negative event timeout.
        val bad = listOf(
            ok.copy(appKey = "1hostdemo"),
            ok.copy(appKey = "a".repeat(33)),
            ok.copy(serverUrl = "ftp://127.0.0.1/x"),
            ok.copy(serverUrl = server.url() + "?q=1"),
            ok.copy(serverUrl = server.url().replace("://", "://user@")),
            ok.copy(timeouts = InstallPlusSdk.Timeouts(installMillis = 0)),
            ok.copy(timeouts = InstallPlusSdk.Timeouts(wakeMillis = 120_001)),
            ok.copy(timeouts = InstallPlusSdk.Timeouts(eventMillis = -1)),
        )
        // The configuration's toString is the assertion message, so a failure names the case that
        // was accepted.
        for (configuration in bad) assertEquals(configuration.toString(), Category.CONFIGURATION, startFailure(configuration))

        // A secondary process is refused.
        val provider = ProcessNameResolver.processNameProvider
        // The resolver is global; the finally block restores it so later tests run as the main
        // process even if the assertion fails.
        ProcessNameResolver.processNameProvider = { app.packageName + ":remote" }
        try {
            assertEquals(Category.CONFIGURATION, startFailure(ok))
        } finally {
            ProcessNameResolver.processNameProvider = provider
        }

        // The bounds themselves are accepted, and the key is lowercased.
        val edge = ConfigLoader.validateConfiguration(
            ok.copy(appKey = "A" + "b".repeat(31), serverUrl = server.url() + "/", timeouts = InstallPlusSdk.Timeouts(1, 120_000, 1)),
        )
        assertEquals("a" + "b".repeat(31), edge.appKey)
        assertEquals(server.url(), edge.serverUrl)
        // "HostDemo" lowercases to "hostdemo", so both calls must resolve to the same running
        // instance.
        assertSame(start(ok.copy(appKey = "HostDemo")), start(ok))
    }

    @Test
    fun oneSdkPerProcessAndAppKey() {
        DeepLinkWake.wakeFlag.set(false)
        // Concurrent starts: the same key joins the one startup, another key conflicts.
        val results = java.util.concurrent.ConcurrentHashMap<String, Result<InstallPlusSdk>>()
        for ((name, cfg) in listOf("first" to config(), "other" to config().copy(appKey = "otherkey"), "same" to config())) {
            // Starting with EmptyCoroutineContext runs each block on this thread until it first
            // suspends. Results may then arrive from another thread, hence the concurrent map.
            suspend { InstallPlusSdk.start(app, cfg) }.startCoroutine(Continuation(EmptyCoroutineContext) { results[name] = it })
        }
        waitUntil { results.size == 3 }
        val sdk = results["first"]!!.getOrThrow()
        assertSame(sdk, results["same"]!!.getOrThrow())
        assertEquals(Category.CONFIGURATION_CONFLICT, (results["other"]!!.exceptionOrNull() as InstallPlusSdk.InitializationException).error.category)

        // Started: the same key returns the running SDK, warning only when runtime fields differ.
        fun warnings() = ShadowLog.getLogsForTag("InstallPlusSdk").count { it.msg.contains("runtime-only differences") }
        val before = warnings()
        assertSame(sdk, start(config()))
        assertEquals(before, warnings())
        // Debug and timeouts differ but the app key is the same: the running instance is returned
        // and exactly one warning is added.
        assertSame(sdk, start(config().copy(debug = true, timeouts = InstallPlusSdk.Timeouts(installMillis = 5_000))))
        assertEquals(before + 1, warnings())
        assertEquals(Category.CONFIGURATION_CONFLICT, startFailure(config().copy(appKey = "otherkey")))
        // A refused conflicting start must not close the SDK that is already running.
        assertFalse(sdk.runtime.closed.get())
        // No activity handles otherkey:// (the manifest's handles hostdemo://): warned once.
        assertEquals(listOf("otherkey"), ShadowLog.getLogsForTag("InstallPlusSdk").filter { it.msg.startsWith("No Activity") }
            .map { it.msg.substringAfter('"').substringBefore(':') })
    }

    @Test
    fun initializeDeliversOnMainAndCancelDropsCallback() {
        // Records what the callback received. calls counts deliveries, so a duplicate delivery or
        // a dropped one shows up.
        class Seen(var sdk: InstallPlusSdk? = null, var error: InstallPlusSdk.InitializationException? = null, var onMain: Boolean = false, var calls: Int = 0)
        fun callback(seen: Seen) = InstallPlusSdk.InitializationCallback { sdk, error ->
            seen.sdk = sdk; seen.error = error; seen.calls++
            seen.onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        val ok = Seen()
        InstallPlusSdk.initialize(app, config(), callback(ok))
        waitUntil { ok.calls > 0 }
        assertTrue(ok.onMain)
        assertNull(ok.error)
        assertSame(ok.sdk, start())

        val failed = Seen()
        InstallPlusSdk.initialize(app, config().copy(appKey = "bad key"), callback(failed))
        waitUntil { failed.calls > 0 }
        assertTrue(failed.onMain)
        assertNull(failed.sdk)
        assertEquals(Category.CONFIGURATION, failed.error!!.error.category)

        // Cancelled while its delivery waits on the (paused) main looper, and before it starts.
        val waiting = Seen()
        val handle = InstallPlusSdk.initialize(app, config(), callback(waiting))
        // Gives the startup time to finish, so the cancel lands while the delivery is pending
        // rather than before the work begins.
        Thread.sleep(300)
        handle.cancel()
        val early = Seen()
        InstallPlusSdk.initialize(app, config(), callback(early)).close()
        val last = Seen()
        InstallPlusSdk.initialize(app, config(), callback(last))
        waitUntil { last.calls > 0 }
        // The pause, then draining the main looper, gives any delivery that was not dropped a
        // chance to run before the zero counts are checked.
        Thread.sleep(200)
        idleMain()
        assertEquals(0, waiting.calls)
        assertEquals(0, early.calls)
        // Each callback that was not cancelled ran exactly once.
        assertEquals(listOf(1, 1, 1), listOf(ok.calls, failed.calls, last.calls))
    }

    @Test
    fun closeStopsRuntimeAndNextStartMakesNewSdk() {
        val sdk = start()
        sdk.close()
        // Close must let every executor terminate, waiting up to 5 seconds for each.
        for (executor in executors(sdk)) assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        // A closed SDK answers with a CLOSED error in the result instead of throwing.
        assertEquals(Category.CLOSED, await { sdk.getInstallData() }.error?.category)

        val next = start()
        assertNotSame(sdk, next)
        sdk.close() // a stale close leaves the new session alone
        assertSame(next, start())
        assertNull(await { next.getInstallData() }.error)
    }

    @Test
    fun persistedAppKeyMismatchIsRefused() {
        val sdk = start()
        sdk.close()
        // The conflict is also refused while the process still holds the closed session's key.
        assertEquals(Category.CONFIGURATION_CONFLICT, startFailure(config().copy(appKey = "otherkey")))
        resetSdk(sdk) // the key now comes from the database
        assertEquals(Category.CONFIGURATION_CONFLICT, startFailure(config().copy(appKey = "otherkey")))
        // The refused starts left the stored key untouched, and the original key still starts.
        assertEquals("hostdemo", identity().appKey)
        assertFalse(start().runtime.closed.get())
    }

    @Test
    fun lostOrChangedKeystoreKeyRebuildsEncryptedState() {
        val click = server.createClick("hostdemo", mapOf("campaign" to "spring"), null)
        val cfg = config(InstallPlusSdk.ClipboardPolicy.HostToken(click.pasteCode))
        var sdk = start(cfg)
        assertTrue(await { sdk.getInstallData() }.matched)
        val original = identity()
        // A single /init for the first match; later rounds count from here.
        assertEquals(1, server.initCount())

        // Same key after a restart: the stored result is read back, no new request.
        resetSdk(sdk)
        sdk = start(cfg)
        assertTrue(await { sdk.getInstallData() }.matched)
        // Still 1: the restart read the stored match back without asking the server again.
        assertEquals(1, server.initCount())
        assertEquals(original.keyAlias, identity().keyAlias)

        // The keystore is loaded with a null stream; the test's provider refuses a real stream.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Two ways the stored key is lost: the entry is deleted, or it is replaced by a fresh AES
        // key under the same alias, which cannot read data written with the old key.
        val changes = listOf<(String) -> Unit>(
            { alias -> keyStore.deleteEntry(alias) },
            { alias -> keyStore.setKeyEntry(alias, KeyGenerator.getInstance("AES").apply { init(256) }.generateKey(), null, null) },
        )
        for ((round, change) in changes.withIndex()) {
            val before = identity()
            resetSdk(sdk)
            change(before.keyAlias)
            sdk = start(cfg)
            val rebuilt = identity()
            assertNotEquals(before.keyAlias, rebuilt.keyAlias)
            assertTrue(keyStore.containsAlias(rebuilt.keyAlias))
            // The installation id survives the rebuild, but a new alias and a new attribution
            // attempt are made.
            assertEquals(original.installationId, rebuilt.installationId)
            assertNotEquals(before.attributionAttemptId, rebuilt.attributionAttemptId)
            assertEquals("hostdemo", rebuilt.appKey)
            assertTrue(store().keystore.verifyKey(rebuilt.keyAlias, SdkStateStore.contextBytes("sdk_identity.key_probe"), rebuilt.keyProbe!!))
            assertTrue(await { sdk.getInstallData() }.matched)
            // Each rebuild sends one new /init: round 0 gives 2 and round 1 gives 3. The
            // installation count stays at 1 because the id is kept.
            assertEquals(round + 2, server.initCount())
            assertEquals(1, server.installationCount())
        }
    }

    @Test
    fun databaseVersionChangeRebuildsKeepingIdentityAndCorruptionStartsFresh() {
        var sdk = start()
        assertNull(await { sdk.getInstallData() }.error)
        val original = identity()
        val file = NoBackupContext(app).getDatabasePath("installplus_state.db")
        for ((round, version) in listOf(3, 5).withIndex()) {
            val before = identity()
            resetSdk(sdk)
            // Rewrites the database's stored schema version to 3, then 5. After each change the
            // SDK must rebuild while keeping the installation id, key alias and creation time.
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { it.version = version }
            sdk = start()
            val rebuilt = identity()
            assertEquals(original.installationId, rebuilt.installationId)
            assertEquals(original.keyAlias, rebuilt.keyAlias)
            assertEquals(original.createdAt, rebuilt.createdAt)
            assertNotEquals(before.attributionAttemptId, rebuilt.attributionAttemptId)
            assertNull(await { sdk.getInstallData() }.error)
            // Each rebuild repeats /init: round 0 gives 2 and round 1 gives 3.
            assertEquals(round + 2, server.initCount())
        }

        resetSdk(sdk)
        // 8192 bytes of 7 are not an SQLite database. The -wal and -shm files are deleted so no
        // leftover journal is paired with the garbage file.
        file.writeBytes(ByteArray(8192) { 7 })
        java.io.File(file.path + "-wal").delete()
        java.io.File(file.path + "-shm").delete()
        sdk = start()
        assertNotEquals(original.installationId, identity().installationId)
        assertNull(await { sdk.getInstallData() }.error)
        // The fresh start registers a second installation with a new id.
        assertEquals(2, server.installationCount())
    }
}
