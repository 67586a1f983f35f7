/*
 * Holds the evidence_state column list and wraps failures into StorageException. wrapStorageError
 * keeps the message and cause and sets the flag when the cause is one of eight Android SQLite
 * exception types: disk I/O, full, locked, cannot open, corrupt, read-only, access permission or
 * out of memory.
 */
package app.core;

import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOutOfMemoryException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class StorageErrors {
    /**
     * The seven evidence_state column names, built once and shared by all callers.
     */
    public static final List evidenceStateColumns = CollectionsKt.listOf(new String[]{"installation_id", "sdk_version", "finished", "failures", "next_attempt_at_millis", "in_flight", "skip_native"});

    // The flag marks SQLite failures that come from the storage itself
    public static final StorageException wrapStorageError(String message, Exception exc) {
        // A null cause, a plain SQLiteException or any other type gives false, while subclasses of
        // the listed types give true.
        return new StorageException(message, exc, (exc instanceof SQLiteDiskIOException) ||
            (exc instanceof SQLiteFullException) || (exc instanceof SQLiteDatabaseLockedException) ||
            (exc instanceof SQLiteCantOpenDatabaseException) ||
            (exc instanceof SQLiteDatabaseCorruptException) ||
            (exc instanceof SQLiteReadOnlyDatabaseException) ||
            (exc instanceof SQLiteAccessPermException) ||
            (exc instanceof SQLiteOutOfMemoryException));
    }
}
