/*
 * Reads and writes the final attribution result as JSON, encrypted as a column through the store's
 * keystore under the current key alias. Saving puts matched, params, isReinstall and shareId into
 * an ordered map, serialises it, and replaces the terminal column of the current attempt through
 * updateAttempt. Loading reverses this by decrypting the column and parsing it back into a
 * SessionConfig. After saving, it also tries to record the launch source for the installation.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached terminal result of the attribution submission, stored encrypted in
 * `attribution_attempt.terminal_json_enc`.
 */
public final class TerminalAttributionStore {

    public final SdkStateStore store;

    public TerminalAttributionStore(SdkStateStore store) {
        this.store = store;
    }

    /** Returns [attempt] with its terminal JSON replaced by the encrypted [json], or cleared if null. */
    public static final AttributionAttempt withTerminalJson(SdkStateStore store, String json,
            AttributionAttempt attempt) {
        String encrypted;
        if (json != null) {
            // The context bytes name the column, and loadTerminalAttribution passes the identical
            // string when decrypting.
            encrypted = store.keystore.encryptColumn(store.loadKeyAlias(),
                    SdkStateStore.contextBytes("attribution_attempt.terminal_json"), json);
        } else {
            encrypted = null;
        }
        // Only the terminal column changes; the id, schema version, snapshot and both timestamps
        // are copied as they are.
        return attempt.copy(attempt.getId(), attempt.getSchemaVersion(), attempt.snapshotJson, encrypted,
                attempt.getCreatedAt(), attempt.getUpdatedAt());
    }

    /**
     * The persisted terminal attribution of the current attempt, or null if none.
     */
    public final SessionConfig loadTerminalAttribution() {
        SdkStateStore store = this.store;
        AttributionAttempt attempt = store.readAttempt();
        String encrypted;
        // Either no attempt row or no stored terminal JSON gives null without touching the
        // keystore.
        if (attempt != null) {
            encrypted = attempt.terminalJson;
        } else {
            encrypted = null;
        }
        String json;
        if (encrypted != null) {
            json = store.keystore.decryptColumn(store.loadKeyAlias(),
                    SdkStateStore.contextBytes("attribution_attempt.terminal_json"), encrypted);
        } else {
            json = null;
        }
        if (json == null) {
            return null;
        }
        Map obj = SdkStateStore.requireJsonObject(JsonCodec.parse(json), "terminal attribution");
        return new SessionConfig(
                SdkStateStore.requireBoolean(obj, "matched"),
                ValueUtils.toStringMap(obj.get("params")),
                SdkStateStore.requireBoolean(obj, "isReinstall"),
                SnapshotParser.requireString(obj, "shareId", true),
                null);
    }

    /**
     * Persists [config] as the cached terminal attribution result of the current attempt.
     */
    public final void saveTerminalAttribution(SessionConfig config) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("matched", config.matched);
        map.put("params", config.params);
        map.put("isReinstall", config.isReinstall);
        map.put("shareId", config.shareId);
        StringBuilder builder = new StringBuilder();
        JsonCodec.write(map, builder);
        String json = builder.toString();
        SdkStateStore store = this.store;
        // The terminal result is written first and outside the try below, so a failure writing it
        // reaches the caller, while launch-source errors do not.
        store.updateAttempt(attempt -> withTerminalJson(store, json, (AttributionAttempt) attempt));
        // Best-effort: record the launch source for the current installation; failures are ignored.
        SdkStateStore store1 = this.store;
        try {
            String installationId = store1.requireIdentity().installationId;
            if (installationId != null) {
                try {
                    store1.database.saveLaunchSource(installationId, EntryPointTracker.INSTANCE.classify());
                    return;
                } catch (StorageException e) {
                    throw e;
                } catch (IllegalInstallStateException e) {
                    throw e;
                } catch (SdkException e) {
                    throw e;
                } catch (Exception e) {
                    throw StorageErrors.wrapStorageError(
                            "android storage unavailable while writing evidence_launch_source", e);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
