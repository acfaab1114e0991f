// Stand-in for Paper 1.21's org.bukkit.World: block types by position, 16x16 chunks that a console verb
// can unload, entities, and the particles and lightning effects played in it (kept for the console to show).
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * Counts each spawnParticle call once, whatever its count, offsets and speed, and sends nothing to
 * players; lightning effects are counted the same way, keyed by block position. dropItemNaturally
 * puts the item exactly at the location without Bukkit's random scatter, getNearbyEntities tests
 * each entity's position rather than its bounding box, and getSpawnLocation is fixed at 0.5, 64,
 * 0.5. spawn builds entities through a no-argument constructor, so a class without one fails with
 * IllegalArgumentException.
 */
public class World {
    private final Server server;
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, Chunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<String, Effect> effects = new LinkedHashMap<>();

    /** How often an effect was played since last asked, and where it was played last (null for lightning). */
    public record Effect(int count, Location last) {}

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }
    public Server getServer() { return server; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR); }
    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(x + "," + y + "," + z);
        else blocks.put(x + "," + y + "," + z, type);
    }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(x + "," + z, k -> new Chunk(this, x, z)); }
    public boolean isChunkLoaded(int x, int z) { return getChunkAt(x, z).isLoaded(); }

    /** The entities of loaded chunks, as a server has them. */
    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities.values()) if (e.isValid()) list.add(e);
        return list;
    }

    /** Stand-in only: the entities of loaded and unloaded chunks. */
    public List<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public Entity getEntity(UUID id) {
        Entity e = entities.get(id);
        return e != null && e.isValid() ? e : null;
    }

    public void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }

    public List<Entity> getNearbyEntities(Location loc, double dx, double dy, double dz) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - loc.getX()) <= dx && Math.abs(l.getY() - loc.getY()) <= dy
                    && Math.abs(l.getZ() - loc.getZ()) <= dz) list.add(e);
        }
        return list;
    }

    public Entity spawnEntity(Location loc, EntityType type) {
        return spawn(loc, type.getEntityClass(), null);
    }

    public <T extends Entity> T spawn(Location loc, Class<T> type, Consumer<? super T> setup) {
        server.checkPrimaryThread("Entity spawn");
        T entity;
        try {
            entity = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        entity.place(loc.clone());
        if (setup != null) setup.accept(entity);
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    public Item dropItemNaturally(Location loc, ItemStack stack) {
        return spawn(loc, Item.class, item -> item.setItemStack(stack));
    }

    public void spawnParticle(Particle particle, Location loc, int count) {
        spawnParticle(particle, loc, count, 0, 0, 0, 0, null);
    }

    public void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz, double extra) {
        spawnParticle(particle, loc, count, ox, oy, oz, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location loc, int count, double ox, double oy, double oz,
                                 double extra, T data) {
        String key = particle.name();
        if (data instanceof Particle.DustOptions dust) key += " " + dust.getColor();
        record(key, loc.clone());
    }

    public void strikeLightningEffect(Location loc) {
        record("LIGHTNING at " + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ(), null);
    }

    private void record(String key, Location last) {
        effects.merge(key, new Effect(1, last), (old, now) -> new Effect(old.count() + 1, last));
    }

    /** The effects played since the last call, counted by type. */
    public Map<String, Effect> takeEffects() {
        Map<String, Effect> copy = new LinkedHashMap<>(effects);
        effects.clear();
        return copy;
    }
}
