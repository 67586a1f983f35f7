package app.core

/**
 * The /init `activeRecorded` pair: the active day (yyyy-MM-dd) and hour ("00".."23").
 */
data class StringPair2(
    val name: String,
    val status: String,
) {
    override fun toString(): String = "-"
}
