// Stand-in for Paper 1.21's org.bukkit.inventory.meta.PotionMeta: the base potion type.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.Objects;

import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    /**
     * Only the base type is kept here; Paper's PotionMeta also holds custom effects and a colour.
     */
    private PotionType basePotionType;

    public PotionType getBasePotionType() { return basePotionType; }
    public void setBasePotionType(PotionType type) { this.basePotionType = type; }

    @Override public boolean equals(Object o) { return super.equals(o) && ((PotionMeta) o).basePotionType == basePotionType; }
    @Override public int hashCode() { return Objects.hash(super.hashCode(), basePotionType); }
    @Override public PotionMeta clone() { return (PotionMeta) super.clone(); }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (basePotionType != null) map.put("potion-type", basePotionType.name());
        return map;
    }

    @Override
    protected void load(Map<String, Object> map) {
        if (map.get("potion-type") instanceof String type) basePotionType = PotionType.valueOf(type);
    }
}
