/*
 * Handles corruption of the local SQLite state database. It logs an error, lets the platform's
 * default handler delete the database files, and then sets the shared flag so the code holding
 * that flag can tell that the store was rebuilt.
 */
package app.core;

import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CorruptionHandler implements DatabaseErrorHandler {
    public final AtomicBoolean corrupted;

    public CorruptionHandler(AtomicBoolean corrupted) {
        this.corrupted = corrupted;
    }

    @Override // android.database.DatabaseErrorHandler
    public final void onCorruption(SQLiteDatabase dbObj) {
        dbObj.getClass();
        Log.e("InstallPlusSdk", "Install+ local state database is corrupt; it is deleted and rebuilt with a new installation identity");
        new DefaultDatabaseErrorHandler().onCorruption(dbObj);
        this.corrupted.set(true);
    }
}
