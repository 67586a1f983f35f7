/*
 * Coalesces EventQueue flushes and keeps at most one pending wakeup for the next retry.
 * requestFlush queues one flush through runner. After the flush, rescheduleAfterFlush takes the
 * queue's next retry delay, stretches it with exponential backoff while flushes fail, and hands it
 * to scheduleWakeup, which keeps the earliest due time.
 */
package app.core

import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class RetryScheduler(
    private val eventQueue: EventQueue,
    private val installationIdProvider: () -> String,
    private val runner: (String, () -> Unit) -> Unit,
    private val scheduler: (Long, () -> Unit) -> Future<*>,
    private val enabledCheck: () -> Boolean,
) {
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 }
    private var consecutiveFailures = 0
    private var cancelled = false
    private var pendingTask: Future<*>? = null
    private var scheduledAt = 0L
    /**
     * Bumped by every schedule and by cancel; a wakeup runs only if the generation it captured is
     * still current.
     */
    private var generation = 0L
    /**
     * Repeated requests made before the queued flush starts collapse into that one flush.
     */
    val flushQueued = AtomicBoolean(false)

    @Synchronized
    fun scheduleWakeup(delayMs: Long) {
        if (cancelled) return
        val dueAt = clock().addClamped(delayMs)
        val existing = pendingTask
        if (existing != null) {
            // An equal or earlier pending wakeup wins. With one due at 10,000 ms, a request due at
            // 15,000 ms returns here.
            if (scheduledAt <= dueAt) return
            existing.cancel(false)
        }
        val gen = ++generation
        scheduledAt = dueAt
        pendingTask =
            scheduler(delayMs) {
                synchronized(this@RetryScheduler) {
                    if (cancelled || gen != generation) return@scheduler
                    // Cleared so the next scheduleWakeup does not compare against a wakeup that
                    // already fired.
                    pendingTask = null
                }
                requestFlush("retry-wake")
            }
    }

    fun requestFlush(reason: String) {
        if (!flushQueued.compareAndSet(false, true)) return
        runner("delivery $reason flush") {
            // Cleared before flushing, so a request arriving during the flush queues another one.
            flushQueued.set(false)
            try {
                if (reason == "network" || reason == "foreground") {
                    // Network and foreground triggers move the queue's next retry time to now, so
                    // earlier backoff does not hold the flush back.
                    eventQueue.nextRetryNanos = eventQueue.clockNanos()
                }
                eventQueue.flush(installationIdProvider())
            } catch (t: Throwable) {
                rescheduleAfterFlush(true)
                throw t
            }
            rescheduleAfterFlush(false)
        }
    }

    fun rescheduleAfterFlush(failed: Boolean) {
        if (failed) {
            consecutiveFailures++
        } else {
            consecutiveFailures = 0
        }
        val next = try {
            eventQueue.nextRetryDelay() ?: return
        } catch (t: Exception) {
            // Backoff is 60,000 ms shifted left by failures minus one, capped at 900,000. One
            // failure gives 60,000, three give 240,000, and five would give 960,000, so they are
            // capped.
            if (!failed) consecutiveFailures++
            scheduleWakeup((60_000L shl (consecutiveFailures - 1).coerceIn(0, 10)).coerceAtMost(900_000L))
            // On the failed path the flush rethrows its own error, so only a success rethrows this
            // one.
            if (!failed) throw t
            return
        }
        val delay = if (!failed) {
            // After a success, nothing is scheduled while enabledCheck is false.
            if (!enabledCheck()) return
            next
        } else {
            maxOf(next, (60_000L shl (consecutiveFailures - 1).coerceIn(0, 10)).coerceAtMost(900_000L))
        }
        scheduleWakeup(delay)
    }

    @Synchronized
    fun cancel() {
        // Once set, cancelled stays true, and every later scheduleWakeup returns at once.
        cancelled = true
        generation++
        pendingTask?.cancel(false)
        pendingTask = null
    }
}
