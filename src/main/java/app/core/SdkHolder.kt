/*
 * Builds one SdkStateStore per process with double-checked locking. The volatile read returns
 * quickly once a store exists, and the re-check under lock stops two threads from each building
 * one. The same reloadPending flag and preserveInstallId function go to both the database helper
 * and the store.
 */
package app.core

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the process-wide state store. A build that throws (for example when the keystore cannot
 * load) is not kept, so the next start tries again.
 */
internal object SdkHolder {
    private val lock = Any()
    @Volatile private var store: SdkStateStore? = null

    @JvmStatic
    fun getStateStore(context: Context): SdkStateStore {
        store?.let { return it }
        synchronized(lock) {
            store?.let { return it }
            // One flag is shared by the corruption handler, which sets it, and the store, which
            // rebinds the identity once after a corrupt database was deleted.
            val reloadPending = AtomicBoolean(false)
            // The installation id is carried over a rebuild of the database or the key.
            val preserveInstallId: () -> Boolean = { true }
            // The application context is passed when there is one, so the store does not keep the
            // caller's own context for the life of the process.
            val created = SdkStateStore(
                SdkDatabase(
                    StateDbHelper(
                        NoBackupContext(context.applicationContext ?: context),
                        CorruptionHandler(reloadPending),
                        preserveInstallId,
                    ),
                ),
                KeyStoreCipher(),
                reloadPending,
                preserveInstallId,
            )
            // The store is published only after construction succeeded, and the volatile write
            // makes the finished store visible to the unlocked read.
            store = created
            return created
        }
    }
}
