/*
 * Runs the outgoing event pipeline. enqueue and enqueueActive validate their input, derive a
 * stable event id, build a canonical JSON payload and store an EventRecord. flush later reads due
 * rows in batches and posts each one to the endpoint its record names. A row that keeps failing
 * over HTTP is counted and eventually dropped. A network failure only notes a retry on the row,
 * then pushes the shared nextRetryNanos gate forward with a backoff. nextRetryDelay tells a
 * scheduler when to call flush again, combining the earliest due row with that gate.
 */
package app.core

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.TreeMap
import java.util.UUID

/**
 * Queues events in the encrypted outbox and delivers them to /event and /report/active.
 *
 * Event ids are derived from the base URL, installation, type and occurrence key, so the same
 * occurrence always gets the same id and the server can drop repeats by id. The canonical payload
 * holds what defines an occurrence (no times), so a repeated idempotency key with other contents
 * fails with DuplicateEventException while an identical repeat is a no-op.
 */
class EventQueue internal constructor(
    val baseUrl: String,
    private val appKey: String,
    private val transport: HttpTransport,
    eventStore: EventStore,
    private val appVersion: String,
    private val osVersion: String,
    private val canSend: () -> Boolean,
    private val warning: (String) -> Unit,
) {
    val store: EventStore = eventStore

    /**
     * Global network back-off gate in System.nanoTime units; nothing is sent while it lies ahead.
     */
    @Volatile
    var nextRetryNanos: Long = clockNanos()

    /**
     * Counts consecutive network failures for computeBackoff. Any HTTP answer or success resets it
     * to zero.
     */
    @Volatile
    private var networkFailures = 0

    fun clockNanos(): Long = System.nanoTime()

    /**
     * Queues one event and returns its id. Throws IllegalArgumentException for an invalid field
     * and DuplicateEventException when [idempotencyKey] was used before with other contents.
     */
    fun enqueue(installationId: String, name: String, params: Map<String, String>, idempotencyKey: String?): String {
        requireValidField(installationId, "installationId")
        requireValidField(name, "name")
        if (idempotencyKey != null) requireValidField(idempotencyKey, "idempotencyKey")
        for (key in params.keys) requireValidField(key, "params key")
        // TreeMap sorts params by key, so {b=1, a=2} and {a=2, b=1} give the same canonical JSON
        // and are not taken for different contents.
        val sortedParams: Map<String, String> = TreeMap(params)
        // Without an idempotency key every call is a new occurrence.
        val occurrenceKey = idempotencyKey ?: UUID.randomUUID().toString()
        // requireValidField rejects control characters, including newline, so the newline-joined
        // input cannot be ambiguous. The same installation, name "purchase" and key "order-7"
        // always give the same id under one baseUrl.
        val eventId = IdUtils.deriveUuid(baseUrl, "$installationId\n$name\n$occurrenceKey")
        val canonical = linkedMapOf<String, Any?>(
            "appKey" to appKey,
            "installationId" to installationId,
            "type" to name,
        )
        // idempotencyKey enters the payload only when the caller gave one.
        if (idempotencyKey != null) canonical["idempotencyKey"] = idempotencyKey
        canonical["params"] = sortedParams
        // Handling of a repeated eventId is left to store.enqueue.
        store.enqueue(
            EventRecord(
                eventId,
                name,
                occurrenceKey,
                Timestamps.now(),
                sortedParams,
                installationId,
                "event",
                idempotencyKey,
                toJson(canonical),
                0,
                0,
                0L,
                "",
                0L,
                true,
                true,
            ),
        )
        return eventId
    }

    /**
     * Queues the daily-active report for one (day, hour). An hour the server already counted at
     * /init was marked complete under the same id, so it is not queued again.
     */
    fun enqueueActive(installationId: String, date: String, hour: String): String {
        requireValidField(installationId, "installationId")
        require(ValueUtils.isValidActiveHour(date, hour)) { "invalid active day or hour" }
        // activeKey joins day and hour with a "T", so hour "07" gives the day followed by "T07".
        val occurrenceKey = activeKey(date, hour)
        val eventId = IdUtils.deriveUuid(baseUrl, "$installationId\nactive\n$occurrenceKey")
        store.enqueue(
            EventRecord(
                eventId,
                "active",
                occurrenceKey,
                Timestamps.now(),
                emptyMap(),
                installationId,
                "report-active",
                null,
                activeEvent(installationId, date),
                0,
                0,
                0L,
                "",
                0L,
                true,
                true,
            ),
        )
        return eventId
    }

    /**
     * Canonical payload of the active report of [installationId] for [date].
     */
    fun activeEvent(installationId: String, date: String): String =
        toJson(linkedMapOf("appKey" to appKey, "installationId" to installationId, "activeDay" to date))

    /**
     * Sends one batch of due events. [installationId] seeds the jitter of the network
     * back-off.
     */
    fun flush(installationId: String) {
        // While sending is not allowed, every row stays queued untouched.
        if (!canSend()) return
        // Comparing by difference stays correct even if nanoTime values wrap. A negative
        // difference means the gate still lies ahead.
        if (clockNanos() - nextRetryNanos < 0) return
        // One batch per flush: a full batch makes nextRetryDelay 0, so the scheduler comes back.
        val batch = store.queryEvents(System.currentTimeMillis(), BATCH_SIZE, true)
        for (event in batch) {
            // The first network failure stops the batch, so the rest wait for the backoff gate.
            if (!deliver(event, installationId)) return
        }
    }

    /**
     * Milliseconds until the next queued event is due (at most 15 minutes, never before the
     * network gate opens), or null when nothing is queued or sending is not yet allowed.
     */
    fun nextRetryDelay(): Long? {
        if (!canSend()) return null
        val next = store.nextAttemptAt(true) ?: return null
        val gateMillis = ((nextRetryNanos - clockNanos()) / 1_000_000L).coerceAtLeast(0L)
        // Both parts are clamped. A row due in 20 minutes with the gate 3 s away gives 900000,
        // while a row already due with the gate 3 s away gives 3000.
        val dueIn = (next - System.currentTimeMillis()).coerceIn(0L, MAX_DELAY_MILLIS)
        return maxOf(dueIn, gateMillis)
    }

    /**
     * Returns false when the network failed, which stops the rest of the batch.
     */
    private fun deliver(event: EventRecord, installationId: String): Boolean {
        // The row's endpoint label is mapped back to its path. Only /event and /report/active get
        // a body, so any other label is dropped.
        val path = HttpUtils.endpointLabels.firstOrNull { it.second == event.endpoint }?.first
        val body = try {
            // wireBody throws IllegalArgumentException when the stored payload is not a JSON
            // object. The body then becomes null and the row is dropped.
            if (path != "/event" && path != "/report/active") null else wireBody(event)
        } catch (error: IllegalArgumentException) {
            null
        }
        if (path == null || body == null) {
            store.remove(event.eventId)
            warning("InstallPlusSdk dropped an event that cannot be sent (${event.endpoint})")
            // Returning true keeps an unsendable row from stopping the rest of the batch.
            return true
        }
        val now = System.currentTimeMillis()
        try {
            transport.sendRouted(baseUrl.trimEnd('/') + path, body)
        } catch (error: HttpException) {
            // An HttpException with status 202 falls through and is marked complete, like a
            // success.
            if (error.statusCode != 202) {
                if (error.retryable || error.errorCode == null) {
                    // The row is dropped on its 5760th HTTP failure, for example when
                    // httpFailureCount 5759 plus 1 reaches MAX_HTTP_FAILURES.
                    if (event.httpFailureCount + 1 >= MAX_HTTP_FAILURES) {
                        store.remove(event.eventId)
                        warning("InstallPlusSdk dropped an event: still failing after $MAX_HTTP_FAILURES attempts (HTTP ${error.statusCode})")
                    } else {
                        // recordRetry gets the server's retryAfterMillis, and true marks this as
                        // an HTTP failure.
                        store.recordRetry(event.eventId, "HTTP ${error.statusCode}", now, error.retryAfterMillis, true)
                    }
                } else {
                    // A non-retryable error that carries an error code is treated as a rejection,
                    // and the row is dropped without a retry.
                    store.remove(event.eventId)
                    warning("InstallPlusSdk event rejected: ${error.message}")
                }
                // Any HTTP answer shows the network is reachable, so the failure streak resets and
                // the batch continues.
                networkFailures = 0
                return true
            }
        } catch (error: InterruptedIOException) {
            // Only socket timeouts count as network failures; other interruptions propagate
            // uncounted.
            if (error !is SocketTimeoutException) throw error
            recordNetworkFailure(event, error, now, installationId)
            return false
        } catch (error: IOException) {
            recordNetworkFailure(event, error, now, installationId)
            return false
        }
        store.markComplete(event.eventId, event.canonicalPayload)
        networkFailures = 0
        return true
    }

    private fun recordNetworkFailure(event: EventRecord, error: IOException, now: Long, installationId: String) {
        // Not an HTTP failure, so time offline never counts toward the drop after 5760 failures.
        store.recordRetry(event.eventId, error.javaClass.simpleName, now, null, false)
        val failures = ++networkFailures
        // The backoff in milliseconds is converted to nanoseconds and added to now. It delays
        // every send, not just this row.
        nextRetryNanos = clockNanos() + computeBackoff(installationId, failures, null, true) * 1_000_000L
    }

    /**
     * The canonical payload plus the occurrence details, the same bytes on every retry of a row.
     */
    private fun wireBody(event: EventRecord): String {
        val canonical = JsonCodec.parse(event.canonicalPayload) as? Map<*, *>
            ?: throw IllegalArgumentException("canonical payload is not a JSON object")
        val fields = LinkedHashMap<String, Any?>()
        // Canonical fields come first, and the occurrence fields then overwrite any with the same
        // name. A report-active payload has no type, so type is added here.
        for ((name, value) in canonical) fields[name.toString()] = value
        fields["eventId"] = event.eventId
        fields["type"] = event.type
        fields["occurrenceKey"] = event.occurrenceKey
        // occurredAt is the enqueue time stored on the row, not the send time.
        fields["occurredAt"] = event.occurredAt
        fields["appVersion"] = appVersion
        fields["osVersion"] = osVersion
        fields["sdkVersion"] = SDK_VERSION
        fields["platform"] = "android"
        return toJson(fields)
    }

    companion object {
        private const val BATCH_SIZE = 100
        private const val MAX_HTTP_FAILURES = 5_760
        /**
         * 900000 ms is 15 minutes, the cap nextRetryDelay applies to a row's due time.
         */
        private const val MAX_DELAY_MILLIS = 900_000L
        private const val MAX_FIELD_LENGTH = 256
        private const val SDK_VERSION = "0.6.31"

        /**
         * Throws IllegalArgumentException when [value] is blank, longer than 256 chars or holds a
         * control character.
         */
        fun requireValidField(value: String, name: String) {
            // isNotBlank rejects empty and whitespace-only values. The length counts UTF-16 chars,
            // so 256 chars may take more bytes.
            require(value.isNotBlank()) { "$name must not be blank" }
            require(value.length <= MAX_FIELD_LENGTH) { "$name must be at most $MAX_FIELD_LENGTH characters" }
            require(value.none { Character.isISOControl(it) }) { "$name must not contain control characters" }
        }

        /**
         * Occurrence key of the active report for a day ("yyyy-MM-dd") and hour ("HH").
         */
        fun activeKey(date: String, hour: String): String = "${date}T$hour"

        private fun toJson(value: Any?): String = StringBuilder().also { JsonCodec.write(value, it) }.toString()
    }
}
