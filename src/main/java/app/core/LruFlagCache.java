/*
 * Type-checked overrides make lookups with a key or value of the wrong type report absence, and
 * removeEldestEntry enforces the size bound after each insert.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Access-ordered map from String keys to Boolean flags that keeps at most 256 entries,
 * dropping the least recently used one.
 */
public final class LruFlagCache
extends LinkedHashMap {

    public LruFlagCache() {
        // The third argument turns on access order, so get and put move an entry to the tail, and
        // the head is always the least recently used.
        super(16, 0.75f, true);
    }

    @Override
    public final boolean containsKey(final Object o) {
        // A non-String key is reported as absent; get with one likewise returns null without
        // changing the access order.
        return o instanceof String && super.containsKey((String)o);
    }

    @Override
    public final boolean containsValue(final Object o) {
        return (o instanceof Boolean && super.containsValue((Boolean)o));
    }

    @Override
    public final Object get(final Object o) {
        Object null1;
        if (o instanceof String) {
            null1 = (Boolean)super.get((String)o);
        }
        else {
            null1 = null;
        }
        return null1;
    }

    @Override
    public final Object getOrDefault(final Object p0, final Object p1) {
        Object null1;
        if (p0 instanceof String) {
            null1 = (Boolean)super.getOrDefault((String)p0, (Boolean)p1);
        }
        else {
            // For a non-String key, the caller's default comes back unchanged.
            null1 = p1;
        }
        return null1;
    }

    @Override
    public final Object remove(final Object key) {
        if (key instanceof String) {
            return (Boolean)super.remove((String)key);
        }
        return null;
    }

    @Override
    public final boolean remove(final Object o, final Object o2) {
        final boolean b = o instanceof String;
        boolean b2 = false;
        if (!b) {
            return false;
        }
        if (o2 instanceof Boolean) {
            b2 = super.remove((String)o, (Boolean)o2);
        }
        return b2;
    }

    @Override
    public final boolean removeEldestEntry(final Map.Entry entry) {
        Objects.requireNonNull(entry);
        // Checked after each insertion: the 257th distinct key raises size to 257, so the head
        // entry is dropped and 256 remain.
        return super.size() > 256;
    }
}
