/*
 * Loads a pending session, hands it to a sink and re-arms itself through the injected scheduler.
 * flush cancels any scheduled run, loads a record and stops when there is none; otherwise it
 * delivers the record and schedules a new run 30 s later. That run hands onIdle an action that
 * calls flush again, and the pending field holds the latest scheduled future.
 */
package app.core;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

public final class PeriodicTask {
    public final Function2 scheduler;
    public final Function0 loader;
    public final Function1 sink;
    public final Function1 onIdle;
    public ScheduledFuture pending;

    public PeriodicTask(Function2 scheduler, Function0 loader, Function1 sink, Function1 onIdle) {
        this.scheduler = scheduler;
        this.loader = loader;
        this.sink = sink;
        this.onIdle = onIdle;
    }

    public final void flush() {
        Future future = this.pending;
        if (future != null) {
            // cancel(false) does not interrupt a run that has already started.
            future.cancel(false);
        }
        this.pending = null;
        PendingSession record = (PendingSession) this.loader.invoke();
        if (record == null) {
            // With no record nothing is rescheduled, so the cycle ends until flush is called
            // again.
            return;
        }
        this.sink.invoke(record);
        // After 30 s the idle handler receives an action that flushes again
        this.pending = (ScheduledFuture) this.scheduler.invoke(30000L, (Function0) () -> {
            this.onIdle.invoke((Function0) () -> {
                flush();
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }
}
