/*
 * Carries a string-to-string parameter map; its printed form is only a dash.
 */
package app.core

internal data class ParamsHolder(@JvmField val params: Map<String, String>) : EvidenceMarker {
    override fun toString(): String = "-"
}
