package app.core;

public final class EmptyHandler implements GateState {
    /**
     * Shared stateless instance.
     */
    public static final EmptyHandler INSTANCE = new EmptyHandler();
}
