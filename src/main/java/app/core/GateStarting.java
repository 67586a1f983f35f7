/*
 * Stateless start-pending gate state, shared through INSTANCE.
 */
package app.core;

public final class GateStarting implements GateState {
    /**
     * Shared stateless instance.
     */
    public static final GateStarting INSTANCE = new GateStarting();
}
