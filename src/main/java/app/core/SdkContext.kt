/*
 * Bundles the Android context, an optional application and the SDK configuration. Equality and
 * hashing use all three, and toString is masked.
 */
package app.core

import android.app.Application
import android.content.Context
import com.installplus.sdk.android.InstallPlusSdk

internal class SdkContext(
    val context: Context,
    val application: Application?,
    val config: InstallPlusSdk.Configuration,
) {
    override fun equals(other: Any?): Boolean = this === other || (other is SdkContext &&
        context == other.context && application == other.application && config == other.config)

    override fun hashCode(): Int {
        var r = context.hashCode()
        // A null application adds 0, matching equals, where two nulls compare equal.
        r = 31 * r + (application?.hashCode() ?: 0)
        r = 31 * r + config.hashCode()
        return r
    }

    override fun toString(): String = "-"
}
