/*
 * A ForegroundSession compared and hashed by its string value; toString prints a dash.
 */
package app.core

class StringToken(val value: String) : ForegroundSession() {
    override fun equals(other: Any?): Boolean = this === other || (other is StringToken && value == other.value)
    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = "-"
}
