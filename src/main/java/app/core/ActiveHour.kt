/*
 * Holds the active day and hour as strings; toString always returns a dash, so neither value
 * appears in string output.
 */
package app.core

/**
 * The /init `activeRecorded` pair: the active day (yyyy-MM-dd) and hour ("00".."23").
 */
data class ActiveHour(
    val day: String,
    val hour: String,
) {
    override fun toString(): String = "-"
}
