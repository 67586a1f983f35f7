/*
 * Wraps a string value; equality and hash follow it, while toString hides it.
 */
package app.core

internal class Token(val value: String) {
    override fun equals(other: Any?): Boolean = this === other || (other is Token && value == other.value)
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = "-"
}
