/*
 * Reads a paste code from the primary clip on behalf of a worker thread that does not touch the
 * clipboard itself. readToken posts a read to the tracker's focus registry and waits on a latch
 * through WaitUtils.waitSettled. It retries on a later focus while the deadline allows. The read
 * on the main thread goes through ClipboardReader, which also stores a ClipReport. getDiagnostics
 * combines that report with the time waited and whether the wait expired, both recorded at the end
 * of readToken.
 */
package app.core

import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reads the paste code from the clipboard for ClipboardPolicy.Automatic. The read runs on the main
 * thread once the app has window focus; the calling worker waits for it at most [waitMillis].
 */
internal class ClipboardClient(
    private val context: Context,
    private val tracker: InstallLifecycleTracker?,
    private val waitMillis: Long,
) : PasteCodeSource {
    /**
     * Shared by each attempt's read lambda and the worker, so a late read cannot write after the
     * worker has taken the slot.
     */
    private val lock = Any()

    /**
     * report is set on the main thread by the reader callback and read on other threads in
     * getDiagnostics.
     */
    @Volatile private var report: ClipReport? = null
    @Volatile private var waitMs: Int? = null
    @Volatile private var timedOut: Boolean? = null

    /**
     * Blocks the calling worker; never call it on the main thread. Null without a tracker (a
     * snapshot or completed event exists), on time-out, or when the clip holds no code.
     */
    override fun readToken(): String? {
        val tracker = tracker ?: return null
        // Real elapsed time from System.nanoTime, so the budget also runs out where SystemClock
        // is held still (Robolectric's paused clock).
        val clock = { System.nanoTime() / 1_000_000L }
        val start = clock()
        // One deadline covers all retries. With waitMillis 2000 and a first attempt ending at 1500
        // ms, the retry has 500 ms left.
        val deadline = start + waitMillis
        var outcome: ReadOutcome? = null
        var expired: Boolean
        var retry = false
        while (true) {
            val latch = CountDownLatch(1)
            // Guarded by lock: the read result, and whether the worker has stopped waiting for it.
            var slot: OperationResult = Sentinel.instance
            var abandoned = false
            val read = {
                synchronized(lock) {
                    // Once the worker has abandoned the attempt, a late read neither writes the
                    // slot nor counts down the latch.
                    if (!abandoned) {
                        slot = try {
                            ValueBox(readClipboard())
                        } catch (e: Exception) {
                            // A read that throws is kept as a FailureResult and ends the loop
                            // without a code.
                            FailureResult(e)
                        }
                        latch.countDown()
                    }
                }
            }
            // A retry after a read without focus waits for the next focus instead of firing at once.
            val action = if (retry) {
                OneShotAction(tracker.registry, read).also { tracker.registry.listeners.add(it) }
            } else {
                tracker.registry.register(read)
            }
            // waitSettled receives the total budget, the remaining time, the latch wait and the
            // readiness, closed, visible and activity probes. Its result is stored as timedOut.
            expired = WaitUtils.waitSettled(
                waitMillis,
                { deadline - clock() },
                { ms -> latch.await((ms as Number).toLong(), TimeUnit.MILLISECONDS) },
                { ActivityTracker.ready },
                { ActivityTracker.state.closed },
                { DeviceInfoCollector.isVisible() },
                { tracker.firePending() },
                { ActivityTracker.currentActivity?.get() != null },
                clock,
            )
            // A focus that comes after the wait can no longer read.
            action.fireWith {}
            val result = synchronized(lock) {
                // Setting abandoned and taking the slot in one locked step means a read either
                // lands before the worker looks or not at all.
                abandoned = true
                slot
            }
            // A Sentinel or FailureResult ends the loop. outcome is still null at that point,
            // because the loop only repeats when it is null.
            if (result !is ValueBox) break
            outcome = result.value as ReadOutcome?
            // A null outcome means the clipboard was not readable yet (no focus); try again while
            // budget remains.
            if (outcome != null || deadline - clock() <= 0) break
            retry = true
        }
        // The wait is capped at Int.MAX_VALUE before it is narrowed to Int.
        waitMs = (clock() - start).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        timedOut = expired
        // Only a ReadSuccess yields a code; any other outcome returns null.
        return (outcome as? ReadSuccess)?.code
    }

    /** The paste code is only read; nothing is stored or cleared after /init succeeds. */
    override fun writeToken(token: String) = Unit

    /** The last reader report with the time waited; "not_read" when no read has reported. */
    override fun getDiagnostics(): ClipReport =
        (report ?: ValueUtils.buildMimeSummary(emptyList(), -1, "not_read"))
            .copy(waitMs = waitMs, timedOut = timedOut)

    /** Runs on the main thread, where the clipboard service and the focus state are read. */
    private fun readClipboard(): ReadOutcome? {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        return WaitUtils.resolveOrDefault(Build.VERSION.SDK_INT, { isHarmonyOs() }) { probe ->
            @Suppress("UNCHECKED_CAST")
            ClipboardReader.readClipboard(clipboardManager, { report = it }, probe as () -> Boolean)
        }
    }

    private fun isHarmonyOs(): Boolean = try {
        // Looked up by reflection; any exception, including a missing class, gives false.
        val buildEx = Class.forName("com.huawei.system.BuildEx")
        "harmony".equals(buildEx.getMethod("getOsBrand").invoke(null) as? String, ignoreCase = true)
    } catch (_: Exception) {
        false
    }
}
