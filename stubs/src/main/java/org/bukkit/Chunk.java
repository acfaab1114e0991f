// Stand-in for Paper 1.21's org.bukkit.Chunk: a 16x16 column that is loaded unless the console unloads it;
// its non-persistent entities are dropped when it unloads or loads.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    private boolean loaded = true;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }
    /** Non-persistent entities are not saved with a chunk: its unloading or loading again leaves only persistent ones. */
    public void setLoaded(boolean loaded) {
        if (loaded == this.loaded) return;
        for (Entity e : world.getAllEntities()) {
            if (!e.isPersistent() && holds(e)) e.remove();
        }
        this.loaded = loaded;
    }

    public Entity[] getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : world.getEntities()) if (holds(e)) list.add(e);
        return list.toArray(new Entity[0]);
    }

    private boolean holds(Entity e) {
        return e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z;
    }
}
