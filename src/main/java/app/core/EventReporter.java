package app.core;

/** Stores a new attribution attempt id in the identity row. */
public final class EventReporter {
    public final SdkStateStore storage;

    public EventReporter(SdkStateStore storage) {
        this.storage = storage;
    }

    public final void report(String attributionAttemptId) {
        this.storage.writeIdentity(identity -> {
            SdkIdentity current = (SdkIdentity) identity;
            return current.copy(current.conversionKey, current.keyVersion, current.installationId, attributionAttemptId,
                    current.keyAlias, current.appKey, current.serverUrl, current.createdAt, current.updatedAt,
                    current.keyProbe, current.pendingSession);
        });
    }
}
