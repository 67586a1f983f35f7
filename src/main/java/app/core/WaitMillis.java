/*
 * Marker value that carries a delay in milliseconds.
 */
package app.core;

public final class WaitMillis extends BaseMarker {
    public final long delayMillis;

    public WaitMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }
}
