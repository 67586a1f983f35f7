/*
 * Offers a static, callback-based API over InstallPlusSdk. init loads a configuration and starts
 * the SDK. getInstall and register go through a RequestGate that holds requests until a started
 * SDK is in it. restartInit tries the com.installplus manifest configuration first, then the
 * com.appinstall.APP_KEY meta-data or the key passed in code, together with the URL from
 * setServerDomain. On success the SDK enters the gate as GateReady and the queued waiters are
 * released; a failure is dispatched to them instead. A request that finds the SDK closed calls
 * releaseSdk, so the next init can start a new instance.
 */
package app.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import attribution.Attribution
import attribution.AttributionError
import com.installplus.sdk.android.InstallPlusSdk

/**
 * Compat entry point over [InstallPlusSdk]. Requests made before init has finished wait in the
 * gate; callbacks run on the main thread.
 */
object AppInstall {
    private const val TAG = "InstallPlusSdk"

    // A cached (retryable) init failure starts init again once its backoff has passed.
    private val gate = RequestGate { restartInit() }
    /**
     * Passed to KeyGuard.claimAndRun together with each register tag.
     */
    private val inflight = ReceiverHolder()

    /**
     * These fields are written under the object lock in init, but restartInit reads them without
     * that lock, including when the gate's restart callback calls it.
     */
    @Volatile private var serverUrl: String? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var codeAppKey: String? = null

    /**
     * Server for the com.appinstall.APP_KEY / in-code appKey fallback; a bare domain gets https://.
     */
    @JvmStatic
    fun setServerDomain(domain: String) {
        // restartInit reads serverUrl on every start, so the domain must be set before init for
        // the fallback path to have a server.
        serverUrl = withHttpScheme(domain)
    }

