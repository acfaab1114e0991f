// Stand-in for Paper 1.21's org.bukkit.persistence.PersistentDataContainer: tagged values by key.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * The type is ignored and the value kept as given; Bukkit converts it to its primitive form.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public Map<NamespacedKey, Object> getValues() { return values; }
}
