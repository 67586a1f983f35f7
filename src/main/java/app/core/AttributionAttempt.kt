/*
 * Holds one attribution attempt row. AttributionSnapshotter stores the encrypted snapshot text in
 * snapshotJson, and toString always returns a dash.
 */
package app.core

internal data class AttributionAttempt(
    val id: String = "installplus",
    val schemaVersion: Int = 4,
    @JvmField val snapshotJson: String? = null,
    @JvmField val terminalJson: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * String output never shows the snapshot JSON, terminal JSON or timestamps.
     */
    override fun toString(): String = "-"
}
