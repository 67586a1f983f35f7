/*
 * A String-to-Boolean map with least-recently-used eviction. The access-ordered LinkedHashMap
 * moves an entry to the end when it is read or written, and removeEldestEntry drops the head once
 * more than 256 entries are present. The overrides answer keys that are not String and values that
 * are not Boolean with false, null or the given default instead of casting them.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BooleanLruCache extends LinkedHashMap {
    public BooleanLruCache(ReceiverHolder owner) {
        // accessOrder true: iteration runs from least to most recently used.
        super(16, 0.75F, true);
    }

    @Override // java.util.HashMap, java.util.AbstractMap, java.util.Map
    public final boolean containsKey(Object obj) {
        if (!(obj instanceof String)) {
            return false;
        }
        return super.containsKey((String) obj);
    }

    @Override // java.util.HashMap, java.util.AbstractMap, java.util.Map
    public final boolean containsValue(Object obj) {
        if (!(obj instanceof Boolean)) {
            return false;
        }
        return super.containsValue((Boolean) obj);
    }

    @Override // java.util.HashMap, java.util.AbstractMap, java.util.Map
    public final Object get(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return (Boolean) super.get((String) obj);
    }

    @Override // java.util.Map
    public final Object getOrDefault(Object obj, Object obj2) {
        if (!(obj instanceof String)) {
            return obj2;
        }
        return (Boolean) super.getOrDefault((String) obj, (Boolean) obj2);
    }

    @Override // java.util.LinkedHashMap
    public final boolean removeEldestEntry(Map.Entry entry) {
        entry.getClass();
        // Checked after each insertion, so the map holds at most 256 entries; the 257th distinct
        // put evicts the least recently used entry.
        return super.size() > 256;
    }

    @Override // java.util.HashMap, java.util.AbstractMap, java.util.Map
    public final Object remove(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return (Boolean) super.remove((String) obj);
    }

    @Override // java.util.Map
    public final boolean remove(Object obj, Object obj2) {
        if (!(obj instanceof String) || !(obj2 instanceof Boolean)) {
            return false;
        }
        return super.remove((String) obj, (Boolean) obj2);
    }
}
