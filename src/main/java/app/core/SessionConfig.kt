package app.core

data class SessionConfig(
    val secure: Boolean,
    val extras: Map<*, *>,
    val debug: Boolean,
    val label: String?,
    val listener: StringPair2?,
) {
    override fun toString(): String = "-"
}
