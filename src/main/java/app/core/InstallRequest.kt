package app.core

internal class InstallRequest(
    val versionCode: Int,
    val installationId: String,
    val sessionId: String,
    val appKey: String,
    val openToken: String?,
    val referrer: String?,
    val device: SessionInfo?,
    val userAgent: String?,
    val payload: ClipReport?,
) {
    /**
     * Every field takes part; nullable fields match only when both are null or both are equal.
     */
    override fun equals(other: Any?): Boolean = this === other || (other is InstallRequest &&
        versionCode == other.versionCode && appKey == other.appKey &&
        installationId == other.installationId && openToken == other.openToken &&
        referrer == other.referrer && sessionId == other.sessionId &&
        device == other.device && userAgent == other.userAgent && payload == other.payload)

    /**
     * Combines the same fields as equals with multiplier 31, null adding 0, so equal requests hash
     * alike.
     */
    override fun hashCode(): Int {
        var r = versionCode.hashCode()
        r = 31 * r + appKey.hashCode()
        r = 31 * r + installationId.hashCode()
        r = 31 * r + openToken.hashCode()
        r = 31 * r + (referrer?.hashCode() ?: 0)
        r = 31 * r + sessionId.hashCode()
        r = 31 * r + (device?.hashCode() ?: 0)
        r = 31 * r + (userAgent?.hashCode() ?: 0)
        r = 31 * r + (payload?.hashCode() ?: 0)
        return r
    }

    /**
     * Masked so identifiers and payload stay out of string output.
     */
    override fun toString(): String = "-"
}
