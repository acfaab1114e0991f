// Stand-in for Paper 1.21's org.bukkit.inventory.ItemStack: a type, an amount and item meta (copied on get
// and set); written to YAML as a map and read back from one.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.equals(ItemMeta.of(type)); }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : ItemMeta.of(type);
    }

    public boolean setItemMeta(ItemMeta meta) {
        // Any meta is accepted for any material here and true is returned; Bukkit returns false
        // and keeps the old meta when the meta does not fit the material.
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public List<Component> lore() {
        ItemMeta m = getItemMeta();
        return m == null ? null : m.lore();
    }

    public void lore(List<? extends Component> lore) {
        ItemMeta m = getItemMeta();
        m.lore(lore);
        setItemMeta(m);
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        // The meta goes in as a plain map of its fields here; Bukkit stores the ItemMeta object
        // itself, which YAML writes with its own type tag.
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack stack = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.getOrDefault("amount", 1)).intValue());
        if (map.get("meta") instanceof Map<?, ?> meta) stack.setItemMeta(ItemMeta.deserialize(stack.type, (Map<String, Object>) meta));
        return stack;
    }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
