package app.core

import attribution.AttributionError
import com.installplus.sdk.android.InstallPlusSdk

/**
 * Callers queue in waiters while the state is GateIdle or GateStarting. replaceState hands the
 * queued callbacks back so they run outside the lock.
 */
class RequestGate(private val onBlocked: () -> Unit) {
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 }
    private val lock = Any()
    private var state: GateState = GateIdle
    private var inFlight = false
    private val waiters = ArrayList<ResultCallbacks>()
    private var lastAttemptTime = 0L
    private var failureCount = 0

    fun replaceState(newState: GateState): List<ResultCallbacks> = synchronized(lock) {
        // A GateFailed stamps lastAttemptTime, which the backoff in acquire measures from.
        if (newState is GateFailed) lastAttemptTime = clock()
        state = newState
        // A new state allows the next start (see tryStart).
        inFlight = false
        val drained = waiters.toList()
        waiters.clear()
        drained
    }

    /**
     * This is an identity check: the state is cleared only if it still holds this exact sdk, so a
     * newer one is kept.
     */
    fun releaseSdk(sdk: InstallPlusSdk) = synchronized(lock) { if ((state as? GateReady)?.sdk === sdk) state = GateIdle }

    fun acquire(onSuccess: (InstallPlusSdk) -> Unit, onFailure: (AttributionError) -> Unit) {
        val (current, retry) = synchronized(lock) {
            val curr = state
            if (curr is GateFailed && curr.cached) {
                // Retry a cached failure once its exponential backoff (capped at one minute) has passed
                val backoff = (1000L shl failureCount.coerceIn(0, 6)).coerceAtMost(60_000L)
                // For example, failureCount 0 waits 1 s and 3 waits 8 s; 6 or more gives 64 s,
                // capped to 60 s.
                if (clock() - lastAttemptTime >= backoff) {
                    failureCount++
                    state = GateStarting.INSTANCE
                    inFlight = false
                    waiters.add(ResultCallbacks(onSuccess, onFailure))
                    return@synchronized curr to true
                }
            }
            if (curr == GateIdle || curr == GateStarting.INSTANCE) {
                waiters.add(ResultCallbacks(onSuccess, onFailure))
            }
            curr to false
        }
        // Callbacks run after the lock is released; a retry queues the caller and leaves the
        // outcome to onBlocked.
        if (retry) onBlocked()
        else if (current is GateReady) onSuccess(current.sdk)
        else if (current is GateFailed) onFailure(current.outcome)
    }

    fun dispatch(failure: AttributionError, cached: Boolean) {
        replaceState(GateFailed(failure, cached)).forEach { it.onFailure(failure) }
    }

    fun tryStart(failure: AttributionError, allowStart: Boolean, cached: Boolean): Boolean {
        val started = synchronized(lock) {
            // Only one start is allowed until the state changes; every other caller gets the
            // failure dispatched to all waiters.
            val shouldStart = allowStart && !inFlight && state == GateStarting.INSTANCE
            if (shouldStart) inFlight = true
            shouldStart
        }
        if (!started) dispatch(failure, cached)
        return started
    }

    fun canProceed(): Boolean = synchronized(lock) { state == GateStarting.INSTANCE || state is GateReady }
}
