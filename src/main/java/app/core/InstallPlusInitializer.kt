/*
 * Coordinates one process-wide SDK instance. start validates the configuration and checks for the
 * main process, then beginStartup either joins the current session's future or records a new
 * SdkSession and hands completeStartup to the pool. state moves from AbsentMarker to SdkSession
 * while the engine is built, then to StartedSession on success, or back to AbsentMarker on failure
 * or through releaseSession. Every waiter (suspending, blocking with a deadline, or the callback
 * path of submitStartup) calls beginStartup again when the SDK it receives is no longer current,
 * so a closed session leads to a fresh start; callbacks run on the main thread.
 */
package app.core

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.installplus.sdk.android.InstallPlusSdk

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.suspendCoroutine

internal object InstallPlusInitializer {
    /**
     * Guards every read and write of state; each BlockingFuture has its own separate lock.
     */
    private val LOCK = Any()
    /**
     * Runs completeStartup and the callback-path tasks from submitStartup and submitFailure.
     */
    private val executor = Executors.newCachedThreadPool(
        ThreadFactories.namedThreadFactory("installplus-coordinator")
    )
    /**
     * AbsentMarker when nothing is running, SdkSession while the engine is being built,
     * StartedSession once it runs; it is only read or replaced while holding LOCK.
     */
    private var state: SessionState = AbsentMarker.INSTANCE

    /**
     * Runs on first use of the object, so ThreadFailureHandler messages go to Log.e from then on.
     */
    init {
        ThreadFailureHandler.logger = ::logError
    }

    suspend fun start(
        context: Context,
        configuration: InstallPlusSdk.Configuration,
    ): InstallPlusSdk {
        // Every Exception from preparing or waiting, including a ConfigurationException, leaves as
        // an InitializationException built by SdkErrors.
        try {
            val startContext = prepareStartContext(context, configuration)
            return awaitSdkCoroutine(startContext)
        } catch (error: Exception) {
            throw SdkErrors.toInitializationException(error)
        }
    }

    /**
     * Only ConfigurationException is converted; any other exception from ConfigLoader propagates
     * unchanged.
     */
    internal fun loadConfiguration(context: Context, appKey: String?): InstallPlusSdk.Configuration =
        try {
            ConfigLoader.loadConfiguration(context, appKey)
        } catch (e: ConfigurationException) {
            throw SdkErrors.toInitializationException(e)
        }

    internal fun prepareStartContext(
        context: Context,
        configuration: InstallPlusSdk.Configuration,
    ): SdkContext {
        // Validation comes first, so a bad configuration fails before the process check or any
        // wake-up.
        val config = ConfigLoader.validateConfiguration(configuration)
        val applicationContext = context.applicationContext
        // Null when the application context is not an Application; only the Automatic clipboard
        // policy needs it.
        val application = applicationContext as? Application
        if (!ProcessNameResolver.isMainProcess(applicationContext)) {
            throw InstallPlusSdk.InitializationException(
                SdkError(
                    InstallPlusSdk.Error.Category.CONFIGURATION,
                    "InstallPlusSdk starts only in the app's main process; this is a secondary process",
                    false,
                ),
                null,
            )
        }
        // The plain ConfigurationException thrown here becomes an InitializationException in
        // start's catch.
        if (config.clipboardPolicy == InstallPlusSdk.ClipboardPolicy.Automatic && application == null) {
            throw ConfigurationException("automatic clipboard collection requires an application context", null)
        }
        // Reached only after both checks pass.
        DeepLinkWake.wake(applicationContext, config.appKey)
        return SdkContext(applicationContext, application, config)
    }

    /**
     * Blocks the caller until the shared deadline; when the result is stale it loops through
     * beginStartup under the same deadline.
     */
    private fun awaitSdk(context: SdkContext, startup: BlockingFuture, deadlineNanos: Long): InstallPlusSdk {
        var current = startup
        while (true) {
            // Remaining time in milliseconds, floored at 1. For example, 2,500,000 ns left gives 2
            // ms, and 400,000 ns or an already passed deadline gives 1 ms, never zero or negative.
            val timeout = ((deadlineNanos - System.nanoTime()) / 1_000_000L).coerceAtLeast(1L)
            val result = try {
                current.await(timeout) as InstallPlusSdk
            } catch (ignored: TimeoutException) {
                throw InstallPlusSdk.InitializationException(
                    SdkError(
                        InstallPlusSdk.Error.Category.TIMEOUT,
                        "SDK initialization timed out",
                        true,
                    ),
                    null,
                )
            }
            // The session may have been closed or replaced while this thread waited; beginStartup
            // then joins or creates a current one.
            if (isCurrentSdk(result)) return result
            current = beginStartup(context)
        }
    }

