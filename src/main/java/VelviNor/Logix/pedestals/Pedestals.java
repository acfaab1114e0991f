/*
 * Plugin entry point that builds the pedestal and GUI managers, loads saved pedestals, wires up
 * the pedestal command and event listeners, and drives animation and discovery work from one
 * repeating task. The managers must exist before commands and listeners are registered, and load
 * runs before the stale text display cleanup. PlaceholderAPI hooking happens only when that plugin
 * is present, and the bStats charts read the manager's pedestal list each time they report. On
 * shutdown the task stops first, then pending saves are flushed before entities are despawned.
 */
package VelviNor.Logix.pedestals;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class Pedestals extends JavaPlugin {

    /**
     * Assigned at the start of onEnable, so getInstance returns null until the plugin has been
     * enabled.
     */
    private static Pedestals instance;

    private PedestalManager pedestalManager;
    private PedestalGuiManager guiManager;
    private BukkitTask progressTask;

    public static Pedestals getInstance() {
        return instance;
    }

    public PedestalManager getPedestalManager() {
        return pedestalManager;
    }

    public PedestalGuiManager getGuiManager() {
        return guiManager;
    }

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();

        // Managers
        this.pedestalManager = new PedestalManager(this);
        // The GUI manager takes the pedestal manager, so the pedestal manager has to be built
        // first.
        this.guiManager = new PedestalGuiManager(this, pedestalManager);
        pedestalManager.load();
        pedestalManager.cleanupStalePlayerTextDisplays();

        // Commands
        PedestalCommand command = new PedestalCommand(this, pedestalManager, guiManager);
        getCommand("pedestal").setExecutor(command);
        getCommand("pedestal").setTabCompleter(command);

        // Listeners
        Bukkit.getPluginManager().registerEvents(guiManager, this);
        Bukkit.getPluginManager().registerEvents(pedestalManager, this);

        // Progress ticking task
        startProgressTask();

        // PlaceholderAPI (optional)
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new PedestalsExpansion(this).register();
            getLogger().info("Hooked into PlaceholderAPI.");
        }

        // bStats metrics
        int pluginId = 30601;
        Metrics metrics = new Metrics(this, pluginId);

        // Track total pedestals across all servers
        metrics.addCustomChart(new SingleLineChart("total_pedestals",
                () -> pedestalManager.getPedestals().size()));

        // Track pedestal type distribution
        metrics.addCustomChart(new SimplePie("pedestal_types", () -> {
            Map<String, Integer> typeCounts = new HashMap<>();
            for (Pedestal p : pedestalManager.getPedestals()) {
                typeCounts.merge(p.getType().name(), 1, Integer::sum);
            }
            // With no pedestals this returns null instead of a type name; otherwise the most
            // common type name is reported, e.g. counts A=3 and B=1 give A.
            if (typeCounts.isEmpty()) return null;
            return typeCounts.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse("None");
        }));

        // Track whether discovery is being used
        metrics.addCustomChart(new SimplePie("discovery_status", () -> {
            int enabled = 0;
            int total = pedestalManager.getPedestals().size();
            if (total == 0) return "Empty";
            for (Pedestal p : pedestalManager.getPedestals()) {
                if (p.isDiscoveryEnabled()) enabled++;
            }
            // Example: 3 of 4 enabled gives 0.75, which is not above 0.75, so the result is Mixed;
            // 1 of 4 gives 0.25, which falls to Mostly Disabled.
            double ratio = (double) enabled / total;
            if (ratio > 0.75) return "Mostly Enabled";
            if (ratio > 0.25) return "Mixed";
            return "Mostly Disabled";
        }));

    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped before these fields were set; the task is
        // cancelled first so no tick runs while entities are being despawned.
        if (progressTask != null) {
            progressTask.cancel();
        }
        if (pedestalManager != null) {
            pedestalManager.flushSavesNow();
            pedestalManager.despawnAll();
        }
    }

    /**
     * Counts ticks since the task started; the modulo checks below split work into every-tick,
     * every-5-tick and every-20-tick cadences, the last being once a second at 20 ticks per
     * second.
     */
    private int tickCounter = 0;

    private void startProgressTask() {
        // Runs on the main server thread, starting one tick after scheduling and repeating every
        // tick.
        progressTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            tickCounter++;
            // Per-tick: keep spin animation smooth
            pedestalManager.tickSpinAll();
            // Per-tick: orbital updates
            pedestalManager.tickOrbitals();

            // Every 5 ticks: infusion beams and particle rings
            if (tickCounter % 5 == 0) {
                pedestalManager.tickInfusionBeams();
                // The tick count is passed through, e.g. at tick 10 both calls run and
                // tickParticleRings receives 10.
                pedestalManager.tickParticleRings(tickCounter);
            }

            // Every 20 ticks: per-player text displays and discovery
            if (tickCounter % 20 == 0) {
                // Text displays are refreshed separately for each online player once every 20
                // ticks.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Refresh per-player text displays
                    pedestalManager.updatePlayerTextDisplays(player);
                }
                pedestalManager.tickDiscovery();
            }
        }, 1L, 1L);
    }
}
