/*
 * Singleton SessionState that carries no data: every AbsentMarker equals every other, all share
 * one constant hash code, and each prints as "-".
 */
package app.core;

/** Session state holding no data. */
public final class AbsentMarker implements SessionState {
    public static final AbsentMarker INSTANCE = new AbsentMarker();

    @Override
    public final boolean equals(Object other) {
        return this == other || other instanceof AbsentMarker;
    }

    @Override
    public final int hashCode() {
        return 1209585274;
    }

    @Override
    public final String toString() {
        return "-";
    }
}
