// Stand-in for Paper 1.21's org.bukkit.inventory.meta.ItemMeta: display name, lore, enchantments and flags.
// Components are kept in YAML as Adventure's JSON.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    /** The meta a new stack of this material has. */
    public static ItemMeta of(Material type) {
        return switch (type) {
            case POTION, SPLASH_POTION, LINGERING_POTION -> new PotionMeta();
            case ENCHANTED_BOOK -> new EnchantmentStorageMeta();
            case SPAWNER -> new BlockStateMeta();
            default -> new ItemMeta();
        };
    }

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored and every level is stored; Bukkit returns false and
        // adds nothing for a level outside the enchantment's range unless the flag is true.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public boolean hasEnchants() { return !enchants.isEmpty(); }
    public Map<Enchantment, Integer> getEnchants() { return Collections.unmodifiableMap(enchants); }
    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    public Set<ItemFlag> getItemFlags() { return Collections.unmodifiableSet(flags); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((ItemMeta) o).displayName, displayName)
                && Objects.equals(((ItemMeta) o).lore(), lore()) && ((ItemMeta) o).enchants.equals(enchants)
                && ((ItemMeta) o).flags.equals(flags);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, flags); }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        GsonComponentSerializer gson = GsonComponentSerializer.gson();
        if (displayName != null) map.put("display-name", gson.serialize(displayName));
        if (lore != null) map.put("lore", lore.stream().map(gson::serialize).toList());
        if (!enchants.isEmpty()) map.put("enchants", keyed(enchants));
        if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemMeta deserialize(Material type, Map<String, Object> map) {
        ItemMeta meta = of(type);
        GsonComponentSerializer gson = GsonComponentSerializer.gson();
        if (map.get("display-name") instanceof String name) meta.displayName = gson.deserialize(name);
        if (map.get("lore") instanceof List<?> lines) meta.lore = lines.stream().map(l -> gson.deserialize((String) l)).toList();
        if (map.get("enchants") instanceof Map<?, ?> e) meta.enchants.putAll(unkeyed((Map<String, Object>) e));
        if (map.get("flags") instanceof List<?> f) f.forEach(n -> meta.flags.add(ItemFlag.valueOf((String) n)));
        meta.load(map);
        return meta;
    }

    /** Reads what a subclass adds to the map. */
    protected void load(Map<String, Object> map) {}

    static Map<String, Object> keyed(Map<Enchantment, Integer> enchants) {
        Map<String, Object> map = new LinkedHashMap<>();
        enchants.forEach((e, level) -> map.put(e.getKey().getKey(), level));
        return map;
    }

    static Map<Enchantment, Integer> unkeyed(Map<String, Object> map) {
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        map.forEach((k, level) -> enchants.put(Enchantment.getByKey(NamespacedKey.minecraft(k)), ((Number) level).intValue()));
        return enchants;
    }
}