    /**
     * Suspending counterpart of awaitSdk with no deadline: it resumes through a ResumeCallback
     * registered on the startup's future.
     */
    suspend fun awaitSdkCoroutine(context: SdkContext): InstallPlusSdk {
        var current = beginStartup(context)
        while (true) {
            val result = suspendCoroutine<Any?> { continuation ->
                val callback = ResumeCallback(continuation)
                // An already finished startup is delivered outside the lock.
                val finished = synchronized(current.lock) {
                    if (current.done) {
                        // A non-null pair marks a finished startup even when both result and error
                        // are null.
                        current.result to current.error
                    } else {
                        current.callbacks.add(callback)
                        null
                    }
                }
                if (finished != null) {
                    callback(finished.first, finished.second)
                }
            } as InstallPlusSdk
            if (isCurrentSdk(result)) return result
            current = beginStartup(context)
        }
    }

    /**
     * Decides under LOCK whether this call owns a new startup (entry set) or joins one
     * (retainedConfig set), then does its side effects outside the lock. Only the owner registers
     * the activity tracker and schedules completeStartup, so concurrent callers share one engine
     * start and one future.
     */
    internal fun beginStartup(context: SdkContext): BlockingFuture  {
        var entry: SdkSession? = null
        var retainedConfig: InstallPlusSdk.Configuration? = null
        val startup = synchronized(LOCK) {
            when (val current = state) {
                is AbsentMarker -> {
                    val domainConfig = context.config
                    val created = SdkSession(
                        AppKey(domainConfig.appKey),
                        domainConfig,
                        BlockingFuture(),
                    )
                    state = created
                    entry = created
                    created.future
                }
                is SdkSession -> {
                    val existing = current.identity
                    val existingConfig = current.configuration
                    val domainConfig = context.config
                    // Only the app key must match. A different key throws, while other differences
                    // are only logged after the lock is released.
                    if (existing != AppKey(domainConfig.appKey)) {
                        throw IllegalInstallStateException(
                            "InstallPlusSdk is already started with a different durable configuration",
                        )
                    }
                    retainedConfig = existingConfig
                    current.future
                }
                is StartedSession -> {
                    // A closed session is treated like AbsentMarker and replaced by a new
                    // SdkSession.
                    if (current.session.closed.get()) {
                        val domainConfig = context.config
                        val created = SdkSession(
                            AppKey(domainConfig.appKey),
                            domainConfig,
                            BlockingFuture(),
                        )
                        state = created
                        entry = created
                        created.future
                    } else {
                        val existing = current.appKey
                        val existingConfig = current.configuration
                        val domainConfig = context.config
                        if (existing != AppKey(domainConfig.appKey)) {
                            throw IllegalInstallStateException(
                                "InstallPlusSdk is already started with a different durable configuration",
                            )
                        }
                        retainedConfig = existingConfig
                        current.future
                    }
                }
            }
        }
        // Example: same app key but a different debug flag logs one warning, and the caller still
        // gets the existing future; the new runtime settings are not applied.
        retainedConfig?.let { existing ->
            val runtimeDiffers =
                existing.debug != context.config.debug ||
                    existing.timeouts != context.config.timeouts ||
                    existing.clipboardPolicy != context.config.clipboardPolicy ||
                    existing.serverUrl != context.config.serverUrl
            if (runtimeDiffers) {
                logWarning(
                    "InstallPlusSdk.start called with runtime-only differences; returning existing singleton",
                )
            }
        }
        entry?.let { domainSession ->
            if (context.config.clipboardPolicy == InstallPlusSdk.ClipboardPolicy.Automatic) {
                // Registered before the engine starts; startEngine, and completeStartup on
                // failure, call requestStop.
                context.application?.let(ActivityTracker.instance::register)
            }
            executor.execute { completeStartup(context, domainSession) }
        }
        return startup
    }

