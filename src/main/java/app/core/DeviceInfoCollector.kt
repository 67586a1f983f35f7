/*
 * Builds a SessionInfo snapshot of screen size, density, time zone, locale, build strings, local
 * addresses, app version and install time, an emulator guess, Android ID status, network type and
 * installer packages. Most platform reads sit in their own try blocks and fall back to an empty
 * string, zero or "error", so one failing read does not stop the rest. The other methods answer
 * process-importance questions and return the Android ID on its own.
 */
package app.core

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import java.util.Locale

internal object DeviceInfoCollector {
    fun collectDeviceInfo(context: Context): SessionInfo {
        val metrics = DisplayMetrics()
        // A failed or non-WindowManager lookup leaves wm null, which reports the screen as 0 by 0.
        val wm = try {
            context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        } catch (_: RuntimeException) {
            null
        }
        val (w, h) = if (wm == null) {
            0 to 0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Both branches give the full display size rather than the app window, and metrics is
            // only filled on the pre-R path.
            val bounds = wm.maximumWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }
        // Installing and initiating package names; both empty when they cannot be read.
        val (installer, initiator) = try {
            // Before R only the installer is readable, so the initiator stays empty, and any
            // Throwable here empties both.
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val sourceInfo = pm.getInstallSourceInfo(context.packageName)
                ValueUtils.normalize(sourceInfo.installingPackageName) to
                    ValueUtils.normalize(sourceInfo.initiatingPackageName)
            } else {
                @Suppress("DEPRECATION")
                val installerName = pm.getInstallerPackageName(context.packageName)
                ValueUtils.normalize(installerName) to ""
            }
        } catch (_: Throwable) {
            "" to ""
        }

        return SessionInfo(
            platform = "android",
            screenWidth = w,
            screenHeight = h,
            pixelRatio = Resources.getSystem().displayMetrics.density,
            timezone = java.util.TimeZone.getDefault().id,
            locale = Locale.getDefault().toLanguageTag(),
            model = Build.MODEL ?: "",
            brand = Build.BRAND ?: "",
            osVersion = Build.VERSION.RELEASE ?: "",
            localIp = LocalAddresses.localIp(),
            appVersion = try {
                // Version name and install time each query package info separately, so one can
                // fail while the other succeeds.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (_: Exception) { "" },
            installedAt = try {
                context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            } catch (_: Exception) { 0L },
            isEmulator = isEmulator(),
            androidIdStatus = try {
                // Any exception while reading or classifying the ID stores "error" in place of the
                // classifier's result.
                IdentifierChecker.classify(android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID))
            } catch (_: Exception) { "error" },
            networkType = try {
                val cm = try {
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                } catch (_: RuntimeException) { null }
                val network = cm?.activeNetwork
                val caps = cm?.getNetworkCapabilities(network)
                // Transports are tested in order, so a network with both Wi-Fi and cellular
                // reports "wifi"; no manager, network or capabilities gives an empty string.
                if (caps == null) "" else when {
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
            } catch (_: Throwable) { "" },
            installer = installer,
            initiator = initiator,
            localIps = LocalAddresses.localIps(),
        )
    }

    /**
     * Heuristic emulator check: any strong marker, or at least two weak ones.
     */
    fun isEmulator(): Boolean {
        val fp = (Build.FINGERPRINT ?: "").lowercase()
        val prod = (Build.PRODUCT ?: "").lowercase()
        val hw = (Build.HARDWARE ?: "").lowercase()
        val model = (Build.MODEL ?: "")
        val mfr = (Build.MANUFACTURER ?: "")
        // Each strong marker returns true at once. Model and manufacturer are not lowercased, so
        // the "Android SDK built for" check is case-sensitive.
        if (hw == "goldfish" || hw == "ranchu") return true
        if (fp.contains("emulator") || fp.contains("sdk_gphone")) return true
        if (model.contains("emulator", ignoreCase = true)) return true
        if (model.contains("Android SDK built for")) return true
        if (mfr.equals("Genymotion", ignoreCase = true)) return true
        // For example, product "sdk" plus a fingerprint starting with "generic" counts 2 and
        // returns true, while either alone returns false.
        val signals = listOf(
            prod in setOf("sdk", "sdk_x86", "sdk_google", "vbox86p", "nox"),
            hw.contains("vbox") || hw.contains("nox"),
            fp.contains("vbox") || fp.contains("nox"),
            fp.startsWith("generic"),
        )
        return signals.count { it } >= 2
    }

    /**
     * getMyMemoryState fills info for this process; only exactly foreground importance counts, and
     * any exception gives false.
     */
    fun isForeground(): Boolean = try {
        val info = android.app.ActivityManager.RunningAppProcessInfo()
        android.app.ActivityManager.getMyMemoryState(info)
        info.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    } catch (_: Exception) { false }

    fun isVisible(): Boolean = try {
        val info = android.app.ActivityManager.RunningAppProcessInfo()
        android.app.ActivityManager.getMyMemoryState(info)
        // Lower importance values are more prominent, so this also accepts foreground processes.
        info.importance <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    } catch (_: Exception) { false }

    fun getAndroidId(context: Context): String {
        val raw = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        // Returns the trimmed ID only when the classifier gives an empty result; any other
        // classification yields an empty string.
        return if (IdentifierChecker.classify(raw).isEmpty()) raw.trim() else ""
    }
}
