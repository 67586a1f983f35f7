/*
 * Holds one BooleanLruCache, built with a reference back to this holder.
 */
package app.core;

public final class ReceiverHolder {
    public final BooleanLruCache inFlightKeys = new BooleanLruCache(this);
}
