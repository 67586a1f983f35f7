/*
 * Helpers for bounded, stoppable waiting, built from injected clock, awaiter, tick and stop
 * functions. pollUntil is the core loop. awaitWithRetry runs it once and may run it a second time,
 * and waitSettled chains ConditionWaiter.awaitWithTimeout, awaitWithRetry and a last wait on
 * ready, all within a remaining budget. resolveOrDefault separately maps a null read outcome by
 * API level.
 */
package app.core;

import android.os.Build;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.ranges.RangesKt;

public abstract class WaitUtils {
    public static final ReadOutcome resolveOrDefault(int sdkInt, Function0 isHarmonyOs, Function1 reader) {
        // The reader gets a lazy check that runs isHarmonyOs through invokeSafely, so a throwing
        // or null check reads as false.
        ReadOutcome outcome = (ReadOutcome) reader.invoke((Function0) () -> invokeSafely(isHarmonyOs));
        if (outcome == null) {
            // A null outcome maps to null from API 29 (Q) on, and to
            // UnknownResult.INSTANCE below that.
            return sdkInt >= Build.VERSION_CODES.Q ? null : UnknownResult.INSTANCE;
        }
        return outcome;
    }

    // Asks the awaiter in steps of at most 500 ms until it signals, the time is up or stopping is requested.
    public static final WaitOutcome pollUntil(long timeoutMillis, Function1 awaiter, Function0 tick, Function0 clock, Function0 isStopped) {
        // The deadline is fixed once: a timeout of 1200 with the clock at 10000 gives 11200, and
        // if each await uses its full slice the slices are 500, 500 and 200.
        long deadline = timeoutMillis + ((Number) clock.invoke()).longValue();
        while (true) {
            long remaining = deadline - ((Number) clock.invoke()).longValue();
            // The stop check comes before tick and each await, so a zero or negative timeout
            // returns TIMED_OUT without calling the awaiter.
            if (remaining <= 0 || ((Boolean) isStopped.invoke()).booleanValue()) {
                break;
            }
            tick.invoke();
            if (((Boolean) awaiter.invoke(Long.valueOf(Math.min(remaining, 500L)))).booleanValue()) {
                return WaitOutcome.SIGNALLED;
            }
        }
        return WaitOutcome.TIMED_OUT;
    }

    public static final WaitOutcome awaitWithRetry(long timeoutMillis, long retryTimeoutMillis, Function0 canRetry, Function0 waitBlocked, Function1 awaiter, Function0 tick, Function0 clock, Function0 remainingBudget) {
        Function0 budgetExhausted = () -> hasTimedOut(remainingBudget);
        // The first wait is capped by the budget clamped to at least 0, and it stops early once
        // the budget runs out.
        WaitOutcome outcome = pollUntil(Math.min(timeoutMillis, RangesKt.coerceAtLeast(((Number) remainingBudget.invoke()).longValue(), 0L)), awaiter, tick, clock, budgetExhausted);
        // A second wait runs only after a timeout, with a positive retry time, budget left and
        // canRetry true; it ends once waitBlocked turns false or the budget is exhausted.
        if (outcome == WaitOutcome.TIMED_OUT && retryTimeoutMillis > 0 && !((Boolean) budgetExhausted.invoke()).booleanValue() && ((Boolean) canRetry.invoke()).booleanValue()) {
            return pollUntil(Math.min(retryTimeoutMillis, ((Number) remainingBudget.invoke()).longValue()), awaiter, tick, clock, (Function0) () -> shouldWait(waitBlocked, budgetExhausted));
        }
        return outcome;
    }

    /**
     * Serves as a stop check for pollUntil: true when condition is false or stopped is true.
     */
    public static final boolean shouldWait(Function0 condition, Function0 stopped) {
        return !((Boolean) condition.invoke()).booleanValue() || ((Boolean) stopped.invoke()).booleanValue();
    }

    /**
     * A remaining time of zero or less counts as expired.
     */
    public static final boolean isExpired(Function0 remaining) {
        return ((Number) remaining.invoke()).longValue() <= 0;
    }

    public static final boolean waitSettled(long waitClosedTimeoutMs, Function0 remainingBudget, Function1 awaiter, Function0 tick, Function0 canRetry, Function0 waitBlocked, Function0 onWait, Function0 ready, Function0 clock) {
        Function0 expired = () -> isExpired(remainingBudget);
        long start = ((Number) clock.invoke()).longValue();
        // The first wait lasts at most 2.5 s or the remaining budget, whichever is smaller; a
        // budget of 1800 gives 1800.
        WaitOutcome outcome = ConditionWaiter.awaitWithTimeout(Math.min(2500L, RangesKt.coerceAtLeast(((Number) remainingBudget.invoke()).longValue(), 0L)), awaiter, tick, clock, expired);
        // Only SETTLED goes on to awaitWithRetry, which gets onWait as its tick; a start at 1000
        // with the clock now at 1700 leaves it 1800 ms.
        if (outcome == WaitOutcome.SETTLED) {
            // The retry wait gets what is left of the 2.5 s window
            outcome = awaitWithRetry(2500 - (((Number) clock.invoke()).longValue() - start), waitClosedTimeoutMs, canRetry, waitBlocked, awaiter, onWait, clock, remainingBudget);
        }
        WaitOutcome timedOut = WaitOutcome.TIMED_OUT;
        if (outcome == timedOut) {
            // After a timeout, if ready holds, one more wait of up to 2 s runs, with negate(ready)
            // passed where tick went before.
            if (((Boolean) ready.invoke()).booleanValue()) {
                outcome = ConditionWaiter.awaitWithTimeout(Math.min(2000L, RangesKt.coerceAtLeast(((Number) remainingBudget.invoke()).longValue(), 0L)), awaiter, (Function0) () -> negate(ready), clock, expired);
            }
        }
        // True only when the chain ends timed out; SIGNALLED, SETTLED or any other outcome gives
        // false.
        return outcome == timedOut;
    }

    /**
     * Same test as isExpired: zero or less means the budget is used up.
     */
    public static final boolean hasTimedOut(Function0 remaining) {
        return ((Number) remaining.invoke()).longValue() <= 0;
    }

    public static final boolean negate(Function0 condition) {
        return !((Boolean) condition.invoke()).booleanValue();
    }

    // A null result or a runtime failure counts as false
    public static final boolean invokeSafely(Function0 function) {
        try {
            Boolean value = (Boolean) function.invoke();
            if (value != null) {
                return value.booleanValue();
            }
        } catch (RuntimeException e) {
        }
        return false;
    }
}
