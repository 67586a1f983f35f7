package app.core;

public final class Reporter {
    public final SdkStateStore session;

    public Reporter(SdkStateStore session) {
        this.session = session;
    }

    /**
     * Builds the identity passed to writeIdentity by calling copyWith with installationId.
     */
    public static final SdkIdentity withInstallationId(String installationId, SdkIdentity identity) {
        return identity.copy(identity.conversionKey, identity.keyVersion, installationId, identity.attributionAttemptId,
                identity.keyAlias, identity.appKey, identity.serverUrl, identity.createdAt, identity.updatedAt,
                identity.keyProbe, identity.pendingSession);
    }

    public final void report(String installationId) {
        this.session.writeIdentity(identity -> withInstallationId(installationId, (SdkIdentity) identity));
    }
}
