/*
 * Holds a WeakReference in a volatile field so replacements are seen across threads.
 */
package app.core;

import java.lang.ref.WeakReference;

public final class WeakHolder {
    public volatile WeakReference ref;
}
