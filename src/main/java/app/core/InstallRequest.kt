/*
 * Carries one install request's identifiers, optional codes and tokens, session info and clip
 * report. Equality and hashing cover all nine fields, and toString is masked.
 */
package app.core

internal class InstallRequest(
    val schemaVersion: Int,
    val installationId: String,
    val attributionAttemptId: String,
    val deviceUid: String,
    val pasteCode: String?,
    val staticChannelToken: String?,
    val sessionInfo: SessionInfo?,
    val launchOpenToken: String?,
    val clipReport: ClipReport?,
) {
    override fun equals(other: Any?): Boolean = this === other || (other is InstallRequest &&
        schemaVersion == other.schemaVersion && deviceUid == other.deviceUid &&
        installationId == other.installationId && pasteCode == other.pasteCode &&
        staticChannelToken == other.staticChannelToken && attributionAttemptId == other.attributionAttemptId &&
        sessionInfo == other.sessionInfo && launchOpenToken == other.launchOpenToken && clipReport == other.clipReport)

    override fun hashCode(): Int {
        // The hash folds fields with multiplier 31 in a different order from the constructor, and
        // it must keep the same fields as equals so that equal requests hash alike.
        var r = schemaVersion.hashCode()
        r = 31 * r + deviceUid.hashCode()
        r = 31 * r + installationId.hashCode()
        // pasteCode is nullable; Kotlin's hashCode on a nullable receiver gives 0 for null, like
        // the explicit fallbacks below.
        r = 31 * r + pasteCode.hashCode()
        r = 31 * r + (staticChannelToken?.hashCode() ?: 0)
        r = 31 * r + attributionAttemptId.hashCode()
        r = 31 * r + (sessionInfo?.hashCode() ?: 0)
        r = 31 * r + (launchOpenToken?.hashCode() ?: 0)
        r = 31 * r + (clipReport?.hashCode() ?: 0)
        return r
    }

    /**
     * Masked so identifiers and clipReport stay out of string output.
     */
    override fun toString(): String = "-"
}
