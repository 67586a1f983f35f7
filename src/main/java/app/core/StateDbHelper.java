/*
 * Creates and versions the SQLite database behind the SDK's local state: the identity row,
 * attribution attempts, the delivery outbox and completed events, with the last three referencing
 * sdk_identity through ON DELETE CASCADE. Any version change in either direction runs
 * rebuildDatabase. That method may first read the identity row, then drops every user table,
 * recreates the schema and reinserts that row. onOpen then adds the unversioned tables wake_seen,
 * evidence_state and evidence_launch_source on every open, so they reappear after a rebuild.
 * evidence_state is also dropped and recreated when its columns no longer match.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

/**
 * Opens the SDK's local state database.
 *
 * A version mismatch in either direction discards local state and rebuilds the empty schema,
 * carrying over only the stable identity row when enabled.
 */
public final class StateDbHelper extends SQLiteOpenHelper {

    public final int schemaVersion;
    public final Function0 preserveIdentity;

    public StateDbHelper(NoBackupContext context, CorruptionHandler corruptionHandler,
            Function0 preserveIdentity) {
        // The file name and version 4 are fixed. Because NoBackupContext overrides both
        // getDatabasePath and openOrCreateDatabase, the file lives in its no-backup folder, and
        // corruptionHandler serves as the DatabaseErrorHandler.
        super(context, "installplus_state.db", null, 4, corruptionHandler);
        // Must equal the version passed to super; it is written into the carried-over identity row
        // so the rebuilt row matches the new schema.
        schemaVersion = 4;
        this.preserveIdentity = preserveIdentity;
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public final void onConfigure(SQLiteDatabase db) {
        // Without foreign key enforcement SQLite ignores the ON DELETE CASCADE clauses, so
        // deleting the identity row would leave attempt, outbox and completed rows behind.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `sdk_identity` (`id` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `installation_id` TEXT, `attribution_attempt_id` TEXT, `key_alias` TEXT NOT NULL, `app_key` TEXT, `server_url` TEXT, `created_at_millis` INTEGER NOT NULL, `updated_at_millis` INTEGER NOT NULL, `key_probe_enc` TEXT, `pending_session_enc` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `attribution_attempt` (`id` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `snapshot_json_enc` TEXT, `terminal_json_enc` TEXT, `created_at_millis` INTEGER NOT NULL, `updated_at_millis` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`id`) REFERENCES `sdk_identity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS `delivery_outbox` (`event_id` TEXT NOT NULL, `owner_id` TEXT NOT NULL, `idempotency_key` TEXT, `endpoint` TEXT NOT NULL, `installation_id` TEXT NOT NULL, `event_type` TEXT NOT NULL, `occurrence_key` TEXT NOT NULL, `payload_json_enc` TEXT NOT NULL, `canonical_payload_enc` TEXT NOT NULL, `created_at_millis` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL, `next_attempt_at_millis` INTEGER NOT NULL, `last_failure` TEXT NOT NULL, `http_failure_count` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`event_id`), FOREIGN KEY(`owner_id`) REFERENCES `sdk_identity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_delivery_owner` ON `delivery_outbox` (`owner_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `idx_delivery_eligible` ON `delivery_outbox` (`next_attempt_at_millis`, `created_at_millis`)");
        // SQLite treats NULLs as distinct in unique indexes, so this blocks a duplicate
        // (installation, type, key) triple only when idempotency_key is set; rows without a key
        // never conflict.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `idx_delivery_idempotency` ON `delivery_outbox` (`installation_id`, `event_type`, `idempotency_key`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `completed_events` (`event_id` TEXT NOT NULL, `owner_id` TEXT NOT NULL, `canonical_payload_enc` TEXT NOT NULL, `completed_at_millis` INTEGER NOT NULL, PRIMARY KEY(`event_id`), FOREIGN KEY(`owner_id`) REFERENCES `sdk_identity`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        // Tables outside the versioned schema are created here on every open. Each step is
        // guarded so that a failure never propagates from open.
        try {
            // onOpen runs after onCreate, onUpgrade or onDowngrade, so tables dropped by
            // rebuildDatabase come back here before the database is handed out. A failure in one
            // step does not skip the later ones.
            db.execSQL("CREATE TABLE IF NOT EXISTS `wake_seen` (`click_id` TEXT NOT NULL PRIMARY KEY, `seen_at_millis` INTEGER NOT NULL)");
        } catch (RuntimeException ignored) {
        }
        try {
            migrateEvidenceState(db);
        } catch (RuntimeException ignored) {
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS `evidence_launch_source` (`id` TEXT NOT NULL PRIMARY KEY, `installation_id` TEXT NOT NULL, `source` TEXT NOT NULL)");
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(
                "InstallPlusSdk",
                "Install+ local database version " + oldVersion + " is older than " + newVersion
                        + "; local state is discarded and rebuilt");
        rebuildDatabase(db);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(
                "InstallPlusSdk",
                "Install+ local database version " + oldVersion + " is newer than " + newVersion
                        + "; local state is discarded and rebuilt");
        rebuildDatabase(db);
    }

    public final void rebuildDatabase(SQLiteDatabase db) {
        // Only the stable installation identity is carried across; every table is dropped and
        // the schema is recreated.
        ContentValues survivingIdentity =
                (Boolean) preserveIdentity.invoke() ? carryForwardIdentity(db) : null;
        dropTableData(db);
        onCreate(db);
        if (survivingIdentity != null) {
            // SQLiteOpenHelper runs onUpgrade and onDowngrade inside a transaction, so if this
            // insert throws, the drops are rolled back with it and opening the database fails.
            db.insertOrThrow("sdk_identity", null, survivingIdentity);
        }
    }

    /** Drops `evidence_state` when it lacks any expected column, then (re)creates it. */
    public static void migrateEvidenceState(SQLiteDatabase db) {
        Set<String> columns;
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(`evidence_state`)", null)) {
            int nameIndex = cursor.getColumnIndex("name");
            if (nameIndex < 0) {
                columns = Collections.emptySet();
            } else {
                Set<String> names = new LinkedHashSet<>();
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(nameIndex));
                }
                columns = names;
            }
        }
        if (!columns.isEmpty() && !columns.containsAll(StorageErrors.evidenceStateColumns)) {
            db.execSQL("DROP TABLE `evidence_state`");
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS `evidence_state` (`id` TEXT NOT NULL PRIMARY KEY, `installation_id` TEXT NOT NULL, `sdk_version` TEXT NOT NULL, `finished` INTEGER NOT NULL, `failures` INTEGER NOT NULL, `next_attempt_at_millis` INTEGER NOT NULL, `in_flight` INTEGER NOT NULL DEFAULT 0, `skip_native` INTEGER NOT NULL DEFAULT 0)");
    }

