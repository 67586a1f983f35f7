/*
 * Singleton BaseMarker subclass, used through instance.
 */
package app.core;

public final class IdleState extends BaseMarker {
    public static final IdleState instance = new IdleState();
}
