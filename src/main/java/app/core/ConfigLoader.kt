/*
 * Turns manifest meta-data and a runtime server URL into an SDK configuration, then checks and
 * normalizes one. loadConfiguration only trims values, so validateConfiguration enforces the key
 * format, the URL, the timeout bounds and the clipboard token, and returns a fresh copy with the
 * key lowercased. Every rejection is a ConfigurationException.
 */
package app.core

import android.content.Context
import android.content.pm.PackageManager
import com.installplus.sdk.android.InstallPlusSdk

internal object ConfigLoader {
    /**
     * The first character must be a letter, followed by letters, digits, plus, dot or hyphen:
     * "my.app-2" matches, "2app" does not.
     */
    private val SCHEME_PATTERN = Regex("[A-Za-z][A-Za-z0-9+.-]*")

    fun loadConfiguration(context: Context, runtimeServerUrl: String?): InstallPlusSdk.Configuration {
        val packageName = context.packageName
        val metaData = try {
            context.packageManager
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData
        } catch (error: PackageManager.NameNotFoundException) {
            throw ConfigurationException("cannot read application meta-data for $packageName", error)
        }

        val appKey = metaData?.getString("com.installplus.APP_KEY")
            ?: throw ConfigurationException("AndroidManifest is missing com.installplus.APP_KEY meta-data", null)
        // A runtime URL that is blank after trimming falls through to meta-data, and blank
        // meta-data counts as missing.
        val serverUrl = runtimeServerUrl?.trim()?.takeIf { it.isNotEmpty() }
            ?: metaData.getString("com.installplus.SERVER_URL")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ConfigurationException("serverUrl must be passed at runtime or declared as com.installplus.SERVER_URL meta-data", null)
        return InstallPlusSdk.Configuration(appKey = appKey.trim(), serverUrl = serverUrl)
    }

    fun validateConfiguration(configuration: InstallPlusSdk.Configuration): InstallPlusSdk.Configuration {
        val rawAppKey = configuration.appKey
        // A key with surrounding whitespace fails the trim test, and keys over 32 characters or
        // not matching the pattern fail too.
        if (rawAppKey != rawAppKey.trim() || rawAppKey.length > 32 ||
            !SCHEME_PATTERN.matches(rawAppKey)
        ) {
            throw ConfigurationException("appKey must be a valid URI scheme", null)
        }
        // Locale.ROOT keeps lowercasing independent of the device locale, so "MyApp" becomes
        // "myapp".
        val appKey = rawAppKey.lowercase(java.util.Locale.ROOT)
        val serverUrl = HttpUtils.normalizeServerUrl(configuration.serverUrl)

        val timeouts = configuration.timeouts
        // Each bound is inclusive: 1 and 120000 ms pass, while 0 or 120001 fail.
        if (timeouts.installMillis !in 1L..120_000L ||
            timeouts.wakeMillis !in 1L..120_000L ||
            timeouts.eventMillis !in 1L..120_000L
        ) {
            throw ConfigurationException("timeouts must be positive and within the supported bound", null)
        }

        val policy = configuration.clipboardPolicy
        when (policy) {
            is InstallPlusSdk.ClipboardPolicy.Automatic, is InstallPlusSdk.ClipboardPolicy.Disabled -> Unit
            is InstallPlusSdk.ClipboardPolicy.HostToken -> if (!ValueUtils.isValidCode13(policy.token)) {
                throw ConfigurationException("host clipboard token is invalid", null)
            }
        }

        // Policy, timeouts and debug are copied unchanged, and only the key and URL are replaced.
        return InstallPlusSdk.Configuration(
            appKey = appKey,
            serverUrl = serverUrl,
            clipboardPolicy = configuration.clipboardPolicy,
            timeouts = configuration.timeouts,
            debug = configuration.debug,
        )
    }
}
