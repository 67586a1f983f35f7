/*
 * Wraps one SdkStateStore in a final field that the constructor sets once.
 */
package app.core;

/** Gives the wake-link gate its storage; the wake_seen rows live in store.database. */
public final class WakeSeenStore {
    public final SdkStateStore store;

    public WakeSeenStore(SdkStateStore store) {
        this.store = store;
    }
}
