/*
 * Plain result holders for the compat API. isTerminal is false only for code -1, the one code
 * listed as retryable.
 */
package attribution

/** Install attribution handed to the compat getInstall callback (from InstallPlusSdk.InstallData). */
class Attribution(
    val matched: Boolean,
    val params: Map<String, String>,
    val isReinstall: Boolean,
    val shareId: String?,
)

/**
 * Compat failure: -1 retryable, -2 other, -4 timeout, -7 configuration or token denied, -8 closed.
 * Every code but -1 ends the request, so KeyGuard frees its key.
 */
class AttributionError(val code: Int, val message: String?) {
    val isTerminal: Boolean get() = code != -1
}
