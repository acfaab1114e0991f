// Stand-in for Paper 1.21's org.bukkit.Server: a plain in-memory server with one world "world",
// its players, plug-ins, a tick-driven scheduler and a log. Everything a player receives goes to `out`.
// The thread that made it is the main thread: as on Paper, entities are changed there only.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs scheduled tasks only when tick() is called, not on a loop of its own, and keeps one world,
 * which getWorld matches by exact name where Bukkit ignores case. getPlayer matches a whole name
 * ignoring case, without Bukkit's prefix matching, and getOnlinePlayers returns a copy made at the
 * call rather than a live view. getVersion and getOnlineMode give fixed values, and log records go
 * as text lines to the constructor's consumer, the level in brackets first.
 */
public class Server {
    private final File root;
    private final Consumer<String> out;
    private final World world = new World(this, "world");
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, Player> known = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler.Ticker();
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Thread primaryThread = Thread.currentThread();

    public Server(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String name = r.getLoggerName();
                String prefix = name.equals("Minecraft") ? "" : "[" + name + "] ";
                out.accept("[" + r.getLevel() + "] " + prefix + r.getMessage());
                if (r.getThrown() != null) out.accept(r.getThrown().toString());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Bukkit.setServer(this);
    }

    /** Writes plugins/bStats/config.yml with enabled: false where it is missing: these machines have no network. */
    public void optOutOfMetrics() throws IOException {
        File file = new File(root, "plugins/bStats/config.yml");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "enabled: false\n");
        }
    }

    public File getRoot() { return root; }
    public void print(String line) { out.accept(line); }
    public String getName() { return "Paper"; }
    public String getVersion() { return "standin-1.21 (MC: 1.21)"; }
    public boolean getOnlineMode() { return false; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }

    public Collection<Player> getOnlinePlayers() { return Collections.unmodifiableCollection(new ArrayList<>(online.values())); }
    public Player getPlayer(String name) { return online.get(name.toLowerCase()); }

    public Player join(String name) {
        Player player = known.computeIfAbsent(name.toLowerCase(), k -> new Player(this, name, world.getSpawnLocation()));
        player.setOnline(true);
        online.put(name.toLowerCase(), player);
        pluginManager.callEvent(new org.bukkit.event.player.PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new org.bukkit.event.player.PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase());
        player.setOnline(false);
    }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }
    public Entity getEntity(UUID id) { return world.getEntity(id); }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public BlockData createBlockData(String data) { return BlockData.parse(data); }
    public BlockData createBlockData(Material material) { return material.createBlockData(); }

    public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }

    public void checkPrimaryThread(String change) {
        if (!isPrimaryThread()) throw new IllegalStateException(change + " refused off the main thread");
    }

    public void tick() { ((BukkitScheduler.Ticker) scheduler).tick(); }
}
