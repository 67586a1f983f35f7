/*
 * Starts the SDK once in onCreate and publishes either the running instance or the start failure,
 * so activities and tests can poll for them. The configuration comes from loadConfiguration, using
 * the server URL override when the property holds one. A hostdemo.pasteCode property replaces the
 * clipboard policy with HostToken.
 */
package com.example.hostapp

import android.app.Application
import android.util.Log
import com.installplus.sdk.android.InstallPlusSdk

/**
 * The example host app: starts the SDK in onCreate, as an app would, and keeps it for the app's use.
 * The server URL comes from the hostdemo.serverUrl system property (set by ExampleRun), otherwise
 * from the manifest's com.installplus.SERVER_URL; the paste code from hostdemo.pasteCode, if set.
 */
class HostApplication : Application() {
    /** The running SDK, once started. */
    @Volatile var sdk: InstallPlusSdk? = null
        /**
         * The fields are volatile so that a poll from another thread sees the values written by
         * the initialize callback.
         */
        private set

    /** The start failure, if the SDK could not start. */
    @Volatile var startError: InstallPlusSdk.InitializationException? = null
        private set

    override fun onCreate() {
        super.onCreate()
        val serverUrl = System.getProperty("hostdemo.serverUrl")
        var configuration = InstallPlusSdk.loadConfiguration(this, serverUrl)
        // A paste code the app got itself (here from ExampleRun) is handed to the SDK.
        System.getProperty("hostdemo.pasteCode")?.let {
            // copy keeps every other configuration setting and swaps only the clipboard policy.
            configuration = configuration.copy(clipboardPolicy = InstallPlusSdk.ClipboardPolicy.HostToken(it))
        }
        InstallPlusSdk.initialize(this, configuration) { sdk, error ->
            this.sdk = sdk
            // Both fields are written by the same callback, so a poller can wait on either one
            // being non-null.
            startError = error
            if (error != null) Log.w("HostApp", "SDK did not start: ${error.error.category} ${error.message}")
        }
    }
}
