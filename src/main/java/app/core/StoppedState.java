/*
 * Singleton BaseMarker subclass, used through instance.
 */
package app.core;

public final class StoppedState extends BaseMarker {
    public static final StoppedState instance = new StoppedState();
}
