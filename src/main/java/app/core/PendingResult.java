package app.core;

public final class PendingResult implements GateState {
    public final attribution.AttributionError outcome;
    public final boolean cached;

    public PendingResult(attribution.AttributionError outcome, boolean cached) {
        this.outcome = outcome;
        this.cached = cached;
    }
}
