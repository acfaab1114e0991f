// Stand-in for Paper 1.21's org.bukkit.entity.Entity: an id, a location with yaw and pitch, a
// persistent data container; it is valid while it stands in a loaded chunk and has not been removed.
// It is moved, removed or (a text display) changed on the main thread only.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id;
    private Location location;
    private boolean removed;
    private boolean persistent = true;
    private boolean visibleByDefault = true;
    private boolean customNameVisible;
    private final PersistentDataContainer data = new PersistentDataContainer();

    public Entity() { this(UUID.randomUUID()); }
    protected Entity(UUID id) { this.id = id; }

    /** Stand-in only: the world sets where a new entity stands. */
    public void place(Location location) { this.location = location; }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return EntityType.of(getClass()); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public float getYaw() { return location.getYaw(); }
    public float getPitch() { return location.getPitch(); }

    public boolean teleport(Location target) {
        location.getWorld().getServer().checkPrimaryThread("Entity teleport");
        location = target.clone();
        return true;
    }

    public void remove() {
        location.getWorld().getServer().checkPrimaryThread("Entity remove");
        removed = true;
        location.getWorld().removeEntity(this);
    }

    public boolean isValid() { return !removed && location.isChunkLoaded(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
}
