/*
 * Abstract base whose final toString returns a dash for every subclass.
 */
package app.core;

public abstract class BaseMarker {

    @Override
    public final String toString() {
        return "-";
    }
}
