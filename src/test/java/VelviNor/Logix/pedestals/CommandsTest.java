/*
 * Runs the plugin's /pedestal commands end to end through a Harness script console, then checks
 * chat output, entity listings, block types in the first world and the saved YAML files. The make
 * helper builds a pedestal through editor clicks. parts keeps the entity lines of pedestal parts.
 * block reads one world block, and saved waits some ticks before reading pedestals.yml. Each test
 * opens its own Harness in try-with-resources, so the console closes even when an assertion fails.
 * Tests also rely on the player starting at 0,64,0, where the first pedestal's barrier base
 * appears.
 */
package VelviNor.Logix.pedestals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * JUnit gives each test method a fresh folder, so pedestals.yml and templates.yml written by
     * one test never show up in another.
     */
    @TempDir
    Path dir;

    /** Makes a pedestal at the player's block, named after the reward held in hotbar slot `slot`. */
    private static String make(Harness h, String item, int slot) {
        // click 21 takes the item in the held slot as the reward and click 49 confirms the
        // preview, so the pedestal is named after that item, as "diamond" here; callers check the
        // returned output for "New pedestal created!".
        return h.run("give " + item, "hold " + slot, "/pedestal create", "click 21", "click 49");
    }

    /** The `entities` lines of pedestal parts. */
    private static List<String> parts(Harness h) {
        // Only lines tagged owner_id= count; the tests expect six of them for each enabled
        // pedestal.
        return h.run("entities").lines().filter(l -> l.contains("owner_id=")).toList();
    }

    private static Material block(Harness h, int x, int y, int z) {
        // Reads the first world; a pedestal's base shows as BARRIER at its block, and AIR once the
        // pedestal is discarded, deleted, disabled or moved.
        return h.console.getServer().getWorlds().get(0).getType(x, y, z);
    }

    private static String saved(Harness h) throws Exception {
        // Every test that checks pedestals.yml goes through here and relies on these 21 ticks to
        // see changes made just before.
        h.run("tick 21");
        return h.file("pedestals.yml");
    }

    @Test
    void createSpawnsAPreviewThatConfirmRegistersAndDiscardOrCloseTakesAway() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            String out = h.run("/pedestal create");
            assertTrue(out.contains("Created preview pedestal. Use the GUI to save it."));
            assertTrue(out.contains("opens: PEDESTAL EDITOR - PAGE 1"));
            // The part lines are joined so each expected part name can be found anywhere among
            // them.
            String all = String.join("\n", parts(h));
            for (String part : new String[] {"BLOCK_DISPLAY", "part=BOTTOM", "part=PILLAR", "part=TOP", "ITEM_DISPLAY",
                    "INTERACTION"}) assertTrue(all.contains(part), part);
            // The regex keeps only the owner_id value up to the next space; one distinct value
            // means every part belongs to the same pedestal.
            assertEquals(1, parts(h).stream().map(l -> l.replaceAll(".*owner_id=(\\S+).*", "$1")).distinct().count());
            // The preview already puts its barrier base at the player's block before it is
            // confirmed.
            assertEquals(Material.BARRIER, block(h, 0, 64, 0));
            // click 48 discards the preview, and both the parts and the barrier must go.
            h.run("click 48");
            assertEquals(List.of(), parts(h));
            assertEquals(Material.AIR, block(h, 0, 64, 0));
            // Closing the editor of an unconfirmed preview removes it the same way as discarding.
            h.run("/pedestal create", "close", "");
            assertEquals(List.of(), parts(h));
            assertEquals(Material.AIR, block(h, 0, 64, 0));
            assertTrue(make(h, "diamond", 0).contains("New pedestal created!"));
            assertTrue(saved(h).contains("name: diamond"));
            assertEquals(Material.BARRIER, block(h, 0, 64, 0));
        }
    }

    @Test
    void editOpensTheNamedOrNearestPedestal() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            make(h, "diamond", 0);
            assertTrue(h.run("/pedestal edit").contains("opens: PEDESTAL EDITOR - PAGE 1"));
            // 10,64,10 is about 14 blocks from the pedestal, out of reach of a nameless /pedestal
            // edit.
            h.run("close", "tp 10 64 10");
            assertTrue(h.run("/pedestal edit").contains("No matching pedestal found."));
            assertTrue(h.run("/pedestal edit nosuch").contains("No matching pedestal found."));
            // A name finds the pedestal at any distance, and its editor shows the reward in slot
            // 22.
            assertTrue(h.run("/pedestal edit diamond", "see").contains("slot 22: DIAMOND x1 \"◆ CURRENT REWARD ◆\""));
        }
    }

    @Test
    void listShowsEachPedestalAndAClickOpensItsEditor() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            make(h, "diamond", 0);
            h.run("tp 5 64 5");
            make(h, "emerald", 1);
            String see = h.run("/pedestal list", "see");
            assertTrue(see.contains("opens: PEDESTAL DIRECTORY"));
            // Each directory entry is a LODESTONE named "name @ x,y,z", with its status and craft
            // limit.
            assertTrue(see.contains("LODESTONE x1 \"diamond @ 0,64,0\" | Status: ☑ ENABLED | ◆ Crafts: Unlimited"), see);
            String line = see.lines().filter(l -> l.contains("\"emerald @ 5,64,5\"")).findFirst().orElseThrow();
            // Reads the slot number off the emerald line instead of assuming the order of the
            // directory.
            String slot = line.replaceAll(".*slot (\\d+):.*", "$1");
            assertTrue(h.run("click " + slot, "see").contains("slot 22: EMERALD x1"));
        }
    }

    @Test
    void moveBringsBaseAndEntitiesToThePlayer() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            make(h, "diamond", 0);
            // Moving targets the player's block: 10.7 and 10.2 floor to block 10,10, and the saved
            // x is that block's centre, 10.5.
            h.run("tp 10.7 64 10.2");
            assertTrue(h.run("/pedestal move diamond").contains("Moved pedestal 'diamond' to your position."));
            assertEquals(Material.AIR, block(h, 0, 64, 0));
            assertEquals(Material.BARRIER, block(h, 10, 64, 10));
            assertEquals(6, parts(h).size());
            // Every part's position starts with x 10., so all six parts moved, not just the base.
            for (String part : parts(h)) assertTrue(part.contains(" @10."), part);
            assertTrue(saved(h).contains("x: 10.5"));
        }
    }

    @Test
    void toggleDespawnsAndRespawnsAndSaves() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            make(h, "diamond", 0);
            assertTrue(h.run("/pedestal toggle diamond").contains("Pedestal 'diamond' is now disabled."));
            assertEquals(List.of(), parts(h));
            assertEquals(Material.AIR, block(h, 0, 64, 0));
            // Matching the key that follows enabled: ties the check to this pedestal's own enabled
            // line.
            assertTrue(saved(h).contains("enabled: false\n    maxCrafts"));
            // Without a name the nearest pedestal is toggled; the player still stands at diamond.
            assertTrue(h.run("/pedestal toggle").contains("Pedestal 'diamond' is now enabled."));
            assertEquals(6, parts(h).size());
            assertEquals(Material.BARRIER, block(h, 0, 64, 0));
            assertTrue(saved(h).contains("enabled: true\n    maxCrafts"));
        }
    }

    @Test
    void deleteRemovesAtOnceOrOnceTheUnloadedChunkLoads() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            make(h, "diamond", 0);
            h.run("tp 40 64 40");
            make(h, "emerald", 1);
            assertTrue(h.run("/pedestal delete emerald").contains("Deleted pedestal 'emerald'."));
            // Emerald's chunk is loaded, so it goes at once; the six parts left are diamond's.
            assertEquals(Material.AIR, block(h, 40, 64, 40));
            assertEquals(6, parts(h).size());
            // With chunk 0,0 unloaded, diamond's entities are out of reach, so its delete is
            // queued.
            h.run("unload 0 0", "tick 40");
            assertTrue(h.run("/pedestal delete diamond").contains("Deleted pedestal 'diamond'."));
            assertTrue(h.run("/pedestal doctor").contains("Pending Chunk Deletes: 1"));
            // 25 ticks after the load the delete is still queued and the parts remain; 4 more
            // ticks, 29 in all, clear both.
            assertTrue(h.run("load 0 0", "tick 25", "/pedestal doctor").contains("Pending Chunk Deletes: 1"));
            assertFalse(parts(h).isEmpty());
            h.run("tick 4");
            assertEquals(List.of(), parts(h));
            assertTrue(h.run("/pedestal doctor").contains("Pending Chunk Deletes: 0"));
            assertEquals(Material.AIR, block(h, 0, 64, 0));
            assertFalse(h.run("/pedestal list", "see").contains("LODESTONE"));
            assertFalse(saved(h).contains("name:"));
        }
    }

    @Test
    void cloneCopiesSettingsWithNoCraftsAndResetAllCountsOnlyChanged() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            // diamond for 2 sticks, crafted twice
            h.run("give stick 2", "give diamond", "hold 1", "/pedestal create", "click 21", "click 23", "click 54",
                    "click 10", "click 53", "click 49", "give stick 4", "use", "use");
            // Clones take the source name plus -1, then -2, and stand at the player's spot 5,64,5.
            assertTrue(h.run("tp 5 64 5", "/pedestal clone diamond").contains("Cloned as 'diamond-1'."));
            assertTrue(h.run("/pedestal clone diamond").contains("Cloned as 'diamond-2'."));
            String yml = saved(h);
            // Splitting gives one piece more than there are matches: the two clones start at zero
            // crafts, while the original keeps 2.
            assertEquals(2, yml.split("craftsUsed: 0").length - 1);
            // All three pedestals keep the 2-stick ingredient.
            assertEquals(3, yml.split("type: STICK\n            amount: 2").length - 1, yml);
            // Two clones at x 5.x with six parts each make 12.
            assertEquals(12, parts(h).stream().filter(l -> l.contains(" @5.")).count());
            // Only the original had a non-zero count, so the first reset counts 1 and the second
            // 0.
            assertTrue(h.run("/pedestal resetall").contains("Reset craft counts for 1 pedestal(s)."));
            assertTrue(h.run("/pedestal resetall").contains("Reset craft counts for 0 pedestal(s)."));
            assertTrue(h.run("/pedestal disableall").contains("Disabled 3 pedestal(s)."));
            assertEquals(List.of(), parts(h));
            // Toggling diamond back on first leaves two disabled pedestals for enableall to count.
            assertTrue(h.run("/pedestal toggle diamond", "/pedestal enableall").contains("Enabled 2 pedestal(s)."));
            // 3 pedestals with 6 parts each make 18.
            assertEquals(18, parts(h).size());
        }
    }

    @Test
    void resetZeroesOnePedestalsCraftCount() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            // The same pedestal as in the clone test, crafted once with a single stick.
            h.run("give stick", "give diamond", "hold 1", "/pedestal create", "click 21", "click 23", "click 54",
                    "click 10", "click 53", "click 49", "give stick", "use");
            assertTrue(saved(h).contains("craftsUsed: 1"));
            assertTrue(h.run("/pedestal reset diamond").contains("Reset craft count for 'diamond'."));
            assertTrue(saved(h).contains("craftsUsed: 0"));
        }
    }

    @Test
    void templatesSaveListApplyAndRefuse() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            // With no arguments the command prints three usage lines that start with "▶ /pedestal
            // template ".
            assertEquals(3, h.run("/pedestal template").split("▶ /pedestal template ").length - 1);
            make(h, "diamond", 0);
            // On the blocks screen, opened by click 13, another click 13 sets the pillar to the
            // held gold block, so diamond's design differs from the default before it is saved.
            h.run("give gold_block", "hold 1", "/pedestal edit", "click 13", "click 13", "close", "tp 5 64 5");
            make(h, "emerald", 2);
            assertTrue(h.run("/pedestal template save t diamond").contains("Saved design of 'diamond' as template 't'."));
            String yml = h.file("templates.yml");
            for (String key : new String[] {"height: 1", "size: MEDIUM", "bottomBlock: minecraft:smooth_quartz_slab",
                    "pillarBlock: minecraft:gold_block", "axis: Y", "speed: 2.5", "yOffset: 1.85", "scale: 1.0",
                    "breath: true", "animation: BREATH", "ring: false", "pType", "pRadius", "pSpeed", "pColor"})
                assertTrue(yml.contains(key), key);
            assertTrue(h.run("/pedestal template list").contains(" • t"));
            assertTrue(h.run("/pedestal template apply x emerald").contains("Template 'x' not found."));
            assertTrue(h.run("/pedestal template save").contains("Usage: /pedestal template save <templateName>"));
            assertTrue(h.run("/pedestal template apply").contains("Usage: /pedestal template apply <templateName>"));
            // Without a pedestal name, apply targets the nearest pedestal, emerald at 5,64,5.
            assertTrue(h.run("/pedestal template apply t").contains("Applied template 't' to 'emerald'."));
            // Diamond's own pillar plus emerald's pillar after applying t make two gold pillars.
            assertEquals(2, parts(h).stream().filter(l -> l.contains("block=minecraft:gold_block")).count());
        }
    }

    @Test
    void logAndDoctor() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            assertTrue(h.run("/pedestal log").contains("opens: CRAFT LOG (Page 1)"));
            make(h, "diamond", 0);
            // The report is taken after a second /pedestal create; it still counts one pedestal
            // and one stale text removed, and one PLAYER_TEXT part remains.
            String report = h.run("/pedestal create", "/pedestal doctor");
            for (String line : new String[] {"Pedestals: 1", "Display Index: ", "Chunk Index Buckets: 1",
                    "Pending Chunk Deletes: 0", "Stale Text Removed (this run): 1"}) assertTrue(report.contains(line), line);
            assertEquals(1, parts(h).stream().filter(l -> l.contains("PLAYER_TEXT")).count());
        }
    }

    @Test
    void tabCompletesSubcommandsNamesAndTemplates() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            make(h, "diamond", 0);
            h.run("/pedestal template save t diamond");
            // Subcommands are offered in this fixed order.
            assertTrue(h.run("tab /pedestal ").contains("tab: create, edit, list, move, toggle, delete, clone, "
                    + "enableall, disableall, resetall, reset, template, log, doctor"));
            for (String sub : new String[] {"edit", "move", "toggle", "delete", "clone", "reset"})
                assertTrue(h.run("tab /pedestal " + sub + " ").contains("tab: diamond"), sub);
            assertTrue(h.run("tab /pedestal template ").contains("tab: list, save, apply"));
            // endsWith confirms that only template names are offered here.
            assertTrue(h.run("tab /pedestal template apply ").endsWith("tab: t"));
            // The argument after the template name, for both apply and save, completes pedestal
            // names.
            assertTrue(h.run("tab /pedestal template apply t ").contains("tab: diamond"));
            assertTrue(h.run("tab /pedestal template save u ").contains("tab: diamond"));
        }
    }
}
