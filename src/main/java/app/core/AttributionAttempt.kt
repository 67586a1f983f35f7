package app.core

internal data class AttributionAttempt(
    val source: String = "installplus",
    val version: Int = 4,
    @JvmField val campaign: String? = null,
    @JvmField val terminalJson: String? = null,
    val createdAt: Long,
    val expiresAt: Long,
) {
    /**
     * String output never shows the campaign, terminal JSON or timestamps.
     */
    override fun toString(): String = "-"
}
