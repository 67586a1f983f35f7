/*
 * Immutable pair of longs; nothing checks that start precedes end.
 */
package app.core;

public final class LongSpan {

    public final long start;
    public final long end;

    public LongSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