    /**
     * Runs the blocking wait on the pool and publishes the task in handle.task for cancellation.
     * cancelled is checked before and after the compareAndSet. The second check cancels only when
     * this call can still clear the slot itself. If another task already holds the slot, this one
     * is cancelled.
     */
    internal fun submitStartup(handle: InitializationHandleImpl, context: SdkContext, startup: BlockingFuture) {
        // Set only after submit returns, because the Future does not exist before then; runStartup
        // uses it to clear handle.task only if the slot still holds this exact task.
        val reference = AtomicReference<Future<*>?>()
        val task = executor.submit {
            runStartup(startup, context, reference, handle)
        }
        reference.set(task)
        if (handle.cancelled.get()) {
            task.cancel(true)
            return
        }
        if (!handle.task.compareAndSet(null, task)) {
            task.cancel(true)
            return
        }
        if (handle.cancelled.get() && handle.task.compareAndSet(task, null)) {
            task.cancel(true)
        }
    }

    private fun runStartup(
        startup: BlockingFuture,
        context: SdkContext,
        reference: AtomicReference<Future<*>?>,
        handle: InitializationHandleImpl,
    ) {
        try {
            // 30,000,000,000 ns is 30 s, shared by every retry in this run.
            val deadlineNanos = System.nanoTime() + 30_000_000_000L
            var current = startup
            while (true) {
                val sdk = awaitSdk(context, current, deadlineNanos)
                // Blocks this worker while the main thread decides delivery; a stale SDK starts
                // another round.
                val delivered = onMain { tryDeliverSdk(sdk, handle) }
                if (delivered) return
                current = beginStartup(context)
            }
        } catch (ignored: InterruptedException) {
        } catch (error: Exception) {
            // Other exceptions, including the TIMEOUT one, reach the callback on the main thread;
            // an InterruptedException ends the run with no callback.
            val failure = SdkErrors.toInitializationException(error)
            MainThread.runOnMain { notifyInitFailed(handle, failure) }
        } finally {
            // compareAndSet leaves a newer task in the slot untouched.
            reference.get()?.let { handle.task.compareAndSet(it, null) }
        }
    }

    /**
     * Returns true for a current SDK even when the handle is cancelled, so a cancelled run stops
     * retrying without a callback. getAndSet(null) hands the callback out at most once.
     */
    private fun tryDeliverSdk(sdk: InstallPlusSdk, handle: InitializationHandleImpl): Boolean {
        if (!isCurrentSdk(sdk)) return false
        if (!handle.cancelled.get()) {
            handle.callback.getAndSet(null)?.onInitialized(sdk, null)
        }
        return true
    }

    /**
     * Same publication and cancellation steps as submitStartup, but the task only posts the
     * failure to the main thread.
     */
    internal fun submitFailure(handle: InitializationHandleImpl, error: Exception) {
        val failure = SdkErrors.toInitializationException(error)
        val task = executor.submit {
            notifyInitFailedDirectly(handle, failure)
        }
        if (handle.cancelled.get()) {
            task.cancel(true)
            return
        }
        if (!handle.task.compareAndSet(null, task)) {
            task.cancel(true)
            return
        }
        if (handle.cancelled.get() && handle.task.compareAndSet(task, null)) {
            task.cancel(true)
        }
    }

    private fun notifyInitFailed(handle: InitializationHandleImpl, failure: InstallPlusSdk.InitializationException) {
        // Clearing the callback ensures a handle gets at most one result or failure.
        if (!handle.cancelled.get()) {
            handle.callback.getAndSet(null)?.onInitialized(null, failure)
        }
    }

    private fun notifyInitFailedDirectly(
        handle: InitializationHandleImpl,
        failure: InstallPlusSdk.InitializationException,
    ) {
        MainThread.runOnMain { notifyInitFailed(handle, failure) }
    }

    /**
     * Runs on the pool for the owning caller. On failure it stops the activity tracker and resets
     * state only if it still holds this pending session, so a newer session is not wiped. It then
     * completes the future with the error so all waiters are released, and rethrows a
     * VirtualMachineError after that.
     */
    private fun completeStartup(context: SdkContext, pending: SdkSession) {
        val runtime = try {
            startEngine(context)
        } catch (error: Throwable) {
            ActivityTracker.instance.requestStop()
            val failure = SdkErrors.toInitializationException(error)
            synchronized(LOCK) {
                if (state === pending) state = AbsentMarker.INSTANCE
            }
            pending.future.complete(null, failure)
            if (error is VirtualMachineError) throw error
            return
        }
        val sdk = InstallPlusSdk(runtime)
        val startup = synchronized(LOCK) {
            // state becomes StartedSession before the future completes, so a waiter woken by it
            // finds isCurrentSdk true.
            check(state === pending) { "InstallPlusSdk startup coordinator state changed unexpectedly" }
            val created = pending.future
            state = StartedSession(pending.identity, pending.configuration, sdk, runtime, created)
            created
        }
        startup.complete(sdk, null)
        val installWaiter = runtime.installWaiter
        // The install waiter runs only when StartupFlags is enabled; compareAndSet on started
        // allows at most one run.
        if (!StartupFlags.isEnabled()) return
        if (installWaiter.started.compareAndSet(false, true)) {
            installWaiter.action()
        }
    }

