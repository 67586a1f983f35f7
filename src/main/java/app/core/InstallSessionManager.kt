/*
 * Owns the executors of one running SDK and routes every public call onto them. Install
 * attribution runs one request at a time: fetchInstallData callers join one BlockingFuture on
 * requestExecutor. Its success stops the lifecycle tracker, flushes queued events and starts
 * device evidence. Events and app sessions go through the single ioExecutor to the event queue,
 * and RetryScheduler delivers them on the serial delivery lane. Session time is checkpointed from
 * monitorExecutor so a later start can report it, and wake links pass WakeTokenGate before
 * /resolve-open runs on requestExecutor.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.installplus.sdk.android.InstallPlusSdk
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The runtime of one started SDK: its executors, install attribution, event delivery, app
 * sessions, share and wake links, and device evidence. Built and started by
 * InstallPlusInitializer.startEngine; close stops it for good.
 */
internal class InstallSessionManager(
    private val context: Context,
    private val application: Application?,
    private val config: InstallPlusSdk.Configuration,
    private val stateStore: SdkStateStore,
    private val resolver: SessionResolver,
    private val events: EventQueue,
    private val openResolver: OpenResolver,
    private val lifecycleTracker: InstallLifecycleTracker?,
    private val installationId: String,
) {
    /**
     * Set only by close and never reset; entry points read it before handing work off, and some
     * read it again on the worker thread.
     */
    @JvmField
    val closed = AtomicBoolean(false)

    /** Runs API requests: install data, share, wake links. A cached pool, so nothing queues. */
    val requestExecutor: ExecutorService =
        Executors.newCachedThreadPool(ThreadFactories.namedThreadFactory("installplus-request"))

    /** Runs event delivery flushes one at a time. */
    val dispatcher = DeliveryDispatcher(
        Executors.newCachedThreadPool(ThreadFactories.namedThreadFactory("installplus-delivery")),
    )

    /** Holds the delivery wakeups of retryScheduler. */
    val retryExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(ThreadFactories.namedThreadFactory("installplus-retry"))

    /** Serial storage work: event enqueue and the pending app session. */
    val ioExecutor: ExecutorService =
        Executors.newSingleThreadExecutor(ThreadFactories.namedThreadFactory("installplus-io"))

    /** Holds the 30 s session checkpoint timer. */
    val monitorExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(ThreadFactories.namedThreadFactory("installplus-monitor"))

    /**
     * Flushes run on the delivery lane and delayed wakeups on retryExecutor; the last argument
     * turns false once close has run.
     */
    @JvmField
    val retryScheduler = RetryScheduler(
        events,
        { installationId },
        { name, block -> dispatcher.run(name, block) },
        { delayMs, block -> retryExecutor.schedule(Runnable { block() }, delayMs, TimeUnit.MILLISECONDS) },
        { !closed.get() },
    )

    /** The install request started once after startup (see StartupFlags). */
    val installWaiter = OnceAction {
        // The submit is rejected once close has shut requestExecutor down; there is no caller to
        // answer, so the rejection is dropped.
        try {
            // The result is not used: the call starts or joins the shared attempt and holds one
            // request thread until it ends or the install timeout passes.
            requestExecutor.execute { fetchInstallData(null) }
        } catch (ignored: RejectedExecutionException) {
        }
        Unit
    }

    /**
     * Guards only installAttempt; the attempt itself runs outside the lock.
     */
    private val installLock = Any()

    /** The running or successful install attempt, completed with an InstallData; under installLock. */
    private var installAttempt: BlockingFuture? = null

    /**
     * The gate gets wall-clock time, runGuarded for its work, runVerification for /resolve-open
     * and the seen-token store; the casts adapt its untyped callbacks.
     */
    private val wakeGate = WakeTokenGate(
        config.appKey,
        { System.currentTimeMillis() },
        { onFailure, block -> runGuarded(onFailure as (Throwable) -> Any?, block as () -> Any?) },
        { block -> runVerification(block as () -> Any?) },
        { openToken, clickId ->
            openResolver.resolveOpen(installationId, openToken as String, clickId as String)
            // Answers true only when resolveOpen returns without throwing.
            true
        },
        stateStore.wakeSeenStore,
    )

    /**
     * A separate transport for /share/prepare, built with the event timeout.
     */
    private val shareTransport = InstallPlusInitializer.httpTransport(config.timeouts.eventMillis, Long.MAX_VALUE)

    /**
     * The challenge client posts to the configured server with the app key, and the collected
     * device info includes this installation's stored launch source.
     */
    private val evidenceCollector = EvidenceCollector(
        ChallengeClient(
            config.serverUrl,
            config.appKey,
            InstallPlusInitializer.httpTransport(config.timeouts.eventMillis, Long.MAX_VALUE),
        ),
        stateStore.evidenceStateStore,
        { installationId },
        { guard -> DeviceEvidence.collectDeviceInfo(context, { stateStore.database.loadLaunchSource(installationId) }, guard) },
        AttestationKeyGenerator(),
    )

    /**
     * Lets startEvidence schedule the collector at most once per runtime.
     */
    private val evidenceStarted = AtomicBoolean(false)

    private val networkCallback = NetworkAvailabilityCallback(this)
    /**
     * True only while the network callback is registered, so stopMonitoring unregisters at most
     * once, and only after a successful register.
     */
    private val networkRegistered = AtomicBoolean(false)

    /** Foreground time of the current app session; paused while the app is in the background. */
    private val sessionTimer = ElapsedTimer { ServerClock.monotonicMillis() }

    /** The current app session; read and written on ioExecutor only. */
    private var session: SessionStart? = null

    /** Every 30 s of foreground the current session is saved as the pending session. */
    private val sessionCheckpoint = PeriodicTask(
        { delayMs, block ->
            monitorExecutor.schedule(Runnable { (block as () -> Any?)() }, delayMs as Long, TimeUnit.MILLISECONDS)
        },
        { currentPendingSession() },
        { pending -> savePendingSession(pending as PendingSession) },
        { flush -> runOnIo(flush as () -> Any?) },
    )

    private val sessionCallbacks = SessionCallbacks()

    /**
     * Reports a session left pending by an earlier run that ended without reporting it.
     */
    fun recoverPendingSessionAsync() {
        ioExecutor.execute {
            try {
                // A retryable storage error comes out of loadPendingSession without a clear, so it
                // is only logged here and the pending session waits for a later start.
                loadPendingSession()?.let { reportSession(it) }
            } catch (error: Exception) {
                logWarning("pending session recovery failed: ${error.javaClass.simpleName}")
            }
        }
    }

    fun startMonitoring() {
        try {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // API 24 and up follow the default network; older versions register with a request
            // that has the builder's default capabilities.
            if (Build.VERSION.SDK_INT >= 24) {
                connectivity.registerDefaultNetworkCallback(networkCallback)
            } else {
                connectivity.registerNetworkCallback(NetworkRequest.Builder().build(), networkCallback)
            }
            // Set only after registration succeeds, so a failed register is never unregistered.
            networkRegistered.set(true)
        } catch (error: Exception) {
            // Without ACCESS_NETWORK_STATE only the retry timers wake delivery.
            logWarning("network callback unavailable: ${error.javaClass.simpleName}")
        }
        // Without an Application, only the foreground check below can start a session, and no
        // activity stop ends it.
        application?.registerActivityLifecycleCallbacks(sessionCallbacks)
        // An activity already started before registration is not reported, so the current
        // foreground state starts the first session.
        if (DeviceInfoCollector.isForeground()) sessionCallbacks.enterForeground()
        // A failed read counts as not attributed; evidence then starts after the next successful
        // install attempt instead.
        val attributed = try {
            stateStore.terminalAttributionStore.loadTerminalAttribution() != null
        } catch (error: Exception) {
            false
        }
        if (attributed) startEvidence()
    }

    /**
     * Starts device evidence once per runtime, when the server knows the installation (after
     * /init): the evidence endpoints answer 404 for an installation not seen yet, and a 404
     * makes the collector wait a day.
     */
    private fun startEvidence() {
        // compareAndSet lets only one of startMonitoring and a successful runInstall schedule the
        // collector, and a closed runtime never starts it.
        if (!closed.get() && evidenceStarted.compareAndSet(false, true)) evidenceCollector.scheduleNext(0)
    }

    fun stopMonitoring() {
        application?.unregisterActivityLifecycleCallbacks(sessionCallbacks)
        // compareAndSet clears the flag before unregistering, so two stop calls unregister only
        // once.
        if (networkRegistered.compareAndSet(true, false)) {
            try {
                val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                connectivity.unregisterNetworkCallback(networkCallback)
            } catch (error: Exception) {
                logWarning("network callback unregister failed: ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Runs task on requestExecutor; onFailure gets the rejection or what the task throws.
     */
    fun submitRequest(task: () -> Any?, onFailure: (Throwable) -> Any?): Boolean =
        try {
            // onFailure runs on the pool thread when the task throws, and on the caller's thread
            // when the submit is rejected.
            requestExecutor.execute {
                try {
                    task()
                } catch (error: Throwable) {
                    onFailure(error)
                    // A VirtualMachineError is rethrown after onFailure, so the pool thread still
                    // fails with it.
                    if (error is VirtualMachineError) throw error
                }
            }
            true
        } catch (error: RejectedExecutionException) {
            onFailure(error)
            false
        }

    /**
     * Blocks until the install attribution is known or the timeout (default: the install
     * timeout) passes. One request runs at a time; callers join it. A failed attempt is not
     * kept, so the next call sends again (the stored snapshot makes it the same request).
     */
    fun fetchInstallData(timeoutMillis: Long?): InstallPlusSdk.InstallData {
        if (closed.get()) return errorInstallData(SdkErrors.closedError())
        val attempt = try {
            currentInstallAttempt()
        } catch (error: RejectedExecutionException) {
            // currentInstallAttempt throws this once requestExecutor has been shut down, which
            // close does.
            return errorInstallData(SdkErrors.closedError())
        }
        return try {
            // A timeout leaves the attempt running and stored, so a later call joins it instead of
            // sending again.
            attempt.await(timeoutMillis ?: config.timeouts.installMillis) as InstallPlusSdk.InstallData
        } catch (error: TimeoutException) {
            errorInstallData(SdkError(InstallPlusSdk.Error.Category.TIMEOUT, "install attribution timed out", true))
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            // close interrupts requestExecutor threads, such as the one installWaiter blocks, so
            // an interrupt seen after close reports CLOSED.
            errorInstallData(if (closed.get()) SdkErrors.closedError() else SdkErrors.unknownError())
        }
    }

    private fun currentInstallAttempt(): BlockingFuture = synchronized(installLock) {
        // A running attempt, or one that succeeded, is returned as is, so every caller waits on
        // the same request.
        installAttempt?.let { return it }
        val attempt = BlockingFuture()
        // Submitted before installAttempt is set, so a rejected submit leaves no attempt behind
        // for later calls to join.
        requestExecutor.execute { runInstall(attempt) }
        installAttempt = attempt
        attempt
    }

    private fun runInstall(attempt: BlockingFuture) {
        var fatal: Throwable? = null
        // Every throwable becomes an error InstallData, so the attempt is always completed and
        // waiters never hang; a VirtualMachineError is rethrown only after that.
        val data: InstallPlusSdk.InstallData = try {
            val response = resolver.resolveSession(DeviceInfoCollector.getAndroidId(context), DeviceInfoCollector.collectDeviceInfo(context))
            InstallDataImpl(response.matched, response.params, response.isReinstall, response.shareId, null)
        } catch (error: Throwable) {
            if (error is VirtualMachineError) fatal = error
            errorInstallData(toSdkError(error))
        }
        if (data.error != null) {
            synchronized(installLock) {
                // Only the attempt that is still current is cleared, so a newer attempt is never
                // removed.
                if (installAttempt === attempt) installAttempt = null
            }
        } else {
            // The paste code is no longer needed, and events may now be sent.
            lifecycleTracker?.stop()
            retryScheduler.requestFlush("install")
            startEvidence()
        }
        // Completed after the clear, so a caller woken by a failure who calls again starts a fresh
        // request.
        attempt.complete(data, null)
        fatal?.let { throw it }
    }

    /**
     * Queues an event on ioExecutor and answers with its acceptance.
     */
    fun trackEvent(
        name: String,
        params: Map<String, String>,
        idempotencyKey: String?,
        onResult: (InstallPlusSdk.EventAcceptance) -> Any?,
    ) {
        val closedResult = EventAcceptanceResult(false, null, SdkErrors.closedError())
        if (closed.get()) {
            onResult(closedResult)
            return
        }
        val submitted = runOnIo {
            // closed is read again on the io thread because close may run after the submit; queued
            // events then answer CLOSED, as close documents.
            onResult(if (closed.get()) closedResult else enqueueEvent(name, params, idempotencyKey))
        }
        // False means ioExecutor has shut down, so the closed answer goes out on the caller's
        // thread.
        if (!submitted) onResult(closedResult)
    }

    private fun enqueueEvent(name: String, params: Map<String, String>, idempotencyKey: String?): EventAcceptanceResult =
        try {
            // An IllegalArgumentException from enqueue becomes a non-retryable CONFIGURATION error
            // and a DuplicateEventException an IDEMPOTENCY_CONFLICT; anything else goes through
            // toSdkError.
            EventAcceptanceResult(true, events.enqueue(installationId, name, params, idempotencyKey), null)
        } catch (error: IllegalArgumentException) {
            EventAcceptanceResult(
                false,
                null,
                SdkError(InstallPlusSdk.Error.Category.CONFIGURATION, "event is invalid: ${error.message}", false),
            )
        } catch (error: DuplicateEventException) {
            EventAcceptanceResult(
                false,
                null,
                SdkError(InstallPlusSdk.Error.Category.IDEMPOTENCY_CONFLICT, error.message ?: "idempotency conflict", false),
            )
        } catch (error: Exception) {
            EventAcceptanceResult(false, null, toSdkError(error))
        }

    /**
     * POSTs /share/prepare on requestExecutor; callback gets the share or the error.
     */
    fun prepareShare(
        params: Map<String, String>,
        callback: (InstallPlusSdk.PreparedShare?, InstallPlusSdk.Error?) -> Any?,
    ) {
        if (closed.get()) {
            callback(null, SdkErrors.closedError())
            return
        }
        try {
            requestExecutor.execute {
                val share = try {
                    requestShare(params)
                } catch (error: Throwable) {
                    // After close, any failure, including an interrupt from shutdownNow, reports
                    // CLOSED instead of its own error.
                    callback(null, if (closed.get()) SdkErrors.closedError() else toSdkError(error))
                    if (error is VirtualMachineError) throw error
                    // Returns so the callback is not called a second time with a null error.
                    return@execute
                }
                // The callback runs on a request thread, not on the main thread.
                callback(share, null)
            }
        } catch (error: RejectedExecutionException) {
            callback(null, SdkErrors.closedError())
        }
    }

    private fun requestShare(params: Map<String, String>): InstallPlusSdk.PreparedShare {
        // The body is a JSON object with appKey, installationId and params, in that order.
        val body = StringBuilder().also {
            JsonCodec.write(
                linkedMapOf("appKey" to config.appKey, "installationId" to installationId, "params" to params),
                it,
            )
        }.toString()
        // trimEnd drops trailing slashes, so a server url ending in / does not produce
        // //share/prepare.
        val text = shareTransport.sendRouted(config.serverUrl.trimEnd('/') + "/share/prepare", body)
        // Text that does not parse and JSON that is not an object both become a retryable error.
        val root = try {
            JsonCodec.parse(text) as? Map<*, *>
        } catch (error: IllegalArgumentException) {
            null
        } ?: throw NetworkRetryableException("invalid share-prepare response", null)
        val occurrenceId = root["occurrenceId"] as? String
        val shareToken = root["shareToken"] as? String
        // A reply with either id is enough; the other may stay null in the returned share.
        if (occurrenceId == null && shareToken == null) {
            throw NetworkRetryableException("invalid share-prepare response", null)
        }
        return PreparedShareImpl(occurrenceId, shareToken)
    }

    /**
     * Handles a wake link: parse, then de-duplicate and resolve through the wake gate. Returns
     * false when the intent is not a wake link. The callback runs on the main thread, once per
     * new link; a link already handled (in flight, or within 7 days) gets no call.
     */
    fun handleWakeIntent(
        intent: Intent?,
        callback: (Map<String, String>, InstallPlusSdk.Error?) -> Unit,
    ): Boolean {
        // A parse error is reported to the callback, and the intent counts as handled.
        val parsed = WakeIntents.parseWakeIntent(intent, config.appKey)
        parsed.error?.let {
            deliverWake(callback, emptyMap(), it)
            return true
        }
        val token = parsed.token ?: return false
        // An intent without both a token and a clickId is not a wake link: the result is false and
        // no callback is made.
        val clickId = parsed.clickId ?: return false
        // The closed check comes after parsing, so a non-wake intent still returns false after
        // close.
        if (closed.get()) {
            deliverWake(callback, emptyMap(), SdkErrors.closedError())
            return true
        }
        // The gate reports through untyped arguments; this adapter casts them back and posts to
        // the main thread.
        val reporter: (Any?, Any?) -> Unit = { params, error ->
            @Suppress("UNCHECKED_CAST")
            deliverWake(callback, params as Map<String, String>, error as InstallPlusSdk.Error?)
        }
        // The third argument logs a link that was already handled, and the fourth supplies the
        // reporter for the result.
        val state = wakeGate.accept(
            token,
            clickId,
            { logDebug("wake link already handled") },
            { reporter },
        )
        // Only the CLOSED state gets an answer from this method.
        if (state == AcceptanceState.CLOSED) deliverWake(callback, emptyMap(), SdkErrors.closedError())
        return true
    }

    private fun deliverWake(
        callback: (Map<String, String>, InstallPlusSdk.Error?) -> Unit,
        params: Map<String, String>,
        error: InstallPlusSdk.Error?,
    ) {
        MainThread.runOnMain { callback(params, error) }
    }

    /**
     * The wake gate's guard: runs block on requestExecutor, false when the runtime is closed.
     */
    private fun runGuarded(onFailure: (Throwable) -> Any?, block: () -> Any?): Boolean {
        // A rejection is reported as false without calling onFailure, unlike submitRequest.
        if (closed.get()) return false
        return try {
            requestExecutor.execute {
                try {
                    block()
                } catch (error: Throwable) {
                    onFailure(error)
                    if (error is VirtualMachineError) throw error
                }
            }
            true
        } catch (error: RejectedExecutionException) {
            false
        }
    }

    /**
     * The wake gate's runner for /resolve-open; the gate has already released the token when the
     * verification throws.
     */
    private fun runVerification(block: () -> Any?): Boolean =
        try {
            requestExecutor.execute {
                try {
                    block()
                } catch (error: Exception) {
                    logDebug("wake verification failed: ${error.javaClass.simpleName}")
                }
            }
            true
        } catch (error: RejectedExecutionException) {
            false
        }

    /**
     * Stops the runtime for good. Work already queued on ioExecutor still runs and answers with
     * CLOSED; running requests are interrupted.
     */
    fun close() {
        // Only the first call runs the shutdown; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        stopMonitoring()
        retryScheduler.cancel()
        lifecycleTracker?.stop()
        // The session so far stays pending, and the next start reports it.
        runOnIo {
            sessionTimer.pause()
            currentPendingSession()?.let { savePendingSession(it) }
            // The checkpoint timer is cancelled without interrupting a run already in progress.
            sessionCheckpoint.pending?.cancel(false)
        }
        // Running requests and delivery are interrupted, while ioExecutor only stops taking new
        // work, so its queued tasks finish.
        requestExecutor.shutdownNow()
        dispatcher.executor.shutdownNow()
        retryExecutor.shutdownNow()
        ioExecutor.shutdown()
        monitorExecutor.shutdownNow()
        evidenceCollector.shutdown()
    }

    /**
     * False when ioExecutor has shut down; an Exception thrown by a task is logged, not passed on.
     */
    private fun runOnIo(block: () -> Any?): Boolean =
        try {
            ioExecutor.execute {
                try {
                    block()
                } catch (error: Exception) {
                    logWarning("storage task failed: ${error.javaClass.simpleName}")
                }
            }
            true
        } catch (error: RejectedExecutionException) {
            false
        }

    // App sessions. A session starts when the app comes to the foreground and is reported as a
    // "session" event when it goes to the background. In between it is checkpointed every 30 s
    // as the pending session, which recoverPendingSessionAsync reports after a process death.

    private fun beginSession() {
        synchronized(sessionTimer.lock) {
            // 0 means the timer is not running; a value already set is kept, so a second begin
            // does not restart the running segment.
            if (sessionTimer.startedAt == 0L) sessionTimer.startedAt = ServerClock.monotonicMillis()
        }
        // A new session gets a random UUID, the current time and the server clock offset at its
        // start.
        if (session == null) {
            session = SessionStart(UUID.randomUUID().toString(), Timestamps.now(), serverClockOffset())
        }
        // The active report of the current UTC day and hour; the hour /init counted is already complete.
        val now = Timestamps.now()
        try {
            // For a Timestamps.now() value of the form yyyy-MM-ddTHH:mm…, characters 0–9 give the
            // day and 11–12 the hour.
            events.enqueueActive(installationId, now.substring(0, 10), now.substring(11, 13))
        } catch (error: Exception) {
            logWarning("active report not queued: ${error.javaClass.simpleName}")
        }
        retryScheduler.requestFlush("foreground")
        sessionCheckpoint.flush()
    }

    private fun endSession() {
        // Paused before the read, so the ended session's duration stops at this moment.
        sessionTimer.pause()
        val ended = currentPendingSession()
        session = null
        // Resetting both fields makes the next beginSession count from zero.
        synchronized(sessionTimer.lock) {
            sessionTimer.accumulated = 0L
            sessionTimer.startedAt = 0L
        }
        // The loader now answers null, which stops the checkpoint timer.
        sessionCheckpoint.flush()
        // Reported after the reset, so a failed report cannot carry this session's time into the
        // next one.
        ended?.let { reportSession(it) }
    }

    private fun currentPendingSession(): PendingSession? {
        val current = session ?: return null
        val duration = synchronized(sessionTimer.lock) {
            val startedAt = sessionTimer.startedAt
            // Example: 40000 ms accumulated plus a segment started 5000 ms ago gives 45000; while
            // paused, startedAt is 0 and only the 40000 counts.
            sessionTimer.accumulated + if (startedAt != 0L) ServerClock.monotonicMillis() - startedAt else 0L
        }
        return PendingSession(
            current.sessionId,
            current.occurredAt,
            Timestamps.now(),
            duration,
            current.clockOffsetMillis,
            serverClockOffset(),
        )
    }

    private fun savePendingSession(pending: PendingSession) {
        try {
            // A failed save is only logged, so a checkpoint failure never breaks the session flow.
            stateStore.savePendingSession(pending)
        } catch (error: Exception) {
            logWarning("session checkpoint failed: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Queues the session as a "session" event, then clears the pending session. The session id
     * is the idempotency key, so a session recovered twice is queued once.
     */
    private fun reportSession(pending: PendingSession) {
        try {
            events.enqueue(
                installationId,
                "session",
                linkedMapOf(
                    "startedAt" to pending.occurredAt,
                    "endedAt" to pending.endedAt,
                    "durationMillis" to pending.durationMillis.toString(),
                ),
                pending.sessionId,
            )
        } catch (error: DuplicateEventException) {
            // Already queued with other contents; the first report stands.
        }
        // Cleared only after the enqueue has returned or found a duplicate; any other failure
        // propagates, and the pending session stays stored.
        stateStore.clearPendingSession()
        retryScheduler.requestFlush("session")
    }

    private fun loadPendingSession(): PendingSession? {
        // requireIdentity runs outside the try, so its failures are not treated as an unreadable
        // session.
        val encrypted = stateStore.requireIdentity().pendingSession ?: return null
        return try {
            // The column is decrypted with the stored key alias and context bytes that name the
            // pending_session column.
            val json = stateStore.keystore.decryptColumn(
                stateStore.loadKeyAlias(),
                SdkStateStore.contextBytes("sdk_identity.pending_session"),
                encrypted,
            )
            val fields = SdkStateStore.requireJsonObject(JsonCodec.parse(json), "pending session")
            // Missing or mistyped required fields throw here and fall into the discard path; the
            // two clock offsets are optional.
            PendingSession(
                fields["sessionId"] as String,
                fields["occurredAt"] as String,
                fields["endedAt"] as String,
                (fields["durationMillis"] as Number).toLong(),
                (fields["occurredClockOffsetMillis"] as? Number)?.toLong(),
                (fields["endedClockOffsetMillis"] as? Number)?.toLong(),
            )
        } catch (error: Exception) {
            // A retryable storage error is passed up, and the pending session is kept for another
            // try.
            if (error is StorageException && error.retryable) throw error
            // An unreadable pending session is dropped.
            logWarning("pending session discarded: ${error.javaClass.simpleName}")
            stateStore.clearPendingSession()
            null
        }
    }

    /**
     * Server time minus device time, when the server clock has been learned.
     */
    private fun serverClockOffset(): Long? {
        if (ServerClock.offset == null) return null
        val now = System.currentTimeMillis()
        // With the offset known, the server time for now minus now gives the offset in
        // milliseconds.
        return ServerClock.serverTimeMillis(now, 0) - now
    }

    /**
     * SocketTimeoutException is matched before the IOException branch it also belongs to, so it
     * reports TIMEOUT.
     */
    private fun toSdkError(error: Throwable): SdkError =
        when (error) {
            is HttpException -> SdkErrors.fromHttpResponse(error) { message -> logDebug(message as String) }
            is SocketTimeoutException ->
                SdkError(InstallPlusSdk.Error.Category.TIMEOUT, "request timed out", true)
            is SdkException ->
                SdkError(error.category, error.message ?: "operation failed", error.retryable)
            is IOException ->
                SdkError(InstallPlusSdk.Error.Category.NETWORK_RETRYABLE, "service temporarily unavailable", true)
            else -> SdkErrors.unknownError()
        }

    private fun logDebug(message: String) {
        if (config.debug) Log.d("InstallPlusSdk", message)
    }

    private fun logWarning(message: String) {
        Log.w("InstallPlusSdk", message)
    }

    /**
     * The start of the current session; its clock offset is null when the server clock was not yet
     * known.
     */
    private class SessionStart(val sessionId: String, val occurredAt: String, val clockOffsetMillis: Long?)

    /**
     * Counts started activities on the main thread; the first start and the last stop move the
     * session on ioExecutor.
     */
    private inner class SessionCallbacks : Application.ActivityLifecycleCallbacks {
        private var started = 0
        private var foreground = false

        /**
         * Synchronized because startMonitoring calls this from its own thread, while lifecycle
         * callbacks call it on the main thread.
         */
        @Synchronized
        fun enterForeground() {
            // Only the change to foreground begins a session; further starts do nothing.
            if (foreground) return
            foreground = true
            runOnIo { beginSession() }
        }

        @Synchronized
        override fun onActivityStarted(activity: Activity) {
            started++
            enterForeground()
        }

        @Synchronized
        override fun onActivityStopped(activity: Activity) {
            // Floored at zero, since an activity started before registration can still report its
            // stop.
            started = (started - 1).coerceAtLeast(0)
            // A stop during a configuration change, such as a rotation, is followed by a new
            // start, so the session goes on.
            if (started == 0 && foreground && !activity.isChangingConfigurations) {
                foreground = false
                runOnIo { endSession() }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityResumed(activity: Activity) = Unit

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    /**
     * Not matched, with no parameters, no reinstall and no share id; only the error is set.
     */
    companion object {
        @JvmStatic
        fun errorInstallData(error: SdkError): InstallPlusSdk.InstallData =
            InstallDataImpl(false, emptyMap<String, String>(), false, null, error)
    }
}

/**
 * Runs delivery work in order on [executor]; a failure is logged with the work's name.
 */
internal class DeliveryDispatcher(val executor: ExecutorService) {
    /**
     * SerialExecutor hands work to the pool one block at a time, in submission order.
     */
    private val lane = SerialExecutor(executor)

    fun run(name: String, block: () -> Unit) {
        // After the pool has been shut down, the rejected work is dropped without a log.
        try {
            lane.execute {
                try {
                    block()
                } catch (error: Exception) {
                    Log.w("InstallPlusSdk", "$name failed: ${error.javaClass.simpleName}")
                }
            }
        } catch (ignored: RejectedExecutionException) {
        }
    }
}
