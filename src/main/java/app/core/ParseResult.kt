/*
 * Carries a wake token and click id, or an error, back from WakeIntents.
 */
package app.core

import com.installplus.sdk.android.InstallPlusSdk

data class ParseResult(
    val token: String? = null,
    val clickId: String? = null,
    val error: InstallPlusSdk.Error? = null,
) {
    override fun toString(): String = "-"
}
