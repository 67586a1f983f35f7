package app.core;

import java.util.Objects;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Bounded condition wait: repeatedly calls {@code waitStep} with a slice of at most 25 ms of the
 * remaining budget until it signals, {@code isSettled} holds, the {@code timeoutMs} budget measured
 * by {@code clock} elapses, or {@code isCancelled} is true.
 */
public abstract
class ConditionWaiter {

    public static WaitOutcome awaitWithTimeout(
        final long timeoutMs,
        final Function1 waitStep,
        final Function0 isSettled,
        final Function0 clock,
        final Function0 isCancelled
    ) {
        Objects.requireNonNull(waitStep);
        Objects.requireNonNull(isSettled);
        Objects.requireNonNull(clock);
        Objects.requireNonNull(isCancelled);
        // The deadline is fixed once and clock is reread on every pass, so time spent in isSettled
        // also counts. A zero or negative timeoutMs returns TIMED_OUT before waitStep runs, and
        // cancellation is also reported as TIMED_OUT.
        final long time = ((Number)clock.invoke()).longValue() + timeoutMs;
        while (true) {
            final long time2 = time - ((Number)clock.invoke()).longValue();
            if (time2 <= 0L || (Boolean)isCancelled.invoke()) {
                return WaitOutcome.TIMED_OUT;
            }
            // For a 60 ms budget and an exact clock, the slices are 25, 25 and 10 ms.
            final long n = Math.min(time2, 25L);
            if ((Boolean)waitStep.invoke(n)) {
                return WaitOutcome.SIGNALLED;
            }
            if ((Boolean)isSettled.invoke()) {
                return WaitOutcome.SETTLED;
            }
        }
    }
}
