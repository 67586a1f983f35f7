package app.core;

import kotlin.jvm.functions.Function0;

public abstract class ServerClock {
    /**
     * Derived from System.nanoTime, so it only measures elapsed time and has no relation to
     * wall-clock time.
     */
    public static final long monotonicMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static volatile Function0<Long> monotonicMillisSource = ServerClock::monotonicMillis;
    public static volatile LongSpan offset = null;
    public static volatile boolean offsetApplied = false;

    // Recorded server time plus the monotonic time elapsed since it was recorded; the given time when nothing is recorded.
    public static long serverTimeMillis(long nowMillis, int bits) {
        // Bit 0x0001 replaces the given time with the current wall clock.
        if ((bits & 0x0001) != 0) {
            nowMillis = System.currentTimeMillis();
        }
        long monotonic = ((Number) monotonicMillisSource.invoke()).longValue();
        LongSpan current = offset;
        if (current == null) {
            return nowMillis;
        }
        // Example: server time 1,000,000 recorded at monotonic 500, read at monotonic 2,500, gives
        // 1,002,000.
        return monotonic - current.end + current.start;
    }
}
