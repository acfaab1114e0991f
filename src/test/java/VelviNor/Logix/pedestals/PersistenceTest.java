/*
 * Drives the plug-in through Harness in a JUnit temporary folder and checks what it writes to
 * plugins/Pedestals/pedestals.yml and what a fresh server on the same folder reads back. Each test
 * opens its Harness instances one after another in try-with-resources, so one server has stopped
 * and made its closing save before the next one starts on the same files.
 */
package VelviNor.Logix.pedestals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    /**
     * JUnit gives each test method a new folder here, so pedestals never carry over between tests,
     * while a restart inside one test reuses the same folder.
     */
    @TempDir
    Path dir;

    /** Pedestal "emerald" at 4.5 64 0.5 with recipe 1 dirt; Steve keeps an emerald in slot 0. */
    static final String[] EMERALD = {"tp 4.5 64 0.5", "/pedestal create", "give emerald", "give dirt", "click 21",
            "click 23", "click 55", "click 10", "click 53", "close"};

    Harness start() throws Exception {
        return new Harness(dir.toFile());
    }

    /**
     * Reads at once with no wait, and Files.readString throws if the file is missing, so this is
     * called only after a stop.
     */
    String yml() throws Exception {
        return Files.readString(new File(dir.toFile(), "plugins/Pedestals/pedestals.yml").toPath());
    }

    /**
     * Counts non-overlapping matches of the literal part; the limit of -1 keeps trailing empty
     * pieces, so a match at the very end still counts: "a,b," split on "," gives a, b and an empty
     * piece, so 2.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void pedestalsYmlKeepsEverySettingAcrossARestartAndEntitiesComeBackForCrafting() throws Exception {
        String saved;
        try (Harness h = start()) {
            h.run(EMERALD);
            h.run("tp 2.5 64 7.5", "/pedestal create");
            // The reward is built by hand with a display name and lore and put in slot 1 before
            // the hold 1 line, so the file must keep item meta, as the North Star fragments below
            // check.
            ItemStack star = new ItemStack(Material.NETHER_STAR);
            ItemMeta meta = star.getItemMeta();
            meta.displayName(Component.text("North Star"));
            meta.lore(List.of(Component.text("Star of the north")));
            star.setItemMeta(meta);
            h.console.getPlayer().getInventory().setItem(1, star);
            // The script is split on commas; a doubled comma after a chat line feeds an empty
            // console line, because split drops only trailing empty strings. The final tick 30
            // passes the 20-tick save delay that the debounce test measures.
            h.run(("hold 1,click 21,click 23,give diamond 2,click 56,click 10,click 53,click 13,give gold_block,hold 2,"
                    + "click 10,give obsidian,hold 3,click 13,give stone_bricks,hold 4,click 16,click 18,click 16,click 10,"
                    + "click 12,click 45,click 53,click 53,click 28,click 10,click 53,close,give dirt,give diamond 2,"
                    + "tp 4.5 64 1.5,use,tp 2.5 64 6.5,use,/pedestal edit north_star,click 53,click 10,click 10,click 11,"
                    + "click 12,click 13,click 14,click 15,click 16,click 19,click 20,click 22,click 17,chat Fancy Star,,"
                    + "click 53,click 11,click 10,click 12,click 13,click 15,click 16,click 18,click 53,click 20,click 21,"
                    + "click 22,click 23,click 53,click 11 shift,click 15,click 29,click 49,click 54,click 53,click 53,"
                    + "click 53,click 10,chat pedestals.use,,click 53,click 53,click 11,chat 3,,click 53,click 53,click 13,"
                    + "chat 5,,click 53,click 53,click 19,chat 30,,click 53,click 53,click 20,chat 60,,click 10,click 49,"
                    + "/pedestal edit emerald,click 53,click 24,click 49,tick 30").split(","));
            saved = h.file("pedestals.yml");
        }
        // Each fragment between bars must appear in the saved text; fragments holding newlines
        // also pin the YAML nesting by their indentation, such as particleRing's enabled and the
        // random-output entry's amount, min, max and weight.
        for (String s : ("x: 2.5|z: 7.5|yaw: 45.0|name: north_star|customDisplayName: Fancy Star|bottom: minecraft:gold_block|"
                + "pillar: minecraft:obsidian|top: minecraft:stone_bricks|North Star|Star of the north|type: DIAMOND|"
                + "enabled: false|maxCrafts: 5|craftsUsed: 1|announceCraft: true|resetOnCraft: false|showParticles: false|"
                + "itemScale: 1.1|itemYOffset: 1.95|rotationSpeed: 3.0|rotationAxis: X|breathingEnabled: false|"
                + "shadowEnabled: false|animationType: PULSE|hideBase: true|pedestalSize: LARGE|pedestalHeight: 2|"
                + "craftAnimation: false|particleRing:\n        enabled: true|type: END_ROD|color: 16711680|speed: 1.0|"
                + "radius: 1.5|permission: pedestals.use|xpCost: 3|xpCostMode: POINTS|cooldownSeconds: 30|"
                + "globalCooldownSeconds: 60|discoveryEnabled: true|"
                + "prerequisites:\n      - |randomOutput: true|type: EMERALD\n          amount: 2\n        min: 2\n"
                + "        max: 2\n        weight: 10|type: INFUSION\n    infusion-pillars:\n    - ").split("\\|")) {
            assertTrue(saved.contains(s), s);
        }
        try (Harness h = start()) {
            // Right after boot the interaction entity is missing, and by the next listing it
            // stands at the emerald pedestal, so entities are respawned after start.
            assertFalse(h.run("entities").contains("INTERACTION"));
            assertTrue(h.run("entities").contains("INTERACTION @4.50,64.00,0.50"));
        }
        // Strips the entities: key and the six-space-indented lines under it; everything else must
        // match byte for byte after a load and re-save.
        String entities = "(?m)^    entities:\n(      .*\n)*";
        assertEquals(saved.replaceAll(entities, ""), yml().replaceAll(entities, ""));
        try (Harness h = start()) {
            assertTrue(h.run("give dirt", "tp 4.5 64 1.5", "use").contains("You have crafted Emerald."));
            assertTrue(h.run("inv").contains("EMERALD x1"));
        }
    }

    /**
     * A change is saved 20 ticks later: after the toggle the file still reads true at 18 ticks and
     * false at 20. With the file deleted and nothing changed, 5,900 ticks pass with no write and
     * the next 200 bring it back, so saves also run on a period. A stop right after a toggle must
     * write the change before yml reads it.
     */
    @Test
    void savesAreDebouncedPeriodicAndFlushedOnStop() throws Exception {
        try (Harness h = start()) {
            h.run("/pedestal create", "give emerald", "click 21", "click 49", "tick 25");
            assertTrue(h.file("pedestals.yml").contains("enabled: true"));
            h.run("/pedestal toggle emerald", "tick 18");
            assertTrue(h.file("pedestals.yml").contains("enabled: true"));
            h.run("tick 2");
            assertTrue(h.file("pedestals.yml").contains("enabled: false"));
            File file = new File(dir.toFile(), "plugins/Pedestals/pedestals.yml");
            assertTrue(file.delete());
            h.run("tick 5900");
            assertFalse(file.exists());
            h.run("tick 200");
            assertTrue(h.file("pedestals.yml").contains("enabled: false"));
            h.run("/pedestal toggle emerald", "stop");
            assertTrue(yml().contains("enabled: true"));
        }
    }

    /**
     * A template saved by the first server must outlive a restart: the second server lists it and
     * applies it to the diamond pedestal, whose bottom display then stands at block corner
     * 5.00,64.00,0.00 for the tp to 5.5 64 0.5.
     */
    @Test
    void templatesAreListedAndAppliedAfterRestart() throws Exception {
        try (Harness h = start()) {
            h.run("/pedestal create", "give emerald", "give gold_block", "click 21", "click 13", "hold 1", "click 10",
                    "click 18", "click 49", "tp 5.5 64 0.5", "/pedestal create", "give diamond", "hold 2", "click 21",
                    "click 49", "/pedestal template save gold emerald");
        }
        try (Harness h = start()) {
            assertTrue(h.run("/pedestal template list").contains("• gold"));
            assertTrue(h.run("/pedestal template apply gold diamond").contains("Applied template 'gold' to 'diamond'."));
            assertTrue(h.run("entities").contains("BLOCK_DISPLAY @5.00,64.00,0.00 yaw=0.0 block=minecraft:gold_block"));
        }
        assertEquals(2, count(yml(), "bottom: minecraft:gold_block"));
    }

    /**
     * The diamond pedestal lists the emerald one as a prerequisite, so its first use is refused
     * until emerald is crafted, and after a restart it still works, so craft history is read back
     * from disk.
     */
    @Test
    void craftHistoryKeepsPrerequisitesMetAcrossRestart() throws Exception {
        try (Harness h = start()) {
            h.run(EMERALD);
            h.run("tp 0.5 64 0.5", "/pedestal create", "give diamond", "give dirt", "hold 1", "click 21", "click 23",
                    "click 56", "click 10", "click 53", "click 53", "click 53", "click 28", "click 10", "close",
                    "give dirt 2", "tp 0.5 64 1.5");
            assertTrue(h.run("use").contains("You must craft items from other pedestals first!"));
            assertTrue(h.run("tp 4.5 64 1.5", "use").contains("You have crafted Emerald."));
        }
        try (Harness h = start()) {
            assertTrue(h.run("give dirt", "tp 0.5 64 1.5", "use").contains("You have crafted Diamond."));
        }
    }

    /**
     * The pedestal at x 40.5 lies in chunk 2 0, since 40.5 / 16 = 2.53 and chunk indices round
     * down.
     */
    @Test
    void chunkLoadRespawnsReindexesAndFinishesQueuedDeletes() throws Exception {
        try (Harness h = start()) {
            h.run("tp 40.5 64 0.5", "/pedestal create", "give emerald", "give dirt", "click 21", "click 23", "click 55",
                    "click 10", "click 53", "close", "kill interaction", "tick 60");
            assertTrue(h.run("use").contains("Nothing to use"));
            // Killing the interaction and waiting 60 ticks brings nothing back while the chunk
            // stays loaded; an unload and load does, though the first use 28 ticks after the load
            // still finds nothing and the next reaches the recipe check.
            assertTrue(h.run("unload 2 0", "tick 60", "load 2 0", "tick 28", "use").contains("Nothing to use"));
            assertTrue(h.run("use").contains("You are missing: 1x Dirt"));
            assertEquals(1, count(h.run("see"), "text @40.50,66.75,0.50: ◆ Emerald ◆"));
            // With chunk 2 0 unloaded the delete is only queued and the file keeps the entry; the
            // next load removes the entities and empties the file.
            assertTrue(h.run("tp 0.5 64 0.5", "unload 2 0", "/pedestal delete emerald", "tick 40")
                    .contains("Queued pedestal deletion until chunk loads"));
            assertTrue(h.file("pedestals.yml").contains("name: emerald"));
            h.run("load 2 0", "tick 60");
            assertFalse(h.run("entities").contains("@40"));
            assertEquals("pedestals: {}\n", h.file("pedestals.yml"));
        }
    }

    /**
     * After quit and rejoin, the player's text displays are gone, the label shows ??? again, and
     * chat 5 reaches chat instead of the template-name prompt, while the 60-second cooldown still
     * refuses use.
     */
    @Test
    void quitDropsPendingInputDiscoveriesAndTextDisplaysButKeepsCooldowns() throws Exception {
        try (Harness h = start()) {
            h.run("tp 0.5 64 10.5", "/pedestal create", "give emerald", "give dirt", "click 21", "click 23", "click 55",
                    "click 10", "click 53", "click 53", "click 53", "click 15", "click 19", "chat 60", "close",
                    "give dirt 2", "perm pedestals.bypass.cooldown false", "tp 0.5 64 11.5", "tick 20", "use");
            assertTrue(h.run("use").contains("s remaining."));
            assertTrue(h.run("/pedestal edit emerald", "click 53", "click 53", "click 13", "/pedestal edit emerald",
                    "click 53", "click 13", "click 22").contains("Type a name for the new design template in chat."));
            assertTrue(h.run("entities").contains("PLAYER_TEXT"));
            assertFalse(h.run("quit", "entities").contains("PLAYER_TEXT"));
            assertTrue(h.run("join Steve", "see").contains("◆ ??? ◆"));
            assertTrue(h.run("chat 5").contains("[Steve] <Steve> 5"));
            assertTrue(h.run("give dirt", "tp 0.5 64 11.5", "tick 20", "use").contains("s remaining."));
        }
    }
}
