// Stand-in for Paper 1.21's org.bukkit.block.CreatureSpawner: the spawner's creature type.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.entity.EntityType;

/**
 * Here a class, not Bukkit's interface, equal by spawned type alone.
 */
public class CreatureSpawner extends BlockState {
    private EntityType spawnedType;

    public EntityType getSpawnedType() { return spawnedType; }
    public void setSpawnedType(EntityType type) { this.spawnedType = type; }

    @Override public boolean equals(Object o) { return o instanceof CreatureSpawner c && c.spawnedType == spawnedType; }
    @Override public int hashCode() { return Objects.hashCode(spawnedType); }
}
