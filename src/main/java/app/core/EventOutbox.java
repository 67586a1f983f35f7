/*
 * Keeps events in a SQLite outbox table until delivery, then moves each delivered one into a
 * completed table, with payloads stored encrypted per column. enqueue, putEvent, recordRetry and
 * markComplete run their work inside storage.database.transaction through the static helpers
 * below. Every overriding method rethrows StorageException, IllegalInstallStateException and
 * DuplicateEventException unchanged and wraps any other exception with a message naming the
 * operation. Reads decode rows through rowToEvent, which merges the decrypted JSON payload with
 * the row's retry columns. Writes go through insertEventRow, which does not insert an event id
 * that is already queued or completed, and both tables are capped at 5000 rows by evicting the
 * oldest first.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class EventOutbox implements EventStore {
    /**
     * Shared state store whose database, keystore and key alias back every read and write here; it
     * is the only state the class holds.
     */
    public final SdkStateStore storage;

    public EventOutbox(SdkStateStore storage) {
        this.storage = storage;
    }

    /**
     * Transaction body for enqueue; all insert, duplicate and eviction rules live in
     * insertEventRow. It returns Unit so it can be the result of the lambda passed to
     * storage.database.transaction.
     */
    public static final Unit enqueueInTransaction(EventOutbox outbox, EventRecord event) {
        outbox.insertEventRow(event);
        return Unit.INSTANCE;
    }

    /**
     * Transaction body for putEvent: it deletes the outbox row for key, then inserts event under
     * event.eventId. When key equals that id, the queued row is already gone, so insertEventRow
     * writes the new record instead of comparing payloads. If the id is already in
     * completed_events, insertEventRow only compares payloads and returns, so the outbox row stays
     * deleted and nothing replaces it.
     */
    public static final Unit replaceInTransaction(SdkStateStore storage, String key, EventOutbox outbox,
            EventRecord event) {
        SdkDatabase database = storage.database;
        // key.getClass() throws NullPointerException for a null key before any table is touched;
        // the same idiom guards the other methods.
        key.getClass();
        SQLiteDatabase writableDatabase = database.helper.getWritableDatabase();
        writableDatabase.delete("delivery_outbox", "event_id = ?", new String[]{key});
        outbox.insertEventRow(event);
        return Unit.INSTANCE;
    }

    /**
     * Transaction body for recordRetry. It reads the current retry columns for key, and if no
     * outbox row exists for key it returns without writing anything.
     */
    public static final Unit recordRetryInTransaction(SdkStateStore storage, String key, Long retryAfterMillis,
            boolean httpFailure, long nowMillis, String failure) {
        SdkDatabase database = storage.database;
        key.getClass();
        SQLiteDatabase writableDatabase = database.helper.getWritableDatabase();
        OutboxRow row;
        try (Cursor cursor = writableDatabase.query("delivery_outbox", SdkDatabase.OUTBOX_COLUMNS, "event_id = ?",
                new String[]{key}, null, null, null)) {
            if (cursor.moveToFirst()) {
                row = new OutboxRow(
                        Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("event_id"))),
                        cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("http_failure_count")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("next_attempt_at_millis")),
                        Objects.requireNonNull(cursor.getString(cursor.getColumnIndexOrThrow("last_failure"))));
            } else {
                row = null;
            }
        }
        if (row == null) {
            return Unit.INSTANCE;
        }
        // Counts this attempt: a row at attempt_count 2 becomes 3, and that new count is what
        // computeBackoff receives together with the caller's optional retryAfterMillis.
        int attemptCount = row.attemptCount + 1;
        long delay = RetryUtils.computeBackoff(key, attemptCount, retryAfterMillis, false);
        // http_failure_count grows only when the caller flags an HTTP failure; other failures
        // raise attempt_count alone.
        int httpFailureCount = row.httpFailureCount + (httpFailure ? 1 : 0);
        // The next due time is nowMillis plus the computed delay, combined through addClamped
        // rather than plain addition.
        long nextAttemptAt = HttpUtils.INSTANCE.addClamped(nowMillis, delay);
        // Failure text is cut to its first 80 characters, the same limit insertEventRow applies,
        // so a 200-character message keeps only its first 80.
        String lastFailure = StringsKt.take(failure, 80);
        lastFailure.getClass();
        ContentValues values = new ContentValues();
        values.put("attempt_count", Integer.valueOf(attemptCount));
        values.put("http_failure_count", Integer.valueOf(httpFailureCount));
        values.put("next_attempt_at_millis", Long.valueOf(nextAttemptAt));
        values.put("last_failure", lastFailure);
        SQLiteDatabase updateDatabase = storage.database.helper.getWritableDatabase();
        // Only the four retry columns change here; the encrypted JSON payload keeps its original
        // attemptCount and nextAttemptAtMillis, which is why rowToEvent takes these values from
        // the row.
        updateDatabase.update("delivery_outbox", values, "event_id = ?", new String[]{key});
        return Unit.INSTANCE;
    }

    /**
     * Transaction body for markComplete: removes the event from the outbox and records its
     * canonical payload in completed_events, encrypted under a context built from
     * PayloadKeys.completedCanonicalKey(key), the same derivation completedPayload and
     * insertEventRow use to decrypt it.
     */
    public static final Unit markCompleteInTransaction(SdkStateStore storage, String key, String canonicalPayload) {
        SdkDatabase database = storage.database;
        key.getClass();
        SQLiteDatabase writableDatabase = database.helper.getWritableDatabase();
        writableDatabase.delete("delivery_outbox", "event_id = ?", new String[]{key});
        SQLiteDatabase queryDatabase = storage.database.helper.getWritableDatabase();
        Cursor cursor = queryDatabase.query("completed_events", new String[]{"canonical_payload_enc"},
                "event_id = ?", new String[]{key}, null, null, null);
        // Eviction is checked only when key has no completed row yet; when it already has one,
        // insertCompletedEvent is called without evicting anything.
        if (SdkDatabase.firstString(cursor) == null) {
            // Keeps at most 5000 completed events, evicting the oldest first.
            while ((int) storage.database.countRows("SELECT COUNT(*) FROM completed_events") >= 5000) {
                SQLiteDatabase evictDatabase = storage.database.helper.getWritableDatabase();
                // Oldest means the smallest completed_at_millis, with rowid breaking ties between
                // rows completed in the same millisecond. At 5000 rows one is removed and the
                // count is checked again, so the loop ends at 4999, leaving room for the insert
                // below.
                Cursor oldestCursor = evictDatabase.rawQuery("SELECT event_id FROM completed_events ORDER BY completed_at_millis ASC, rowid ASC LIMIT 1",
                        null);
                String oldestId = SdkDatabase.firstString(oldestCursor);
                // A null id means the query returned no row, so the loop stops instead of
                // repeating on a count it cannot lower.
                if (oldestId == null) {
                    break;
                }
                SQLiteDatabase deleteDatabase = storage.database.helper.getWritableDatabase();
                deleteDatabase.delete("completed_events", "event_id = ?", new String[]{oldestId});
            }
        }
        SdkDatabase completedDatabase = storage.database;
        String completedKey = PayloadKeys.completedCanonicalKey(key);
        completedDatabase.insertCompletedEvent(key, storage.keystore.encryptColumn(storage.loadKeyAlias(),
                SdkStateStore.contextBytes(completedKey), canonicalPayload), System.currentTimeMillis());
        return Unit.INSTANCE;
    }

    /**
     * Callback handed to RetryUtils.failIfExhausted by queryEvents; it writes message as an
     * Android warning log entry.
     */
    public static final Unit logWarning(String message) {
        message.getClass();
        Log.w("InstallPlusSdk", message);
        return Unit.INSTANCE;
    }

    /**
     * Returns the decrypted canonical payload stored when key was completed, or null when key has
     * no completed row; queued events are not consulted.
     */
    @Override
    public final String completedPayload(String key) {
        key.getClass();
        try {
            SdkStateStore storage = this.storage;
            String completedKey = PayloadKeys.completedCanonicalKey(key);
            SQLiteDatabase writableDatabase = this.storage.database.helper.getWritableDatabase();
            Cursor cursor = writableDatabase.query("completed_events", new String[]{"canonical_payload_enc"},
                    "event_id = ?", new String[]{key}, null, null, null);
            String stored = SdkDatabase.firstString(cursor);
            if (stored != null) {
                return storage.keystore.decryptColumn(storage.loadKeyAlias(), SdkStateStore.contextBytes(completedKey), stored);
            }
            return null;
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception e4) {
            throw StorageErrors.wrapStorageError("android storage unavailable while reading completed event", e4);
        }
    }

    /**
     * Returns up to min(i, 100) outbox events due at time j; for example, i = 250 asks
     * eligibleEventRows for 100 rows, and z is passed through unchanged. Rows are decoded first
     * and then filtered by their due time.
     */
    @Override
    public final List queryEvents(long j, int i, boolean z) {
        SdkStateStore storage = this.storage;
        try {
            List<OutboxRow> eligibleEventRows = storage.database.eligibleEventRows(j, RangesKt.coerceAtMost(i, 100), z);
            int size = eligibleEventRows.size();
            ArrayList arrayList2 = new ArrayList();
            for (int i2 = 0; i2 < size; i2++) {
                OutboxRow t = eligibleEventRows.get(i2);
                EventRecord record;
                try {
                    // A row whose decoding throws StorageException is dropped from this batch
                    // rather than failing it, and its id, HTTP failure count, message and j go to
                    // failIfExhausted. Other exceptions from rowToEvent are not caught here and
                    // end the whole query through the outer wrapping.
                    record = rowToEvent(t);
                } catch (StorageException e) {
                    String str = t.eventId;
                    int i3 = t.httpFailureCount;
                    String message = e.getMessage();
                    // A null or empty exception message is replaced by a fixed non-empty label, so
                    // failIfExhausted always receives some failure text.
                    if (message == null) {
                        message = "";
                    }
                    if (message.length() == 0) {
                        message = "StorageInstallPlusException";
                    }
                    RetryUtils.failIfExhausted(str, i3, message, j, this, warning -> logWarning((String) warning));
                    record = null;
                }
                if (record != null) {
                    arrayList2.add(record);
                }
            }
            ArrayList eligible = new ArrayList();
            int size2 = arrayList2.size();
            for (int i4 = 0; i4 < size2; i4++) {
                EventRecord next = (EventRecord) arrayList2.get(i4);
                long nextAttemptAt = next.nextAttemptAtMillis;
                // A next attempt at or before j is due at once. With j = 1,000,000, a next attempt
                // at 1,600,000 is 600,000 ms ahead, within the 900,000 ms window, so the event
                // waits. One at 2,000,000 is 1,000,000 ms ahead, so it is returned if occurredAt
                // parses to at most 1,300,000.
                if (nextAttemptAt > j) {
                    // Not yet due unless it is scheduled implausibly far ahead and occurred no later than shortly after now.
                    if (nextAttemptAt - j <= 15 * 60 * 1000L) {
                        continue;
                    }
                    // An occurredAt that Timestamps.parseMillis cannot read yields null, which
                    // keeps such a far-future event out of this batch.
                    Long occurredAtMillis = Timestamps.parseMillis(next.occurredAt);
                    if (occurredAtMillis == null || occurredAtMillis > j + 5 * 60 * 1000L) {
                        continue;
                    }
                }
                eligible.add(next);
            }
            return eligible;
        } catch (StorageException e2) {
            throw e2;
        } catch (IllegalInstallStateException e3) {
            throw e3;
        } catch (DuplicateEventException e4) {
            throw e4;
        } catch (Exception e5) {
            throw StorageErrors.wrapStorageError("android storage unavailable while reading eligible events", e5);
        }
    }

    /**
     * Records a failed delivery attempt for key with failure text str at time j, optional delay l
     * and HTTP-failure flag z, inside one storage transaction.
     */
    @Override
    public final void recordRetry(String key, String str, long j, Long l, boolean z) {
        key.getClass();
        SdkStateStore storage = this.storage;
        try {
            storage.database.transaction(() -> recordRetryInTransaction(storage, key, l, z, j, str));
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception e4) {
            throw StorageErrors.wrapStorageError("android storage unavailable while recording event retry", e4);
        }
    }

    /**
     * Replaces the queued event stored under key with event; replaceInTransaction describes the
     * case where the event id is already completed.
     */
    @Override
    public final void putEvent(String key, EventRecord event) {
        key.getClass();
        SdkStateStore storage = this.storage;
        try {
            storage.database.transaction(() -> replaceInTransaction(storage, key, this, event));
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception e4) {
            throw StorageErrors.wrapStorageError("android storage unavailable while replacing event", e4);
        }
    }

    /**
     * True when key is either still queued or already completed, so a delivered event still counts
     * as known.
     */
    @Override
    public final boolean contains(String key) {
        key.getClass();
        try {
            return this.storage.database.hasPendingEvent(key) || this.storage.database.hasCompletedEvent(key);
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception e4) {
            throw StorageErrors.wrapStorageError("android storage unavailable while checking event existence", e4);
        }
    }

    /**
     * Adds event to the outbox unless its id is already queued or completed, in which case only
     * the canonical payloads are compared.
     */
    @Override
    public final void enqueue(EventRecord event) {
        try {
            this.storage.database.transaction(() -> enqueueInTransaction(this, event));
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception e4) {
            throw StorageErrors.wrapStorageError("android storage unavailable while enqueueing event", e4);
        }
    }

    /**
     * Moves key from the outbox to the completed table with canonical payload str; both arguments
     * must be non-null.
     */
    @Override
    public final void markComplete(String key, String str) {
        key.getClass();
        str.getClass();
        SdkStateStore storage = this.storage;
        try {
            storage.database.transaction(() -> markCompleteInTransaction(storage, key, str));
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception e4) {
            throw StorageErrors.wrapStorageError("android storage unavailable while marking event complete", e4);
        }
    }

    /**
     * Delegates the schedule lookup, with z passed through, to SdkDatabase.nextAttemptAt and wraps
     * its failures.
     */
    @Override
    public final Long nextAttemptAt(boolean z) {
        try {
            return this.storage.database.nextAttemptAt(z);
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception e4) {
            throw StorageErrors.wrapStorageError("android storage unavailable while reading event schedule", e4);
        }
    }

    /**
     * Rebuilds an EventRecord from an outbox row in three stages: it reads both encrypted columns,
     * decrypts and parses the JSON payload for the event fields, then overlays the decrypted
     * canonical payload and the row's retry columns. A failure to read, decrypt or parse
     * propagates to the caller.
     */
    public final EventRecord rowToEvent(OutboxRow row) {
        String readColumn = readColumn(row.eventId, "payload_json_enc");
        String readColumn2 = readColumn(row.eventId, "canonical_payload_enc");
        SdkStateStore storage = this.storage;
        String payloadKey = PayloadKeys.outboxPayloadKey(row.eventId);
        // The decryption context comes from outboxPayloadKey(row.eventId) and must stay matched
        // with the one insertEventRow uses to encrypt this column.
        Serializable parsed = JsonCodec.parse(storage.keystore.decryptColumn(storage.loadKeyAlias(),
                SdkStateStore.contextBytes(payloadKey), readColumn));
        Map decodeObject = parsed instanceof Map ? (Map) parsed : null;
        if (decodeObject == null) {
            throw new StorageException("event payload JSON must be an object", null, 6);
        }
        // The four core fields are checked with SnapshotParser.requireString first; the null
        // checks below act only as fallbacks for whatever that check lets through.
        SnapshotParser.requireString(decodeObject, "eventId", false);
        SnapshotParser.requireString(decodeObject, "type", false);
        SnapshotParser.requireString(decodeObject, "occurrenceKey", false);
        SnapshotParser.requireString(decodeObject, "occurredAt", false);
        Object eventIdValue = decodeObject.get("eventId");
        String eventId = eventIdValue != null ? eventIdValue.toString() : null;
        if (eventId == null) {
            eventId = "";
        }
        Object typeValue = decodeObject.get("type");
        String type = typeValue != null ? typeValue.toString() : null;
        if (type == null) {
            type = "";
        }
        Object occurrenceKeyValue = decodeObject.get("occurrenceKey");
        String occurrenceKey = occurrenceKeyValue != null ? occurrenceKeyValue.toString() : null;
        if (occurrenceKey == null) {
            occurrenceKey = "";
        }
        Object occurredAtValue = decodeObject.get("occurredAt");
        String occurredAt = occurredAtValue != null ? occurredAtValue.toString() : null;
        // A missing or empty occurredAt is replaced with Timestamps.now(), so every decoded record
        // carries some time.
        if (occurredAt == null || occurredAt.length() <= 0) {
            occurredAt = Timestamps.now();
        }
        Map params = ValueUtils.toStringMap(decodeObject.get("params"));
        Object installationIdValue = decodeObject.get("installationId");
        String installationId = installationIdValue != null ? installationIdValue.toString() : null;
        if (installationId == null) {
            installationId = "";
        }
        Object endpointValue = decodeObject.get("endpoint");
        String endpoint = endpointValue != null ? endpointValue.toString() : null;
        if (endpoint == null) {
            endpoint = "event";
        }
        Object idempotencyKeyValue = decodeObject.get("idempotencyKey");
        String idempotencyKey = idempotencyKeyValue != null ? idempotencyKeyValue.toString() : null;
        // An empty idempotencyKey is normalised to null, so later code sees one absent state
        // instead of two.
        if (idempotencyKey != null && idempotencyKey.length() <= 0) {
            idempotencyKey = null;
        }
        Object canonicalPayloadValue = decodeObject.get("canonicalPayload");
        String canonicalPayload = canonicalPayloadValue != null ? canonicalPayloadValue.toString() : null;
        if (canonicalPayload == null) {
            canonicalPayload = "";
        }
        // Absent or non-numeric counters and times default to 0, and absent clock flags default to
        // true, so payloads lacking these keys still decode.
        Object attemptCountValue = decodeObject.get("attemptCount");
        int attemptCount = attemptCountValue instanceof Number ? ((Number) attemptCountValue).intValue() : 0;
        Object nextAttemptValue = decodeObject.get("nextAttemptAtMillis");
        long nextAttemptAtMillis = nextAttemptValue instanceof Number ? ((Number) nextAttemptValue).longValue() : 0L;
        Object lastFailureValue = decodeObject.get("lastFailure");
        String lastFailure = lastFailureValue != null ? lastFailureValue.toString() : null;
        if (lastFailure == null) {
            lastFailure = "";
        }
        Object clockOffsetValue = decodeObject.get("clockOffsetMillis");
        long clockOffsetMillis = clockOffsetValue instanceof Number ? ((Number) clockOffsetValue).longValue() : 0L;
        Object clockLearnedValue = decodeObject.get("clockLearned");
        boolean clockLearned = clockLearnedValue instanceof Boolean ? (Boolean) clockLearnedValue : true;
        Object endedClockLearnedValue = decodeObject.get("endedClockLearned");
        boolean endedClockLearned = endedClockLearnedValue instanceof Boolean ? (Boolean) endedClockLearnedValue : true;
        // httpFailureCount starts at 0 because the JSON never holds it; the copy below supplies
        // the stored value.
        EventRecord event = new EventRecord(eventId, type, occurrenceKey, occurredAt, params, installationId, endpoint,
                idempotencyKey, canonicalPayload, attemptCount, 0, nextAttemptAtMillis, lastFailure, clockOffsetMillis,
                clockLearned, endedClockLearned);
        SdkStateStore canonicalStorage = this.storage;
        String canonicalKey = PayloadKeys.outboxCanonicalKey(row.eventId);
        // Database columns win over the JSON for canonicalPayload and the four retry fields,
        // because recordRetryInTransaction updates only those columns. For example, JSON
        // attemptCount 0 with column attempt_count 3 yields a record with attemptCount 3.
        return event.copy(event.eventId, event.type, event.occurrenceKey, event.occurredAt, event.params,
                event.installationId, event.endpoint, event.idempotencyKey,
                canonicalStorage.keystore.decryptColumn(canonicalStorage.loadKeyAlias(),
                        SdkStateStore.contextBytes(canonicalKey), readColumn2),
                row.attemptCount, row.httpFailureCount, row.nextAttemptAtMillis,
                row.lastFailure, event.clockOffsetMillis, event.clockLearned, event.endedClockLearned);
    }

    /**
     * Returns one column of the outbox row for event id str. A read failure becomes a storage
     * error naming the column. A vanished row is passed to ErrorHelper.fail, and null is returned
     * only if that call returns.
     */
    public final String readColumn(String str, String str2) {
        String queryColumn;
        try {
            SQLiteDatabase writableDatabase = this.storage.database.helper.getWritableDatabase();
            Cursor cursor = writableDatabase.query("delivery_outbox", new String[]{str2}, "event_id = ?",
                    new String[]{str}, null, null, null);
            queryColumn = SdkDatabase.firstString(cursor);
        } catch (Exception e) {
            throw StorageErrors.wrapStorageError("event row column " + str2 + " is unreadable", e);
        }
        if (queryColumn != null) {
            return queryColumn;
        }
        ErrorHelper.fail("event row disappeared while reading ", str2);
        return null;
    }

    /**
     * Inserts event as a new outbox row unless its id is already completed or queued. In either of
     * those cases the stored canonical payload is decrypted and passed with the new one to
     * RetryUtils.requireSameValue, and the method returns without writing.
     */
    public final void insertEventRow(EventRecord event) {
        String eventId = event.eventId;
        SdkStateStore completedStorage = this.storage;
        String completedKey = PayloadKeys.completedCanonicalKey(eventId);
        SQLiteDatabase completedDatabase = this.storage.database.helper.getWritableDatabase();
        Cursor completedCursor = completedDatabase.query("completed_events", new String[]{"canonical_payload_enc"},
                "event_id = ?", new String[]{eventId}, null, null, null);
        String completedStored = SdkDatabase.firstString(completedCursor);
        String completedPayload;
        if (completedStored != null) {
            completedPayload = completedStorage.keystore.decryptColumn(completedStorage.loadKeyAlias(),
                    SdkStateStore.contextBytes(completedKey), completedStored);
        } else {
            completedPayload = null;
        }
        if (completedPayload != null) {
            RetryUtils.requireSameValue(completedPayload, event.canonicalPayload);
            return;
        }
        SQLiteDatabase outboxDatabase = this.storage.database.helper.getWritableDatabase();
        Cursor outboxCursor = outboxDatabase.query("delivery_outbox", new String[]{"canonical_payload_enc"},
                "event_id = ?", new String[]{event.eventId}, null, null, null);
        String queuedStored = SdkDatabase.firstString(outboxCursor);
        SdkStateStore storage = this.storage;
        if (queuedStored != null) {
            String outboxKey = PayloadKeys.outboxCanonicalKey(event.eventId);
            RetryUtils.requireSameValue(storage.keystore.decryptColumn(storage.loadKeyAlias(),
                    SdkStateStore.contextBytes(outboxKey), queuedStored), event.canonicalPayload);
            return;
        }
        // Keeps at most 5000 queued events, evicting the oldest first.
        while ((int) storage.database.countRows("SELECT COUNT(*) FROM delivery_outbox") >= 5000) {
            SQLiteDatabase evictDatabase = storage.database.helper.getWritableDatabase();
            // Here oldest is judged by created_at_millis alone, the wall-clock time written into
            // each row at insert.
            Cursor oldestCursor = evictDatabase.rawQuery("SELECT event_id FROM delivery_outbox ORDER BY created_at_millis ASC LIMIT 1",
                    null);
            String oldestId = SdkDatabase.firstString(oldestCursor);
            if (oldestId == null) {
                break;
            }
            SQLiteDatabase deleteDatabase = storage.database.helper.getWritableDatabase();
            deleteDatabase.delete("delivery_outbox", "event_id = ?", new String[]{oldestId});
        }
        SdkDatabase payload = this.storage.database;
        long createdAt = System.currentTimeMillis();
        // These entries are the keys rowToEvent reads back, so a field added to EventRecord must
        // be written here and read there to survive a round trip. httpFailureCount is not among
        // them and lives only in its column.
        Pair[] entries = new Pair[15];
        entries[0] = TuplesKt.to("eventId", event.eventId);
        entries[1] = TuplesKt.to("type", event.type);
        entries[2] = TuplesKt.to("occurrenceKey", event.occurrenceKey);
        entries[3] = TuplesKt.to("occurredAt", event.occurredAt);
        entries[4] = TuplesKt.to("params", event.params);
        entries[5] = TuplesKt.to("installationId", event.installationId);
        entries[6] = TuplesKt.to("endpoint", event.endpoint);
        entries[7] = TuplesKt.to("idempotencyKey", event.idempotencyKey);
        entries[8] = TuplesKt.to("canonicalPayload", event.canonicalPayload);
        entries[9] = TuplesKt.to("attemptCount", event.attemptCount);
        entries[10] = TuplesKt.to("nextAttemptAtMillis", event.nextAttemptAtMillis);
        entries[11] = TuplesKt.to("lastFailure", event.lastFailure);
        entries[12] = TuplesKt.to("clockOffsetMillis", event.clockOffsetMillis);
        entries[13] = TuplesKt.to("clockLearned", event.clockLearned);
        entries[14] = TuplesKt.to("endedClockLearned", event.endedClockLearned);
        // The canonical payload is stored in its own column, so it is left out of the JSON payload.
        Map payloadJson = MapsKt.minus(MapsKt.mapOf(entries), "canonicalPayload");
        StringBuilder builder = new StringBuilder();
        JsonCodec.write(payloadJson, builder);
        String payloadJsonText = builder.toString();
        String rowEventId = event.eventId;
        String idempotencyKey = event.idempotencyKey;
        String endpoint = event.endpoint;
        String installationId = event.installationId;
        String eventType = event.type;
        String occurrenceKey = event.occurrenceKey;
        SdkStateStore payloadStorage = this.storage;
        String payloadKey = PayloadKeys.outboxPayloadKey(rowEventId);
        // Each encrypted column gets its own context from the event id, outboxPayloadKey for the
        // JSON and outboxCanonicalKey for the canonical text, and rowToEvent must decrypt with the
        // same pair.
        String payloadJsonEnc = payloadStorage.keystore.encryptColumn(payloadStorage.loadKeyAlias(),
                SdkStateStore.contextBytes(payloadKey), payloadJsonText);
        SdkStateStore canonicalStorage = this.storage;
        String canonicalKey = PayloadKeys.outboxCanonicalKey(event.eventId);
        String canonicalPayloadEnc = canonicalStorage.keystore.encryptColumn(canonicalStorage.loadKeyAlias(),
                SdkStateStore.contextBytes(canonicalKey), event.canonicalPayload);
        int retryCount = event.attemptCount;
        int httpFailureCount = event.httpFailureCount;
        long nextBackoffMs = event.nextAttemptAtMillis;
        String lastFailure = StringsKt.take(event.lastFailure, 80);
        // These getClass calls throw NullPointerException before the insert if a required value is
        // null; idempotencyKey is exempt and may be stored as null.
        rowEventId.getClass();
        endpoint.getClass();
        installationId.getClass();
        eventType.getClass();
        occurrenceKey.getClass();
        payloadJsonEnc.getClass();
        canonicalPayloadEnc.getClass();
        lastFailure.getClass();
        SQLiteDatabase writableDatabase = payload.helper.getWritableDatabase();
        ContentValues payloadJson2 = new ContentValues();
        payloadJson2.put("event_id", rowEventId);
        payloadJson2.put("owner_id", "installplus");
        payloadJson2.put("idempotency_key", idempotencyKey);
        payloadJson2.put("endpoint", endpoint);
        payloadJson2.put("installation_id", installationId);
        payloadJson2.put("event_type", eventType);
        payloadJson2.put("occurrence_key", occurrenceKey);
        payloadJson2.put("payload_json_enc", payloadJsonEnc);
        payloadJson2.put("canonical_payload_enc", canonicalPayloadEnc);
        payloadJson2.put("created_at_millis", Long.valueOf(createdAt));
        // Retry columns start from the record's own values, so a record written back through
        // putEvent keeps its attempt count and due time.
        payloadJson2.put("attempt_count", Integer.valueOf(retryCount));
        payloadJson2.put("http_failure_count", Integer.valueOf(httpFailureCount));
        payloadJson2.put("next_attempt_at_millis", Long.valueOf(nextBackoffMs));
        payloadJson2.put("last_failure", lastFailure);
        // insertOrThrow raises SQLException on a constraint failure instead of returning -1, and
        // the calling interface method wraps that as a storage error.
        writableDatabase.insertOrThrow("delivery_outbox", null, payloadJson2);
    }

    /**
     * Deletes only the queued row for key; a completed record for the same key stays, so
     * contains(key) can still return true.
     */
    @Override
    public final void remove(String key) {
        key.getClass();
        try {
            SQLiteDatabase writableDatabase = this.storage.database.helper.getWritableDatabase();
            writableDatabase.delete("delivery_outbox", "event_id = ?", new String[]{key});
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception e4) {
            throw StorageErrors.wrapStorageError("android storage unavailable while deleting event", e4);
        }
    }
}
