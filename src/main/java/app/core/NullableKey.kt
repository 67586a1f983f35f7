/*
 * A key compared by its optional string value; null hashes to zero, and toString prints a dash.
 */
package app.core

class NullableKey(val value: String? = null) {
    override fun equals(other: Any?): Boolean = this === other || (other is NullableKey && value == other.value)
    override fun hashCode(): Int = value?.hashCode() ?: 0
    override fun toString(): String = "-"
}
