/*
 * The flag is volatile and true by default, so a change from any thread shows in later isEnabled
 * calls.
 */
package app.core

/**
 * Process-wide switch for the install request that runs once a new runtime has started.
 */
internal object StartupFlags {
    @Volatile
    @JvmStatic
    var enabled: Boolean = true

    @JvmStatic
    fun isEnabled(): Boolean = enabled
}
