/*
 * Wraps a key string whose printed form is a dash, never the value.
 */
package app.core

public data class AppKey(val value: String) {
    override fun toString(): String = "-"
}
