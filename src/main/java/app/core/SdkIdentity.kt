package app.core

/**
 * The single `sdk_identity` row, one property per column in column order. installationId is the
 * stable installation id; attributionAttemptId is renewed whenever attribution starts again.
 */
internal data class SdkIdentity(
    @JvmField val id: String,
    @JvmField val schemaVersion: Int,
    @JvmField val installationId: String? = null,
    @JvmField val attributionAttemptId: String? = null,
    @JvmField val keyAlias: String,
    @JvmField val appKey: String? = null,
    @JvmField val serverUrl: String? = null,
    @JvmField val createdAt: Long,
    @JvmField val updatedAt: Long,
    @JvmField val keyProbe: String? = null,
    @JvmField val pendingSession: String? = null,
) {
    // Ids and key material are kept out of the string form.
    override fun toString(): String = "-"
}
