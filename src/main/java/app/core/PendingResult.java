package app.core;

public final class PendingResult implements GateState {
    public final result.Outcome outcome;
    public final boolean cached;

    public PendingResult(result.Outcome outcome, boolean cached) {
        this.outcome = outcome;
        this.cached = cached;
    }
}
