/*
 * Sets the installation id on the identity held by an SdkStateStore: save hands writeIdentity a
 * function that rebuilds the current identity, keeping every field except installationId.
 */
package app.core;

public final class InstallationIdWriter {
    public final SdkStateStore store;

    public InstallationIdWriter(SdkStateStore store) {
        this.store = store;
    }

    /**
     * Builds the identity passed to writeIdentity by calling copy with installationId.
     */
    public static final SdkIdentity withInstallationId(String installationId, SdkIdentity identity) {
        // Arguments are positional, so their order must track the parameter order of copy exactly.
        return identity.copy(identity.id, identity.schemaVersion, installationId, identity.attributionAttemptId,
                identity.keyAlias, identity.appKey, identity.serverUrl, identity.createdAt, identity.updatedAt,
                identity.keyProbe, identity.pendingSession);
    }

    public final void save(String installationId) {
        this.store.writeIdentity(identity -> withInstallationId(installationId, identity));
    }
}
