/*
 * Maps the SDK's SQLite tables to small value objects: the singleton identity, attempt, evidence
 * and launch-source rows, the delivery_outbox queue, completed_events and wake_seen marks. Every
 * method fetches helper.writableDatabase itself, so several calls can be combined inside
 * transaction on the same connection. Writers come in two kinds. saveIdentity and saveAttempt
 * update first and insert only when no row matched; the others use CONFLICT_REPLACE. Every cursor
 * is closed through use or firstString, on success and on exceptions alike.
 */
package app.core

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

/**
 * Row access to the local state database opened by [helper]. The singleton rows of sdk_identity,
 * attribution_attempt, evidence_state and evidence_launch_source use the id "installplus". All
 * values go into the SQL as parameters.
 *
 * The boolean that [eligibleEventRows] and [nextAttemptAt] take has one meaning for both calls:
 * `includeFarFuture`. When true, outbox rows scheduled more than 15 minutes ahead (a schedule left
 * by a clock that moved back) are considered too; when false, only rows due within that window
 * count. The event queue passes the same value to both calls.
 */
internal class SdkDatabase(@JvmField val helper: StateDbHelper) {

    /** Runs [block] in a transaction, committed only when it returns. Transactions nest. */
    fun <T> transaction(block: () -> T): T {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // If block throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // work back before the exception propagates. Inside an outer transaction, a failed
            // inner one makes the whole outer transaction roll back.
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /** The single number a `SELECT COUNT(*) …` query returns. */
    fun countRows(sql: String): Long = DatabaseUtils.longForQuery(helper.writableDatabase, sql, null)

    /**
     * Columns are read by position, so the SELECT list and the indices below must change together.
     * id and key_alias use getString, and the nullable text columns use stringOrNull so a NULL
     * stays null.
     */
    fun loadIdentity(): SdkIdentity? =
        helper.writableDatabase.rawQuery(
            "SELECT id, schema_version, installation_id, attribution_attempt_id, key_alias, app_key, server_url, " +
                "created_at_millis, updated_at_millis, key_probe_enc, pending_session_enc FROM sdk_identity WHERE id = ?",
            arrayOf(ROW_ID),
        ).use { c ->
            if (!c.moveToFirst()) {
                // A missing row gives null rather than a default identity, so callers must handle
                // a first run.
                null
            } else {
                SdkIdentity(
                    id = c.getString(0),
                    schemaVersion = c.getInt(1),
                    installationId = c.stringOrNull(2),
                    attributionAttemptId = c.stringOrNull(3),
                    keyAlias = c.getString(4),
                    appKey = c.stringOrNull(5),
                    serverUrl = c.stringOrNull(6),
                    createdAt = c.getLong(7),
                    updatedAt = c.getLong(8),
                    keyProbe = c.stringOrNull(9),
                    pendingSession = c.stringOrNull(10),
                )
            }
        }

    /**
     * Updates the identity row in place and inserts it only when it does not exist yet. A REPLACE
     * would delete the parent row first, and ON DELETE CASCADE would empty the child tables.
     */
    fun saveIdentity(identity: SdkIdentity) {
        // Every property is written, including nulls, so a null property clears its column instead
        // of keeping the stored value.
        val values = ContentValues().apply {
            put("id", identity.id)
            put("schema_version", identity.schemaVersion)
            put("installation_id", identity.installationId)
            put("attribution_attempt_id", identity.attributionAttemptId)
            put("key_alias", identity.keyAlias)
            put("app_key", identity.appKey)
            put("server_url", identity.serverUrl)
            put("created_at_millis", identity.createdAt)
            put("updated_at_millis", identity.updatedAt)
            put("key_probe_enc", identity.keyProbe)
            put("pending_session_enc", identity.pendingSession)
        }
        val db = helper.writableDatabase
        // update returns the number of rows changed, and 0 means the row is missing. insertOrThrow
        // then throws on a constraint failure instead of returning -1.
        if (db.update("sdk_identity", values, "id = ?", arrayOf(identity.id)) == 0) {
            db.insertOrThrow("sdk_identity", null, values)
        }
    }

    /**
     * Uses the same positional read as loadIdentity; the two JSON columns may be null and come
     * back as null.
     */
    fun loadAttempt(): AttributionAttempt? =
        helper.writableDatabase.rawQuery(
            "SELECT id, schema_version, snapshot_json_enc, terminal_json_enc, created_at_millis, updated_at_millis " +
                "FROM attribution_attempt WHERE id = ?",
            arrayOf(ROW_ID),
        ).use { c ->
            if (!c.moveToFirst()) {
                null
            } else {
                AttributionAttempt(
                    id = c.getString(0),
                    schemaVersion = c.getInt(1),
                    snapshotJson = c.stringOrNull(2),
                    terminalJson = c.stringOrNull(3),
                    createdAt = c.getLong(4),
                    updatedAt = c.getLong(5),
                )
            }
        }

    /** Updates the attempt row, or inserts it; the identity row it refers to must exist. */
    fun saveAttempt(attempt: AttributionAttempt) {
        val values = ContentValues().apply {
            put("id", attempt.id)
            put("schema_version", attempt.schemaVersion)
            put("snapshot_json_enc", attempt.snapshotJson)
            put("terminal_json_enc", attempt.terminalJson)
            put("created_at_millis", attempt.createdAt)
            put("updated_at_millis", attempt.updatedAt)
        }
        val db = helper.writableDatabase
        // Uses the same update-then-insert step as saveIdentity, so an existing attempt row is
        // changed in place and never deleted first.
        if (db.update("attribution_attempt", values, "id = ?", arrayOf(attempt.id)) == 0) {
            db.insertOrThrow("attribution_attempt", null, values)
        }
    }

    /**
     * Up to [limit] outbox rows due at [nowMillis], oldest schedule first. With [includeFarFuture]
     * the rows scheduled more than 15 minutes ahead are returned as well; EventOutbox decides
     * which of those may go.
     */
    fun eligibleEventRows(nowMillis: Long, limit: Int, includeFarFuture: Boolean): List<OutboxRow> {
        val selection: String
        val args: Array<String>
        // Example: nowMillis 1_000_000 gives the upper bound 1_900_000. A row at 1_200_000 is
        // skipped in both modes because it is not yet due. A row at 2_000_000 is returned only
        // when includeFarFuture is true.
        if (includeFarFuture) {
            selection = "next_attempt_at_millis <= ? OR next_attempt_at_millis > ?"
            args = arrayOf(nowMillis.toString(), nowMillis.addClamped(FAR_FUTURE_MILLIS).toString())
        } else {
            selection = "next_attempt_at_millis <= ?"
            args = arrayOf(nowMillis.toString())
        }
        // Rows are ordered by schedule and then by creation time, so rows with equal schedules
        // come back oldest first within the limit.
        val rows = ArrayList<OutboxRow>()
        helper.writableDatabase.query(
            "delivery_outbox",
            OUTBOX_COLUMNS,
            selection,
            args,
            null,
            null,
            "next_attempt_at_millis ASC, created_at_millis ASC",
            limit.toString(),
        ).use { c ->
            while (c.moveToNext()) {
                // Columns are looked up by name, so every column read here must stay in
                // OUTBOX_COLUMNS; getColumnIndexOrThrow throws if one is dropped.
                rows.add(
                    OutboxRow(
                        c.getString(c.getColumnIndexOrThrow("event_id")),
                        c.getInt(c.getColumnIndexOrThrow("attempt_count")),
                        c.getInt(c.getColumnIndexOrThrow("http_failure_count")),
                        c.getLong(c.getColumnIndexOrThrow("next_attempt_at_millis")),
                        c.getString(c.getColumnIndexOrThrow("last_failure")),
                    ),
                )
            }
        }
        return rows
    }

    /**
     * A delivery_outbox row with this id means the event is still queued; LIMIT 1 stops at the
     * first match.
     */
    fun hasPendingEvent(eventId: String): Boolean =
        exists("SELECT 1 FROM delivery_outbox WHERE event_id = ? LIMIT 1", eventId)

    /**
     * Runs the same existence check against completed_events, so the two tables are asked
     * separately.
     */
    fun hasCompletedEvent(eventId: String): Boolean =
        exists("SELECT 1 FROM completed_events WHERE event_id = ? LIMIT 1", eventId)

    /** Completing an id that is already completed replaces its row. */
    fun insertCompletedEvent(eventId: String, canonicalPayloadEnc: String, completedAtMillis: Long) {
        val values = ContentValues().apply {
            put("event_id", eventId)
            put("owner_id", ROW_ID)
            put("canonical_payload_enc", canonicalPayloadEnc)
            put("completed_at_millis", completedAtMillis)
        }
        // owner_id ties the row to the singleton ROW_ID. CONFLICT_REPLACE deletes a conflicting
        // row and inserts this one, so the latest payload and completion time are kept.
        helper.writableDatabase.insertWithOnConflict("completed_events", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The earliest next_attempt_at_millis of the queued rows, or null when none counts. Without
     * [includeFarFuture], rows scheduled more than 15 minutes from now are left out.
     */
    fun nextAttemptAt(includeFarFuture: Boolean): Long? {
        val cursor = if (includeFarFuture) {
            helper.writableDatabase.rawQuery("SELECT MIN(next_attempt_at_millis) FROM delivery_outbox", null)
        } else {
            // This bound uses System.currentTimeMillis(), not a caller's clock. With a current
            // time of 1_000_000, rows up to 1_900_000 count, and a lone row at 2_000_000 gives
            // null.
            helper.writableDatabase.rawQuery(
                "SELECT MIN(next_attempt_at_millis) FROM delivery_outbox WHERE next_attempt_at_millis <= ?",
                arrayOf(System.currentTimeMillis().addClamped(FAR_FUTURE_MILLIS).toString()),
            )
        }
        // MIN over no matching rows still returns one row holding NULL, and the isNull check turns
        // it into null.
        return cursor.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
    }

    /**
     * Columns map positionally onto EvidenceState: installation_id to caller, sdk_version to
     * tokenHash, finished to completed, failures to failureCount, in_flight to flags and
     * skip_native to lastS2sHash. write uses the same pairs.
     */
    fun read(): EvidenceState? =
        helper.writableDatabase.rawQuery(
            "SELECT installation_id, sdk_version, finished, failures, next_attempt_at_millis, in_flight, skip_native " +
                "FROM evidence_state WHERE id = ?",
            arrayOf(ROW_ID),
        ).use { c ->
            if (!c.moveToFirst()) {
                null
            } else {
                EvidenceState(
                    caller = c.stringOrNull(0),
                    tokenHash = c.getString(1),
                    completed = c.getInt(2) != 0,
                    failureCount = c.getInt(3),
                    nextAttemptAtMs = c.getLong(4),
                    flags = c.getInt(5),
                    lastS2sHash = c.getInt(6),
                )
            }
        }

    fun write(state: EvidenceState) {
        val values = ContentValues().apply {
            put("id", ROW_ID)
            // requireNotNull throws IllegalArgumentException for a null caller before anything is
            // written. The row always uses ROW_ID, and the replace then overwrites the whole
            // previous state.
            put("installation_id", requireNotNull(state.caller) { "evidence_state requires an installation id" })
            put("sdk_version", state.tokenHash)
            // completed is stored as 1 or 0, which read turns back into a boolean.
            put("finished", if (state.completed) 1 else 0)
            put("failures", state.failureCount)
            put("next_attempt_at_millis", state.nextAttemptAtMs)
            put("in_flight", state.flags)
            put("skip_native", state.lastS2sHash)
        }
        helper.writableDatabase.insertWithOnConflict("evidence_state", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** True when [clickId] was marked at or after [notBeforeMillis]. */
    fun isWakeSeen(clickId: String, notBeforeMillis: Long): Boolean =
        exists("SELECT 1 FROM wake_seen WHERE click_id = ? AND seen_at_millis >= ? LIMIT 1", clickId, notBeforeMillis.toString())

    /** Drops marks older than [pruneBeforeMillis], then marks [clickId] as seen at [nowMillis]. */
    fun markWakeSeen(clickId: String, nowMillis: Long, pruneBeforeMillis: Long) {
        val db = helper.writableDatabase
        // Pruning runs before the insert, so the mark written next survives even when
        // pruneBeforeMillis is later than nowMillis. Example: pruning before 500 deletes a mark at
        // 400 and keeps one at 600.
        db.delete("wake_seen", "seen_at_millis < ?", arrayOf(pruneBeforeMillis.toString()))
        val values = ContentValues().apply {
            put("click_id", clickId)
            put("seen_at_millis", nowMillis)
        }
        // With CONFLICT_REPLACE, a row that collides on a unique key is replaced by this one
        // instead of failing the insert.
        db.insertWithOnConflict("wake_seen", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The row is written under the singleton ROW_ID, but loadLaunchSource looks it up by
     * installation_id. A stored row belonging to another installation therefore reads back as
     * null.
     */
    fun saveLaunchSource(installationId: String, source: String) {
        val values = ContentValues().apply {
            put("id", ROW_ID)
            put("installation_id", installationId)
            put("source", source)
        }
        helper.writableDatabase.insertWithOnConflict("evidence_launch_source", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The launch source stored for [installationId], or null when none was stored. */
    fun loadLaunchSource(installationId: String): String? =
        firstString(
            helper.writableDatabase.rawQuery(
                "SELECT source FROM evidence_launch_source WHERE installation_id = ?",
                arrayOf(installationId),
            ),
        )

    /**
     * moveToFirst is true only when the query produced at least one row, and use closes the cursor
     * either way.
     */
    private fun exists(sql: String, vararg args: String): Boolean =
        helper.writableDatabase.rawQuery(sql, args).use { it.moveToFirst() }

    /**
     * Checks isNull first so a NULL cell becomes Kotlin null instead of relying on what getString
     * returns for it.
     */
    private fun Cursor.stringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)

    companion object {
        // The fixed key of every singleton row, also written as owner_id of completed events.
        private const val ROW_ID = "installplus"

        // Matches the far-future rule in EventOutbox.queryEvents.
        private const val FAR_FUTURE_MILLIS = 15 * 60 * 1000L

        /** The outbox columns an OutboxRow is built from. */
        @JvmField
        val OUTBOX_COLUMNS: Array<String> =
            arrayOf("event_id", "attempt_count", "http_failure_count", "next_attempt_at_millis", "last_failure")

        /** The first column of the first row, or null; the cursor is always closed. */
        @JvmStatic
        fun firstString(cursor: Cursor): String? =
            cursor.use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
    }
}
