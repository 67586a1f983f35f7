package app.core

data class StringPair(
    val first: String?,
    val second: String?,
) {
    override fun toString(): String = "-"
}
