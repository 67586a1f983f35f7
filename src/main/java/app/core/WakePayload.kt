package app.core

data class WakePayload(
    val first: String?,
    val second: String?,
) {
    override fun toString(): String = "-"
}
