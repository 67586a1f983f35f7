/*
 * Reads and writes the evidence state through the session's database. Three SDK exception types
 * pass through unchanged, and any other exception is rewrapped by StorageErrors with a message
 * naming the operation. Callers see storage failures in one form whatever the underlying cause.
 */
package app.core;

import kotlin.Unit;

public final class EvidenceStateStore {
    public final SdkStateStore session;

    public EvidenceStateStore(SdkStateStore session) {
        this.session = session;
    }

    public final EvidenceState getStorageState() {
        SdkStateStore session = this.session;
        try {
            return session.database.read();
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception cause) {
            // Only exceptions outside the three rethrown types get here, for example a runtime
            // failure inside the database layer.
            throw StorageErrors.wrapStorageError("android storage unavailable while reading evidence_state", cause);
        }
    }

    public final void setStorageState(EvidenceState state) {
        SdkStateStore session = this.session;
        try {
            session.database.write(state);
            Unit unit = Unit.INSTANCE;
            return;
        } catch (StorageException e) {
            throw e;
        } catch (IllegalInstallStateException e2) {
            throw e2;
        } catch (DuplicateEventException e3) {
            throw e3;
        } catch (Exception cause) {
            // Same wrapping as the read path, with the message naming a write so the two can be
            // told apart.
            throw StorageErrors.wrapStorageError("android storage unavailable while writing evidence_state", cause);
        }
    }
}
