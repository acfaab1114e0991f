// Stand-in for Paper 1.21's org.bukkit.inventory.meta.BlockStateMeta: a spawner item's creature spawner state.
package org.bukkit.inventory.meta;

import java.util.Map;
import java.util.Objects;

import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

public class BlockStateMeta extends ItemMeta {
    private CreatureSpawner state = new CreatureSpawner();

    public BlockState getBlockState() { return state.clone(); }
    /**
     * A state that is not a creature spawner fails the cast with ClassCastException here; Bukkit
     * throws IllegalArgumentException for a state that does not fit.
     */
    public void setBlockState(BlockState state) { this.state = (CreatureSpawner) state.clone(); }

    @Override public boolean equals(Object o) { return super.equals(o) && ((BlockStateMeta) o).state.equals(state); }
    @Override public int hashCode() { return Objects.hash(super.hashCode(), state); }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.state = (CreatureSpawner) state.clone();
        return copy;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (state.getSpawnedType() != null) map.put("spawned-type", state.getSpawnedType().name());
        return map;
    }

    @Override
    protected void load(Map<String, Object> map) {
        if (map.get("spawned-type") instanceof String type) state.setSpawnedType(EntityType.valueOf(type));
    }
}
