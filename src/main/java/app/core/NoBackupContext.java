/*
 * Redirects the database calls of Context to one folder under the app's no-backup files directory,
 * so any code that opens databases through this wrapper, such as a SQLiteOpenHelper, reads, lists
 * and deletes its files there. The constructor makes the folder. Each override resolves the
 * database name against dir, while all other Context calls fall through to the wrapped base.
 */
package app.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;

/**
 * A {@link ContextWrapper} that keeps databases in {@code no_backup/installplus-room/} instead of
 * {@code databases/}, so neither the database nor its files are part of backups.
 */
public final class NoBackupContext extends ContextWrapper {

    /**
     * Folder holding every database file this wrapper opens, lists or deletes.
     */
    public final File dir;

    public NoBackupContext(Context base) {
        super(base);
        File file = new File(base.getNoBackupFilesDir(), "installplus-room");
        file.mkdirs();
        dir = file;
    }

    @Override
    public final SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory) {
        return openOrCreateDatabase(name, mode, factory, null);
    }

    @Override
    public final SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // Translates the Context.MODE_* bits into SQLiteDatabase open flags.
        int openFlags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE;
        // Example: a mode of MODE_ENABLE_WRITE_AHEAD_LOGGING alone yields CREATE_IF_NECESSARY |
        // OPEN_READWRITE | ENABLE_WRITE_AHEAD_LOGGING, and any mode bits other than the two tested
        // here have no effect.
        if ((mode & MODE_ENABLE_WRITE_AHEAD_LOGGING) != 0) {
            openFlags = openFlags | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
        }
        if ((mode & MODE_NO_LOCALIZED_COLLATORS) != 0) {
            openFlags = openFlags | SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        }
        return SQLiteDatabase.openDatabase(
                new File(dir, name).getAbsolutePath(),
                factory,
                openFlags,
                errorHandler);
    }

    @Override
    public final File getDatabasePath(String name) {
        return new File(dir, name);
    }

    @Override
    public final String[] databaseList() {
        // File.list returns null when dir is not a readable directory, so callers get an empty
        // array instead of null.
        String[] names = dir.list();
        if (names != null) {
            return Arrays.copyOf(names, names.length);
        }
        return new String[0];
    }

    @Override
    public final boolean deleteDatabase(String name) {
        // Also deletes the database's journal, WAL and shm files.
        return SQLiteDatabase.deleteDatabase(new File(dir, name));
    }
}