    /**
     * Starts the SDK from the com.installplus manifest meta-data, otherwise from
     * com.appinstall.APP_KEY or [appKey] with the domain from [setServerDomain]. A start that is
     * pending or done is kept.
     */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, appKey: String? = null) {
        synchronized(this) {
            // When the gate already lets requests proceed, init returns before touching the stored
            // context or key.
            if (gate.canProceed()) return
            appContext = context.applicationContext ?: context
            codeAppKey = appKey
            // Requests queued before init wait again, now for this start.
            gate.replaceState(GateStarting.INSTANCE).forEach { waiter ->
                gate.acquire({ sdk -> waiter.onSuccess.invoke(sdk) }, { failure -> waiter.onFailure.invoke(failure) })
            }
        }
        // Runs after the lock is released. tryStart inside restartInit decides whether this call
        // actually starts the SDK.
        restartInit()
    }

    /**
     * Delivers the install attribution, or the error (-4 when [timeoutMillis] passes first), once.
     */
    @JvmStatic
    fun getInstall(timeoutMillis: Long, callback: (Attribution?, AttributionError?) -> Unit) {
        // runWithTimeout gets the gate, the timeout, an elapsedRealtime clock, main-thread post
        // and run helpers for the timer, and dispatchInstall as the action. The final lambda moves
        // the user callback onto the main thread.
        runWithTimeout(
            gate,
            timeoutMillis,
            { SystemClock.elapsedRealtime() },
            adaptCallback(MainThread::postDelayed, MainThread::runOnMain),
            ::dispatchInstall,
        ) { attribution, error -> MainThread.runOnMain { callback(attribution, error) } }
    }

    /**
     * Reports a registration event under a fresh tag; [callback] gets the tag once the event is
     * accepted.
     */
    @JvmStatic
    fun register(callback: (String) -> Unit) {
        val tag = newRegisterTag()
        val onAccepted = AcceptanceCallbacks.acceptedCallback(tag) { accepted ->
            MainThread.runOnMain { callback(accepted as String) }
        }
        KeyGuard.claimAndRun(
            gate,
            inflight,
            tag,
            { sdk ->
                val runtime = (sdk as InstallPlusSdk).runtime
                runtime.trackEvent("register", emptyMap(), tag) { result ->
                    notAcceptedMessage(result.accepted, "register", result.error)?.let { Log.w(TAG, it) }
                    // An accepted event is queued; delivery starts now, as for trackEvent.
                    if (result.accepted) runtime.retryScheduler.requestFlush("register")
                    // As in dispatchInstall: a closed sdk leaves the gate, so the next init starts a new one.
                    if (result.error?.category === InstallPlusSdk.Error.Category.CLOSED) gate.releaseSdk(sdk)
                    onAccepted.invoke(result)
                }
            },
            { failure -> Log.w(TAG, "register failed: " + (failure as AttributionError).message) },
        )
    }

    private fun restartInit() {
        // With no context from init there is nothing to start; this also covers the gate's restart
        // callback firing before init has run.
        val context = appContext ?: return
        val domain = serverUrl
        var appKeyFallback = false
        val configuration =
            try {
                InstallPlusSdk.loadConfiguration(context, domain).also { manifest ->
                    appKeyMismatchMessage(manifest.appKey, codeAppKey)?.let { Log.w(TAG, it) }
                }
            } catch (e: Exception) {
                // Without the com.installplus keys, the fallback key and setServerDomain are used.
                val key = fallbackAppKey(context)
                // appKeyFallback only shapes the wording of the failure message.
                appKeyFallback = key != null
                // A fallback start needs both a key and a domain. If either is absent, the
                // configuration error goes to the gate through tryStart and initialize is never
                // called.
                if (key == null || domain == null) {
                    val error = SdkErrors.toInitializationException(e).error
                    val failure = toFailure(error, rejectConfig = true)
                    gate.tryStart(AttributionError(failure.code, initFailureMessage(failure.message, appKeyFallback, domain != null)), false, false)
                    return
                }
                InstallPlusSdk.Configuration(key, domain)
            }
        // busy is the error handed to tryStart. When tryStart returns false, another start owns
        // the gate and this call stops.
        val busy = AttributionError(-2, initFailureMessage("another init is in progress", appKeyFallback, true))
        if (!gate.tryStart(busy, true, false)) return
        InstallPlusSdk.initialize(context, configuration) { sdk, error ->
            if (sdk != null) {
                // Swapping in GateReady returns the waiters queued while starting, and each one is
                // completed with the new sdk.
                gate.replaceState(GateReady(sdk)).forEach { it.onSuccess.invoke(sdk) }
            } else {
                // Even when the callback brings neither an sdk nor an error, waiters still fail,
                // with SdkErrors.unknownError.
                val sdkError = error?.error ?: SdkErrors.unknownError()
                val failure = toFailure(sdkError, rejectConfig = true)
                // A retryable failure is cached, so a request after the backoff starts again.
                gate.dispatch(AttributionError(failure.code, initFailureMessage(failure.message, appKeyFallback, true)), sdkError.retryable)
            }
        }
    }

    // com.appinstall.APP_KEY wins over the key passed in code.
    private fun fallbackAppKey(context: Context): String? {
        val manifestKey =
            try {
                // metaData is null when the manifest has none, and the safe calls then yield null.
                // A value that is blank after trimming, such as "  ", also counts as absent.
                context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData
                    ?.getString("com.appinstall.APP_KEY")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        // The code key is used only when the manifest has none; it is trimmed too, and a blank
        // value gives null.
        if (manifestKey == null) return codeAppKey?.trim()?.takeIf { it.isNotEmpty() }
        appKeyMismatchMessage(manifestKey, codeAppKey)?.let { Log.w(TAG, it) }
        return manifestKey
    }

    private fun dispatchInstall(target: Any, remainingMillis: Long, deliver: ResultHandler) {
        val sdk = target as InstallPlusSdk
        val runtime = sdk.runtime
        // submitRequest takes the work to run and a block that runs instead when the request is
        // rejected.
        runtime.submitRequest(
            {
                // remainingMillis comes from runWithTimeout and bounds how long the fetch may
                // wait.
                val data = runtime.fetchInstallData(remainingMillis)
                // As in getInstallData: once closed, an error becomes the closed error.
                val error = if (runtime.closed.get() && data.error != null) SdkErrors.closedError() else data.error
                if (error == null) {
                    // The attribution carries matched, params, isReinstall and shareId straight
                    // from the fetched data.
                    deliver(Attribution(data.matched, data.params, data.isReinstall, data.shareId), null)
                } else {
                    // A closed sdk leaves the gate, so later requests wait for the next init.
                    if (error.category === InstallPlusSdk.Error.Category.CLOSED) gate.releaseSdk(sdk)
                    deliver(null, toFailure(error, false))
                }
            },
            {
                // A closed sdk rejects the request: that is the closed error, and the sdk leaves the gate.
                val closed = runtime.closed.get()
                if (closed) gate.releaseSdk(sdk)
                // A rejection while the SDK is still open is reported as the unknown error.
                deliver(null, toFailure(if (closed) SdkErrors.closedError() else SdkErrors.unknownError(), false))
            },
        )
    }
}
