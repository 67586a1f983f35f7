/*
 * Wraps one InstallSessionManager and forwards each public call to it. getInstallData, trackEvent
 * and prepareShare suspend on suspendCoroutine and are resumed through small continuation
 * adapters. handleWakeIntent and close act on the runtime directly. Startup lives in the companion
 * and delegates to InstallPlusInitializer: start suspends until the SDK is ready, while initialize
 * returns a handle at once. The nested types are the values callers receive, and an Error's
 * Category is what every failure carries.
 */
package com.installplus.sdk.android

import android.content.Context
import android.content.Intent
import app.core.AcceptanceCallback
import app.core.AcceptanceCallbacks
import app.core.ErrorContinuation
import app.core.InitializationHandleImpl
import app.core.InstallDataSupplier
import app.core.InstallPlusInitializer
import app.core.InstallSessionManager
import app.core.SdkErrors
import app.core.ShareContinuation
import kotlin.coroutines.suspendCoroutine

/**
 * The SDK entry point. One instance per process and app key; get it from [start] or [initialize].
 */
class InstallPlusSdk internal constructor(internal val runtime: InstallSessionManager) {

    /**
     * SDK configuration. [appKey] is the lowercase wake scheme; [serverUrl] an http(s) base URL.
     */
    data class Configuration @JvmOverloads constructor(
        val appKey: String,
        val serverUrl: String,
        val clipboardPolicy: ClipboardPolicy = ClipboardPolicy.Disabled,
        val timeouts: Timeouts = Timeouts(),
        val debug: Boolean = false,
    )

    /**
     * Time budgets in milliseconds; each must lie within 1 to 120000.
     */
    data class Timeouts @JvmOverloads constructor(
        val installMillis: Long = 10_000L,
        val wakeMillis: Long = 10_000L,
        val eventMillis: Long = 10_000L,
    )

    /**
     * Where the install paste code comes from.
     */
    sealed class ClipboardPolicy {
        /** The SDK reads the clipboard once an activity of the app has focus. */
        data object Automatic : ClipboardPolicy()

        /** No paste code is used. */
        data object Disabled : ClipboardPolicy()

        /** The host app passes the paste code it read itself. */
        data class HostToken(val token: String) : ClipboardPolicy()
    }

    /**
     * A failure reaches callers as a Category, a message and a flag saying whether retrying may
     * help. CompatTest shows the compat layer turning these into numeric codes.
     */
    interface Error {
        val category: Category
        val message: String
        val retryable: Boolean

        /**
         * These are coarse kinds of failure; StorageException, for example, always uses STORAGE.
         */
        enum class Category {
            CONFIGURATION,
            CONFIGURATION_CONFLICT,
            STORAGE,
            UNKNOWN,
            TIMEOUT,
            CLOSED,
            DEGRADED_UNAVAILABLE,
            NETWORK_RETRYABLE,
            SERVER_PERMANENT,
            TOKEN_DENIED,
            IDEMPOTENCY_CONFLICT,
        }
    }

    /**
     * Both exception types reuse error.message as their own message and keep the Error for
     * inspection.
     */
    class InitializationException(val error: Error, cause: Throwable?) : Exception(error.message, cause)

    class OperationException(val error: Error, cause: Throwable?) : Exception(error.message, cause)

    /**
     * The compat Attribution class carries the same four values as this interface, without the
     * error.
     */
    interface InstallData {
        val matched: Boolean
        val params: Map<String, String>
        val isReinstall: Boolean
        val shareId: String?
        val error: Error?
    }

    interface PreparedShare {
        val occurrenceId: String?
        val shareToken: String?
    }

    interface EventAcceptance {
        val accepted: Boolean
        val eventId: String?
        val error: Error?
    }

    /**
     * close is redeclared without a checked exception, so Java code can use the handle in
     * try-with-resources without catching Exception.
     */
    interface InitializationHandle : AutoCloseable {
        fun cancel()

        override fun close()
    }

    /**
     * As a fun interface it can be passed as a Kotlin or Java lambda.
     */
    fun interface InitializationCallback {
        /**
         * Called once on the main thread, with the SDK or with the failure.
         */
        fun onInitialized(sdk: InstallPlusSdk?, error: InitializationException?)
    }

