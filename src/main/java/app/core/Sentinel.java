/*
 * Singleton OperationResult marker: every Sentinel equals every other, all share one constant
 * hash, and each prints as a dash.
 */
package app.core;

public final class Sentinel implements OperationResult {

    public static final Sentinel instance = new Sentinel();

    @Override
    public final boolean equals(Object o) {
        return this == o || o instanceof Sentinel;
    }

    @Override
    public final int hashCode() {
        return -1696830047;
    }

    @Override
    public final String toString() {
        return "-";
    }
}
