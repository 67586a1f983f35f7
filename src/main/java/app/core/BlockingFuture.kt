/*
 * Holds one result or error, set once by complete and read either through a blocking await or
 * through callbacks. Every change to the state happens under lock. complete wakes blocked waiters
 * with notifyAll and runs the callbacks from a snapshot taken under the lock.
 */
package app.core

import java.util.concurrent.TimeoutException

/**
 * A one-shot result slot for the startup coordinator. The first complete wins; waiters block in
 * await, and suspended callers register a callback under lock.
 */
internal class BlockingFuture {
    val lock = Any()
    /**
     * done, result and error are read and written only under lock.
     */
    var done: Boolean = false
    var result: Any? = null
    var error: Throwable? = null
    /**
     * These callbacks were registered before completion; complete drains them and clears the list.
     */
    val callbacks = ArrayList<(Any?, Throwable?) -> Any?>()

    fun complete(result: Any?, error: Throwable?) {
        val pending = synchronized(lock) {
            // A second complete is ignored, whatever values it carries.
            if (done) return
            this.result = result
            this.error = error
            done = true
            (lock as Object).notifyAll()
            // The list is copied so it can be cleared before the callbacks run.
            val copy = ArrayList(callbacks)
            callbacks.clear()
            copy
        }
        // Callbacks run outside the lock, so one that resumes a coroutine cannot deadlock
        // with a waiter.
        for (callback in pending) {
            callback(result, error)
        }
    }

    /**
     * Waits until complete; a null timeout waits without limit. Throws TimeoutException when the
     * timeout passes first, and the stored error when the result is a failure.
     */
    @Throws(InterruptedException::class, TimeoutException::class)
    fun await(timeoutMillis: Long?): Any? {
        synchronized(lock) {
            if (timeoutMillis == null) {
                while (!done) (lock as Object).wait()
            } else {
                // The deadline is kept in nanoseconds, and the remaining time is rounded down to
                // milliseconds. A remainder of 0.7 ms therefore becomes 0 and throws
                // TimeoutException rather than calling wait(0), which would wait without limit.
                val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
                while (!done) {
                    val remaining = (deadline - System.nanoTime()) / 1_000_000L
                    if (remaining <= 0L) throw TimeoutException("timed out after $timeoutMillis ms")
                    (lock as Object).wait(remaining)
                }
            }
            // A stored error is thrown even if a result was stored alongside it.
            error?.let { throw it }
            return result
        }
    }
}