    private fun startEngine(context: SdkContext): InstallSessionManager {
        // Server time is measured against elapsedRealtime.
        ServerClock.monotonicMillisSource = ::elapsedRealtime
        val config = context.config
        val sdkState = try {
            // The store is bound to this app key and server URL before anything reads it.
            SdkHolder.getStateStore(context.context).also {
                it.bindConfiguration(config.appKey, config.serverUrl)
            }
        } catch (e: IllegalInstallStateException) {
            // These two pass through unchanged. Anything else becomes a StorageException with
            // the cause.
            throw e
        } catch (e: StorageException) {
            throw e
        } catch (e: Exception) {
            throw StorageException("android SDK initialization failed", e)
        }
        // A lifecycle tracker is created only for Automatic policy while no attribution snapshot
        // exists; otherwise the activity tracker registered in beginStartup is stopped.
        val tracker =
            if (context.config.clipboardPolicy == InstallPlusSdk.ClipboardPolicy.Automatic &&
                !SessionUtils.hasAttributionSnapshot(sdkState)
            ) {
                // Non-null here because prepareStartContext rejects Automatic policy without an
                // Application.
                InstallLifecycleTracker(requireNotNull(context.application))
            } else {
                ActivityTracker.instance.requestStop()
                null
            }
        val eventQueue = createEventQueue(context, sdkState)
        val resolver = createSessionResolver(context, sdkState, tracker, eventQueue)
        val manager = InstallSessionManager(
            context = context.context,
            application = context.application,
            config = config,
            stateStore = sdkState,
            resolver = resolver,
            events = eventQueue,
            openResolver = OpenResolver(
                config.serverUrl,
                config.appKey,
                httpTransport(config.timeouts.wakeMillis, Long.MAX_VALUE),
            ),
            lifecycleTracker = tracker,
            installationId = SessionUtils.getInstallationId(sdkState),
        )
        // If these steps throw, the manager is marked closed and all five executors are shut down
        // before rethrowing, so no worker threads outlive the failed start.
        try {
            manager.recoverPendingSessionAsync()
            manager.startMonitoring()
            manager.retryScheduler.requestFlush("start")
        } catch (error: Exception) {
            manager.closed.set(true)
            manager.stopMonitoring()
            manager.requestExecutor.shutdownNow()
            manager.dispatcher.executor.shutdownNow()
            manager.retryExecutor.shutdownNow()
            manager.ioExecutor.shutdownNow()
            manager.monitorExecutor.shutdownNow()
            throw error
        }
        return manager
    }

    private fun createEventQueue(
        context: SdkContext,
        sdk: SdkStateStore,
    ): EventQueue {
        val config = context.config
        // Latch: once a terminal attribution is found, later checks skip the store. A load error
        // counts as not ready and is tried again on the next check.
        val ready = AtomicBoolean(false)
        return EventQueue(
            baseUrl = config.serverUrl,
            appKey = config.appKey,
            transport = httpTransport(config.timeouts.eventMillis, Long.MAX_VALUE),
            eventStore = sdk.eventOutbox,
            appVersion = packageVersion(context.context),
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            canSend = {
                if (ready.get()) true
                else try {
                    if (sdk.terminalAttributionStore.loadTerminalAttribution() != null) {
                        ready.set(true)
                        true
                    } else {
                        false
                    }
                } catch (ignored: Exception) {
                    false
                }
            },
            warning = ::logWarning,
        )
    }

