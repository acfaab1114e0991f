/*
 * Keeps the registry of pedestals and runs their crafting, persistence, per-player text and
 * particle effects. Pedestals live in an id map with side indexes by display entity id and by
 * chunk key, so clicks and chunk loads can find their pedestal; adding, moving, cloning and
 * deleting update these indexes together. A right click on an indexed entity runs a fixed chain of
 * checks, consumes the merged recipe, grants the reward and then triggers saves, text refreshes
 * and effects. State changes call save(), which debounces and hands a YAML string to one
 * background writer thread; craft history uses its own debounced queue on the same thread, and
 * templates are written directly. Chat prompts move answers from the async chat thread to the main
 * thread, and the public tick methods each advance one frame of beams, rings, orbitals or
 * discovery.
 */
package VelviNor.Logix.pedestals;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Registered as a Bukkit listener. The registry and most indexes are plain HashMaps touched by
 * event handlers, tick methods and scheduled tasks, which is why onChat re-dispatches itself to
 * the main thread before it reads or changes any pedestal.
 */
public class PedestalManager implements Listener {

    private final Pedestals plugin;

    /**
     * Visual settings of a pedestal without recipe, limits or location, so one design can be
     * copied onto any pedestal. Each component maps to one key in templates.yml, and the
     * p-prefixed components are filled from the pedestal's particle type, radius, speed and colour
     * getters.
     */
    public record PedestalDesign(
            int height,
            Pedestal.PedestalSize size,
            String bottomBlock,
            String pillarBlock,
            String topBlock,
            Pedestal.RotationAxis axis,
            float speed,
            float yOffset,
            float scale,
            boolean breath,
            Pedestal.AnimationType animation,
            boolean ring,
            String pType,
            float pRadius,
            float pSpeed,
            int pColor) {
    }

    /**
     * One entry of the in-memory craft log; the item is a clone taken in logCraft, so later
     * changes to the reward stack do not alter the log.
     */
    public record CraftLogEntry(String playerName, String pedestalName, ItemStack item, long timestamp) {
    }

    /**
     * Primary registry keyed by pedestal id. Every index below is derived from it and has to be
     * kept in step whenever a pedestal is added, moved, cloned or removed.
     */
    private final Map<UUID, Pedestal> pedestals = new HashMap<>();
    /**
     * Resolves a spawned entity id (bottom, pillar, top, interaction, reward or extra pillar
     * display) to its pedestal; onInteractEntity only reacts to entities found here.
     */
    private final Map<UUID, Pedestal> displayIndex = new HashMap<>(); // entityId -> pedestal
    /**
     * Chat prompts, each mapping a player id to the pedestal id being edited. These are concurrent
     * maps because onChat checks them on the async chat thread; an entry is removed when the
     * answer arrives or when the player quits.
     */
    private final Map<UUID, UUID> awaitingLimitInput = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> awaitingPermissionInput = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> awaitingXpCostInput = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> awaitingCooldownInput = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> awaitingGlobalCooldownInput = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> awaitingTemplateSaveInput = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> awaitingDisplayNameInput = new ConcurrentHashMap<>();

    public Map<UUID, UUID> getAwaitingDisplayNameInput() {
        return awaitingDisplayNameInput;
    }

    public Map<UUID, UUID> getAwaitingTemplateSaveInput() {
        return awaitingTemplateSaveInput;
    }

    /**
     * Ids of the pedestals each player has crafted at. It backs prerequisite checks, is loaded
     * from and written to craft-history.yml, and is not pruned when a player leaves.
     */
    private final Map<UUID, Set<UUID>> playerCraftHistory = new HashMap<>(); // Player -> Set of Pedestal IDs
    private final File dataFile;
    private YamlConfiguration dataConfig;
    /**
     * Frame counter raised once per tickInfusionBeams call; it sets where the pulse sits on each
     * beam and gates the extra ENCHANT and END_ROD particles in drawParticleCurve.
     */
    private int beamTick = 0;
    /**
     * Call counter for tickOrbitals; every 20th call is a reconcile pass.
     */
    private int orbitalReconcileCounter = 0;

    // Cooldowns
    private final Map<UUID, Map<UUID, Long>> playerCooldowns = new HashMap<>(); // Player -> (Pedestal -> ExpiryTime)
    /**
     * Expiry times in wall-clock milliseconds. Both cooldown maps exist only in memory in this
     * class, so cooldowns end with a restart.
     */
    private final Map<UUID, Long> globalCooldowns = new HashMap<>(); // Pedestal -> ExpiryTime

    // Design Library
    private final Map<String, PedestalDesign> templates = new HashMap<>();
    private final File templateFile;
    private final File craftHistoryFile;
    /**
     * Discovery is per session: tickDiscovery adds entries and onPlayerQuitCleanup drops the whole
     * set, so a player must walk close to each pedestal again after rejoining.
     */
    private final Map<UUID, Set<UUID>> playerDiscoveries = new HashMap<>();
    /**
     * Chunk key to ids of pedestals whose deletion waits for that chunk to load; onChunkLoad
     * removes the bucket and finishes each deletion.
     */
    private final Map<String, Set<UUID>> pendingChunkDeletes = new HashMap<>();
    /**
     * Chunk key to ids of pedestals based in that chunk, used by onChunkLoad to respawn them.
     * pedestalChunkById is the reverse map, so a moved or deleted pedestal can leave its old
     * bucket without a scan of every bucket.
     */
    private final Map<String, Set<UUID>> pedestalChunkIndex = new HashMap<>();
    private final Map<UUID, String> pedestalChunkById = new HashMap<>();
    /**
     * At 20 ticks per second this is one second: every save requested within that window collapses
     * into a single disk write of the latest state.
     */
    private static final long SAVE_DEBOUNCE_TICKS = 20L;
    /**
     * Guards saveQueued, meaning state changed since the last snapshot, and saveFlushScheduled,
     * meaning a flush task is already pending so queueSave need not schedule another.
     */
    private final Object saveStateLock = new Object();
    private boolean saveQueued = false;
    private boolean saveFlushScheduled = false;
    /**
     * Set only in flushSavesNow; once true, queueSave, queueCraftHistorySave and both flush tasks
     * return at once so nothing competes with the final shutdown write.
     */
    private boolean shuttingDown = false;
    /**
     * A single worker thread runs writes strictly in submission order, so an older snapshot cannot
     * land after a newer one. It is a daemon thread and does not keep the JVM running by itself.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Pedestals-SaveQueue");
        t.setDaemon(true);
        return t;
    });
    /**
     * Same two-flag debounce as saveStateLock, kept separate so craft history can be queued and
     * flushed on its own schedule.
     */
    private final Object craftHistorySaveLock = new Object();
    private boolean craftHistorySaveQueued = false;
    private boolean craftHistoryFlushScheduled = false;

    public Map<UUID, UUID> getAwaitingLimitInput() {
        return awaitingLimitInput;
    }

    public Map<UUID, UUID> getAwaitingPermissionInput() {
        return awaitingPermissionInput;
    }

    public Map<UUID, UUID> getAwaitingXpCostInput() {
        return awaitingXpCostInput;
    }

    public Map<UUID, UUID> getAwaitingCooldownInput() {
        return awaitingCooldownInput;
    }

    public Map<UUID, UUID> getAwaitingGlobalCooldownInput() {
        return awaitingGlobalCooldownInput;
    }

    public Pedestals getPlugin() {
        return plugin;
    }

