/*
 * Passes each incoming intent, both at creation and through onNewIntent, to the SDK's
 * handleWakeIntent and keeps the last callback result for inspection.
 */
package com.example.hostapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.installplus.sdk.android.InstallPlusSdk

/** The launcher activity; it also receives hostdemo:// wake links and hands them to the SDK. */
class WakeActivity : Activity() {
    /** The last wake link result: the link params and the error, if any. */
    var wakeResult: Pair<Map<String, String>, InstallPlusSdk.Error?>? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleWake(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the newest link rather than the intent that
        // first launched the activity.
        setIntent(intent)
        handleWake(intent)
    }

    private fun handleWake(intent: Intent?) {
        // The intent is dropped, with no retry, when the SDK has not started yet or the
        // application is another class.
        val sdk = (application as? HostApplication)?.sdk ?: return
        sdk.handleWakeIntent(intent) { params, error ->
            wakeResult = params to error
            Log.i("HostApp", "wake link: params=$params error=${error?.category}")
        }
    }
}
