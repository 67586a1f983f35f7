/*
 * An immutable value of five fields whose toString always prints "-", so printed instances reveal
 * no field.
 */
package app.core

data class SessionConfig(
    @JvmField val matched: Boolean,
    @JvmField val params: Map<*, *>,
    @JvmField val isReinstall: Boolean,
    @JvmField val shareId: String?,
    val activeRecorded: ActiveHour?,
) {
    override fun toString(): String = "-"
}
