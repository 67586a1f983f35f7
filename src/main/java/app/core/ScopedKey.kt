/*
 * Map key pairing a string with an SdkContext compared by identity, so equal strings under
 * different contexts stay distinct.
 */
package app.core

internal class ScopedKey(val scope: SdkContext, val key: String) {
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is ScopedKey && scope === other.scope && key == other.key)

    override fun hashCode(): Int = 31 * scope.hashCode() + key.hashCode()
    override fun toString(): String = "-"
}
