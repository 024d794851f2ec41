package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Paper's PersistentDataContainer: typed values by key, kept in memory. */
public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type is ignored and a null value is stored as given, where Paper converts the value
        // by the type and rejects null.
        values.put(key, value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }
}
