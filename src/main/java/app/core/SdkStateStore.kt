/*
 * Keeps the SDK's stored identity and attribution-attempt rows consistent with the Keystore key
 * that encrypts their columns. bindConfiguration runs ensureIdentity in one database transaction:
 * it creates the sdk_identity row on first use, or checks the stored encrypted state against the
 * key and discards and rebuilds whatever cannot be read, then saves the appKey, serverUrl and IDs.
 * Later reads and writes go through requireIdentity, writeIdentity and writeAttempt, which pass
 * SDK exceptions through and wrap any other exception as a storage error. The key alias from
 * binding is cached. While the shared reloadPending flag is set, the cache is bypassed, and one
 * caller can rebuild a missing identity row from the last binding.
 */
package app.core

import android.util.Log
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * reloadPending is shared with the caller and read or cleared here. preserveInstallId is asked
 * again at each discard, so its answer may differ between calls.
 */
internal class SdkStateStore(
    @JvmField val database: SdkDatabase,
    @JvmField val keystore: KeyStoreCipher,
    private val reloadPending: AtomicBoolean,
    private val preserveInstallId: () -> Boolean,
) {
    /**
     * Set only after a successful bindConfiguration; reloadIdentity replays it.
     */
    @Volatile private var binding: Pair<String, String>? = null
    /**
     * Holds the alias returned by ensureIdentity; loadKeyAlias serves it only while no reload is
     * pending.
     */
    @Volatile private var cachedKeyAlias: String? = null

    /**
     * Each helper gets this store while the constructor is still running, before any
     * bindConfiguration call.
     */
    @JvmField val installationIdWriter = InstallationIdWriter(this)
    @JvmField val attemptIdWriter = AttemptIdWriter(this)
    @JvmField val attributionSnapshotter = AttributionSnapshotter(this)
    @JvmField val terminalAttributionStore = TerminalAttributionStore(this)
    @JvmField val eventOutbox = EventOutbox(this)
    @JvmField val evidenceStateStore = EvidenceStateStore(this)
    @JvmField val wakeSeenStore = WakeSeenStore(this)

    // Clears the child tables and switches to a new key. The installation ID
    // survives only when preserveInstallId() allows it.
    private fun discardState(identity: SdkIdentity, reason: String): SdkIdentity {
        // Only the child tables are cleared here. The returned copy is not saved; the final
        // saveIdentity in ensureIdentity persists it in the same transaction.
        Log.e("InstallPlusSdk", reason)
        database.helper.writableDatabase.delete("attribution_attempt", null, null)
        database.helper.writableDatabase.delete("delivery_outbox", null, null)
        database.helper.writableDatabase.delete("completed_events", null, null)
        val installationId = if (preserveInstallId()) identity.installationId else UUID.randomUUID().toString()
        // keyProbe is nulled so ensureIdentity creates a probe for the new key, and pendingSession
        // is nulled because the old key encrypted it. appKey is kept, so the later conflict check
        // still applies.
        return identity.copy(
            installationId = installationId,
            attributionAttemptId = UUID.randomUUID().toString(),
            keyAlias = keystore.createKey(),
            keyProbe = null,
            pendingSession = null,
        )
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun ensureIdentity(appKey: String, serverUrl: String): String {
        var identity = database.loadIdentity()
        // Kept by reference: discardState returns a copy, so identity === storedIdentity later
        // means the loaded row was kept.
        val storedIdentity = identity
        var discardedAttempt: AttributionAttempt? = null
        if (identity == null) {
            // Child rows without an identity row are refused rather than adopted under a freshly
            // created key.
            if (database.countRows("SELECT COUNT(*) FROM attribution_attempt").toInt() != 0 ||
                database.countRows("SELECT COUNT(*) FROM delivery_outbox").toInt() != 0 ||
                database.countRows("SELECT COUNT(*) FROM completed_events").toInt() != 0) {
                throw StorageException("android Install+ database has durable child state without sdk_identity row")
            }
            val now = System.currentTimeMillis()
            // The final saveIdentity below fills in the IDs, appKey, serverUrl and key probe.
            // Because storedIdentity is null, the attempt check is skipped.
            identity = SdkIdentity(
                id = "installplus",
                schemaVersion = 4,
                keyAlias = keystore.createKey(),
                createdAt = now,
                updatedAt = now,
            )
            // SDK exception types are rethrown unchanged; any other failure becomes a wrapped
            // storage error.
            try {
                database.saveIdentity(identity)
            } catch (error: StorageException) {
                throw error
            } catch (error: IllegalInstallStateException) {
                throw error
            } catch (error: SdkException) {
                throw error
            } catch (error: Exception) {
                throw StorageErrors.wrapStorageError("android storage unavailable while creating sdk_identity", error)
            }
        } else {
            // Encrypted state in an unsupported format, or under a key that is
            // missing or no longer matches, is discarded and rebuilt.
            if (!KeyStoreCipher.isSupportedVersion(identity.pendingSession) ||
                !KeyStoreCipher.isSupportedVersion(identity.keyProbe)
            ) {
                identity = discardState(
                    identity,
                    "Install+ local encrypted state was written by a newer SDK; it is discarded and rebuilt (the host downgraded the SDK)",
                )
            } else {
                // A Keystore that cannot be queried aborts the bind with a crypto error instead of
                // discarding state.
                val hasAlias = try {
                    keystore.keyStore.containsAlias(identity.keyAlias)
                } catch (error: Exception) {
                    throw CryptoErrors.wrapCryptoError("android keystore unavailable", error)
                }
                // keyIntact stays false when the alias is missing, the probe is null or the probe
                // fails the byte checks, and each of these leads to a discard.
                var keyIntact = false
                val probe = identity.keyProbe
                if (hasAlias && probe != null) {
                    val probeBytes = try {
                        // Malformed Base64 counts as an unusable probe, not as an error.
                        Base64.Default.decode(probe)
                    } catch (_: Exception) {
                        null
                    }
                    // A usable probe decodes to at least 29 bytes and starts with 1.
                    if (probeBytes != null && probeBytes.size >= 29 && probeBytes.getOrNull(0) == 1.toByte()) {
                        // The same context bytes must be used here as in createProbe below, or
                        // every check fails and state is discarded.
                        keyIntact = keystore.verifyKey(identity.keyAlias, contextBytes("sdk_identity.key_probe"), probe)
                    }
                }
                if (!keyIntact) {
                    identity = discardState(
                        identity,
                        "Install+ Keystore key is missing or no longer matches; local encrypted state is discarded and a new key is created",
                    )
                }
            }
        }

        // An attempt row that no longer decrypts is cleared so attribution
        // starts again; retryable failures propagate.
        if (identity === storedIdentity) {
            val alias = identity.keyAlias
            database.loadAttempt()?.let { attempt ->
                try {
                    val terminalJson = attempt.terminalJson
                    // A row with neither snapshotJson nor terminalJson has nothing to decrypt and is left
                    // as is.
                    if (attempt.snapshotJson != null) {
                        // The decrypted value is thrown away; the call only tests that the column
                        // still decrypts under the alias.
                        keystore.decryptColumn(alias, contextBytes("attribution_attempt.snapshot_json"), attempt.snapshotJson)
                    } else if (terminalJson == null) {
                        return@let
                    }
                    if (terminalJson != null) {
                        keystore.decryptColumn(alias, contextBytes("attribution_attempt.terminal_json"), terminalJson)
                    }
                } catch (error: StorageException) {
                    // A retryable failure aborts the whole bind transaction. A non-retryable one
                    // clears the row, and exceptions other than StorageException are not caught
                    // here.
                    if (error.retryable) {
                        throw error
                    }
                    Log.e("InstallPlusSdk", "Install+ discarded an unreadable attribution attempt row and will attribute again")
                    // Only the encrypted columns are cleared; the rest of the row is kept.
                    database.saveAttempt(attempt.copy(snapshotJson = null, terminalJson = null))
                    discardedAttempt = attempt
                }
            }
        }

        // Checked after any discard; a stored appKey survives discardState, so a different appKey
        // still throws.
        val existingAppKey = identity.appKey
        if (existingAppKey != null && existingAppKey != appKey) {
            throw IllegalInstallStateException("InstallPlusSdk appKey conflicts with persisted state")
        }
        // After a discarded attempt the attempt ID is always renewed; the
        // installation ID is kept only when preserveInstallId() allows it.
        val installationId = if (discardedAttempt != null && !preserveInstallId()) UUID.randomUUID().toString() else identity.installationId ?: UUID.randomUUID().toString()
        val attemptId = if (discardedAttempt != null) UUID.randomUUID().toString() else identity.attributionAttemptId ?: UUID.randomUUID().toString()
        // This single save persists a discard, new IDs, the binding and a probe created when
        // keyProbe is null, as after first creation or discardState.
        database.saveIdentity(identity.copy(
            installationId = installationId,
            attributionAttemptId = attemptId,
            appKey = appKey,
            serverUrl = serverUrl,
            updatedAt = System.currentTimeMillis(),
            keyProbe = identity.keyProbe
                ?: keystore.createProbe(identity.keyAlias, contextBytes("sdk_identity.key_probe")),
        ))
        // Returns the alias that was just saved, which is a new key after a discard.
        return identity.keyAlias
    }

    fun clearPendingSession() {
        writeIdentity { identity -> identity.copy(pendingSession = null) }
    }

    fun savePendingSession(session: PendingSession) {
        // The JSON is encrypted under loadKeyAlias() inside writeIdentity's transaction, bound to
        // the pending_session context.
        writeIdentity { identity ->
            val fields = mutableMapOf<String, Any?>(
                "sessionId" to session.sessionId,
                "occurredAt" to session.occurredAt,
                "endedAt" to session.endedAt,
                "durationMillis" to session.durationMillis,
            )
            // A clock offset that was never learned is stored as a flag.
            val occurredOffset = session.occurredClockOffsetMillis
            // Example: a null occurredClockOffsetMillis writes occurredClockUnlearned=true and no
            // offset key, while 0 is stored as an offset of 0.
            if (occurredOffset == null) {
                fields["occurredClockUnlearned"] = true
            } else {
                fields["occurredClockOffsetMillis"] = occurredOffset
            }
            val endedOffset = session.endedClockOffsetMillis
            if (endedOffset == null) {
                fields["endedClockUnlearned"] = true
            } else {
                fields["endedClockOffsetMillis"] = endedOffset
            }
            val builder = StringBuilder()
            JsonCodec.write(fields, builder)
            identity.copy(
                pendingSession = keystore.encryptColumn(
                    loadKeyAlias(),
                    contextBytes("sdk_identity.pending_session"),
                    builder.toString(),
                ),
            )
        }
    }

    // The cached alias is cleared, then the identity is ensured in one transaction.
    fun bindConfiguration(appKey: String, serverUrl: String) {
        // isBlank also rejects strings that hold only whitespace.
        require(!appKey.isBlank()) { "appKey required" }
        require(!serverUrl.isBlank()) { "serverUrl required" }
        // Cleared first so a failed bind leaves no stale alias; loadKeyAlias then re-reads it from
        // the database.
        cachedKeyAlias = null
        cachedKeyAlias = try {
            database.transaction { ensureIdentity(appKey, serverUrl) }
        } catch (error: StorageException) {
            throw error
        } catch (error: IllegalInstallStateException) {
            throw error
        } catch (error: SdkException) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrapStorageError("android storage unavailable while binding configuration", error)
        }
        binding = appKey to serverUrl
    }

    fun updateAttempt(update: (AttributionAttempt?) -> AttributionAttempt) {
        // The load, update and save run in writeAttempt's transaction.
        writeAttempt { attempt ->
            val now = System.currentTimeMillis()
            // A new attempt starts with createdAt and updatedAt both at the current time. Every
            // update resets updatedAt to the current time, whatever update returned.
            update(attempt ?: AttributionAttempt(createdAt = now, updatedAt = now)).copy(updatedAt = now)
        }
    }

    /**
     * Reads without a transaction; null means no attempt row exists.
     */
    fun readAttempt(): AttributionAttempt? = attempts("reading attribution_attempt") { database.loadAttempt() }

    fun writeAttempt(update: (AttributionAttempt?) -> AttributionAttempt) {
        // update receives null when no attempt row exists yet.
        attempts("updating attribution_attempt") { database.transaction { database.saveAttempt(update(database.loadAttempt())) } }
    }

    // Without an identity row, a pending reload rebuilds it once from the last binding.
    fun requireIdentity(): SdkIdentity = attempts("reading sdk_identity") {
        // reloadIdentity may run a full bindConfiguration, which writes a new identity row before
        // it is loaded.
        database.loadIdentity() ?: reloadIdentity()
            ?: throw StorageException("android Install+ database exists without sdk_identity row")
    }

    fun writeIdentity(update: (SdkIdentity) -> SdkIdentity) {
        attempts("updating sdk_identity") {
            database.transaction {
                // Throws StorageException when no row exists and no reload succeeds.
                val current = requireIdentity()
                // updatedAt is always overwritten, whatever update returned.
                database.saveIdentity(update(current).copy(updatedAt = System.currentTimeMillis()))
            }
            // Makes attempts return Unit instead of the transaction's result.
            Unit
        }
    }

    fun loadKeyAlias(): String {
        // While reloadPending is true, the alias is re-read from the row; this method never clears
        // the flag.
        if (!reloadPending.get()) cachedKeyAlias?.let { return it }
        val alias = requireIdentity().keyAlias
        val hasAlias = try {
            keystore.keyStore.containsAlias(alias)
        } catch (error: Exception) {
            throw CryptoErrors.wrapCryptoError("android keystore unavailable", error)
        }
        if (!hasAlias) {
            // Unlike ensureIdentity, a missing key here throws instead of discarding state.
            throw StorageException("android keystore key missing for existing Install+ database")
        }
        cachedKeyAlias = alias
        return alias
    }

    // Rebinds from the last configuration when a reload is pending; only
    // one caller takes the pending flag.
    fun reloadIdentity(): SdkIdentity? {
        val (appKey, serverUrl) = binding ?: return null
        // compareAndSet lets exactly one caller take the pending flag. Other callers get null, so
        // requireIdentity throws StorageException for them. With no binding, the flag is left
        // untouched.
        if (!reloadPending.compareAndSet(true, false)) return null
        // The flag is already false at this point, so if bindConfiguration throws, later callers
        // do not retry the reload.
        bindConfiguration(appKey, serverUrl)
        return database.loadIdentity()
    }

    /**
     * Passes SDK exception types through unchanged and wraps any other exception as a storage
     * error naming the action.
     */
    private fun <T> attempts(action: String, block: () -> T): T {
        return try {
            block()
        } catch (error: StorageException) {
            throw error
        } catch (error: IllegalInstallStateException) {
            throw error
        } catch (error: SdkException) {
            throw error
        } catch (error: Exception) {
            throw StorageErrors.wrapStorageError("android storage unavailable while $action", error)
        }
    }

    /**
     * Shared helpers for decoding stored JSON and for building the encryption context.
     */
    companion object {
        /**
         * A missing field or a non-Boolean value both throw StorageException.
         */
        @JvmStatic
        fun requireBoolean(values: Map<String, Any?>, field: String): Boolean =
            values[field] as? Boolean ?: throw StorageException("stored JSON missing required boolean field: $field")

        /**
         * Any value that is not a Map, including null, throws StorageException.
         */
        @JvmStatic
        fun requireJsonObject(value: Serializable?, field: String): Map<String, Any?> =
            value as? Map<String, Any?> ?: throw StorageException("$field JSON must be an object")

        /**
         * Example: "sdk_identity.key_probe" becomes the UTF-8 bytes of
         * "installplus:v1:sdk_identity.key_probe". A column must be encrypted and decrypted with
         * the same context.
         */
        @JvmStatic
        fun contextBytes(context: String): ByteArray = "installplus:v1:$context".toByteArray(Charsets.UTF_8)
    }
}
