// Stand-in for Paper 1.21's org.bukkit.Location: a position with yaw and pitch in a world. As on Paper, getting
// its chunk loads that chunk (firing ChunkLoadEvent); isChunkLoaded only asks.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Location, subtract skips the check that both locations share a world, toString
 * gives only the three coordinates, and equals and hashCode are not overridden, so two identical
 * positions compare unequal.
 */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    public boolean isChunkLoaded() { return world.isChunkLoaded(getBlockX() >> 4, getBlockZ() >> 4); }

    public Chunk getChunk() {
        Chunk chunk = world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4);
        if (!chunk.isLoaded()) {
            chunk.setLoaded(true);
            world.getServer().getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    public Location subtract(Location other) { return add(-other.x, -other.y, -other.z); }
    public Vector toVector() { return new Vector(x, y, z); }

    public double distanceSquared(Location other) {
        if (other.world != world) throw new IllegalArgumentException("Cannot measure distance between worlds");
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    public double distance(Location other) { return Math.sqrt(distanceSquared(other)); }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() { return String.format("%.2f,%.2f,%.2f", x, y, z); }
}
