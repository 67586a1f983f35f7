/*
 * Writes a new attribution attempt id into the identity row through SdkStateStore.writeIdentity.
 * The copy carries every other field of the current row over unchanged, so only
 * attributionAttemptId changes.
 */
package app.core;

/** Stores a new attribution attempt id in the identity row. */
public final class AttemptIdWriter {
    public final SdkStateStore store;

    public AttemptIdWriter(SdkStateStore store) {
        this.store = store;
    }

    public final void save(String attributionAttemptId) {
        this.store.writeIdentity(current -> current.copy(current.id, current.schemaVersion, current.installationId,
                attributionAttemptId, current.keyAlias, current.appKey, current.serverUrl, current.createdAt,
                current.updatedAt, current.keyProbe, current.pendingSession));
    }
}
