/*
 * Carries a nullable token and click id; toString shows neither value.
 */
package app.core

data class WakePayload(
    val token: String?,
    val clickId: String?,
) {
    override fun toString(): String = "-"
}