    /**
     * Install attribution. Errors and time-outs come back as [InstallData.error].
     */
    suspend fun getInstallData(): InstallData {
        // This check runs before suspending, so a closed runtime answers at once with a CLOSED
        // result instead of queuing a request.
        if (runtime.closed.get()) return InstallSessionManager.errorInstallData(SdkErrors.closedError())
        // Both adapters wrap the same continuation, which suspendCoroutine allows to be resumed
        // only once.
        return suspendCoroutine { continuation ->
            runtime.submitRequest(
                InstallDataSupplier(runtime, continuation),
                ErrorContinuation(runtime, continuation),
            )
        }
    }

    /**
     * Queues an event for delivery. The result says whether it was durably accepted; a reused
     * [idempotencyKey] with different contents is refused with IDEMPOTENCY_CONFLICT.
     */
    suspend fun trackEvent(
        name: String,
        params: Map<String, String> = emptyMap(),
        idempotencyKey: String? = null,
    ): EventAcceptance =
        suspendCoroutine { continuation ->
            runtime.trackEvent(
                name,
                params,
                idempotencyKey,
                AcceptanceCallback(
                    continuation,
                    AcceptanceCallbacks.acceptedCallback("track") { reason ->
                        runtime.retryScheduler.requestFlush(reason as String)
                    },
                ),
            )
        }

    /**
     * Asks the server for a share occurrence; a failure is thrown as [OperationException].
     */
    suspend fun prepareShare(params: Map<String, String> = emptyMap()): PreparedShare =
        suspendCoroutine { continuation ->
            runtime.prepareShare(params, ShareContinuation(continuation))
        }

    /**
     * Handles an intent that may carry a wake link (`<appKey>://open/c/<payload>`). Returns false
     * when the intent is not a wake link; otherwise [callback] later receives the link params or
     * the error on the main thread.
     */
    fun handleWakeIntent(intent: Intent?, callback: (params: Map<String, String>, error: Error?) -> Unit): Boolean =
        runtime.handleWakeIntent(intent, callback)

    /**
     * Stops the runtime. Later calls report CLOSED; a new start makes a new session.
     */
    fun close() {
        // The runtime is closed first, so this instance already reports CLOSED by the time
        // InstallPlusInitializer.releaseSession receives the runtime.
        runtime.close()
        InstallPlusInitializer.releaseSession(runtime)
    }

    /**
     * start and initialize share the initializer. One suspends until the SDK is ready, and the
     * other reports through a callback and a handle.
     */
    companion object {
        /**
         * Starts the SDK, or returns the running one for the same app key.
         */
        suspend fun start(context: Context, configuration: Configuration): InstallPlusSdk =
            InstallPlusInitializer.start(context, configuration)

        /**
         * Callback form of [start]; the callback runs on the main thread unless the handle is
         * cancelled first.
         */
        @JvmStatic
        fun initialize(
            context: Context,
            configuration: Configuration,
            callback: InitializationCallback,
        ): InitializationHandle {
            // The handle is created before any work, so a failure in prepareStartContext or
            // beginStartup still reaches the callback through submitFailure.
            val handle = InitializationHandleImpl(callback)
            try {
                val startContext = InstallPlusInitializer.prepareStartContext(context, configuration)
                // beginStartup is evaluated before submitStartup is called. If it throws, nothing
                // is submitted and the catch reports the error instead.
                InstallPlusInitializer.submitStartup(handle, startContext, InstallPlusInitializer.beginStartup(startContext))
            } catch (error: Exception) {
                // Only Exception is caught; an Error thrown above propagates to the caller, and no
                // handle is returned.
                InstallPlusInitializer.submitFailure(handle, error)
            }
            // The same handle is returned on success and on failure, so the caller can always
            // cancel or close it.
            return handle
        }

        /**
         * Reads the configuration from the manifest meta-data; a non-blank [serverUrl] wins over
         * com.installplus.SERVER_URL.
         */
        @JvmStatic
        @JvmOverloads
        fun loadConfiguration(context: Context, serverUrl: String? = null): Configuration =
            InstallPlusInitializer.loadConfiguration(context, serverUrl)
    }
}
