/*
 * Static queries on the SDK state store about attribution and identity.
 */
package app.core;

public abstract class SessionUtils {
    /**
     * Returns true if a stored attempt's snapshot decrypts and parses to a request, or else if a
     * terminal attribution is stored. Any exception along the way, including in the terminal
     * lookup, gives false.
     */
    public static final boolean hasAttributionSnapshot(SdkStateStore sdkStateStore) {
        try {
            SdkStateStore attemptStore = sdkStateStore;
            AttributionAttempt attempt = attemptStore.readAttempt();
            String encryptedSnapshot = attempt != null ? attempt.snapshotJson : null;
            String contentValues = null;
            if (encryptedSnapshot != null) {
                // The snapshot column is encrypted under the store's key alias, with the column
                // name as context bytes, so decrypting needs the same context string.
                contentValues = attemptStore.keystore.decryptColumn(attemptStore.loadKeyAlias(), SdkStateStore.contextBytes("attribution_attempt.snapshot_json"), encryptedSnapshot);
            }
            // A parse that fails throws and lands in the catch, so a corrupt snapshot counts as
            // absent rather than falling back to the terminal check.
            InstallRequest request = contentValues != null ? SnapshotParser.parseSnapshot(SdkStateStore.requireJsonObject(JsonCodec.parse(contentValues), "snapshot")) : null;
            return request != null || sdkStateStore.terminalAttributionStore.loadTerminalAttribution() != null;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Throws a StorageException, never returns null, when the identity lacks an installation id.
     */
    public static final String getInstallationId(SdkStateStore sdkStateStore) {
        String iid = sdkStateStore.requireIdentity().installationId;
        if (iid == null) {
            throw new StorageException("installation identity is unavailable", null, 6);
        }
        return iid;
    }
}
