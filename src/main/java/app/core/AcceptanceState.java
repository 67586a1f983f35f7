/*
 * Lists the three results a wake token check can return: accepted, duplicate or closed.
 */
package app.core;

/**
 * Outcome of WakeTokenGate.accept for one wake token.
 */
public enum AcceptanceState {
    ACCEPTED,
    DUPLICATE,
    CLOSED
}
