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
        return SdkIdentity.copyWith(identity, installationId, null, null, null, null, 0L, null, null, 2043);
    }

    public final void report(String installationId) {
        this.session.writeIdentity(identity -> withInstallationId(installationId, (SdkIdentity) identity));
    }
}
