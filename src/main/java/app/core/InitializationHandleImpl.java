/*
 * Cancellation handle for an SDK initialization: cancel and close both set cancelled once, clear
 * the stored callback and cancel any Future held in task with interruption. Every field is an
 * atomic, so cancel may race other threads that read the callback or store the task.
 */
package app.core;

import com.installplus.sdk.android.InstallPlusSdk;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class InitializationHandleImpl implements InstallPlusSdk.InitializationHandle {

    public final AtomicBoolean cancelled;
    public final AtomicReference<InstallPlusSdk.InitializationCallback> callback;
    public final AtomicReference task;

    public InitializationHandleImpl(InstallPlusSdk.InitializationCallback callback) {
        this.cancelled = new AtomicBoolean(false);
        this.callback = new AtomicReference<>(callback);
        this.task = new AtomicReference<>();
    }

    @Override
    public final void cancel() {
        // Runs once: drops the callback and interrupts a pending task.
        if (this.cancelled.compareAndSet(false, true)) {
            this.callback.getAndSet(null);
            // The task field is raw, so its value is cast to Future here.
            Future pending = (Future) this.task.getAndSet(null);
            if (pending != null) {
                pending.cancel(true);
            }
        }
    }

    @Override
    public final void close() {
        cancel();
    }
}