    private fun createSessionResolver(
        context: SdkContext,
        sdk: SdkStateStore,
        tracker: InstallLifecycleTracker?,
        eventQueue: EventQueue,
    ): SessionResolver {
        val config = context.config
        // Picks the paste-code source from the clipboard policy.
        val pasteCodeSource = when (val policy = config.clipboardPolicy) {
            InstallPlusSdk.ClipboardPolicy.Automatic -> ClipboardClient(
                context.context,
                tracker,
                (config.timeouts.installMillis - 4000L).coerceIn(0L, 6000L),
            )
            InstallPlusSdk.ClipboardPolicy.Disabled -> HostTokenSource(null)
            is InstallPlusSdk.ClipboardPolicy.HostToken -> HostTokenSource(policy.token)
        }
        return SessionResolver(
            InitRequester(
                config.serverUrl,
                config.appKey,
                httpTransport(config.timeouts.installMillis, 5000L),
            ),
            sdk.installationIdWriter,
            ApkInfo(context.context),
            pasteCodeSource,
            sdk.attemptIdWriter,
            sdk.attributionSnapshotter,
            sdk.terminalAttributionStore,
            { resolveInstallToken(config) },
        ) { installationId, day, hour ->
            reportActive(eventQueue, installationId, day, hour)
        }
    }

    // Splits a timeout budget: one third for the first transport timeout, the rest for the second.
    internal fun httpTransport(timeoutMillis: Long, maxMillis: Long): HttpTransport {
        // Example: timeout 9000 with max 5000 gives budget 5000, then 1666 and 3334. A timeout of
        // 1 gives budget 2, split 1 and 1.
        val budget = timeoutMillis.coerceAtMost(maxMillis).coerceAtLeast(2L)
        val requestMillis = (budget / 3L).coerceAtLeast(1L)
        val remainingMillis = (budget - requestMillis).coerceAtLeast(1L)
        // Values above Int.MAX_VALUE are clamped before conversion.
        return HttpTransport(
            requestMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            remainingMillis.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        )
    }

    /**
     * Resets state only when the given manager is the running session, so releasing a stale one
     * leaves a newer session alone.
     */
    internal fun releaseSession(session: InstallSessionManager) {
        synchronized(LOCK) {
            val current = state
            if (current is StartedSession && current.session === session) state = AbsentMarker.INSTANCE
        }
    }

    private fun isCurrentSdk(sdk: InstallPlusSdk): Boolean = synchronized(LOCK) {
        val current = state
        current is StartedSession && current.sdk === sdk && !current.session.closed.get()
    }

    private fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    /**
     * Consumes the pending launch intent once. consumed is set to true even when no intent is
     * pending, and null is returned in that case.
     */
    private fun resolveInstallToken(config: InstallPlusSdk.Configuration): String? {
        val appKey = config.appKey
        synchronized(LaunchIntentHolder.instance) {
            val pending = LaunchIntentHolder.pendingIntent
            LaunchIntentHolder.pendingIntent = null
            LaunchIntentHolder.consumed = true
            if (pending == null) return null
            return WakeIntents.parseWakeIntent(pending, appKey).token
        }
    }

    private fun reportActive(eventQueue: EventQueue, installationId: String, day: String, hour: String) {
        EventQueue.requireValidField(installationId, "installationId")
        // An invalid day or hour drops the event without an error.
        if (!ValueUtils.isValidActiveHour(day, hour)) return
        // The id is deterministic from base URL, installation, and day/hour key, so a repeated
        // report for the same key is skipped below.
        val eventId = IdUtils.deriveUuid(
            eventQueue.baseUrl,
            "$installationId\nactive\n${EventQueue.activeKey(day, hour)}",
        )
        if (eventQueue.store.completedPayload(eventId) != null) return
        // Stores the active event for this id so the check above skips later reports.
        eventQueue.store.markComplete(eventId, eventQueue.activeEvent(installationId, day))
    }

    /**
     * Returns an empty string when the lookup fails or versionName is null.
     */
    private fun packageVersion(context: Context): String =
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (ignored: Exception) {
            ""
        }

    /**
     * Waits with no timeout (await(null)) for the block to finish on the main thread.
     */
    private fun <T : Any> onMain(block: () -> T): T {
        val future = BlockingFuture()
        MainThread.runOnMain { completeWith(future, block) }
        @Suppress("UNCHECKED_CAST")
        return future.await(null) as T
    }

    /**
     * Completes the future with the error before rethrowing, so the thread blocked in onMain is
     * released.
     */
    private inline fun completeWith(future: BlockingFuture, block: () -> Any?) {
        try {
            future.complete(block(), null)
        } catch (error: Exception) {
            future.complete(null, error)
            throw error
        }
    }

    private fun logError(message: String) {
        Log.e("InstallPlusSdk", message)
    }

    private fun logWarning(message: String) {
        Log.w("InstallPlusSdk", message)
    }

}
