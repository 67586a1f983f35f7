/*
 * Singleton EvidenceMarker that equals any NullPlaceholder, has a fixed hash code and prints as
 * "-".
 */
package app.core;

public final class NullPlaceholder implements EvidenceMarker {
    public static final NullPlaceholder instance = new NullPlaceholder();

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof NullPlaceholder;
    }

    @Override
    public final int hashCode() {
        return 203278228;
    }

    @Override
    public final String toString() {
        return "-";
    }
}
