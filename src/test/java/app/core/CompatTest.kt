/*
 * Tests the compat AppInstall facade against the test server from SdkTestBase. It covers init and
 * getInstall, the mapping of SdkError categories to AttributionError codes, behaviour after close,
 * the exactly-once time-out logic of runWithTimeout, and RequestGate queuing and back-off.
 * AppInstall keeps process-wide static state, so resetAppInstall clears it through reflection
 * before and after every test. Asynchronous results are captured in local variables and polled
 * with waitUntil. idleMain lets the main thread run its queued work before a test asserts that
 * nothing arrived.
 */
package app.core

import attribution.Attribution
import attribution.AttributionError
import com.installplus.sdk.android.InstallPlusSdk.Error.Category
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CompatTest : SdkTestBase() {
    /**
     * Holds whichever of attribution and error the callback delivered.
     */
    private class Outcome(val attribution: Attribution?, val error: AttributionError?)

    /**
     * Reads private static fields by name, so renaming one in AppInstall makes getDeclaredField
     * throw NoSuchFieldException here.
     */
    private fun staticField(name: String) = AppInstall::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Gives the same reflective access to RequestGate instance fields such as failureCount and
     * lastAttemptTime.
     */
    private fun gateField(name: String) = RequestGate::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** AppInstall is process-wide: put it back to "never initialised". */
    @Before
    @After
    fun resetAppInstall() {
        val gate = staticField("gate").get(null) as RequestGate
        // The gate goes back to GateIdle so the next getInstall waits for init again. failureCount
        // is zeroed so an earlier test's failures do not carry over.
        gate.replaceState(GateIdle)
        gateField("failureCount").setInt(gate, 0)
        // Clearing these statics makes each test start as if setServerDomain and init had never
        // been called.
        listOf("serverUrl", "appContext", "codeAppKey").forEach { staticField(it).set(null, null) }
        val inflight = staticField("inflight").get(null) as ReceiverHolder
        // The set is cleared while synchronized on itself, so the clear cannot interleave with
        // other code that synchronizes on the set.
        synchronized(inflight.inFlightKeys) { inflight.inFlightKeys.clear() }
    }

    private fun getInstall(timeoutMillis: Long = 10_000): () -> Outcome? {
        // The callback may run later on another thread, so the returned lambda is a probe that
        // reads null until an outcome has been stored.
        var outcome: Outcome? = null
        AppInstall.getInstall(timeoutMillis) { a, e -> outcome = Outcome(a, e) }
        return { outcome }
    }

    private fun awaitInstall(timeoutMillis: Long = 10_000): Outcome {
        val result = getInstall(timeoutMillis)
        // Polls until the callback has fired; the !! below relies on waitUntil returning only
        // after that.
        waitUntil { result() != null }
        return result()!!
    }

    @Test
    fun compatInitGetInstallAndRegister() {
        AppInstall.setServerDomain(server.url())
        AppInstall.init(app)
        val outcome = awaitInstall()
        // The error message doubles as the assertion text, so a failing run shows why it failed.
        assertNull(outcome.error?.message, outcome.error)
        assertFalse(outcome.attribution!!.matched)
        // Exactly one init request reached the test server for the single init call.
        assertEquals(1, server.initCount())

        var tag: String? = null
        // register reports its tag through the callback, and the server is then polled until a
        // register event with that occurrenceKey arrives.
        AppInstall.register { tag = it }
        waitUntil { tag != null }
        assertTrue(tag!!.startsWith("appinstall-compat-register-"))
        waitUntil { server.events().any { it["type"] == "register" && it["occurrenceKey"] == tag } }
    }

    @Test
    fun errorsMapToCompatCodes() {
        // Feeds a bare SdkError through toFailure and keeps only the compat code; rejectConfig
        // defaults to false.
        fun code(category: Category, retryable: Boolean, rejectConfig: Boolean = false) =
            toFailure(SdkError(category, "m", retryable), rejectConfig).code
        assertEquals(-1, code(Category.NETWORK_RETRYABLE, true))
        assertEquals(-2, code(Category.SERVER_PERMANENT, false))
        assertEquals(-4, code(Category.TIMEOUT, true))
        // CLOSED maps to -8 even though retryable is true, so the retryable flag alone does not
        // choose -1.
        assertEquals(-8, code(Category.CLOSED, true))
        assertEquals(-7, code(Category.CONFIGURATION, false, rejectConfig = true))
        assertEquals(-7, code(Category.TOKEN_DENIED, false, rejectConfig = true))
        // Without rejectConfig, the same TOKEN_DENIED error falls back to -2.
        assertEquals(-2, code(Category.TOKEN_DENIED, false))

        // Through init: an unusable server is a configuration failure (-7), kept without a new start.
        AppInstall.setServerDomain("example.invalid/?q=1")
        AppInstall.init(app)
        val failed = awaitInstall().error!!
        assertEquals(-7, failed.code)
        assertTrue(failed.message!!, failed.message!!.startsWith("init failed: "))
        // A second getInstall with no new init gets the same -7, and initCount 0 shows the server
        // was never contacted.
        assertEquals(-7, awaitInstall().error!!.code)
        assertEquals(0, server.initCount())
    }

    @Test
    fun closedSdkGivesClosedErrorAndLeavesTheGate() {
        AppInstall.setServerDomain(server.url())
        AppInstall.init(app)
        assertNull(awaitInstall().error)
        start().close()
        // Once the sdk is closed, the pending compat request gets -8.
        assertEquals(-8, awaitInstall().error!!.code)
        // The closed sdk is gone from the gate: the next request waits for the next init.
        val next = getInstall()
        // idleMain drains the main thread first, so a null result means the request is really
        // waiting rather than not yet delivered.
        idleMain()
        assertNull(next())
        AppInstall.init(app)
        waitUntil { next() != null }
        assertNull(next()!!.error)

        // A register on a closed sdk takes it out of the gate too: the next init starts a new one.
        start().close()
        var tag: String? = null
        AppInstall.register { tag = it }
        // Same check for register: after draining, no tag means the call is parked until the next
        // init.
        idleMain()
        assertNull(tag)
        AppInstall.init(app)
        AppInstall.register { tag = it }
        waitUntil { tag != null }
        waitUntil { server.events().any { it["type"] == "register" && it["occurrenceKey"] == tag } }
    }

    @Test
    fun timeoutAndResultAreDeliveredExactlyOnce() {
        val sdk = start()
        // A fake clock that runWithTimeout reads through { now }.
        var now = 1_000L
        val results = ArrayList<Outcome>()
        var timeout: Invocation? = null
        var scheduled = -1L
        val dispatched = ArrayList<Pair<Long, ResultHandler>>()
        // run captures the delay and block handed to the scheduler. By default it records each
        // dispatch with its remaining time and its deliver function instead of calling deliver.
        fun run(gate: RequestGate, dispatcher: Dispatcher = { _, left, deliver -> dispatched += left to deliver }) {
            // Reset on each run, so the last case can prove that no time-out was scheduled.
            timeout = null
            runWithTimeout(gate, 5_000, { now }, { wait, block -> scheduled = wait; timeout = block }, dispatcher) { a, e ->
                results += Outcome(a, e)
            }
        }
        val attribution = Attribution(true, mapOf("k" to "v"), false, null)

        // Queued in the gate: the time-out gives -4 and the later start dispatches nothing.
        val queued = RequestGate {}
        run(queued)
        // The full 5_000 budget is scheduled while the request still waits in the gate.
        assertEquals(5_000L, scheduled)
        // The time-out fires first and answers -4, so the gate's later success must dispatch
        // nothing.
        timeout!!()
        queued.replaceState(GateReady(sdk)).forEach { it.onSuccess.invoke(sdk) }
        assertEquals(listOf(-4), results.map { it.error?.code })
        assertTrue(dispatched.isEmpty())

        // Time spent in the gate counts; a result after the time-out is dropped.
        results.clear()
        val waiting = RequestGate {}
        run(waiting)
        now = 2_200L
        waiting.replaceState(GateReady(sdk)).forEach { it.onSuccess.invoke(sdk) }
        // Remaining budget: 5_000 minus the 1_200 spent waiting, from now 1_000 to 2_200, gives
        // 3_800.
        assertEquals(3_800L, dispatched.single().first)
        timeout!!()
        // The result arrives after the time-out fired and is dropped, leaving only the -4.
        dispatched.single().second(attribution, null)
        assertEquals(listOf(-4), results.map { it.error?.code })

        // A result first: the later time-out is dropped.
        results.clear()
        dispatched.clear()
        // waiting is already GateReady, so this run dispatches at once.
        run(waiting)
        dispatched.single().second(attribution, null)
        timeout!!()
        assertEquals(1, results.size)
        assertSame(attribution, results.single().attribution)

        // A result delivered at once schedules no time-out.
        results.clear()
        // This dispatcher delivers synchronously. The result is in before a time-out would be
        // scheduled, so none is scheduled.
        run(waiting) { _, _, deliver -> deliver(attribution, null) }
        assertNull(timeout)
        assertEquals(1, results.size)
    }

    @Test
    fun gateServesQueuedCallersAndRetriesCachedFailureAfterBackoff() {
        val sdk = start()
        var blocked = 0
        // blocked counts calls of the gate's lambda. Below, it rises only when an expired back-off
        // lets acquire start again.
        val gate = RequestGate { blocked++ }
        val got = ArrayList<Any>()
        val onSuccess: (Any) -> Unit = { got += it }
        val onFailure: (AttributionError) -> Unit = { got += it.code }
        // Moves lastAttemptTime back by millis on the same nanoTime-based millisecond clock,
        // faking elapsed time without sleeping.
        fun backdate(millis: Long) = gateField("lastAttemptTime").setLong(gate, System.nanoTime() / 1_000_000 - millis)

        // Callers before the start wait and are served once it ends.
        gate.acquire(onSuccess, onFailure)
        // replaceState hands back the callers queued so far, and acquiring them again in
        // GateStarting queues them once more.
        gate.replaceState(GateStarting.INSTANCE).forEach { gate.acquire(onSuccess, onFailure) }
        // tryStart returns true while the gate is starting and answers none of the queued callers
        // with its -2.
        assertTrue(gate.tryStart(AttributionError(-2, "busy"), true, false))
        gate.acquire(onSuccess, onFailure)
        assertTrue(got.isEmpty())
        // Both waiters are served the sdk: the one queued again and the one acquired after
        // tryStart.
        gate.replaceState(GateReady(sdk)).forEach { it.onSuccess.invoke(sdk) }
        assertEquals(listOf<Any>(sdk, sdk), got)

        // A cached failure answers at once during its back-off (1 s, then 2 s), then starts again.
        got.clear()
        // A cached retryable failure, so the next acquire is answered with -1 immediately.
        gate.dispatch(AttributionError(-1, "down"), true)
        gate.acquire(onSuccess, onFailure)
        assertEquals(listOf<Any>(-1), got)
        backdate(1_000)
        // After 1 s the back-off is over: acquire starts again (blocked becomes 1) and this caller
        // waits.
        gate.acquire(onSuccess, onFailure)
        assertEquals(1, blocked)
        assertTrue(gate.canProceed())
        // The second failure answers that waiting caller with -1 and sets the next back-off to 2
        // s.
        gate.dispatch(AttributionError(-1, "down"), true)
        backdate(1_000)
        // One second is now too short, so this caller gets the cached -1 and nothing starts.
        gate.acquire(onSuccess, onFailure)
        assertEquals(1, blocked)
        backdate(2_000)
        // After 2 s the gate starts again (blocked becomes 2). got holds the three -1 answers, and
        // GateReady then adds the sdk.
        gate.acquire(onSuccess, onFailure)
        assertEquals(2, blocked)
        assertEquals(listOf<Any>(-1, -1, -1), got)
        gate.replaceState(GateReady(sdk)).forEach { it.onSuccess.invoke(sdk) }
        assertEquals(listOf<Any>(-1, -1, -1, sdk), got)

        // A failure that is not cached is never retried.
        got.clear()
        // This failure is not cached, so even 120 s later acquire gets -7 straight away and
        // nothing new starts.
        gate.dispatch(AttributionError(-7, "config"), false)
        backdate(120_000)
        gate.acquire(onSuccess, onFailure)
        assertEquals(listOf<Any>(-7), got)
        assertEquals(2, blocked)
    }
}
