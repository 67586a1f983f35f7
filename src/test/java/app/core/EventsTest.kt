/*
 * Tests event delivery against the test server that SdkTestBase provides. It covers tracking
 * through the public SDK, the delivery_outbox table of pending rows and completed_events of
 * delivered ones, back-off timing, row caps and drops, and the foreground session and active-hour
 * reports. Helpers reach the running InstallSessionManager and its EventQueue by reflection and
 * read outbox rows with raw SQL, so a test can make a retry due or damage a row. Front is a TCP
 * relay that can be switched down to make the server unreachable. Tests that clear
 * StartupFlags.enabled rely on the @After hook to turn it back on.
 */
package app.core

import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import com.installplus.sdk.android.InstallPlusSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class EventsTest : SdkTestBase() {
    /**
     * Runs after every test, so a test that turned startup off cannot leak that global setting
     * into the next one.
     */
    @After
    fun enableStartupInstall() {
        StartupFlags.enabled = true
    }

    /**
     * These are getters, not stored values, so after resetSdk they resolve the new store and
     * database.
     */
    private val store: SdkStateStore get() = SdkHolder.getStateStore(app)
    private val db: SQLiteDatabase get() = store.database.helper.writableDatabase
    private fun manager(): InstallSessionManager {
        // Reads the private state field of the InstallPlusInitializer object; the cast to
        // StartedSession holds only after start(), and otherwise throws ClassCastException.
        val state = InstallPlusInitializer::class.java.getDeclaredField("state").apply { isAccessible = true }
        return (state.get(InstallPlusInitializer) as StartedSession).session
    }
    /**
     * The EventQueue held in the private events field of the current session manager, used to
     * change its in-memory retry time.
     */
    private fun queue(): EventQueue =
        InstallSessionManager::class.java.getDeclaredField("events").apply { isAccessible = true }.get(manager()) as EventQueue

    /** attempt_count, http_failure_count, next_attempt_at_millis, last_failure of a queued row, or null. */
    private fun row(id: String): List<Any>? =
        db.rawQuery("SELECT attempt_count, http_failure_count, next_attempt_at_millis, last_failure FROM delivery_outbox WHERE event_id = ?", arrayOf(id)).use {
            // Null means the row has left the outbox, whether it was delivered or dropped; tests
            // wait on that.
            if (it.moveToFirst()) listOf(it.getInt(0), it.getInt(1), it.getLong(2), it.getString(3)) else null
        }
    private fun count(table: String) = store.database.countRows("SELECT COUNT(*) FROM $table").toInt()
    /**
     * Builds an outbox row directly: the id also fills the occurrence key and the payload JSON,
     * next is its scheduled attempt time, and occurredAt is its occurrence timestamp.
     */
    private fun record(id: String, next: Long = 0L, occurredAt: String = Timestamps.now()) =
        EventRecord(id, "t", id, occurredAt, emptyMap(), "inst", "event", null, "{\"id\":\"$id\"}", 0, 0, next, "", 0L, true, true)
    private fun track(sdk: InstallPlusSdk, name: String, params: Map<String, String> = emptyMap(), key: String? = null) =
        await { sdk.trackEvent(name, params, key) }

    @Test
    fun trackedEventIsAcceptedAndDeliveredOnce() {
        val sdk = start()
        val accepted = track(sdk, "purchase", mapOf("sku" to "a1"))
        assertTrue(accepted.accepted)
        assertNull(accepted.error)
        // Both conditions are needed: the server may see the event a moment before the pending row
        // is removed.
        waitUntil { server.eventCount() == 1 && !store.database.hasPendingEvent(accepted.eventId!!) }
        val event = server.events().single()
        assertEquals(accepted.eventId, event["eventId"])
        assertEquals("purchase", event["type"])
        assertEquals(mapOf("sku" to "a1"), event["params"])
        assertTrue(store.database.hasCompletedEvent(accepted.eventId!!))
    }

    @Test
    fun eventQueuedWhileServerIsDownIsDeliveredWhenItReturns() {
        // The SDK talks only to the relay, which starts down, so its connection state decides what
        // the SDK can reach.
        Front(server.url()).use { front ->
            val sdk = start(config().copy(serverUrl = front.url))
            // Up for init, so an install result exists and the later event is not held back for
            // lack of one.
            front.up = true
            assertNull(await { sdk.getInstallData() }.error)
            // Setting up to false also closes every open relayed connection, so the event's send
            // attempt fails at the network level.
            front.up = false
            val id = track(sdk, "level", mapOf("n" to "3")).eventId!!
            // Waits until at least one attempt has been counted, proving the send was tried while
            // offline.
            waitUntil { (row(id)?.get(0) as Int? ?: 0) >= 1 }
            // Time offline is no HTTP failure, so it never counts toward the drop after 5760.
            assertEquals(0, row(id)!![1])
            assertEquals(0, server.requestCount("/event"))
            // A long offline back-off: only the network signal makes the retry due now.
            queue().nextRetryNanos = System.nanoTime() + TimeUnit.HOURS.toNanos(1)
            // The row is due on disk, but the in-memory retry time set above still points an hour
            // out.
            db.execSQL("UPDATE delivery_outbox SET next_attempt_at_millis = 0")
            front.up = true
            val connectivity = app.getSystemService(ConnectivityManager::class.java)
            // Fires the Robolectric network callbacks as if a network became available; only that
            // signal can bring the retry forward.
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            // Longer timeout because delivery now waits on the callback and a fresh connection
            // through the relay.
            waitUntil(10_000) { server.eventCount() == 1 && row(id) == null }
            assertEquals(id, server.events().single()["eventId"])
        }
    }

    @Test
    fun reusedIdempotencyKeyWithOtherContentsIsRefused() {
        // With startup off, no install result exists until getInstallData, so tracked events stay
        // queued and unsent.
        StartupFlags.enabled = false
        val sdk = start()
        val first = track(sdk, "order", mapOf("total" to "10"), "order-1")
        assertTrue(first.accepted)
        // Queued (no attribution yet, so nothing is sent): the same contents are accepted under the same id.
        assertEquals(first.eventId, track(sdk, "order", mapOf("total" to "10"), "order-1").eventId)
        // Same key with different params: refused with IDEMPOTENCY_CONFLICT rather than queued as
        // a second event.
        val queuedConflict = track(sdk, "order", mapOf("total" to "99"), "order-1")
        assertFalse(queuedConflict.accepted)
        assertEquals(InstallPlusSdk.Error.Category.IDEMPOTENCY_CONFLICT, queuedConflict.error!!.category)
        assertEquals(0, server.requestCount("/event"))
        // getInstallData supplies the install result, which lets the queued event be sent.
        assertNull(await { sdk.getInstallData() }.error)
        waitUntil { store.database.hasCompletedEvent(first.eventId!!) }
        // Completed: still compared with the stored payload, and never queued again.
        assertEquals(InstallPlusSdk.Error.Category.IDEMPOTENCY_CONFLICT, track(sdk, "order", mapOf("total" to "99"), "order-1").error!!.category)
        assertEquals(first.eventId, track(sdk, "order", mapOf("total" to "10"), "order-1").eventId)
        assertFalse(store.database.hasPendingEvent(first.eventId!!))
        assertEquals(1, server.eventCount())
        // The repeated tracks after completion added no outbox rows.
        assertEquals(0, count("delivery_outbox"))
    }

    @Test
    fun retriesBackOffWithJitterAndHonourRetryAfter() {
        // Pairs of attempt number and maximum back-off in ms: attempt 1 waits at most 1 s, attempt
        // 5 at most 16 s, and attempt 30 is capped at 60 s. Twenty different keys must give more
        // than one value, showing that the jitter varies by key.
        val caps = listOf(1 to 1_000L, 5 to 16_000L, 30 to 60_000L)
        for ((attempt, cap) in caps) {
            val values = (1..20).map { computeBackoff("event-$it", attempt, null, false) }
            assertTrue(values.all { it in 0..cap })
            assertTrue("jittered", values.toSet().size > 1)
        }
        // With the last argument true the cap rises: values may go above 60 s but never above 900
        // s.
        assertTrue((1..20).map { computeBackoff("event-$it", 30, null, true) }.let { v -> v.all { it <= 900_000L } && v.any { it > 60_000L } })
        // A Retry-After value replaces the jittered delay exactly; 5,000,000 ms on the next line
        // is clamped to 900,000 ms, which is 15 min.
        assertEquals(30_000L, computeBackoff("k", 1, 30_000L, false))
        assertEquals(900_000L, computeBackoff("k", 1, 5_000_000L, false))

        val sdk = start()
        assertNull(await { sdk.getInstallData() }.error)
        // The next /event answer is a 503 with a Retry-After of 30 s.
        server.failNext("/event", 503, null, 30)
        val before = System.currentTimeMillis()
        val id = track(sdk, "retry").eventId!!
        waitUntil { row(id)?.get(0) == 1 }
        val (attempts, httpFailures, next, failure) = row(id)!!
        assertEquals(1, httpFailures)
        assertEquals("HTTP 503", failure)
        // The stored next attempt lies 30 s after some moment between before and now, so the
        // server's delay was used rather than the computed back-off.
        assertTrue("Retry-After honoured", (next as Long) >= before + 30_000L && next <= System.currentTimeMillis() + 30_000L)
        // Closing stops the SDK, so nothing else updates the row while recordRetry is called by
        // hand.
        sdk.close()
        // A network failure counts an attempt but no HTTP failure; its own back-off (attempt 2) is at most 2 s.
        val now = System.currentTimeMillis()
        // Records a failure with a 100-character message, no Retry-After and false for the last
        // flag, which this test treats as a network failure.
        store.eventOutbox.recordRetry(id, "x".repeat(100), now, null, false)
        val after = row(id)!!
        assertEquals(listOf(attempts as Int + 1, 1), after.take(2))
        assertTrue((after[2] as Long) in now..now + 2_000L)
        // The stored failure text is cut to 80 characters.
        assertEquals(80, (after[3] as String).length)
    }

    @Suppress("UNCHECKED_CAST")
    private fun EventOutbox.events(now: Long, farFuture: Boolean) = queryEvents(now, 100, farFuture) as List<EventRecord>

    @Test
    fun farFutureRowsGoOnlyWhenTheyOccurredByNow() {
        // Binds the store to a configuration without starting the SDK, so only these calls touch
        // the outbox.
        store.bindConfiguration("hostdemo", server.url())
        val outbox = store.eventOutbox
        val now = System.currentTimeMillis()
        val min = 60_000L
        outbox.enqueue(record("due", next = now - 1))
        // Ten minutes ahead is inside the 15-minute window, so this row is simply not yet due.
        outbox.enqueue(record("soon", next = now + 10 * min))
        // Scheduled more than 15 min ahead (a clock moved back) but occurred by now: due.
        outbox.enqueue(record("stale", next = now + 20 * min))
        // The year is replaced with 2999, so the row has not occurred by now and stays waiting.
        outbox.enqueue(record("future", next = now + 20 * min, occurredAt = Timestamps.now().replaceRange(0, 4, "2999")))
        // An unparseable occurrence time never counts as occurred, so this row is not admitted
        // early.
        outbox.enqueue(record("garbled", next = now + 20 * min, occurredAt = "not a time"))
        // The result keeps scheduled order: "due" is due by its time and "stale" by its occurrence
        // time.
        assertEquals(listOf("due", "stale"), outbox.events(now, true).map { it.eventId })
        assertEquals(listOf("due"), outbox.events(now, false).map { it.eventId })
        // nextAttemptAt(false) gives the earliest time among rows within the window; with only
        // far-future rows left, it is null, and true includes them.
        assertEquals(now - 1, outbox.nextAttemptAt(false))
        outbox.remove("due")
        outbox.remove("soon")
        assertNull(outbox.nextAttemptAt(false))
        assertEquals(now + 20 * min, outbox.nextAttemptAt(true))
    }

    @Test
    fun queuedAndCompletedTablesKeepAtMost5000Rows() {
        store.bindConfiguration("hostdemo", server.url())
        // A recursive CTE that yields the numbers 1 to 5000, used to fill each table to its cap in
        // one statement.
        val numbers = "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 5000) "
        // created_at_millis is set to i, so q1 is the oldest queued row.
        db.execSQL(numbers + "INSERT INTO delivery_outbox (event_id, owner_id, endpoint, installation_id, event_type, occurrence_key, " +
            "payload_json_enc, canonical_payload_enc, created_at_millis, attempt_count, next_attempt_at_millis, last_failure) " +
            "SELECT 'q' || i, 'installplus', 'event', 'inst', 't', 'q' || i, 'x', 'x', i, 0, 0, '' FROM n")
        db.execSQL(numbers + "INSERT INTO completed_events (event_id, owner_id, canonical_payload_enc, completed_at_millis) " +
            "SELECT 'c' || i, 'installplus', 'x', 1 FROM n")
        // The 5001st row evicts the oldest queued row, q1, and keeps the count at 5000.
        store.eventOutbox.enqueue(record("new"))
        assertEquals(5000, count("delivery_outbox"))
        assertFalse(store.database.hasPendingEvent("q1"))
        assertTrue(store.database.hasPendingEvent("q2") && store.database.hasPendingEvent("new"))

        // markComplete takes the row out of the outbox and adds it to completed_events, which
        // evicts one row there to stay at 5000.
        store.eventOutbox.markComplete("new", "{}")
        assertEquals(5000, count("completed_events"))
        // Equal completion times: the earliest insert goes first.
        assertFalse(store.database.hasCompletedEvent("c1"))
        assertTrue(store.database.hasCompletedEvent("c2") && !store.database.hasPendingEvent("new"))
        // Completing an id already completed evicts nothing.
        store.eventOutbox.markComplete("new", "{}")
        assertEquals(5000, count("completed_events"))
        assertTrue(store.database.hasCompletedEvent("c2"))
    }

    @Test
    fun rowsAreDroppedAfter5760HttpFailuresOrWhenUnreadable() {
        // Startup is off, so all three events stay queued until getInstallData.
        StartupFlags.enabled = false
        val sdk = start()
        val exhausted = track(sdk, "a").eventId!!
        val failing = track(sdk, "b").eventId!!
        val unreadable = track(sdk, "c").eventId!!
        // failing starts at 5758 and the other two at 5759, so one more 503 brings exhausted to
        // 5760 and drops it, while failing reaches 5759 and is kept.
        db.execSQL("UPDATE delivery_outbox SET http_failure_count = CASE event_id WHEN ? THEN 5758 ELSE 5759 END", arrayOf(failing))
        // Copies the canonical payload column into the payload column, which the SDK cannot read
        // as a payload, so the row is dropped without a send.
        db.execSQL("UPDATE delivery_outbox SET payload_json_enc = canonical_payload_enc WHERE event_id = ?", arrayOf(unreadable))
        // Two 503 answers, one for each of the two readable rows.
        server.failNext("/event", 503, null, null)
        server.failNext("/event", 503, null, null)
        assertNull(await { sdk.getInstallData() }.error)
        // failing reaching 5759 shows that the failed attempts have run.
        waitUntil { row(failing)?.get(1) == 5759 }
        for (id in listOf(exhausted, unreadable)) {
            assertFalse(store.database.hasPendingEvent(id) || store.database.hasCompletedEvent(id))
        }
        // The exhausted row was dropped after its failure instead of being delivered later.
        assertTrue(server.events().none { it["eventId"] == exhausted })
    }

    @Test
    fun foregroundSessionIsKeptEncryptedRecoveredAndReported() {
        // The checkpoint saves the session, then every 30 s again, and stops once there is none.
        val timers = Executors.newSingleThreadScheduledExecutor()
        // The four lambdas stand in for the scheduler, the session source, the saver and the
        // runner. The scheduler records each delay and keeps the block so the test can fire it,
        // and it returns a real future that never fires within the test.
        val delays = mutableListOf<Long>()
        var wake: (() -> Any?)? = null
        var current: PendingSession? = PendingSession("s", "t0", "t1", 5L, null, null)
        val saved = mutableListOf<PendingSession>()
        val checkpoint = PeriodicTask(
            { delay, block -> delays += delay as Long; @Suppress("UNCHECKED_CAST") run { wake = block as () -> Any? }; timers.schedule({}, 1, TimeUnit.HOURS) },
            { current },
            { saved += it as PendingSession },
            { @Suppress("UNCHECKED_CAST") (it as () -> Any?)() },
        )
        // flush saves the current session once and schedules the next save.
        checkpoint.flush()
        // Each wake runs the scheduled block: this one saves again and reschedules; after current
        // is cleared, the next wake saves nothing and schedules nothing, so there are two delays
        // and two saves.
        wake!!()
        current = null
        wake!!()
        assertEquals(listOf(30_000L, 30_000L), delays)
        assertEquals(2, saved.size)
        timers.shutdownNow()

        // Robolectric's process counts as foreground, so the start begins a session and saves it.
        val sdk = start()
        assertNull(await { sdk.getInstallData() }.error)
        waitUntil { store.requireIdentity().pendingSession != null }
        // Lets the session run at least 150 ms, so the saved duration can be checked below.
        Thread.sleep(150)
        val runtime = manager()
        sdk.close()
        // close hands the final save to the IO executor; waiting for it ensures the stored session
        // is the last one written.
        assertTrue(runtime.ioExecutor.awaitTermination(5, TimeUnit.SECONDS))
        val encrypted = store.requireIdentity().pendingSession!!
        // The stored column is ciphertext, so the plain JSON key does not appear in it.
        assertFalse(encrypted.contains("sessionId"))
        // Decrypts with the store's key alias and the context bytes for that column, the same pair
        // used to encrypt it.
        val json = store.keystore.decryptColumn(store.loadKeyAlias(), SdkStateStore.contextBytes("sdk_identity.pending_session"), encrypted)
        val pending = JsonCodec.parse(json) as Map<*, *>
        assertTrue((pending["durationMillis"] as Number).toLong() >= 150L)

        // A new start after reset reports the saved session from the previous run as a session
        // event.
        resetSdk()
        start()
        waitUntil { server.events().any { it["type"] == "session" } }
        val session = server.events().single { it["type"] == "session" }
        // The session id becomes the event's idempotency key, and its start time becomes the
        // startedAt param.
        assertEquals(pending["sessionId"], session["idempotencyKey"])
        assertEquals(pending["occurredAt"], (session["params"] as Map<*, *>)["startedAt"])
    }

    @Test
    fun activeHourIsReportedWhenASessionBeginsUnlessInitCountedIt() {
        // Robolectric's process counts as foreground: the session begins in the hour /init counts.
        val sdk = start()
        assertNull(await { sdk.getInstallData() }.error)
        waitUntil { store.requireIdentity().pendingSession != null }
        val installationId = store.requireIdentity().installationId!!
        val counted = server.activeHours().single()
        // Entries on the server have the form installationId/day/hour.
        val (day, hour) = counted.removePrefix("$installationId/").split("/")
        val events = queue()
        // Derives the event id as the queue does, from its base URL and the installation, kind and
        // hour key, so the test can look up the same row.
        val eventId = IdUtils.deriveUuid(events.baseUrl, "$installationId\nactive\n${EventQueue.activeKey(day, hour)}")
        // Since /init already counted the hour, the queue stores the active event as completed
        // without sending it.
        assertEquals(events.activeEvent(installationId, day), store.eventOutbox.completedPayload(eventId))
        assertEquals(0, count("delivery_outbox"))
        assertEquals(0, server.requestCount("/report/active"))

        // Without /init's mark the hour is uncounted: the next session reports it to /report/active.
        db.delete("completed_events", "event_id = ?", arrayOf(eventId))
        resetSdk()
        start()
        waitUntil { store.eventOutbox.completedPayload(eventId) != null }
        assertEquals(1, server.requestCount("/report/active"))
        // The server still holds just the one hour, so the report did not add a second.
        assertEquals(setOf(counted), server.activeHours())
    }

    /** A front for the server stand-in at its own host: while down it drops every connection. */
    private class Front(target: String) : AutoCloseable {
        private val host = URI(target).host
        private val targetPort = URI(target).port
        /**
         * Listens on a free port on the same host as the target, with a backlog of 50.
         */
        private val socket = ServerSocket(0, 50, InetAddress.getByName(host))
        /**
         * Copy-on-write because the setter iterates this list while the accept thread adds to it.
         */
        private val open = java.util.concurrent.CopyOnWriteArrayList<Socket>()
        val url = "http://$host:${socket.localPort}"
        /**
         * Volatile because the accept thread reads it while the test thread writes it.
         */
        @Volatile var up = false
            set(value) {
                field = value
                // Closing both ends of every relayed pair cuts connections already in use, not
                // only new ones.
                if (!value) open.forEach { it.close() }
            }

        init {
            thread(isDaemon = true) {
                while (true) {
                    val client = try { socket.accept() } catch (e: IOException) { break }
                    // While down, each connection is accepted and closed at once, so the client
                    // sees a dropped connection rather than a wait.
                    if (!up) { client.close(); continue }
                    // Each client gets its own upstream socket and two pipe threads, one for each
                    // direction.
                    val upstream = Socket(host, targetPort)
                    open += listOf(client, upstream)
                    thread(isDaemon = true) { pipe(client, upstream) }
                    thread(isDaemon = true) { pipe(upstream, client) }
                }
            }
        }

        private fun pipe(from: Socket, to: Socket) {
            // Copies bytes until end of stream or an error, which is how a closed socket ends the
            // copy.
            try { from.getInputStream().transferTo(to.getOutputStream()) } catch (ignored: IOException) {}
            // Closing both sockets ends the pipe running the other way as well.
            try { from.close(); to.close() } catch (ignored: IOException) {}
        }

        override fun close() {
            // Closing the listening socket makes accept throw, which ends the accept loop.
            up = false
            socket.close()
        }
    }
}
