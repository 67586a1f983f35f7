package app.core;

/** Gives the wake-link gate its storage; the wake_seen rows live in backend.database. */
public final class StoreHolder2 {
    public final SdkStateStore backend;

    public StoreHolder2(SdkStateStore backend) {
        this.backend = backend;
    }
}
