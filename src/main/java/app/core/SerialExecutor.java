/*
 * Serializes tasks on top of a shared pool, which may itself run tasks in parallel. Each submitted
 * task is wrapped so that when it finishes it hands off the next queued task. The queue's monitor
 * guards both the queue and the running flag.
 */
package app.core;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import kotlin.Unit;

/** Runs submitted tasks one at a time, in submission order, on the backing pool. */
public final class SerialExecutor implements Executor {
    public final ExecutorService delegate;
    public final ArrayDeque queue;
    /**
     * True while a task from this lane is handed to the delegate or running. Read and written only
     * under the queue lock.
     */
    public boolean running;

    public SerialExecutor(ExecutorService delegate) {
        this.delegate = delegate;
        this.queue = new ArrayDeque();
    }

    public static final void runTask(Runnable task, SerialExecutor executor) {
        try {
            task.run();
        } finally {
            // Runs in finally so the lane moves on even when a task throws. Otherwise running
            // would stay true and later tasks would never start.
            executor.scheduleNext();
        }
    }

    public final void scheduleNext() {
        synchronized (this.queue) {
            ArrayDeque arrayDeque = this.queue;
            Runnable it = (Runnable) arrayDeque.poll();
            if (it == null) {
                this.running = false;
            } else {
                this.running = true;
                try {
                    // Only one task is given to the pool at a time. The next is handed over only
                    // when this one's wrapper calls scheduleNext.
                    this.delegate.execute(it);
                } catch (RejectedExecutionException e) {
                    // If the pool refuses the task, every pending task in this lane is dropped and
                    // the lane goes idle.
                    this.queue.clear();
                    this.running = false;
                }
                Unit unit = Unit.INSTANCE;
            }
        }
    }

    @Override
    public final void execute(Runnable command) {
        // Checked before taking the lock, so a pool shut down after this check is handled by the
        // rejection branch in scheduleNext.
        if (this.delegate.isShutdown()) {
            throw new RejectedExecutionException("lane backing pool is shut down");
        }
        synchronized (this.queue) {
            this.queue.add((Runnable) () -> runTask(command, this));
            if (!this.running) {
                // Starts the chain only when idle. The lock is reentrant, so calling scheduleNext
                // while holding it is allowed.
                scheduleNext();
            }
            Unit unit = Unit.INSTANCE;
        }
    }
}