    /** Identity fields worth carrying across a destructive rebuild, or null if none. */
    private ContentValues carryForwardIdentity(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery(
                "SELECT installation_id, key_alias, app_key, server_url, created_at_millis, key_probe_enc "
                        + "FROM sdk_identity WHERE id = ?",
                new String[]{"installplus"})) {
            // No row with id installplus, or a null key_alias, means nothing is carried, and the
            // rebuild ends with an empty identity table.
            if (!c.moveToFirst() || c.isNull(1)) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put("id", "installplus");
            values.put("schema_version", Integer.valueOf(schemaVersion));
            values.put("installation_id", c.getString(0));
            // A fresh attribution attempt id for the rebuilt identity row.
            values.put("attribution_attempt_id", UUID.randomUUID().toString());
            values.put("key_alias", c.getString(1));
            values.put("app_key", c.getString(2));
            values.put("server_url", c.getString(3));
            // created_at_millis keeps the original creation time, while updated_at_millis is
            // stamped with the time of the rebuild.
            values.put("created_at_millis", Long.valueOf(c.getLong(4)));
            values.put("updated_at_millis", Long.valueOf(System.currentTimeMillis()));
            values.put("key_probe_enc", c.getString(5));
            // pending_session_enc is left null.
            return values;
        } catch (Exception e) {
            // Any read failure, such as a missing table or column in an old schema, becomes null,
            // so the rebuild still goes ahead without the identity.
            return null;
        }
    }

    private void dropTableData(SQLiteDatabase db) {
        for (String name : userTableNames(db)) {
            db.execSQL("DROP TABLE IF EXISTS `" + name + "`");
        }
    }

    private List<String> userTableNames(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // In LIKE the underscore is a wildcard, so this skips names that begin with sqlite or
        // android plus any one character, which covers SQLite's internal tables and
        // android_metadata.
        try (Cursor c = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' "
                        + "AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'",
                null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        Collections.sort(names, new IdentityLastComparator());
        return names;
    }
}
