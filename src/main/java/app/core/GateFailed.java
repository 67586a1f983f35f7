/*
 * Gate state carrying a failure's attribution error and the cached flag given at construction.
 */
package app.core;

public final class GateFailed implements GateState {
    public final attribution.AttributionError outcome;
    public final boolean cached;

    public GateFailed(attribution.AttributionError outcome, boolean cached) {
        this.outcome = outcome;
        this.cached = cached;
    }
}
