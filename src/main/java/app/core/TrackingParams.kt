package app.core

internal data class TrackingParams(
    val source: String = "installplus",
    val version: Int = 4,
    val campaign: String? = null,
    val clickId: String? = null,
    val createdAt: Long,
    val expiresAt: Long,
) {
    /**
     * String output never shows the campaign, click id or timestamps.
     */
    override fun toString(): String = "-"
}
