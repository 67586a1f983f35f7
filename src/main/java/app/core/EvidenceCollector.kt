/*
 * Runs evidence collection on one daemon thread and keeps its progress in EvidenceStateStore.
 * collect returns early while the stored cache is still valid. Otherwise it merges leftover flags
 * from the previous run into skip bits, stores a starting state, and runs fetchEvidence with a
 * GuardedRunner whose callbacks store each flag change. The final state is stored and, if not
 * completed, the next run is scheduled for its nextAttemptAtMs; scheduleNext keeps a single
 * pending run.
 */
package app.core

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class EvidenceCollector(
    private val client: ChallengeClient,
    private val store: EvidenceStateStore,
    private val installationIdSupplier: () -> String,
    private val collectEvidence: (GuardedRunner) -> EnvironmentEvidence,
    private val attester: AttestationKeyGenerator,
) {
    /**
     * Wall-clock milliseconds, because the timestamps it feeds are persisted and compared across
     * runs.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }
    private val sdkVersion: String = "0.6.31"
    /**
     * Volatile because scheduleNext runs both on the evidence thread, from collect, and on any
     * outside caller's thread.
     */
    @Volatile private var scheduledTask: ScheduledFuture<*>? = null
    private val executor =
        ScheduledThreadPoolExecutor(1) { runnable ->
            Thread(runnable, "tracklet-evidence").also { thread ->
                thread.isDaemon = true
                ThreadFailureHandler.installHandler(thread)
            }
        }.apply {
            // Cancelled runs leave the queue at once, and no delayed run fires after shutdown.
            removeOnCancelPolicy = true
            executeExistingDelayedTasksAfterShutdownPolicy = false
        }

    fun scheduleNext(delayMs: Long) {
        try {
            // The pending run is cancelled without interrupting, so a call made from inside
            // collect does not interrupt the run that makes it.
            scheduledTask?.cancel(false)
            // A negative delay, such as a nextAttemptAtMs already past, runs at once. After
            // shutdown the executor rejects the task and the call does nothing.
            scheduledTask =
                executor.schedule(
                    Runnable { collect() },
                    maxOf(0L, delayMs),
                    TimeUnit.MILLISECONDS,
                )
        } catch (e: RejectedExecutionException) {
        }
    }

    /** Stops the evidence thread with its runtime; a pending run is dropped. */
    fun shutdown() {
        // A running collect that is blocked may see this as an InterruptedException and then store
        // a backoff state.
        executor.shutdownNow()
    }

    fun collect() {
        try {
            val installationId = installationIdSupplier()
            var existing = store.getStorageState()
            val now = clock()

            // A valid cache ends the run, but an unfinished stored state still gets its wakeup.
            // For example, a nextAttemptAtMs 5,000 ms ahead schedules the next run in 5,000 ms.
            if (!isCacheExpired(existing, installationId, sdkVersion, now)) {
                if (existing != null && !existing.completed) scheduleNext(existing!!.nextAttemptAtMs - now)
                return
            }
            // Carry the previous flags over when the installation and SDK version are unchanged; a value of 1 becomes 6
            val skipBits =
                if (existing != null && installationId == existing!!.caller && sdkVersion == existing!!.tokenHash) {
                    val previousSkipBits = if (existing!!.lastS2sHash == 1) 6 else existing!!.lastS2sHash
                    // Example: lastS2sHash 4 and flags 2 merge to 6, and lastS2sHash 0 with flags
                    // 1 gives 0 or 6 = 6. A different installation or SDK version starts from 0.
                    previousSkipBits or (if (existing!!.flags != 1) existing!!.flags else 6)
                } else {
                    0
                }
            // The merged value becomes the skip bits (lastS2sHash) and the in-flight flags restart at 0.
            if (skipBits != 0) existing = existing!!.copy(flags = 0, lastS2sHash = skipBits)

            // This state is stored, with an empty TimestampResult, before any evidence work
            // begins.
            var state = nextRetryState(TimestampResult(null), existing, installationId, sdkVersion, now)
            store.setStorageState(state)
            val guard = GuardedRunner(
                skipBits,
                { flags ->
                    state = state.copy(flags = state.flags or flags)
                    // Each flag change is written at once. Flags still set when a run dies
                    // therefore stay in the store, and the next collect folds them into its skip
                    // bits.
                    store.setStorageState(state)
                },
                { flags ->
                    state = state.copy(flags = state.flags and flags.inv())
                    store.setStorageState(state)
                },
            )

            val evidence =
                try {
                    fetchEvidence(client, installationId, collectEvidence, attester, guard)
                } catch (e: InterruptedException) {
                    try {
                        // A storage failure here is ignored so that the interrupt still
                        // propagates.
                        store.setStorageState(nextBackoffState(existing, installationId, sdkVersion, now))
                    } catch (storageFailure: Exception) {
                    }
                    throw e
                }

            // The clock is read again because collection takes time. The state is derived from the
            // pre-run existing value, not from the guard-updated state.
            val finalState = nextRetryState(evidence, existing, installationId, sdkVersion, clock())
            store.setStorageState(finalState)
            if (!finalState.completed) scheduleNext(finalState.nextAttemptAtMs - clock())
        } catch (e: InterruptedException) {
            // Restores the interrupt status so the executor thread still observes it.
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
        }
    }
}
