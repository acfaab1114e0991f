// Stand-in for Paper 1.21's org.bukkit.inventory.meta.EnchantmentStorageMeta: an enchanted book's stored enchantments.
package org.bukkit.inventory.meta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    public Map<Enchantment, Integer> getStoredEnchants() { return Collections.unmodifiableMap(stored); }

    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored and every level is stored; Bukkit returns false and
        // stores nothing for an out-of-range level unless it is true.
        return !Objects.equals(stored.put(enchantment, level), level);
    }

    @Override public boolean equals(Object o) { return super.equals(o) && ((EnchantmentStorageMeta) o).stored.equals(stored); }
    @Override public int hashCode() { return Objects.hash(super.hashCode(), stored); }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (!stored.isEmpty()) map.put("stored-enchants", keyed(stored));
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void load(Map<String, Object> map) {
        if (map.get("stored-enchants") instanceof Map<?, ?> e) stored.putAll(unkeyed((Map<String, Object>) e));
    }
}
