package app.core;

/**
 * State of a one-off operation: Sentinel (not run yet), ValueBox (ran, with its value, which may be
 * null) or FailureResult (threw).
 */
public interface OperationResult {
}
