// Stand-in for Paper 1.21's org.bukkit.enchantments.Enchantment: a few enchantments, known by key.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<String, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment MENDING = new Enchantment("mending");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");

    private final NamespacedKey key;

    private Enchantment(String key) {
        this.key = NamespacedKey.minecraft(key);
        BY_KEY.put(key, this);
    }

    /**
     * Only the key part of the argument is looked up here, so any namespace matches; Bukkit
     * compares the whole namespaced key.
     */
    public static Enchantment getByKey(NamespacedKey key) { return BY_KEY.get(key.getKey()); }
    public NamespacedKey getKey() { return key; }

    @Override public String toString() { return key.toString(); }
}
