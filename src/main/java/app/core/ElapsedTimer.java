/*
 * Adds up running time using an injected clock, under a lock so that calls from different threads
 * don't interleave.
 */
package app.core;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ElapsedTimer {
    public final Function0 clock;
    public long accumulated;
    /**
     * Zero marks the timer as not running, so it can't double as a real start time.
     */
    public long startedAt;
    public final Object lock = new Object();

    public ElapsedTimer(Function0 clock) {
        this.clock = clock;
    }

    public final void pause() {
        synchronized (this.lock) {
            long startedAt = this.startedAt;
            // Pausing a timer that isn't running adds nothing. With startedAt 1000 and the clock
            // at 1500, accumulated grows by 500, and a second pause adds nothing more.
            if (startedAt != 0) {
                long now = ((Number) this.clock.invoke()).longValue();
                this.accumulated += now - startedAt;
            }
            this.startedAt = 0L;
            Unit unit = Unit.INSTANCE;
        }
    }
}