    public PedestalManager(Pedestals plugin) {
        // Templates and craft history load here, but pedestals only when load() is called. The
        // repeating task first runs after 6000 ticks and then every 6000 ticks, which is five
        // minutes at 20 ticks per second.
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "pedestals.yml");
        this.templateFile = new File(plugin.getDataFolder(), "templates.yml");
        this.craftHistoryFile = new File(plugin.getDataFolder(), "craft-history.yml");
        loadTemplates();
        loadCraftHistory();
        // Start periodic auto-save
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // save() and queueCraftHistorySave() only queue debounced writes, whereas
            // saveTemplates rewrites templates.yml synchronously on the main thread.
            save();
            saveTemplates();
            queueCraftHistorySave();
        }, 6000L, 6000L); // Every 5 minutes
    }

    public Collection<Pedestal> getPedestals() {
        // Returns the live values view of the registry, not a copy: changes show through it, and
        // adding or removing pedestals while a caller iterates it throws
        // ConcurrentModificationException.
        return pedestals.values();
    }

    public Pedestal getPedestal(UUID id) {
        return pedestals.get(id);
    }

    public Pedestal findByName(String name) {
        // A null name matches nothing. Otherwise this is a case-insensitive linear scan, and if
        // two pedestals ever share a name, HashMap iteration order decides which one is returned.
        if (name == null)
            return null;
        for (Pedestal p : pedestals.values()) {
            if (p.getName() != null && p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean isRegistered(Pedestal pedestal) {
        if (pedestal == null)
            return false;
        // Membership is decided by id alone, so a separate Pedestal object with a registered id
        // also counts as registered.
        return pedestals.containsKey(pedestal.getId());
    }

    public void registerPedestal(Pedestal pedestal) {
        // Call this only after the pedestal's entities are spawned, because indexDisplays records
        // only the entity ids the pedestal holds at that moment. The save is only queued, so the
        // late indexDisplays call is not missed by it.
        pedestals.put(pedestal.getId(), pedestal);
        indexPedestalChunk(pedestal);
        save();
        indexDisplays(pedestal);
    }

    public boolean isPillar(UUID pedestalId) {
        // True when any pedestal lists this id among its infusion pillars. The method scans every
        // pedestal each time, so its cost grows with the size of the registry.
        for (Pedestal p : pedestals.values()) {
            if (p.getInfusionPillarIds().contains(pedestalId))
                return true;
        }
        return false;
    }

    public Pedestal findNearestPedestal(Location location, double maxDistance) {
        Pedestal nearest = null;
        // Squared distances avoid square roots. With maxDistance 4 the limit is 16, so a pedestal
        // 3 blocks away (9) is kept over one 3.5 away (12.25). Because the test uses <=, the limit
        // is inclusive and a later pedestal at an equal distance replaces an earlier one.
        double nearestDistSq = maxDistance * maxDistance;

        for (Pedestal p : pedestals.values()) {
            Location pLoc = p.getBaseLocation();
            if (pLoc == null || !pLoc.getWorld().equals(location.getWorld()))
                continue;
            double distSq = pLoc.distanceSquared(location);
            if (distSq <= nearestDistSq) {
                nearestDistSq = distSq;
                nearest = p;
            }
        }
        return nearest;
    }

    // ---- Persistence ----

    public void load() {
        // With no file, only the folder is created and an empty config set up; the registry and
        // indexes are left untouched, and the method returns before any clearing happens.
        if (!dataFile.exists()) {
            // Make sure the data folder exists
            dataFile.getParentFile().mkdirs();
            dataConfig = new YamlConfiguration();
            return;
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // The chunk indexes are cleared together with the registry so that no bucket keeps ids
        // from an earlier load.
        pedestals.clear();
        pedestalChunkIndex.clear();
        pedestalChunkById.clear();

        ConfigurationSection root = dataConfig.getConfigurationSection("pedestals");
        if (root == null)
            return;
        int loaded = 0;
        // Each child key must be a UUID string. Bad keys are logged and skipped, and an entry for
        // which Pedestal.load returns null is dropped without a message.
        for (String key : root.getKeys(false)) {
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid pedestal id in pedestals.yml: " + key);
                continue;
            }
            ConfigurationSection sec = root.getConfigurationSection(key);
            if (sec == null)
                continue;
            Pedestal p = Pedestal.load(id, sec);
            if (p != null) {
                pedestals.put(id, p);
                indexPedestalChunk(p);
                loaded++;

                // Spawn and index on the next server tick
                Bukkit.getScheduler().runTask(plugin, () -> {
                    p.spawnAll();
                    indexDisplays(p);
                });
            }
        }
        plugin.getLogger().info("Successfully loaded " + loaded + " pedestals.");
    }

    public int cleanupStalePlayerTextDisplays() {
        // Scans every loaded entity in every world and removes player-text displays this plugin
        // tagged when their owner_id is absent, is not a UUID or names a pedestal missing from the
        // registry. Returns the count. Call it after load(), since with an empty registry every
        // such display would count as stale.
        NamespacedKey ownerKey = new NamespacedKey("pedestals", "owner_id");
        NamespacedKey partKey = new NamespacedKey("pedestals", "display_part");
        int removed = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (!(entity instanceof TextDisplay text))
                    continue;

                // Only entities with the plugin's ENTITY_TAG byte equal to 1 are examined, so
                // displays from other plugins are skipped.
                Byte tagged = text.getPersistentDataContainer().get(Pedestal.ENTITY_TAG, PersistentDataType.BYTE);
                if (tagged == null || tagged != 1)
                    continue;

                String part = text.getPersistentDataContainer().get(partKey, PersistentDataType.STRING);
                if (!"PLAYER_TEXT".equals(part))
                    continue;

                String owner = text.getPersistentDataContainer().get(ownerKey, PersistentDataType.STRING);
                if (owner == null) {
                    text.remove();
                    removed++;
                    continue;
                }

                try {
                    UUID ownerId = UUID.fromString(owner);
                    if (!pedestals.containsKey(ownerId)) {
                        text.remove();
                        removed++;
                    }
                } catch (IllegalArgumentException ignored) {
                    text.remove();
                    removed++;
                }
            }
        }

        if (removed > 0) {
            plugin.getLogger().info("Removed stale pedestal player-text displays: " + removed);
        }
        return removed;
    }

    public int getPendingDeleteCount() {
        // Total ids waiting across every chunk bucket, as opposed to the number of chunks that
        // have pending deletes.
        int total = 0;
        for (Set<UUID> values : pendingChunkDeletes.values()) {
            total += values.size();
        }
        return total;
    }

    public int getChunkIndexCount() {
        // Counts chunk keys that hold at least one pedestal, not the pedestals themselves; empty
        // buckets are removed as they empty.
        return pedestalChunkIndex.size();
    }

    public int getDisplayIndexCount() {
        return displayIndex.size();
    }

    /**
     * Debounced save for frequent state changes.
     */
    public void save() {
        // Public entry point for every state change in this class; it only queues work and never
        // touches the disk itself.
        queueSave();
    }

    private void queueSave() {
        // Marks a save as wanted and schedules flushQueuedSave once per window: while a flush is
        // already scheduled, further calls only set the flag. Ten edits within one second
        // therefore give one flush and one write. Nothing is queued during shutdown, nor while
        // there are no pedestals and no file yet, so no empty file gets created.
        if (shuttingDown)
            return;
        if (pedestals.isEmpty() && !dataFile.exists())
            return;

        // The check-and-set of both flags happens under one lock, so two calls cannot both decide
        // to schedule a flush.
        synchronized (saveStateLock) {
            saveQueued = true;
            if (saveFlushScheduled) {
                return;
            }
            saveFlushScheduled = true;
        }

        Bukkit.getScheduler().runTaskLater(plugin, this::flushQueuedSave, SAVE_DEBOUNCE_TICKS);
    }

    private void flushQueuedSave() {
        // Runs on the main thread as a scheduled task, so the snapshot reads the registry in step
        // with edits; only the finished YAML string is passed to the writer thread, which never
        // touches Pedestal objects.
        if (shuttingDown)
            return;

        boolean shouldFlush;
        synchronized (saveStateLock) {
            // Both flags are cleared together, so a save requested after this point schedules a
            // fresh flush instead of being folded into this one.
            shouldFlush = saveQueued;
            saveQueued = false;
            saveFlushScheduled = false;
        }

        if (!shouldFlush)
            return;

        YamlConfiguration snapshot = buildSaveSnapshot();
        String yaml = snapshot.saveToString();
        enqueueDiskWrite(yaml);
    }

    private YamlConfiguration buildSaveSnapshot() {
        // Built from scratch each time, so a pedestal removed from the registry also disappears
        // from the file. Each pedestal writes itself under a section named by its id, the same
        // layout that load() reads back.
        YamlConfiguration snapshot = new YamlConfiguration();
        ConfigurationSection root = snapshot.createSection("pedestals");
        for (Map.Entry<UUID, Pedestal> entry : pedestals.entrySet()) {
            ConfigurationSection sec = root.createSection(entry.getKey().toString());
            entry.getValue().save(sec);
        }
        return snapshot;
    }

    private void enqueueDiskWrite(String yaml) {
        // submit is rejected once the executor is shut down. While running normally the write then
        // falls back to the caller's thread, but once shuttingDown is set it is dropped, leaving
        // the final shutdown snapshot as the last write.
        try {
            saveExecutor.submit(() -> writeYamlToDisk(yaml));
        } catch (RejectedExecutionException ex) {
            if (!shuttingDown) {
                plugin.getLogger().warning("Async save queue rejected write; attempting sync fallback.");
                writeYamlToDisk(yaml);
            }
        }
    }

    private void writeYamlToDisk(String yaml) {
        // Creates missing parent folders and then replaces the whole file in one Files.writeString
        // call. IO errors are logged, not thrown, so a failed write leaves the in-memory state for
        // the next save to try again.
        try {
            File dir = dataFile.getParentFile();
            if (dir != null) {
                Files.createDirectories(dir.toPath());
            }
            Files.writeString(dataFile.toPath(), yaml, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to write pedestals.yml: " + e.getMessage());
        }
    }

    /**
     * Flush pending state synchronously during plugin shutdown.
     */
    public void flushSavesNow() {
        // Call once on shutdown after the last state change. Craft history is written first on the
        // calling thread, after its flags are cleared so a pending debounced flush finds nothing
        // to do. For pedestals, shuttingDown stops every later queue or flush, then one final
        // snapshot is submitted and awaited, so earlier queued writes finish first and this one is
        // written last.
        synchronized (craftHistorySaveLock) {
            craftHistorySaveQueued = false;
            craftHistoryFlushScheduled = false;
        }
        if (!playerCraftHistory.isEmpty() || craftHistoryFile.exists()) {
            try {
                String craftHistoryYaml = buildCraftHistorySnapshot().saveToString();
                writeCraftHistoryToDisk(craftHistoryYaml);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to flush craft history on shutdown: " + e.getMessage());
            }
        }

        // Nothing to store: the executor is only shut down, and shuttingDown stays false.
        if (pedestals.isEmpty() && !dataFile.exists()) {
            saveExecutor.shutdown();
            return;
        }
        shuttingDown = true;
        synchronized (saveStateLock) {
            saveQueued = false;
            saveFlushScheduled = false;
        }
        try {
            YamlConfiguration snapshot = buildSaveSnapshot();
            String yaml = snapshot.saveToString();
            Future<?> finalWrite = saveExecutor.submit(() -> writeYamlToDisk(yaml));
            finalWrite.get();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed during shutdown save flush: " + e.getMessage());
            try {
                YamlConfiguration snapshot = buildSaveSnapshot();
                writeYamlToDisk(snapshot.saveToString());
            } catch (Exception ignored) {
            }
        } finally {
            // Waits up to three seconds for the writer to drain before interrupting it; if this
            // thread is interrupted while waiting, the interrupt flag is restored after the forced
            // shutdown.
            saveExecutor.shutdown();
            try {
                if (!saveExecutor.awaitTermination(3, TimeUnit.SECONDS)) {
                    saveExecutor.shutdownNow();
                }
            } catch (InterruptedException ex) {
                saveExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loadCraftHistory() {
        // Expects a players section that maps each player id to a list of pedestal id strings. Bad
        // player keys and bad list entries are skipped one at a time, players whose list ends up
        // empty are not stored, and results are added to the map without clearing it first.
        if (!craftHistoryFile.exists())
            return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(craftHistoryFile);
        ConfigurationSection root = config.getConfigurationSection("players");
        if (root == null)
            return;

        int loadedPlayers = 0;
        for (String key : root.getKeys(false)) {
            UUID playerId;
            try {
                playerId = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            Set<UUID> crafted = new HashSet<>();
            for (String idStr : root.getStringList(key)) {
                try {
                    crafted.add(UUID.fromString(idStr));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (!crafted.isEmpty()) {
                playerCraftHistory.put(playerId, crafted);
                loadedPlayers++;
            }
        }

        if (loadedPlayers > 0) {
            plugin.getLogger().info("Loaded craft history for " + loadedPlayers + " player(s).");
        }
    }

    private YamlConfiguration buildCraftHistorySnapshot() {
        // Writes the whole map afresh; players with an empty set are left out, which matches
        // loadCraftHistory dropping them anyway.
        YamlConfiguration snapshot = new YamlConfiguration();
        ConfigurationSection root = snapshot.createSection("players");

        for (Map.Entry<UUID, Set<UUID>> entry : playerCraftHistory.entrySet()) {
            if (entry.getValue().isEmpty())
                continue;
            List<String> ids = entry.getValue().stream().map(UUID::toString).toList();
            root.set(entry.getKey().toString(), ids);
        }
        return snapshot;
    }

    private void queueCraftHistorySave() {
        // Same debounce as queueSave with its own flags; both queues share the single writer
        // thread, so their writes never run at the same time.
        if (shuttingDown)
            return;
        synchronized (craftHistorySaveLock) {
            craftHistorySaveQueued = true;
            if (craftHistoryFlushScheduled) {
                return;
            }
            craftHistoryFlushScheduled = true;
        }
        Bukkit.getScheduler().runTaskLater(plugin, this::flushQueuedCraftHistorySave, SAVE_DEBOUNCE_TICKS);
    }

    private void flushQueuedCraftHistorySave() {
        if (shuttingDown)
            return;
        boolean shouldFlush;
        synchronized (craftHistorySaveLock) {
            shouldFlush = craftHistorySaveQueued;
            craftHistorySaveQueued = false;
            craftHistoryFlushScheduled = false;
        }
        if (!shouldFlush)
            return;

        // The snapshot is built on the main thread where the map is edited; the writer only ever
        // receives the string.
        String yaml = buildCraftHistorySnapshot().saveToString();
        try {
            saveExecutor.submit(() -> writeCraftHistoryToDisk(yaml));
        } catch (RejectedExecutionException ex) {
            if (!shuttingDown) {
                plugin.getLogger().warning("Async save queue rejected craft-history write; attempting sync fallback.");
                writeCraftHistoryToDisk(yaml);
            }
        }
    }

    private void writeCraftHistoryToDisk(String yaml) {
        // Same pattern as writeYamlToDisk, but for craft-history.yml: parent folders are created,
        // the file is replaced whole, and errors are logged.
        try {
            File dir = craftHistoryFile.getParentFile();
            if (dir != null) {
                Files.createDirectories(dir.toPath());
            }
            Files.writeString(craftHistoryFile.toPath(), yaml, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to write craft-history.yml: " + e.getMessage());
        }
    }

    public void despawnAll() {
        // Removes every pedestal's entities and empties displayIndex, since the stored entity ids
        // would no longer point at live entities. The registry, chunk index and files are left as
        // they are.
        for (Pedestal p : pedestals.values()) {
            p.despawnAll();
        }
        displayIndex.clear();
    }

    public void indexDisplays(Pedestal pedestal) {
        // Removing every entry for this pedestal first drops entity ids from an earlier spawn, so
        // a respawn cannot leave old ids that still resolve to it. Only non-null ids are added,
        // plus every extra pillar id; orbital displays are not indexed here.
        displayIndex.values().removeIf(p -> p.equals(pedestal));
        if (pedestal.getBottomDisplayId() != null)
            displayIndex.put(pedestal.getBottomDisplayId(), pedestal);
        if (pedestal.getPillarDisplayId() != null)
            displayIndex.put(pedestal.getPillarDisplayId(), pedestal);
        if (pedestal.getTopDisplayId() != null)
            displayIndex.put(pedestal.getTopDisplayId(), pedestal);
        if (pedestal.getInteractionId() != null)
            displayIndex.put(pedestal.getInteractionId(), pedestal);
        if (pedestal.getRewardDisplayId() != null)
            displayIndex.put(pedestal.getRewardDisplayId(), pedestal);
        for (UUID eid : pedestal.getExtraPillarIds())
            displayIndex.put(eid, pedestal);
    }

    public void updatePlayerTextDisplays(Player player) {
        // Rebuilds the text of every pedestal for one player, including the item counts taken from
        // that player's inventory.
        for (Pedestal p : pedestals.values()) {
            updateSinglePedestalForPlayer(p, player);
        }
    }

    public void updateSinglePedestalForPlayer(Pedestal pedestal, Player player) {
        // Clear the text if disabled or no recipe set
        if (!pedestal.isEnabled() || pedestal.getRecipe().isEmpty()) {
            pedestal.updatePlayerText(player, "", Component.text(""));
            return;
        }

        // VISIBILITY: Check discovery
        if (pedestal.isDiscoveryEnabled() && !isDiscovered(player, pedestal)) {
            Component unknown = Component.text("◆ ??? ◆", ColorPalette.MIST_DARK, TextDecoration.BOLD)
                    .append(Component.newline())
                    .append(Component.text("━━━━━━━━━━━━━━━━━━━━", ColorPalette.DIM_SEA))
                    .append(Component.newline())
                    .append(Component.text("  Walk closer to discover!", ColorPalette.MIST_SOFT));
            pedestal.updatePlayerText(player, "", unknown);
            return;
        }

        Component text = buildRecipeComponentForPlayer(pedestal, player);
        pedestal.updatePlayerText(player, "", text);
    }

    private Component buildRecipeComponentForPlayer(Pedestal pedestal, Player player) {
        // The header prefers the custom display name, parsed as MiniMessage; otherwise the display
        // item's human name, then the pedestal name, then the word Pedestal.
        String title = pedestal.getName() != null ? pedestal.getName() : "Pedestal";
        if (pedestal.getDisplayItem() != null) {
            title = ItemUtils.getHumanName(pedestal.getDisplayItem());
        }

        Component header;
        if (pedestal.getCustomDisplayName() != null) {
            header = Component.text("◆ ")
                    .append(MiniMessage.miniMessage().deserialize(pedestal.getCustomDisplayName()))
                    .append(Component.text(" ◆"))
                    .decoration(TextDecoration.BOLD, true);
        } else {
            String titleStr = "<gradient:#DDE5D7:#92D5E6>" + title + "</gradient>";
            header = Component.text("◆ ")
                    .append(MiniMessage.miniMessage().deserialize(titleStr))
                    .append(Component.text(" ◆"))
                    .decoration(TextDecoration.BOLD, true);
        }
        Component separator = Component.text("-----------------", ColorPalette.DIM_SEA).decoration(TextDecoration.BOLD,
                TextDecoration.State.FALSE);

        Component root = Component.empty()
                .append(header).append(Component.newline())
                .append(separator).append(Component.newline());

        // A maximum of zero or below means unlimited. Example: max 5 and used 5 set limitFull,
        // show Limit: 5/5 in the error colour and strike through every requirement line; max 0
        // shows Unlimited Crafts.
        int max = pedestal.getMaxCrafts();
        int used = pedestal.getCraftsUsed();
        boolean limitFull = max > 0 && used >= max;
        String limitText = max <= 0 ? "Unlimited Crafts" : "Limit: " + used + "/" + max;

        // Pillar Blocking Check
        boolean allPillarsMet = true;
        // A pillar blocks the hub when it exists, is enabled and has zero crafts used; pillars
        // that are missing or disabled are ignored. handleRightClick applies the same rule, so the
        // text agrees with what a click would do.
        if (pedestal.getType() == Pedestal.Type.INFUSION) {
            for (UUID pillarId : pedestal.getInfusionPillarIds()) {
                Pedestal pillar = getPedestal(pillarId);
                if (pillar != null && pillar.isEnabled() && pillar.getCraftsUsed() == 0) {
                    allPillarsMet = false;
                    break;
                }
            }
        }

        // Requirements List
        if (allPillarsMet) {
            // Requirement lines are left out while the hub is blocked. Counts come from the
            // viewer's own inventory, so the text differs per player: holding 3 of 5 required
            // shows 3/5 in the error colour.
            Map<ItemStack, Integer> requirements = aggregateRequirements(pedestal);
            for (Map.Entry<ItemStack, Integer> entry : requirements.entrySet()) {
                ItemStack template = entry.getKey();
                int required = entry.getValue();
                int current = countMatchingItems(player, template);

                TextColor color = current < required ? ColorPalette.ERROR : ColorPalette.SUCCESS;
                String displayName = ItemUtils.getHumanName(template);
                Component line = Component.text("  ◆ ", ColorPalette.DIM_SEA)
                        .append(Component.text(current + "/" + required, color))
                        .append(Component.text(" ", ColorPalette.MIST_SOFT))
                        .append(Component.text(displayName, color));

                if (limitFull) {
                    line = line.decoration(TextDecoration.STRIKETHROUGH, true);
                }
                root = root.append(line).append(Component.newline());
            }
        }

        // Infusion Status Block
        if (pedestal.getType() == Pedestal.Type.INFUSION) {
            root = root.append(Component.newline())
                    .append(Component.text("◆ PILLAR STATUS", ColorPalette.MIST_VAPOR, TextDecoration.BOLD))
                    .append(Component.newline());

            for (UUID pillarId : pedestal.getInfusionPillarIds()) {
                Pedestal pillar = getPedestal(pillarId);
                if (pillar == null || !pillar.isEnabled())
                    continue;

                // A pillar reads READY once it has been crafted at least once since its craft
                // count was last reset to zero.
                boolean isReady = pillar.getCraftsUsed() > 0;
                String pName = pillar.getName() != null ? pillar.getName() : "Pillar";
                if (pillar.getDisplayItem() != null) {
                    pName = ItemUtils.getHumanName(pillar.getDisplayItem());
                }

                TextColor pColor = isReady ? ColorPalette.SUCCESS : ColorPalette.MIST_SOFT;
                String pStatus = isReady ? "READY" : "WAITING";

                root = root.append(Component.text("  ▶ ", ColorPalette.DIM_SEA))
                        .append(Component.text(pName + ": ", ColorPalette.MIST_SOFT))
                        .append(Component.text(pStatus, pColor))
                        .append(Component.newline());
            }

                if (!allPillarsMet) {
                root = root.append(Component.newline())
                        .append(Component.text("⚠ INFUSION BLOCKED ⚠", ColorPalette.ERROR, TextDecoration.BOLD))
                        .append(Component.newline());
            } else {
                root = root.append(Component.newline())
                        .append(Component.text("✧ INFUSION READY ✧", ColorPalette.SUCCESS, TextDecoration.BOLD))
                        .append(Component.newline());
            }
        }

        root = root.append(Component.text("-----------------", ColorPalette.DIM_SEA)).append(Component.newline())
                .append(Component.text("▶ ", ColorPalette.DIM_SEA))
                .append(Component.text(limitText, limitFull ? ColorPalette.ERROR : ColorPalette.MIST_SOFT));

        if (pedestal.getXpCost() > 0) {
            // The cost is checked against XP points or whole levels depending on the pedestal's
            // mode, and is coloured by whether this viewer can pay it.
            String unitLabel = pedestal.getXpCostMode() == Pedestal.XpCostMode.POINTS ? " points" : " levels";
            boolean hasXp = pedestal.getXpCostMode() == Pedestal.XpCostMode.POINTS
                    ? getPlayerXpPoints(player) >= pedestal.getXpCost()
                    : player.getLevel() >= pedestal.getXpCost();
                root = root.append(Component.newline()).append(Component.text("▶ ", ColorPalette.DIM_SEA))
                    .append(Component.text("XP Cost: " + pedestal.getXpCost() + unitLabel,
                        hasXp ? ColorPalette.SUCCESS : ColorPalette.ERROR));
        }

        if (pedestal.getCooldownSeconds() > 0) {
            // Remaining seconds are rounded down, so with under one second left the line already
            // reads Ready, the same point at which handleRightClick lets the craft through.
            long remaining = getRemainingCooldown(player, pedestal);
            if (remaining > 0) {
                root = root.append(Component.newline()).append(Component.text("▶ ", ColorPalette.DIM_SEA))
                        .append(Component.text("Cooldown: " + remaining + "s", ColorPalette.ERROR));
            } else {
                    root = root.append(Component.newline()).append(Component.text("▶ ", ColorPalette.DIM_SEA))
                    .append(Component.text("Cooldown: Ready", ColorPalette.SUCCESS));
            }
        }

        if (pedestal.getGlobalCooldownSeconds() > 0) {
            long gRemaining = getRemainingGlobalCooldown(pedestal);
            if (gRemaining > 0) {
                root = root.append(Component.newline()).append(Component.text("▶ ", ColorPalette.DIM_SEA))
                        .append(Component.text("Global CD: " + gRemaining + "s", ColorPalette.ERROR));
            } else {
                    root = root.append(Component.newline()).append(Component.text("▶ ", ColorPalette.DIM_SEA))
                    .append(Component.text("Global CD: Ready", ColorPalette.SUCCESS));
            }
        }

        if (pedestal.getPermission() != null) {
            boolean hasPerm = player.hasPermission(pedestal.getPermission());
                root = root.append(Component.newline()).append(Component.text("▶ ", ColorPalette.DIM_SEA))
                    .append(Component.text("Requires: " + pedestal.getPermission(),
                        hasPerm ? ColorPalette.SUCCESS : ColorPalette.ERROR));
        }

        return root;
    }

    private int countMatchingItems(Player player, ItemStack template) {
        // Sums the amounts of every non-empty stack in the inventory contents that isSimilar to
        // the template, a test that compares type and meta but ignores amount. Example: matching
        // stacks of 64 and 10 give 74.
        int count = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && !stack.getType().isAir() && stack.isSimilar(template)) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    public void tickSpinAll() {
        // Advances the spin of every pedestal by one frame per call, including disabled ones;
        // whether a pedestal acts on it is up to tickSpin.
        for (Pedestal p : pedestals.values()) {
            p.tickSpin();
        }
    }

    public void movePedestalToPlayer(Pedestal pedestal, Player player) {
        // Snaps to the block the player stands in, so the base gets whole-number coordinates. The
        // chunk index and displayIndex are both refreshed after moveTo, so they see the new base
        // and any new entity ids.
        Location newBase = player.getLocation().getBlock().getLocation();
        pedestal.moveTo(newBase);
        indexPedestalChunk(pedestal);

        // Re-index after moving
        indexDisplays(pedestal);
        save();
    }

    public void deletePedestal(Pedestal pedestal) {
        // When the base chunk is unloaded, deletion waits in pendingChunkDeletes and the pedestal
        // stays in the registry until onChunkLoad calls finalizeDelete; its entity ids leave
        // displayIndex at once, so clicks stop reaching it. A null base deletes straight away.
        if (pedestal == null)
            return;

        Location base = pedestal.getBaseLocation();
        if (base != null && !base.isChunkLoaded()) {
            queuePendingDelete(base, pedestal.getId());
            displayIndex.entrySet().removeIf(e -> e.getValue().equals(pedestal));
            plugin.getLogger().info("Queued pedestal deletion until chunk loads: " + pedestal.getId());
            return;
        }

        finalizeDelete(pedestal);
    }

    private void finalizeDelete(Pedestal pedestal) {
        // Takes the pedestal out of the registry, displayIndex and chunk index, despawns its
        // entities and queues a save whose snapshot no longer contains it.
        pedestals.remove(pedestal.getId());
        displayIndex.entrySet().removeIf(e -> e.getValue().equals(pedestal));
        removePedestalChunkIndex(pedestal.getId());
        pedestal.despawnAll();
        save();
    }

    private void queuePendingDelete(Location base, UUID pedestalId) {
        // Several deletions in one chunk share a bucket, and the set ignores a repeated request
        // for the same id.
        String key = chunkKey(base);
        pendingChunkDeletes.computeIfAbsent(key, ignored -> new HashSet<>()).add(pedestalId);
    }

    private String chunkKey(String worldName, int chunkX, int chunkZ) {
        // Key format is world:chunkX:chunkZ; a null world name becomes an empty name in front of
        // the first colon.
        return (worldName == null ? "" : worldName) + ":" + chunkX + ":" + chunkZ;
    }

    private String chunkKey(Location location) {
        if (location == null || location.getWorld() == null)
            return null;
        // Shifting right by 4 divides by 16 rounding toward negative infinity, which matches chunk
        // coordinates: block x 37 gives chunk 2 and block x -1 gives chunk -1, where plain
        // division would give 0. A location with no world yields a null key.
        return chunkKey(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    private void indexPedestalChunk(Pedestal pedestal) {
        // Moves the pedestal's id from the bucket of its previous chunk to the bucket of its
        // current base, dropping buckets that become empty. With no base or world the id is
        // removed from the reverse map and left out of every bucket.
        if (pedestal == null)
            return;
        String oldKey = pedestalChunkById.get(pedestal.getId());
        String newKey = chunkKey(pedestal.getBaseLocation());

        if (oldKey != null && !oldKey.equals(newKey)) {
            Set<UUID> oldSet = pedestalChunkIndex.get(oldKey);
            if (oldSet != null) {
                oldSet.remove(pedestal.getId());
                if (oldSet.isEmpty()) {
                    pedestalChunkIndex.remove(oldKey);
                }
            }
        }

        if (newKey == null) {
            pedestalChunkById.remove(pedestal.getId());
            return;
        }

        pedestalChunkById.put(pedestal.getId(), newKey);
        pedestalChunkIndex.computeIfAbsent(newKey, ignored -> new HashSet<>()).add(pedestal.getId());
    }

    private void removePedestalChunkIndex(UUID pedestalId) {
        // Uses the reverse map to find the single bucket holding the id, then drops that bucket if
        // it becomes empty; an id that was never indexed is ignored.
        if (pedestalId == null)
            return;
        String key = pedestalChunkById.remove(pedestalId);
        if (key == null)
            return;

        Set<UUID> set = pedestalChunkIndex.get(key);
        if (set != null) {
            set.remove(pedestalId);
            if (set.isEmpty()) {
                pedestalChunkIndex.remove(key);
            }
        }
    }

    public void assignNameFromDisplay(Pedestal pedestal) {
        // Builds a lowercase name from the display item: Diamond Sword becomes diamond_sword,
        // since runs of whitespace become one underscore. Legacy colour codes are stripped first,
        // and a blank name falls back to the material name, so DIAMOND_SWORD turns into diamond
        // sword and then diamond_sword. makeUniqueName adds a suffix where needed; with no display
        // item nothing changes.
        ItemStack item = pedestal.getDisplayItem();
        if (item == null)
            return;

        String base = ItemUtils.getHumanName(item);
        base = ChatColor.stripColor(base);
        if (base == null || base.isBlank()) {
            base = item.getType().name().toLowerCase().replace('_', ' ');
        }
        base = base.trim().replaceAll("\\s+", "_").toLowerCase();
        base = makeUniqueName(base, pedestal.getId());
        pedestal.setName(base);
    }

    private String makeUniqueName(String base, UUID selfId) {
        // Tries base, then base-1, base-2 and so on until no other pedestal holds the name,
        // comparing without case and skipping the pedestal itself. Each try scans the whole
        // registry. Example: with diamond_sword and diamond_sword-1 both taken, the result is
        // diamond_sword-2.
        String candidate = base;
        int index = 1;
        while (true) {
            boolean conflict = false;
            for (Pedestal existing : pedestals.values()) {
                if (existing.getId().equals(selfId))
                    continue;
                if (existing.getName() != null && existing.getName().equalsIgnoreCase(candidate)) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict)
                return candidate;
            candidate = base + "-" + index++;
        }
    }

    // ---- Design Library ----

    public void saveAsTemplate(String name, Pedestal p) {
        // Copies only the design fields; a template with the same name is replaced, and
        // templates.yml is rewritten immediately.
        PedestalDesign design = new PedestalDesign(
                p.getPedestalHeight(), p.getPedestalSize(),
                p.getBottomBlockData(), p.getPillarBlockData(), p.getTopBlockData(),
                p.getRotationAxis(), p.getRotationSpeed(), p.getItemYOffset(), p.getItemScale(),
                p.isBreathingEnabled(), p.getAnimationType(),
                p.isParticleRingEnabled(), p.getParticleType(), p.getParticleRadius(), p.getParticleSpeed(),
                p.getParticleColor());
        templates.put(name, design);
        saveTemplates();
    }

    public void applyTemplate(String name, Pedestal p) {
        // Unknown template names are ignored. Every design field is applied, then the pedestal is
        // despawned and spawned again so the new blocks, scale and animation appear, and a save is
        // queued.
        PedestalDesign d = templates.get(name);
        if (d == null)
            return;

        p.setPedestalHeight(d.height());
        p.setPedestalSize(d.size());
        p.setBottomBlockData(d.bottomBlock());
        p.setPillarBlockData(d.pillarBlock());
        p.setTopBlockData(d.topBlock());
        p.setRotationAxis(d.axis());
        p.setRotationSpeed(d.speed());
        p.setItemYOffset(d.yOffset());
        p.setItemScale(d.scale());
        p.setBreathingEnabled(d.breath());
        p.setAnimationType(d.animation());
        p.setParticleRingEnabled(d.ring());
        p.setParticleType(d.pType());
        p.setParticleRadius(d.pRadius());
        p.setParticleSpeed(d.pSpeed());
        p.setParticleColor(d.pColor());

        p.despawnAll();
        p.spawnAll();
        save();
    }

    public Set<String> getTemplateNames() {
        // Returns the live key set of the template map, not a copy.
        return templates.keySet();
    }

    public void loadTemplates() {
        // Each top-level key is one template name, and the in-memory map is cleared only when the
        // file exists. Missing or unknown enum values fall back to MEDIUM, Y and BREATH, and
        // numeric fields have defaults, so a partly written entry still loads; block data strings
        // stay null when absent.
        if (!templateFile.exists())
            return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(templateFile);
        templates.clear();
        for (String key : config.getKeys(false)) {
            ConfigurationSection sec = config.getConfigurationSection(key);
            if (sec == null)
                continue;

            Pedestal.PedestalSize size;
            try {
                size = Pedestal.PedestalSize.valueOf(sec.getString("size", "MEDIUM"));
            } catch (IllegalArgumentException e) {
                size = Pedestal.PedestalSize.MEDIUM;
            }

            Pedestal.RotationAxis axis;
            try {
                axis = Pedestal.RotationAxis.valueOf(sec.getString("axis", "Y"));
            } catch (IllegalArgumentException e) {
                axis = Pedestal.RotationAxis.Y;
            }

            Pedestal.AnimationType animation;
            try {
                animation = Pedestal.AnimationType.valueOf(sec.getString("animation", "BREATH"));
            } catch (IllegalArgumentException e) {
                animation = Pedestal.AnimationType.BREATH;
            }

            PedestalDesign d = new PedestalDesign(
                    sec.getInt("height", 1),
                    size,
                    sec.getString("bottomBlock"),
                    sec.getString("pillarBlock"),
                    sec.getString("topBlock"),
                    axis,
                    (float) sec.getDouble("speed", 5.0),
                    (float) sec.getDouble("yOffset", 0.0),
                    (float) sec.getDouble("scale", 1.0),
                    sec.getBoolean("breath", true),
                    animation,
                    sec.getBoolean("ring", false),
                    sec.getString("pType", "END_ROD"),
                    (float) sec.getDouble("pRadius", 1.0),
                    (float) sec.getDouble("pSpeed", 1.0),
                    sec.getInt("pColor", 0xFFFFFF));
            templates.put(key, d);
        }
    }

    public void saveTemplates() {
        // Rewrites the whole file from the map on the calling thread, using the same keys
        // loadTemplates reads, with enums stored by name. A failed write is only logged.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, PedestalDesign> entry : templates.entrySet()) {
            String name = entry.getKey();
            PedestalDesign d = entry.getValue();
            ConfigurationSection sec = config.createSection(name);
            sec.set("height", d.height());
            sec.set("size", d.size().name());
            sec.set("bottomBlock", d.bottomBlock());
            sec.set("pillarBlock", d.pillarBlock());
            sec.set("topBlock", d.topBlock());
            sec.set("axis", d.axis().name());
            sec.set("speed", d.speed());
            sec.set("yOffset", d.yOffset());
            sec.set("scale", d.scale());
            sec.set("breath", d.breath());
            sec.set("animation", d.animation().name());
            sec.set("ring", d.ring());
            sec.set("pType", d.pType());
            sec.set("pRadius", d.pRadius());
            sec.set("pSpeed", d.pSpeed());
            sec.set("pColor", d.pColor());
        }
        try {
            config.save(templateFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save templates.yml!");
        }
    }

    // ---- Interaction ----

    public void handleRightClick(Player player, UUID entityId) {
        // Runs the checks in a fixed order and stops at the first failure with a message: enabled,
        // permission, discovery, personal then global cooldown, infusion pillars, reward item,
        // recipe, prerequisites, XP, craft limit, then items. Nothing is taken from the player
        // until every check has passed, so a refused attempt costs nothing. Entity ids not in
        // displayIndex are ignored.
        Pedestal pedestal = displayIndex.get(entityId);
        if (pedestal == null)
            return;

        if (!pedestal.isEnabled()) {
            MessageUtil.send(player, MessageUtil.warn("This pedestal is currently disabled."));
            SoundPalette.play(player, SoundPalette.ERROR, 1.0f);
            return;
        }

        // A null permission means the pedestal has no permission requirement.
        if (pedestal.getPermission() != null && !player.hasPermission(pedestal.getPermission())) {
            MessageUtil.send(player, MessageUtil.error("You don't have permission to use this pedestal."));
            SoundPalette.play(player, SoundPalette.ERROR, 1.0f);
            return;
        }

        // Discovery Check
        if (pedestal.isDiscoveryEnabled() && !isDiscovered(player, pedestal)) {
            MessageUtil.send(player, MessageUtil.warn("You haven't discovered this pedestal yet. Get closer!"));
            SoundPalette.play(player, SoundPalette.ERROR, 1.0f);
            return;
        }

        // Cooldown Checks
        if (pedestal.getCooldownSeconds() > 0 && !player.hasPermission("pedestals.bypass.cooldown")) {
            // Holders of pedestals.bypass.cooldown skip this check and the global one below; a
            // craft by them still records both cooldowns.
            long remaining = getRemainingCooldown(player, pedestal);
            if (remaining > 0) {
                MessageUtil.send(player, MessageUtil.error("Cooldown: " + remaining + "s remaining."));
                SoundPalette.play(player, SoundPalette.ERROR, 1.0f);
                return;
            }
        }

        if (pedestal.getGlobalCooldownSeconds() > 0 && !player.hasPermission("pedestals.bypass.cooldown")) {
            long remaining = getRemainingGlobalCooldown(pedestal);
            if (remaining > 0) {
                MessageUtil.send(player, MessageUtil.error("Global Cooldown: " + remaining + "s remaining."));
                SoundPalette.play(player, SoundPalette.ERROR, 1.0f);
                return;
            }
        }

        // Pillar Blocking Check
        if (pedestal.getType() == Pedestal.Type.INFUSION) {
            // The first blocking pillar found is named in the message, and the attempt ends there.
            for (UUID pillarId : pedestal.getInfusionPillarIds()) {
                Pedestal pillar = getPedestal(pillarId);
                if (pillar != null && pillar.isEnabled() && pillar.getCraftsUsed() == 0) {
                    MessageUtil.send(player,
                            MessageUtil.error("The infusion is blocked: "
                                    + pillar.getName() + " is not prepared!"));
                    SoundPalette.play(player, SoundPalette.ERROR, 1.0f, 0.5f);
                    return;
                }
            }
        }

        if (pedestal.getDisplayItem() == null) {
            MessageUtil.send(player, MessageUtil.warn("This pedestal has no reward item set."));
            return;
        }

        if (pedestal.getRecipe().isEmpty()) {
            MessageUtil.send(player, MessageUtil.warn("This pedestal has no recipe configured."));
            return;
        }

        // Prerequisite Check
        if (!meetPrerequisites(player, pedestal)) {
            // The missing list is the prerequisite ids minus the player's history; ids whose
            // pedestal is no longer registered, or has no name, are shown as Unknown Pedestal.
            Set<UUID> missing = new HashSet<>(pedestal.getPrerequisitePedestalIds());
            Set<UUID> history = playerCraftHistory.get(player.getUniqueId());
            if (history != null)
                missing.removeAll(history);

            MessageUtil.send(player, MessageUtil.error("You must craft items from other pedestals first!"));
            for (UUID id : missing) {
                Pedestal p = pedestals.get(id);
                String pName = p != null && p.getName() != null ? p.getName() : "Unknown Pedestal";
                MessageUtil.send(player, MessageUtil.parse(" <dark_red>MISSING: <red>" + pName));
            }

            SoundPalette.play(player, SoundPalette.ERROR, 1.0f, 0.5f);
            return;
        }

        // XP Cost Check
        if (pedestal.getXpCost() > 0) {
            // The XP check uses the same points-or-levels rule as the displayed text, so the two
            // agree on whether the player can pay.
            String unitLabel = pedestal.getXpCostMode() == Pedestal.XpCostMode.POINTS ? " XP points" : " XP levels";
            boolean hasXp = pedestal.getXpCostMode() == Pedestal.XpCostMode.POINTS
                    ? getPlayerXpPoints(player) >= pedestal.getXpCost()
                    : player.getLevel() >= pedestal.getXpCost();
            if (!hasXp) {
                MessageUtil.send(player,
                        MessageUtil.error("You need " + pedestal.getXpCost() + unitLabel + " to craft this."));
                SoundPalette.play(player, SoundPalette.ERROR, 1.0f);
                return;
            }
        }

        // Checked after XP and before items, using the same rule as the text: a maximum of zero or
        // below never blocks.
        if (pedestal.getMaxCrafts() > 0 && pedestal.getCraftsUsed() >= pedestal.getMaxCrafts()) {
            MessageUtil.send(player, MessageUtil.error("This pedestal has reached its craft limit."));
            SoundPalette.play(player, SoundPalette.LIMIT_REACHED, 1.0f);
            return;
        }

        // 1. Check all requirements first
        Map<ItemStack, Integer> totalRequirements = aggregateRequirements(pedestal);
        // Requirements are merged per similar item, so a recipe listing iron twice (3 and 2) is
        // checked as 5 iron rather than as two checks that 3 iron would both pass. Each shortfall
        // is reported: 5 required with 3 held adds 2x followed by the item's name.
        List<String> missingItems = new ArrayList<>();

        for (Map.Entry<ItemStack, Integer> entry : totalRequirements.entrySet()) {
            ItemStack template = entry.getKey();
            int required = entry.getValue();
            int has = countMatchingItems(player, template);

            if (has < required) {
                String name = ItemUtils.getHumanName(template);
                missingItems.add((required - has) + "x " + name);
            }
        }

        if (!missingItems.isEmpty()) {
            // {items} is replaced by the comma-joined shortfall list before MiniMessage parsing;
            // the config value overrides the built-in default.
            String format = plugin.getConfig().getString("messages.missing-items",
                    "<#D90429>You are missing: <#778DA9>{items}");
            Component msg = MessageUtil.parse(format.replace("{items}", String.join(", ", missingItems)));
            MessageUtil.send(player, msg);
            SoundPalette.play(player, SoundPalette.MISSING_ITEMS, 1.0f);
            return;
        }

        // 2. Consume all items only if we reached here
        if (pedestal.getType() == Pedestal.Type.INFUSION) {
            SoundPalette.play(player, SoundPalette.INFUSION_START, 1.0f);
        }

        // Every total was verified above, so removeItems can take the full amount for each merged
        // entry.
        for (Map.Entry<ItemStack, Integer> entry : totalRequirements.entrySet()) {
            removeItems(player, entry.getKey(), entry.getValue());
        }
            ItemStack reward;
            // A random roll is used only when random output is on and the loot table has entries;
            // otherwise the player gets a copy of the display item, so the pedestal's own stack is
            // not handed out.
            if (pedestal.isRandomOutputEnabled() && !pedestal.getLootTable().isEmpty()) {
                reward = rollLoot(pedestal);
            } else {
                reward = pedestal.getDisplayItem().clone();
            }

        // give reward
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(reward);
        leftovers.values().forEach(
                item -> player.getWorld().dropItemNaturally(player.getLocation(), item));

        // Update crafts used
        pedestal.incrementCraftsUsed();

        // XP Cost Deduction
        if (pedestal.getXpCost() > 0) {
            // Points mode recomputes the player's total, subtracts the cost and rebuilds level and
            // bar through setPlayerXpPoints.
            if (pedestal.getXpCostMode() == Pedestal.XpCostMode.POINTS) {
                int totalXp = getPlayerXpPoints(player);
                setPlayerXpPoints(player, totalXp - pedestal.getXpCost());
            } else {
                // The XP check above ensured the level is at least the cost, so the new level is
                // not negative.
                player.setLevel(player.getLevel() - pedestal.getXpCost());
            }
        }

        // Cooldown tracking
        if (pedestal.getCooldownSeconds() > 0) {
            setCooldown(player, pedestal);
        }
        if (pedestal.getGlobalCooldownSeconds() > 0) {
            setGlobalCooldown(pedestal);
        }

        // Pillar Reset
        if (pedestal.getType() == Pedestal.Type.INFUSION) {
            // Pillars with reset-on-craft return to zero crafts used, which shows them as WAITING
            // and blocks the hub until each one is crafted at again.
            for (UUID pillarId : pedestal.getInfusionPillarIds()) {
                Pedestal pillar = getPedestal(pillarId);
                if (pillar != null && pillar.isResetOnCraft()) {
                    pillar.setCraftsUsed(0);
                    save();
                }
            }
        }

        // All saves in this method fall in one debounce window, so they end in a single disk
        // write.
        save();

        // Refresh this player's view of the pedestal
        updateSinglePedestalForPlayer(pedestal, player);

        // Refresh every online player's view of infusion hubs that use THIS one as a pillar
        for (Pedestal p : pedestals.values()) {
            // A craft here may turn this pedestal's pillar status to READY, so every online
            // player's text for each hub listing it as a pillar is rebuilt.
            if (p.getType() == Pedestal.Type.INFUSION && p.getInfusionPillarIds().contains(pedestal.getId())) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    updateSinglePedestalForPlayer(p, online);
                }
            }
        }

        // feedback
        String itemName = ItemUtils.getHumanName(reward);

        SoundPalette.play(player, SoundPalette.CRAFT_SUCCESS, 1.0f);

        // Enhanced Visual Effects
        Location pLoc = pedestal.getBaseLocation().clone().add(0, 1.5, 0);
        // Effects appear 1.5 blocks above the base, and the flight animation starts from the same
        // point.
        pLoc.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, pLoc, 40, 0.4, 0.4, 0.4, 0.5);
        pLoc.getWorld().spawnParticle(Particle.ENCHANTED_HIT, pLoc, 25, 0.3, 0.3, 0.3, 0.2);
        pLoc.getWorld().spawnParticle(Particle.GLOW, pLoc, 15, 0.2, 0.2, 0.2, 0.1);

        // Title timing is 250 ms fade in, 1500 ms stay and 250 ms fade out, shown only to the
        // crafter.
        Title title = Title.title(
                Component.text(itemName, ColorPalette.MIST_VAPOR),
                Component.text("Crafted Successfully!", ColorPalette.SUCCESS),
                Title.Times.times(Duration.ofMillis(250), Duration.ofMillis(1500), Duration.ofMillis(250)));
        player.showTitle(title);

        // Item Flight Animation
        if (pedestal.isCraftAnimationEnabled()) {
            // The animation calls triggerLightning itself when a legendary item arrives, so the
            // direct call below only fires when the animation is off.
            playCraftAnimation(player, pedestal, pLoc, reward);
        }

        // Legendary Lightning (with the animation, on arrival)
        if (isLegendary(reward) && !pedestal.isCraftAnimationEnabled()) {
            pedestal.triggerLightning();
        }

        // The log keeps the last 200 crafts in memory, while markCrafted records the craft for
        // prerequisite checks and queues a craft-history save.
        logCraft(player, pedestal, reward);
        markCrafted(player, pedestal);

        // With announce on, the broadcast to every online player, the crafter included, takes the
        // place of the personal success message.
        if (pedestal.isAnnounceCraft()) {
            broadcastCraft(player, pedestal, reward);
        } else {
            String format = plugin.getConfig().getString("messages.craft-success",
                    "<#778DA9>You have crafted <bold>{item}.");
            Component msg = MessageUtil.parse(format.replace("{item}", itemName));
            MessageUtil.send(player, msg);
        }
    }

    private boolean hasRequirements(Player player, Pedestal pedestal) {
        if (pedestal.getRecipe().isEmpty())
            return true;

        Map<ItemStack, Integer> requirements = aggregateRequirements(pedestal);

        for (Map.Entry<ItemStack, Integer> entry : requirements.entrySet()) {
            if (countMatchingItems(player, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    private Map<ItemStack, Integer> aggregateRequirements(Pedestal pedestal) {
        // ItemStack equality includes the amount, so the map cannot merge entries by lookup; each
        // ingredient is matched against existing keys with isSimilar instead. Example: ingredients
        // of 3 and 2 iron become one key with 5. New keys are clones, so the map never shares a
        // stack with the recipe.
        Map<ItemStack, Integer> requirements = new HashMap<>();
        for (PedestalRecipe.Ingredient ing : pedestal.getRecipe().getIngredients()) {
            ItemStack key = null;
            for (ItemStack existing : requirements.keySet()) {
                if (existing.isSimilar(ing.template())) {
                    key = existing;
                    break;
                }
            }
            if (key != null) {
                requirements.put(key, requirements.get(key) + ing.amount());
            } else {
                requirements.put(ing.template().clone(), ing.amount());
            }
        }
        return requirements;
    }

    private void removeItems(Player player, ItemStack template, int amount) {
        // Walks the slots in order and takes from each matching stack until the amount is met.
        // Example: needing 5 from stacks of 3 and 4 empties the first slot to null and leaves 2 in
        // the second.
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length && amount > 0; i++) {
            ItemStack stack = contents[i];
            if (stack != null && !stack.getType().isAir() && stack.isSimilar(template)) {
                int take = Math.min(amount, stack.getAmount());
                stack.setAmount(stack.getAmount() - take);
                if (stack.getAmount() <= 0) {
                    contents[i] = null;
                }
                amount -= take;
            }
        }
        // Changes are applied by writing the whole array back with setContents, including the
        // slots set to null.
        player.getInventory().setContents(contents);
    }

    private void broadcastCraft(Player crafter, Pedestal pedestal, ItemStack item) {
        // Infusion pedestals use the ritual message and title, others the normal ones. The
        // {player} and {item} placeholders are filled before MiniMessage parsing, and title, chat
        // line and sound go to every online player.
        String itemName = ItemUtils.getHumanName(item);

        String format;
        Component title;
        Component subtitle;

        if (pedestal.getType() == Pedestal.Type.INFUSION) {
            format = plugin.getConfig().getString("messages.broadcast-craft-infusion",
                    "<#1B263B>◆ <#E0E1DD>{player} <#778DA9>completed the <#9D4EDD>Dark Ritual<#778DA9> for <#E0E1DD>{item}<#778DA9>!");

            title = Component.text("Ritual Complete!", ColorPalette.MIST_VAPOR, TextDecoration.BOLD);
            subtitle = Component.text(itemName, ColorPalette.MIST_SOFT)
                    .append(Component.text(" created by ", ColorPalette.MIST_DARK))
                    .append(Component.text(crafter.getName(), ColorPalette.MIST_VAPOR));
        } else {
            format = plugin.getConfig().getString("messages.broadcast-craft-normal",
                    "<#1B263B>◆ <#E0E1DD>{player} <#778DA9>crafted <#E0E1DD>{item}<#778DA9>.");

            title = Component.text(itemName, ColorPalette.MIST_VAPOR);
            subtitle = Component.text("Crafted by ", ColorPalette.MIST_DARK)
                    .append(Component.text(crafter.getName(), ColorPalette.MIST_SOFT));
        }

        Component broadcastMsg = MessageUtil.parse(format
                .replace("{player}", crafter.getName())
                .replace("{item}", itemName));

        // Broadcast titles run longer than the personal one: 500 ms fade in, 2000 ms stay, 500 ms
        // fade out.
        Title.Times times = Title.Times.times(Duration.ofMillis(500), Duration.ofMillis(2000), Duration.ofMillis(500));
        Title advTitle = Title.title(title, subtitle, times);

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            viewer.showTitle(advTitle);
            MessageUtil.send(viewer, broadcastMsg);
            SoundPalette.play(viewer, SoundPalette.CHALLENGE_COMPLETE, 1.0f);
        }
    }

    /**
     * Answers to editor prompts arrive as chat. Each message answers at most one prompt, checked
     * in the order below, and a player with several open prompts keeps the later ones for the next
     * message.
     */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID pedestalId;

        UUID uuid = player.getUniqueId();
        // Chat arrives off the main thread: an awaited answer is taken on the main thread's next tick
        if (!Bukkit.isPrimaryThread()) {
            // Only chat from players with an open prompt is cancelled and re-dispatched; all other
            // chat is left alone. The re-run on the main thread sees isPrimaryThread as true and
            // goes on to handle the answer.
            if (Stream.of(awaitingLimitInput, awaitingPermissionInput, awaitingXpCostInput, awaitingCooldownInput,
                    awaitingGlobalCooldownInput, awaitingTemplateSaveInput, awaitingDisplayNameInput)
                    .anyMatch(awaiting -> awaiting.containsKey(uuid))) {
                event.setCancelled(true);
                Bukkit.getScheduler().runTask(plugin, () -> onChat(event));
            }
            return;
        }
        // originalMessage is read rather than the possibly modified message, so changes other
        // listeners made do not alter the answer; surrounding spaces are trimmed.
        String message = PlainTextComponentSerializer.plainText().serialize(event.originalMessage()).trim();

        // 1. Max Crafts
        pedestalId = awaitingLimitInput.remove(player.getUniqueId());
        // The prompt is removed before parsing, so any text that is not a whole number ends it
        // with the error message, which is how typing text cancels. The value is stored as typed,
        // and zero or below means unlimited.
        if (pedestalId != null) {
            event.setCancelled(true);
            try {
                int limit = Integer.parseInt(message);
                Pedestal pedestal = getPedestal(pedestalId);
                if (pedestal != null) {
                    pedestal.setMaxCrafts(limit);
                    save();
                    MessageUtil.send(player, MessageUtil.success("Craft limit updated to "
                            + (limit <= 0 ? "Unlimited" : limit) + "."));
                    // The editor reopens on the next tick, after this chat handling has finished.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.getGuiManager().openMainEditor(player, pedestal);
                    });
                }
            } catch (NumberFormatException e) {
                MessageUtil.send(player,
                        MessageUtil.error("Invalid number. Type a number to set or any text to cancel."));
            }
            return;
        }

        // 2. Permission
        pedestalId = awaitingPermissionInput.remove(player.getUniqueId());
        if (pedestalId != null) {
            event.setCancelled(true);
            Pedestal pedestal = getPedestal(pedestalId);
            if (pedestal != null) {
                // none or clear, in any case, removes the requirement; any other text becomes the
                // permission node exactly as typed.
                if (message.equalsIgnoreCase("none") || message.equalsIgnoreCase("clear")) {
                    pedestal.setPermission(null);
                    MessageUtil.send(player, MessageUtil.success("Permission requirement removed."));
                } else {
                    pedestal.setPermission(message);
                    MessageUtil.send(player, MessageUtil.success("Permission set to: " + message));
                }
                save();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.getGuiManager().openMainEditor(player, pedestal);
                });
            }
            return;
        }

        // 3. XP Cost
        pedestalId = awaitingXpCostInput.remove(player.getUniqueId());
        if (pedestalId != null) {
            event.setCancelled(true);
            try {
                int cost = Integer.parseInt(message);
                Pedestal pedestal = getPedestal(pedestalId);
                if (pedestal != null) {
                    // Negative input is stored as 0, which turns the XP cost off.
                    pedestal.setXpCost(Math.max(0, cost));
                    save();
                    MessageUtil.send(player,
                            MessageUtil.success("XP cost set to " + (cost <= 0 ? "None" : cost + " levels") + "."));
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.getGuiManager().openMainEditor(player, pedestal);
                    });
                }
            } catch (NumberFormatException e) {
                MessageUtil.send(player,
                        MessageUtil.error("Invalid number. Type a number to set or any text to cancel."));
            }
            return;
        }

        // 4. Cooldown
        pedestalId = awaitingCooldownInput.remove(player.getUniqueId());
        if (pedestalId != null) {
            event.setCancelled(true);
            try {
                int seconds = Integer.parseInt(message);
                Pedestal pedestal = getPedestal(pedestalId);
                if (pedestal != null) {
                    // Negative input is stored as 0, which turns the personal cooldown off.
                    pedestal.setCooldownSeconds(Math.max(0, seconds));
                    save();
                    MessageUtil.send(player,
                            MessageUtil.success(
                                    "Cooldown set to " + (seconds <= 0 ? "None" : seconds + "s") + "."));
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.getGuiManager().openMainEditor(player, pedestal);
                    });
                }
            } catch (NumberFormatException e) {
                MessageUtil.send(player,
                        MessageUtil.error("Invalid number. Type a number to set or any text to cancel."));
            }
            return;
        }

        // 5. Global Cooldown
        pedestalId = awaitingGlobalCooldownInput.remove(player.getUniqueId());
        if (pedestalId != null) {
            event.setCancelled(true);
            try {
                int seconds = Integer.parseInt(message);
                Pedestal pedestal = getPedestal(pedestalId);
                if (pedestal != null) {
                    // Negative input is stored as 0, which turns the shared cooldown off.
                    pedestal.setGlobalCooldownSeconds(Math.max(0, seconds));
                    save();
                    MessageUtil.send(player,
                            MessageUtil.success(
                                    "Global cooldown set to " + (seconds <= 0 ? "None" : seconds + "s") + "."));
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.getGuiManager().openMainEditor(player, pedestal);
                    });
                }
            } catch (NumberFormatException e) {
                MessageUtil.send(player,
                        MessageUtil.error("Invalid number. Type a number to set or any text to cancel."));
            }
            return;
        }

        // 6. Template Name
        pedestalId = awaitingTemplateSaveInput.remove(uuid);
        if (pedestalId != null) {
            event.setCancelled(true);
            Pedestal pedestal = getPedestal(pedestalId);
            if (pedestal != null) {
                // The message is used as the template name as typed, so an existing template with
                // that name is replaced.
                saveAsTemplate(message, pedestal);
                MessageUtil.send(player, MessageUtil.success("Saved current design as template '" + message + "'."));
                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.getGuiManager().openMainEditor(player, pedestal);
                });
            }
            return;
        }

        // 7. Display Name
        if (awaitingDisplayNameInput.containsKey(uuid)) {
            // Unlike the other prompts, a pedestal deleted meanwhile gets a warning here, and the
            // editor is not reopened.
            event.setCancelled(true);
            pedestalId = awaitingDisplayNameInput.remove(uuid);
            Pedestal pedestal = pedestals.get(pedestalId);

            if (pedestal == null) {
                MessageUtil.send(player, MessageUtil.warn("Pedestal no longer exists."));
                return;
            }

            if (message.equalsIgnoreCase("reset") || message.equalsIgnoreCase("clear")) {
                pedestal.setCustomDisplayName(null);
                MessageUtil.send(player, MessageUtil.success("Display name reset to default."));
            } else if (message.equalsIgnoreCase("@hand")) {
                ItemStack hand = player.getInventory().getItemInMainHand();
                if (hand != null && !hand.getType().isAir()) {
                    Component name = hand.hasItemMeta() && hand.getItemMeta().hasDisplayName()
                            ? hand.getItemMeta().displayName()
                            : Component.translatable(hand.getType().translationKey());
                    // Serialized to MiniMessage because the stored name is parsed with MiniMessage
                    // when the header is built.
                    String mini = MiniMessage.miniMessage().serialize(name);
                    pedestal.setCustomDisplayName(mini);
                    MessageUtil.send(player, MessageUtil.success("Display name set to actual item name."));
                } else {
                    MessageUtil.send(player, MessageUtil.error("You are not holding an item!"));
                }
            } else {
                // Any other text is stored as typed and later parsed as MiniMessage, so tags in it
                // take effect.
                pedestal.setCustomDisplayName(message);
                MessageUtil.send(player, MessageUtil.success("Display name updated."));
            }

            // The name appears in every viewer's text, so all player texts are rebuilt, not only
            // this player's.
            pedestal.updateAllPlayerText();
            save();
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getGuiManager().openMainEditor(player, pedestal);
            });
            return;
        }
    }

    /**
     * Closes every open prompt for the leaving player and removes that player's text display from
     * each pedestal.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        awaitingLimitInput.remove(uuid);
        awaitingPermissionInput.remove(uuid);
        awaitingXpCostInput.remove(uuid);
        awaitingCooldownInput.remove(uuid);
        awaitingGlobalCooldownInput.remove(uuid);
        awaitingDisplayNameInput.remove(uuid);
        awaitingTemplateSaveInput.remove(uuid);

        for (Pedestal p : pedestals.values()) {
            p.removePlayerTextDisplay(uuid);
        }
    }

    /**
     * Inventory changes take effect after the event handlers run, so the refresh waits one tick to
     * count the new contents; events cancelled by other handlers are skipped.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) {
            Bukkit.getScheduler().runTask(plugin, () -> updatePlayerTextDisplays(player));
        }
    }

    /**
     * Clicks can move recipe items in or out of the player inventory, so counts are refreshed on
     * the next tick.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            Bukkit.getScheduler().runTask(plugin, () -> updatePlayerTextDisplays(player));
        }
    }

    /**
     * Dropping an item lowers the counts shown, refreshed on the next tick.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        Bukkit.getScheduler().runTask(plugin, () -> updatePlayerTextDisplays(event.getPlayer()));
    }

    /**
     * Swapping hands does not change totals but is refreshed the same way, on the next tick.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        Bukkit.getScheduler().runTask(plugin, () -> updatePlayerTextDisplays(event.getPlayer()));
    }

    /**
     * Only clicks on entities in displayIndex are handled; the event is cancelled before the craft
     * so the entity's default interaction does not also run.
     */
    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        UUID id = event.getRightClicked().getUniqueId();
        if (!displayIndex.containsKey(id))
            return;
        // Cancel to stop the default interaction behavior
        event.setCancelled(true);
        handleRightClick(player, id);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Delay slightly to make sure all entities in the chunk have registered
        // properly
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The chunk may unload again during the 30-tick wait, in which case nothing is done.
            if (!event.getChunk().isLoaded())
                return;

            String chunkKey = chunkKey(
                    event.getWorld().getName(),
                    event.getChunk().getX(),
                    event.getChunk().getZ());

            // Pending deletions for this chunk run first, so deleted pedestals are not respawned
            // by the loop below; ids already gone from the registry are skipped.
            Set<UUID> queued = pendingChunkDeletes.remove(chunkKey);
            if (queued != null && !queued.isEmpty()) {
                for (UUID id : queued) {
                    Pedestal pending = pedestals.get(id);
                    if (pending != null) {
                        finalizeDelete(pending);
                    }
                }
            }

            Set<UUID> pedestalIds = pedestalChunkIndex.get(chunkKey);
            if (pedestalIds == null || pedestalIds.isEmpty())
                return;

            // Iterates over a copy because removePedestalChunkIndex can change the live bucket
            // during the loop.
            for (UUID pedestalId : new HashSet<>(pedestalIds)) {
                Pedestal p = pedestals.get(pedestalId);
                if (p == null) {
                    removePedestalChunkIndex(pedestalId);
                    continue;
                }

                Location pLoc = p.getBaseLocation();
                if (pLoc == null)
                    continue;

                // Respawn if necessary
                p.spawnAll();
                indexDisplays(p);

                // Sync refresh text for nearby players
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // 2500 is 50 squared, so only players in the same world within 50 blocks get
                    // their text rebuilt.
                    if (player.getWorld().equals(pLoc.getWorld())
                            && player.getLocation().distanceSquared(pLoc) < 2500) { // ~50 blocks
                        updateSinglePedestalForPlayer(p, player);
                    }
                }
            }
        }, 30L); // 1.5s delay to be safer
    }

    public void tickInfusionBeams() {
        // Draws one frame of beams from each infusion hub with particles on to each enabled
        // pillar: a curve rises from beside the hub to a shared peak five blocks above it, and a
        // second curve falls from the peak to the pillar. Beams are sea-foam for READY pillars and
        // the error colour for WAITING ones.
        beamTick++;
        for (Pedestal hub : pedestals.values()) {
            if (hub.getType() != Pedestal.Type.INFUSION || hub.getInfusionPillarIds().isEmpty())
                continue;

            if (!hub.isShowParticles())
                continue;

            Location hubLoc = hub.getBaseLocation();
            if (hubLoc == null)
                continue;
            Location hubCenter = hubLoc.clone().add(0, 1.5, 0);
            // Calculate strategic peak: 5 blocks up for a "Dark Sky" arching flow
            Location peak = hubLoc.clone().add(0, 5.0, 0);

            // The pulse repeats every 20 calls in steps of 0.05: beamTick 25 gives 5 / 20 = 0.25,
            // a quarter of the way along the rising curve.
            double pulseProgress = (beamTick % 20) / 20.0;

            for (UUID pillarId : hub.getInfusionPillarIds()) {
                Pedestal pillar = getPedestal(pillarId);
                if (pillar == null || !pillar.isEnabled())
                    continue;

                Location pillarLoc = pillar.getBaseLocation();
                if (pillarLoc == null)
                    continue;
                boolean isReady = pillar.getCraftsUsed() > 0;
                Color color = isReady ? Color.fromRGB(ColorPalette.SEA_FOAM.value())
                    : Color.fromRGB(ColorPalette.ERROR.value());

                Location pillarCenter = pillarLoc.clone().add(0, 1.5, 0);

                // --- HUB -> PEAK (The Dark Ascent) ---
                // Start 0.8 blocks away from hub center
                Vector toPillarDir = pillarCenter.clone().subtract(hubCenter).toVector().setY(0).normalize();
                // The direction has its height removed before normalising, so the start point sits
                // 0.8 blocks beside the hub centre horizontally, toward the pillar, whatever the
                // height difference.
                Location hubStartOffset = hubCenter.clone().add(toPillarDir.clone().multiply(0.8));

                // Dynamic Anchor: Pull the control point slightly "up" and "out"
                // but make sure we have a very shallow initial slope to avoid "white beams"
                Location hubPeakControl = hubStartOffset.clone().add(0, 1.2, 0)
                        .add(toPillarDir.clone().multiply(0.7));

                // The control point is 1.2 blocks above the start and 0.7 further toward the
                // pillar, which keeps the curve's first part shallow before it bends up to the
                // peak.
                drawParticleCurve(hubStartOffset, peak, hubPeakControl, color, pulseProgress);

                // --- PEAK -> PILLAR (The Dark Fall) ---
                // Pull the control point "out" -> "down"
                Location peakPillarControl = peak.clone().add(0, 2.0, 0)
                        .add(toPillarDir.clone().multiply(1.0));

                // Add some extra falloff
                Vector toPillar = pillarCenter.clone().subtract(peak).toVector().multiply(0.5);
                // Half the vector from the peak to the pillar is added to the control point,
                // pulling the descent out toward the pillar.
                peakPillarControl.add(toPillar);

                // The falling curve's pulse is offset by half a cycle: with 0.25 on the rising
                // curve it is at 0.75 here.
                drawParticleCurve(peak, pillarCenter, peakPillarControl, color, (pulseProgress + 0.5) % 1.0);
            }
        }
    }

    private void drawParticleCurve(Location start, Location end, Location control, Color color,
            double pulseProgress) {
        int points = 20;
        // Thinner, more elegant DUST options
        Particle.DustOptions dust = new Particle.DustOptions(color, 0.5f);
        Particle.DustOptions pulseDust = new Particle.DustOptions(color, 1.8f);

        for (int i = 0; i <= points; i++) {
            double t = (double) i / points;

            double invT = 1 - t;
            double x = invT * invT * start.getX() + 2 * invT * t * control.getX() + t * t * end.getX();
            double y = invT * invT * start.getY() + 2 * invT * t * control.getY() + t * t * end.getY();
            double z = invT * invT * start.getZ() + 2 * invT * t * control.getZ() + t * t * end.getZ();

            Location point = new Location(start.getWorld(), x, y, z);

            start.getWorld().spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);

            // Points within one step of pulseProgress get larger dust, and on some frames ENCHANT
            // or END_ROD particles, so a bright spot appears to travel along the beam.
            if (Math.abs(t - pulseProgress) < (1.0 / points)) {
                start.getWorld().spawnParticle(Particle.DUST, point, 3, 0.02, 0.02, 0.02, 0.01, pulseDust);

                // Magical effects moving with the pulse
                if (beamTick % 2 == 0) {
                    start.getWorld().spawnParticle(Particle.ENCHANT, point, 2, 0.08, 0.08, 0.08, 0.02);
                }
                if (beamTick % 3 == 0) {
                    start.getWorld().spawnParticle(Particle.END_ROD, point, 1, 0.05, 0.05, 0.05, 0.01);
                }
            }
        }
    }

    public void tickParticleRings(int tick) {
        // Draws one particle per enabled ring pedestal each call, at radius getParticleRadius
        // around the stored coordinates and 0.2 blocks above them. The angle is tick times speed
        // times 0.2, wrapped to one turn: tick 10 at speed 1 gives 2 radians.
        for (Pedestal p : pedestals.values()) {
            if (!p.isEnabled() || !p.isParticleRingEnabled() || p.getWorldName() == null)
                continue;

            World w = Bukkit.getWorld(p.getWorldName());
            if (w == null)
                continue;

            double angle = (tick * p.getParticleSpeed() * 0.2) % (Math.PI * 2);
            float radius = p.getParticleRadius();
            double x = p.getX() + (radius * Math.cos(angle));
            double z = p.getZ() + (radius * Math.sin(angle));
            double y = p.getY() + 0.2;

            Location loc = new Location(w, x, y, z);
            Particle pt;
            try {
                // An unknown particle name falls back to DUST, which is drawn in the pedestal's
                // particle colour at size 1.
                pt = Particle.valueOf(p.getParticleType());
            } catch (Exception e) {
                pt = Particle.DUST; // Fallback
            }

            if (pt == Particle.DUST) {
                Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(p.getParticleColor()), 1.0f);
                try {
                    w.spawnParticle(Particle.DUST, loc, 1, 0, 0, 0, 0, dust);
                } catch (Exception e) {
                }
            } else {
                try {
                    w.spawnParticle(pt, loc, 1, 0, 0, 0, 0);
                } catch (Exception e) {
                }
            }
        }
    }

    public Pedestal clonePedestal(Pedestal source, Location target) {
        // The clone gets a fresh numbered name, is registered and indexed by chunk, then spawned
        // and indexed by entity, with a save queued.
        Pedestal clone = source.cloneToLocation(target);

        // Generate a unique name (e.g. MyPedestal-1, MyPedestal-2)
        String baseName = source.getName() != null ? source.getName() : "pedestal";
        clone.setName(generateUniqueName(baseName, clone.getId()));

        pedestals.put(clone.getId(), clone);
        indexPedestalChunk(clone);
        clone.spawnAll();
        indexDisplays(clone);

        save();
        return clone;
    }

    public int enableAll() {
        // Counts only pedestals that were disabled; each of them is re-indexed in case its entity
        // ids changed while it was off.
        int count = 0;
        for (Pedestal p : pedestals.values()) {
            if (!p.isEnabled()) {
                p.setEnabled(true);
                indexDisplays(p); // Re-index in case any entities fell out during desync
                count++;
            }
        }
        save();
        return count;
    }

    public int disableAll() {
        // Counts only pedestals that were enabled; entities and indexes are left as they are.
        int count = 0;
        for (Pedestal p : pedestals.values()) {
            if (p.isEnabled()) {
                p.setEnabled(false);
                count++;
            }
        }
        save();
        return count;
    }

    public int resetAll() {
        // Sets crafts used back to zero on every pedestal, pillars included, so every infusion hub
        // with enabled pillars becomes blocked until each pillar is crafted at again.
        int count = 0;
        for (Pedestal p : pedestals.values()) {
            if (p.getCraftsUsed() > 0) {
                p.setCraftsUsed(0);
                count++;
            }
        }
        save();
        return count;
    }

    public long getRemainingCooldown(Player player, Pedestal pedestal) {
        // Whole seconds left, rounded down and never negative: an expiry 1.5 s away gives 1, and
        // 0.8 s away gives 0, which counts as ready.
        Map<UUID, Long> cooldowns = playerCooldowns.get(player.getUniqueId());
        if (cooldowns == null)
            return 0;

        Long expiry = cooldowns.get(pedestal.getId());
        if (expiry == null)
            return 0;

        long remaining = (expiry - System.currentTimeMillis()) / 1000;
        return Math.max(0, remaining);
    }

    private void setCooldown(Player player, Pedestal pedestal) {
        // The seconds are multiplied by 1000L so the product is computed as a long and cannot
        // overflow an int for long cooldowns.
        playerCooldowns
                .computeIfAbsent(player.getUniqueId(), k -> new HashMap<>())
                .put(pedestal.getId(), System.currentTimeMillis() + (pedestal.getCooldownSeconds() * 1000L));
    }

    public long getRemainingGlobalCooldown(Pedestal pedestal) {
        // Same rounding as getRemainingCooldown, but shared by all players of this pedestal.
        Long expiry = globalCooldowns.get(pedestal.getId());
        if (expiry == null)
            return 0;

        long remaining = (expiry - System.currentTimeMillis()) / 1000;
        return Math.max(0, remaining);
    }

    private void setGlobalCooldown(Pedestal pedestal) {
        // One expiry per pedestal, overwritten by each craft that passes the checks.
        globalCooldowns.put(pedestal.getId(), System.currentTimeMillis() + (pedestal.getGlobalCooldownSeconds() * 1000L));
    }

    private void playCraftAnimation(Player player, Pedestal master, Location start, ItemStack item) {
        // Spawns a half-size item display tagged with ENTITY_TAG at the start point and moves it
        // each tick for 40 ticks, two seconds at 20 per second. Infusion crafts rise for the first
        // 20 ticks and then fly straight to the player, while other crafts follow an arc; the
        // display is removed at the end.
        if (start.getWorld() == null)
            return;

        ItemDisplay display = start.getWorld().spawn(start, ItemDisplay.class, d -> {
            d.setItemStack(item);
            d.setBillboard(Display.Billboard.CENTER);
            d.setDisplayHeight(0.5f);
            d.setDisplayWidth(0.5f);
            d.setViewRange(0.5f);
            d.setTransformation(new Transformation(
                    new Vector3f(0, 0, 0),
                    new AxisAngle4f(0, 0, 0, 0),
                    new Vector3f(0.5f, 0.5f, 0.5f),
                    new AxisAngle4f(0, 0, 0, 0)));
            d.getPersistentDataContainer().set(Pedestal.ENTITY_TAG,
                    PersistentDataType.BYTE, (byte) 1);
        });

        new BukkitRunnable() {
            int tick = 0;
            Location current = start.clone();

            @Override
            public void run() {
                // The display is removed and the task stopped after 40 ticks, or earlier if the
                // player leaves or the display is no longer valid.
                if (tick >= 40 || !player.isOnline() || !display.isValid()) {
                    display.remove();
                    cancel();
                    return;
                }

                // The target follows the player's current position one block above their feet, so
                // the item homes in even if they move.
                Location target = player.getLocation().add(0, 1.0, 0);
                double t = tick / 40.0;

                if (master.getType() == Pedestal.Type.INFUSION) {
                    // --- DARK GRAVITY VORTEX (The Ascent) ---
                    Location eye = start.clone().add(0, 3.0, 0);
                    for (UUID pillarId : master.getInfusionPillarIds()) {
                        Pedestal pillar = getPedestal(pillarId);
                        if (pillar != null) {
                            pillar.spawnVortexParticles(eye, tick);
                        }
                    }

                    // In the first 20 ticks the item rises from 1 to 3 blocks above the start
                    // point: at tick 10 it is 2 blocks up.
                    if (tick < 20) {
                        // --- LEVITATION PHASE (Slower, more dramatic) ---
                        double subT = tick / 20.0;
                        Location eyeLoc = start.clone().add(0, 1.0 + (subT * 2.0), 0);
                        display.teleport(eyeLoc);
                        try {
                            if (tick % 2 == 0) {
                                start.getWorld().spawnParticle(Particle.WITCH, eyeLoc, 5, 0.1, 0.1, 0.1, 0.1);
                            }
                        } catch (Exception ignored) {
                        }
                    } else {
                        // --- ENCHANTED RETURN (The Descent) ---
                        // Swift pull toward the player via the "Eye"
                        double subT = (tick - 20) / 20.0;
                        Location eyePos = start.clone().add(0, 3.0, 0);
                        double x = eyePos.getX() + (target.getX() - eyePos.getX()) * subT;
                        double y = eyePos.getY() + (target.getY() - eyePos.getY()) * subT;
                        double z = eyePos.getZ() + (target.getZ() - eyePos.getZ()) * subT;

                        display.teleport(new Location(start.getWorld(), x, y, z));
                    }
                } else {
                    // Standard Parabolic Arc
                    double x = start.getX() + (target.getX() - start.getX()) * t;
                    // Linear path plus a sine bump that peaks 1.5 blocks high at t = 0.5 and is
                    // zero at both ends.
                    double y = start.getY() + (target.getY() - start.getY()) * t + (Math.sin(t * Math.PI) * 1.5);
                    double z = start.getZ() + (target.getZ() - start.getZ()) * t;
                    display.teleport(new Location(start.getWorld(), x, y, z));
                }

                // Trailing particles
                try {
                    if (tick % 2 == 0) {
                        start.getWorld().spawnParticle(Particle.END_ROD, display.getLocation(), 1, 0, 0, 0, 0);
                    }
                } catch (Exception ignored) {
                }

                // Tick 39 is the last frame drawn, so the flash, pickup sound and any lightning
                // happen on arrival.
                if (tick == 39) {
                    try {
                        start.getWorld().spawnParticle(Particle.FLASH, display.getLocation(), 1);
                    } catch (Exception ignored) {
                    }
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.5f);

                    // Legendary lightning on arrival
                    if (isLegendary(item)) {
                        master.triggerLightning();
                    }
                }
                tick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private boolean isLegendary(ItemStack item) {
        // An item is legendary when any lore line, reduced to plain text and upper-cased, contains
        // LEGENDARY; items without meta or lore are not.
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasLore())
            return false;
        for (Component line : item.getItemMeta().lore()) {
            String plain = PlainTextComponentSerializer.plainText().serialize(line);
            if (plain.toUpperCase().contains("LEGENDARY"))
                return true;
        }
        return false;
    }

    public static int getPlayerXpPoints(Player player) {
        // Total XP points from level and bar progress using three quadratic ranges. Level 10 gives
        // 100 + 60 = 160, level 20 gives 1000 - 810 + 360 = 550, and level 35 gives 2045. The bar
        // adds progress times that level's cost, rounded: level 10 at half progress adds 14 of 27,
        // for 174.
        int level = player.getLevel();
        float progress = player.getExp();
        int total;
        if (level <= 16) {
            total = (level * level) + (6 * level);
        } else if (level <= 31) {
            total = (int) (2.5 * level * level - 40.5 * level + 360.0);
        } else {
            total = (int) (4.5 * level * level - 162.5 * level + 2220.0);
        }
        total += Math.round(progress * getXpForLevel(level));
        return total;
    }

    public static void setPlayerXpPoints(Player player, int points) {
        // Negative totals become zero. Starting from level 0, each level's cost is subtracted
        // until the rest does not cover the next one. Example: 20 points take 7 for level 0 and 9
        // for level 1, leaving 4 of the 11 needed, so the player ends at level 2 with the bar
        // about 36 percent full.
        points = Math.max(0, points);
        player.setExp(0);
        player.setLevel(0);
        player.setTotalExperience(0);
        int level = 0;
        while (true) {
            int needed = getXpForLevel(level);
            if (points < needed) {
                player.setLevel(level);
                player.setExp((float) points / needed);
                break;
            }
            points -= needed;
            level++;
        }
    }

    private static int getXpForLevel(int level) {
        // Points needed to go from this level to the next: 27 at level 10, 62 at level 20 and 157
        // at level 35.
        if (level <= 15)
            return (2 * level) + 7;
        if (level <= 30)
            return (5 * level) - 38;
        return (9 * level) - 158;
    }

    public boolean isDiscovered(Player player, Pedestal pedestal) {
        // A pedestal with discovery off counts as discovered for everyone.
        if (!pedestal.isDiscoveryEnabled())
            return true;
        Set<UUID> discovered = playerDiscoveries.get(player.getUniqueId());
        if (discovered != null && discovered.contains(pedestal.getId()))
            return true;
        return false;
    }

    public void discoverPedestal(Player player, Pedestal pedestal) {
        // Records a discovery for this session only; the set is dropped when the player quits.
        playerDiscoveries.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(pedestal.getId());
    }

    public void tickDiscovery() {
        // For each online player, finds enabled discovery pedestals in the same world not yet
        // discovered within the configured range, 5 blocks by default and compared squared as 25.
        // Each new find sends the message with {name} filled, plays a sound and rebuilds that
        // pedestal's text to show its recipe.
        double range = plugin.getConfig().getDouble("discovery.range", 5.0);
        double rangeSq = range * range;
        String msg = plugin.getConfig().getString("discovery.message",
                "<#52B788>✧ You discovered a new pedestal: <#E0E1DD>{name}!");

        for (Player player : Bukkit.getOnlinePlayers()) {
            Location pLoc = player.getLocation();
            for (Pedestal p : pedestals.values()) {
                if (!p.isEnabled() || !p.isDiscoveryEnabled() || isDiscovered(player, p))
                    continue;

                Location pedLoc = p.getBaseLocation();
                if (pedLoc != null && pedLoc.getWorld().equals(pLoc.getWorld())
                        && pedLoc.distanceSquared(pLoc) <= rangeSq) {
                    discoverPedestal(player, p);

                    String name = p.getName() != null ? p.getName() : "Pedestal";
                    Component formatted = MessageUtil.parse(msg.replace("{name}", name));
                    MessageUtil.send(player, formatted);

                    SoundPalette.play(player, SoundPalette.CHALLENGE_COMPLETE, 0.8f, 1.2f);

                    // Refresh display text to show recipe
                    updateSinglePedestalForPlayer(p, player);
                }
            }
        }
    }

    /**
     * Builds every pedestal's text for the joining player so their view starts with current
     * counts.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        updatePlayerTextDisplays(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuitCleanup(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        playerCooldowns.computeIfPresent(uuid, (k, expiries) -> {
            expiries.values().removeIf(expiry -> expiry <= System.currentTimeMillis());
            return expiries.isEmpty() ? null : expiries;
        });
        playerDiscoveries.remove(uuid);
    }

    /**
     * Newest entries first; logCraft trims the oldest so the log never holds more than 200
     * entries.
     */
    private final LinkedList<CraftLogEntry> craftLog = new LinkedList<>();

    public void logCraft(Player player, Pedestal pedestal, ItemStack result) {
        // Adds at the front and, once the size passes 200, drops the last, oldest entry.
        String pName = pedestal.getName() != null ? pedestal.getName() : "Pedestal";
        craftLog.addFirst(new CraftLogEntry(
                player.getName(), pName, result.clone(), System.currentTimeMillis()));
        if (craftLog.size() > 200)
            craftLog.removeLast();
    }

    public List<CraftLogEntry> getCraftLog() {
        // A read-only view of the log that reflects entries added later, not a copy.
        return Collections.unmodifiableList(craftLog);
    }

    public void markCrafted(Player player, Pedestal pedestal) {
        // Adds to the history and queues a debounced craft-history save; crafting at the same
        // pedestal again changes nothing.
        playerCraftHistory.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(pedestal.getId());
        queueCraftHistorySave();
    }

    public boolean hasCrafted(Player player, Pedestal pedestal) {
        Set<UUID> history = playerCraftHistory.get(player.getUniqueId());
        if (history != null && history.contains(pedestal.getId()))
            return true;
        return false;
    }

    public boolean meetPrerequisites(Player player, Pedestal pedestal) {
        // All listed prerequisite ids must be in the player's history; a pedestal with no
        // prerequisites always passes, and a player with no history fails any that has some.
        if (pedestal.getPrerequisitePedestalIds().isEmpty())
            return true;
        Set<UUID> history = playerCraftHistory.get(player.getUniqueId());
        if (history == null)
            return false;
        return history.containsAll(pedestal.getPrerequisitePedestalIds());
    }

    private ItemStack rollLoot(Pedestal pedestal) {
        // Weighted pick: with weights 3 and 1 the total is 4 and r is drawn from 0 to 3. r = 2
        // falls in the first entry (2 - 3 < 0), while r = 3 passes it (3 - 3 = 0) and lands in the
        // second. The amount is drawn between min and max inclusive, so min 2 and max 4 gives 2, 3
        // or 4. A total weight of zero or below returns a copy of the display item.
        int totalWeight = pedestal.getLootTable().stream().mapToInt(Pedestal.LootEntry::weight).sum();
        if (totalWeight <= 0)
            return pedestal.getDisplayItem().clone();
        // Select an entry by weight
        int r = ThreadLocalRandom.current().nextInt(totalWeight);
        for (Pedestal.LootEntry entry : pedestal.getLootTable()) {
            r -= entry.weight();
            if (r < 0) {
                ItemStack cloned = entry.item().clone();
                int amount = entry.min() + ThreadLocalRandom.current()
                        .nextInt((entry.max() - entry.min()) + 1);
                cloned.setAmount(amount);
                return cloned;
            }
        }

        return pedestal.getDisplayItem().clone(); // Fallback
    }

    public void tickOrbitals() {
        // Moves the orbital displays of each enabled random-output pedestal with loot, in a loaded
        // chunk, around a circle of radius 0.75. Every 20th call, or at once when no orbitals are
        // tracked, reconcileOrbitals runs before positions are set.
        orbitalReconcileCounter++;
        boolean reconcilePass = orbitalReconcileCounter % 20 == 0;

        for (Pedestal pedestal : pedestals.values()) {
            if (!pedestal.isEnabled() || !pedestal.isRandomOutputEnabled() || pedestal.getLootTable().isEmpty()) {
                continue;
            }

            Location base = pedestal.getBaseLocation();
            if (base == null)
                continue;
            World world = Bukkit.getWorld(pedestal.getWorldName());
            if (world == null || !base.isChunkLoaded())
                continue;

            // Reconcile on every 20th call, or right away when no orbitals are tracked
            if (reconcilePass || pedestal.getOrbitalDisplayIds().isEmpty()) {
                pedestal.reconcileOrbitals();
            }

            List<UUID> ids = pedestal.getOrbitalDisplayIds();
            int count = ids.size();
            if (count == 0)
                continue;

            // The orbit centre sits at the pedestal height plus the item offset above the base.
            Location center = base.add(0, pedestal.getPedestalHeight() + pedestal.getItemYOffset(), 0);
            double radius = 0.75;
            float speed = 1.0f;
            // Time in ticks since the epoch times 0.1 gives the angle in radians, so each orbital
            // turns 0.1 radians per 50 ms and a full circle takes about 63 ticks, roughly three
            // seconds.
            double time = (System.currentTimeMillis() / 50.0) * speed * 0.1;
            // Orbitals are spaced evenly: with 4 of them each is a quarter turn, 90 degrees, from
            // the next.
            double angleStep = (2 * Math.PI) / count;

            for (int i = 0; i < count; i++) {
                UUID id = ids.get(i);
                Entity entity = world.getEntity(id);
                if (entity == null || !entity.isValid() || !(entity instanceof ItemDisplay display))
                    continue;

                double angle = time + (i * angleStep);
                double x = center.getX() + (radius * Math.cos(angle));
                double z = center.getZ() + (radius * Math.sin(angle));
                Location newLoc = new Location(world, x, center.getY(), z);

                display.teleport(newLoc);
            }
        }
    }

    private String generateUniqueName(String baseName, UUID id) {
        // Strip an existing number at the end (e.g. MyPedestal-1)
        if (baseName.matches(".*-\\d+$")) {
            baseName = baseName.substring(0, baseName.lastIndexOf('-'));
        }

        String newName = baseName + "-1";
        int count = 1;
        while (findByName(newName) != null && !findByName(newName).getId().equals(id)) {
            count++;
            newName = baseName + "-" + count;
        }
        return newName;
    }
}
