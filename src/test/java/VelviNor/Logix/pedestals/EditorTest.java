/*
 * Walks each screen of the pedestal editor by clicked slot numbers and chat answers, then checks
 * screen titles, messages, slot contents, entity attributes, world blocks and the saved YAML. made
 * builds the standard "diamond" pedestal, and second adds "iron_ingot" beside it, optionally with
 * extra editor clicks before confirming. page3 reopens diamond's third page before running further
 * lines. has requires all parts on a single output line, and count tallies matching lines. Each
 * test closes its Harness through try-with-resources.
 */
package VelviNor.Logix.pedestals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {
    @TempDir
    Path dir;

    /** A registered pedestal "diamond" at 0,64,0 whose recipe is 2 gold ingots; Steve holds one diamond. */
    private Harness made() throws Exception {
        Harness h = new Harness(dir.toFile());
        // The diamond lands in slot 0 and the gold in slot 1. click 21 takes the diamond as
        // reward, click 23 opens the recipe editor, and click 55 then click 10 move the gold into
        // recipe slot 10. click 53 saves, and click 49 confirms.
        h.run("give diamond 1", "give gold_ingot 2", "/pedestal create", "click 21", "click 23", "click 55", "click 10",
                "click 53", "click 49");
        return h;
    }

    /** A second pedestal "iron_ingot" at 3,64,0, made while Steve stands there; he holds the diamond again. */
    private static void second(Harness h, String... before49) {
        // The gold now sits in the recipe, so the iron takes slot 1; click 21 makes it the reward.
        h.run("give iron_ingot 1", "hold 1", "tp 3 64 0", "/pedestal create", "click 21");
        // These clicks run on the new pedestal's editor before click 49 confirms it.
        h.run(before49);
        h.run("click 49", "hold 0");
    }

    private static String page3(Harness h, String... lines) {
        // Opens diamond's editor and clicks next page twice to reach page 3 before the given lines
        // run.
        return h.run(Stream.concat(Stream.of("/pedestal edit diamond", "click 53", "click 53"), Stream.of(lines))
                .toArray(String[]::new));
    }

    /** Some line holds all the parts. */
    private static boolean has(String out, String... parts) {
        // Unlike contains on the whole output, every part must share one line, so a value is tied
        // to its label.
        return out.lines().anyMatch(l -> Stream.of(parts).allMatch(l::contains));
    }

    private static long count(String out, String part) {
        return out.lines().filter(l -> l.contains(part)).count();
    }

    @Test
    void blocksScreenTakesTheHeldBlock() throws Exception {
        try (Harness h = made()) {
            // On the blocks screen, with stone held, click 10 sets the bottom and click 13 the
            // pillar. click 16 for the top refuses first the held diamond and then an empty hand,
            // so the top keeps its default and only two updates are reported. click 18 returns.
            String out = h.run("/pedestal edit diamond", "click 13", "give stone 1", "hold 1", "click 10", "click 13",
                    "hold 0", "click 16", "hold 5", "click 16", "entities", "click 18");
            assertTrue(out.contains("opens: BLOCKS CONFIGURATION"));
            assertEquals(2, count(out, "Updated pedestal blocks."));
            assertTrue(out.contains("That item is not a block."));
            assertTrue(out.contains("Hold the block you want in your main hand."));
            // The space after stone stops longer block ids from matching.
            assertTrue(has(out, "block=minecraft:stone ", "BOTTOM") && has(out, "block=minecraft:stone ", "PILLAR"));
            assertTrue(has(out, "block=minecraft:smooth_quartz_slab", "TOP"));
            assertTrue(out.endsWith("opens: PEDESTAL EDITOR - PAGE 1"));
        }
    }

    @Test
    void displayItemBecomesRewardAndUniqueSnakeCaseName() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            // The first click 21 finds an empty hand; once gold is given it becomes the reward,
            // and the second pedestal takes the same held gold.
            String out = h.run("/pedestal create", "click 21", "give gold_ingot 3", "click 21", "see", "entities",
                    "click 49", "/pedestal create", "click 21", "click 49", "tick 25");
            assertTrue(out.contains("Hold the item you want in your hand."));
            assertTrue(out.contains("Reward set to held item."));
            assertTrue(out.contains("slot 22: GOLD_INGOT x3"));
            // The text shows the amount as x3, and the display item is gold.
            assertTrue(has(out, "text @", ": x3") && has(out, "ITEM_DISPLAY", "item=GOLD_INGOT"));
            String yml = h.file("pedestals.yml");
            // The second name gets a -1 suffix; the newline keeps gold_ingot from matching
            // gold_ingot-1.
            assertTrue(yml.contains("name: gold_ingot\n") && yml.contains("name: gold_ingot-1\n"), yml);
        }
    }

    @Test
    void recipeEditorSavesInnerSlotsByButtonAndOnClose() throws Exception {
        try (Harness h = made()) {
            assertTrue(h.log().contains("Pedestal created and recipe saved!"));
            assertTrue(has(h.run("see"), "text @", "0/2 Gold Ingot"));
            // click 10 picks up the gold. Slot 0 lies outside the inner slots and takes nothing,
            // and click 11 puts the gold back inside before click 53 saves.
            String out = h.run("/pedestal edit diamond", "click 23", "see", "click 10", "click 0", "see", "click 11",
                    "click 53", "tick 25");
            assertTrue(out.contains("slot 10: GOLD_INGOT x2"));
            assertFalse(out.contains("slot 0: GOLD_INGOT"));
            assertTrue(out.contains("Recipe saved successfully."));
            assertTrue(h.file("pedestals.yml").contains("type: GOLD_INGOT"));
            // Taking the gold out and closing saves the now empty recipe on close.
            out = h.run("click 23", "click 10", "close", "tick 25", "see");
            assertFalse(has(out, "Gold Ingot"));
            assertFalse(h.file("pedestals.yml").contains("type: GOLD_INGOT"));
            // click 45 leaves the recipe editor for page 1.
            assertTrue(h.run("/pedestal edit diamond", "click 23", "click 45").contains("opens: PEDESTAL EDITOR - PAGE 1"));
        }
    }

    @Test
    void statusToggleAndClone() throws Exception {
        try (Harness h = made()) {
            // Page 1 click 10 flips enabled, with a GRAY_DYE icon when disabled and LIME_DYE when
            // enabled.
            String out = h.run("/pedestal edit diamond", "click 10", "see");
            assertTrue(has(out, "slot 10: GRAY_DYE", "DISABLED"));
            assertTrue(has(h.run("click 10", "see"), "slot 10: LIME_DYE", "ENABLED"));
            // click 31 clones at the player's position 20,64,0 and names the copy diamond-1.
            out = h.run("tp 20 64 0", "click 31", "/pedestal list", "see");
            assertTrue(out.contains("Cloned pedestal."));
            assertTrue(out.contains("\"diamond-1 @ 20,64,0\""));
        }
    }

    @Test
    void infusionSettingsLinkPillarsAndEnforceLimit() throws Exception {
        try (Harness h = made()) {
            second(h);
            // In iron_ingot's infusion settings, click 10 turns pillar requirement on, so the two
            // see outputs show OFF and then ON.
            String out = h.run("/pedestal edit iron_ingot", "click 16", "see", "click 10", "see");
            assertTrue(out.contains("opens: INFUSION SETTINGS"));
            assertTrue(out.contains("Pillar Requirement: OFF") && out.contains("Pillar Requirement: ON"));
            // click 12 links diamond as a pillar, and because pillars may not be unlimited its
            // craft limit becomes 1; a second click unlinks it.
            out = h.run("click 12", "see");
            assertTrue(out.contains("Enforced 1-craft limit on diamond (Pillars cannot be infinite)."));
            assertTrue(out.contains("slot 12: DIAMOND x1 \"☑ diamond\""));
            assertTrue(h.run("click 12", "see").contains("\"☐ diamond\""));
            assertTrue(h.run("click 45").contains("opens: PEDESTAL EDITOR - PAGE 1"));
        }
    }

    @Test
    void infusionSettingsPageEveryNearbyPedestalClearOfTheButtons() throws Exception {
        try (Harness h = made()) {
            // 28 clones of diamond stand at the player's spot, so diamond's infusion screen lists
            // 28 other pedestals: 26 on page 1 and 2 on page 2.
            for (int i = 0; i < 28; i++) h.run("/pedestal clone diamond");
            String out = h.run("/pedestal edit diamond", "click 16", "see");
            assertEquals(26, count(out, "Click to link/unlink"));
            assertTrue(out.contains("slot 49: BOOK x1 \"Page 1 / 2\""));
            // Clicking the page book at slot 49 links nothing; click 50 turns the page.
            assertFalse(h.run("click 49", "see").contains("☑"));
            assertEquals(2, count(h.run("click 50", "see"), "Click to link/unlink"));
        }
    }

    @Test
    void displaySettingsChangeEachValue() throws Exception {
        try (Harness h = made()) {
            // Page 2 click 10 opens display settings; click 22 adds a height segment, taking the
            // default 1 to 2 segments.
            String out = h.run("/pedestal edit diamond", "click 53", "click 10", "click 10", "click 10", "click 10 right",
                    "click 11 right",
                    "click 12", "click 13", "click 14", "click 15", "click 16", "click 22", "click 19", "click 20", "see",
                    "entities");
            assertTrue(out.contains("opens: ◆ DISPLAY SETTINGS ◆"));
            for (String v : new String[] {"1.1x", "1.75", "3.0°/tick", "X", "LARGE", "2 segments", "45°", "PULSE"}) {
                assertTrue(out.contains("▶ " + v + " "), v);
            }
            assertTrue(has(out, "Breathing Effect", "DISABLED") && has(out, "Item Shadow", "DISABLED"));
            // The LARGE size shows on the bottom part as scale 1.40, and the 45° rotation as yaw
            // 45.0.
            assertTrue(has(out, "display_part=BOTTOM", "yaw=45.0", "scale=1.40"));
            // Two right-clicks on 22 lower 2 segments to 1, which stays the floor. click 16 cycles
            // LARGE to SMALL (scale 0.60), and click 20 cycles PULSE to NONE.
            out = h.run("click 22 right", "click 22 right", "click 16", "click 20", "see", "entities");
            assertTrue(out.contains("▶ 1 segment ") && out.contains("▶ SMALL ") && out.contains("▶ NONE "));
            assertTrue(has(out, "display_part=BOTTOM", "scale=0.60"));
            assertTrue(h.run("click 18").contains("opens: PEDESTAL EDITOR - PAGE 1"));
        }
    }

    @Test
    void customDisplayNameByChat() throws Exception {
        try (Harness h = made()) {
            String[] open = {"/pedestal edit diamond", "click 53", "click 10", "click 17"};
            // Page 2 click 10 and then click 17 ask for a name in chat; the answer returns to page
            // 1.
            String out = h.run(open);
            assertTrue(out.contains("Type a new display name in chat."));
            out = h.run("chat <red>Shiny</red> Relic", "see");
            assertTrue(out.contains("Display name updated.") && out.contains("opens: PEDESTAL EDITOR - PAGE 1"));
            // The colour tags are parsed away in the text.
            assertTrue(has(out, "text @", "◆ Shiny Relic ◆"));
            h.run(open);
            // @hand takes the held diamond's name, which shows as its translation key.
            assertTrue(has(h.run("chat @hand", "see"), "text @", "◆ item.minecraft.diamond ◆"));
            h.run(open);
            out = h.run("chat reset", "see");
            assertTrue(out.contains("Display name reset to default.") && has(out, "text @", "◆ Diamond ◆"));
        }
    }

    @Test
    void particleRingCyclesAndShows121Particles() throws Exception {
        try (Harness h = made()) {
            // Page 2 click 11 opens the particle ring and click 10 enables it; the other clicks
            // set the color, radius and speed checked below.
            String out = h.run("/pedestal edit diamond", "click 53", "click 11", "click 10", "click 13", "click 15",
                    "click 16", "see", "effects", "tick 10", "effects");
            assertTrue(out.contains("opens: PARTICLE RING") && out.contains("Status: ENABLED"));
            assertTrue(out.contains("Current: #FF0000") && has(out, "Radius", "Current: 1.5"));
            assertTrue(has(out, "Rotation Speed", "Current: 1.0"));
            assertTrue(out.contains("effect DUST #FF0000"));
            // Four clicks on 12 cycle the particle type to HAPPY_VILLAGER, which takes no color.
            out = h.run("click 12", "click 12", "click 12", "click 12", "see", "effects", "tick 10", "effects");
            assertTrue(out.contains("Current: HAPPY_VILLAGER") && has(out, "\"Color\"", "Not applicable"));
            // The last effects line must show the new particle type.
            assertTrue(out.matches("(?s).*\\neffect HAPPY_VILLAGER x\\d+ last @[^\\n]*"), out);
            assertTrue(h.run("click 18").contains("opens: PEDESTAL EDITOR - PAGE 1"));
        }
    }

    @Test
    void designTemplatesSaveByChatApplyAndOverwrite() throws Exception {
        try (Harness h = made()) {
            // Page 2 click 13 opens design templates, click 22 asks for a name, and chat tall
            // saves the current design and returns to page 1.
            String out = h.run("/pedestal edit diamond", "click 53", "click 13", "click 22", "chat tall", "");
            assertTrue(out.contains("opens: DESIGN TEMPLATES"));
            assertTrue(out.contains("Type a name for the new design template in chat."));
            assertTrue(out.contains("Saved current design as template 'tall'."));
            assertTrue(out.endsWith("opens: PEDESTAL EDITOR - PAGE 1"));
            assertTrue(h.file("templates.yml").contains("tall:\n  height: 1\n"));
            // Raising the height to 2 and then applying tall brings back 1 segment.
            out = h.run("click 53", "click 10", "click 22", "click 18", "click 53", "click 13", "click 10", "click 18",
                    "click 53", "click 10", "see");
            assertTrue(out.contains("Applied design template 'tall'.") && out.contains("▶ 1 segment "));
            // Right-clicking a stored template overwrites it with the current 2-segment design.
            out = h.run("click 22", "click 18", "click 53", "click 13", "click 10 right");
            assertTrue(out.contains("Overwrote template 'tall' with current design."));
            assertTrue(h.file("templates.yml").contains("height: 2"));
            // Eight more templates make nine stored designs on the screen.
            for (int i = 2; i <= 9; i++) h.run("/pedestal template save t" + i + " diamond");
            assertEquals(9, count(h.run("/pedestal edit diamond", "click 53", "click 13", "see"), "Stored Design"));
        }
    }

    @Test
    void pageTwoTogglesStealthAndPillarReset() throws Exception {
        try (Harness h = made()) {
            // iron_ingot links diamond as its pillar, so diamond's page 2 offers Pillar Reset.
            second(h, "click 16", "click 12", "click 45");
            // Page 2 clicks 20, 22, 23 and 24 flip animations, ritual beams, announcements and
            // pillar reset away from their defaults.
            String out = h.run("/pedestal edit diamond", "click 53", "click 20", "click 22", "click 23", "click 24", "see");
            assertTrue(has(out, "Animations", "DISABLED") && has(out, "Ritual Beams", "DISABLED"));
            assertTrue(has(out, "Announcements", "ENABLED") && has(out, "Pillar Reset", "DISABLED"));
            // Stealth hides diamond's three block displays and its barrier but keeps its item; the
            // three BLOCK_DISPLAY lines left belong to iron_ingot.
            out = h.run("click 21", "see", "entities");
            assertTrue(has(out, "Stealth Mode", "HIDDEN") && has(out, "ITEM_DISPLAY", "item=DIAMOND"));
            assertEquals(3, count(out, "BLOCK_DISPLAY"));
            assertEquals(Material.AIR, Bukkit.getWorld("world").getType(0, 64, 0));
            out = h.run("click 21", "see", "entities");
            assertTrue(has(out, "Stealth Mode", "VISIBLE"));
            assertEquals(6, count(out, "BLOCK_DISPLAY"));
            assertEquals(Material.BARRIER, Bukkit.getWorld("world").getType(0, 64, 0));
            // iron_ingot is no pedestal's pillar, so its page 2 lacks Pillar Reset and click 24
            // opens nothing: only two screens open.
            out = h.run("/pedestal edit iron_ingot", "click 53", "click 24", "see");
            assertFalse(out.contains("Pillar Reset"));
            assertEquals(2, count(out, "opens:"));
        }
    }

    @Test
    void pageThreeChatInputs() throws Exception {
        try (Harness h = made()) {
            // Each chat answer returns to page 1, so page3 reopens diamond every time.
            String out = page3(h, "click 10", "chat my.node", "");
            assertTrue(out.contains("Permission set to: my.node") && out.endsWith("opens: PEDESTAL EDITOR - PAGE 1"));
            assertTrue(has(page3(h, "see"), "Permission Gate", "▶ my.node"));
            assertTrue(page3(h, "click 10", "chat none").contains("Permission requirement removed."));
            // A non-number keeps the prompt open and shows this hint.
            assertTrue(page3(h, "click 11", "chat abc")
                    .contains("Invalid number. Type a number to set or any text to cancel."));
            assertTrue(page3(h, "click 11", "chat 7").contains("XP cost set to 7 levels."));
            assertTrue(page3(h, "click 19", "chat 30").contains("Cooldown set to 30s."));
            assertTrue(page3(h, "click 20", "chat 60").contains("Global cooldown set to 60s."));
            assertTrue(page3(h, "click 13", "chat 5").contains("Craft limit updated to 5."));
            // Shift-click on slot 11 switches the XP cost to points and keeps the value 7.
            out = page3(h, "click 11 shift", "see");
            assertTrue(has(out, "Permission Gate", "▶ None") && has(out, "XP Cost", "▶ 7 POINTS"));
            assertTrue(has(out, "User Cooldown", "▶ 30s") && has(out, "Global Cooldown", "▶ 60s"));
            assertTrue(has(out, "Craft Limit", "▶ 0/5"));
            // A limit of 0 means unlimited.
            assertTrue(page3(h, "click 13", "chat 0", "see").contains("Craft limit updated to Unlimited."));
        }
    }

    @Test
    void discoveryAndPrerequisites() throws Exception {
        try (Harness h = made()) {
            second(h);
            // Page 3 click 15 flips discovery mode.
            assertTrue(has(page3(h, "click 15", "see"), "Discovery Mode", "ENABLED"));
            assertTrue(has(h.run("click 15", "see"), "Discovery Mode", "DISABLED"));
            String out = h.run("click 28", "click 64", "see");
            assertTrue(out.contains("opens: PREREQUISITES") && out.contains("\"☐ iron_ingot\""));
            // click 10 marks iron_ingot as a prerequisite; 25 ticks pass before the file is read.
            assertTrue(h.run("click 10", "see", "tick 25").contains("\"☑ iron_ingot\""));
            assertTrue(h.file("pedestals.yml").contains("prerequisites:"));
            assertTrue(h.run("click 10", "see").contains("\"☐ iron_ingot\""));
            assertTrue(h.run("click 53").contains("opens: PEDESTAL EDITOR - PAGE 1"));
        }
    }

    @Test
    void lootTableAddsRemovesAndTogglesOrbitals() throws Exception {
        try (Harness h = made()) {
            // click 29 opens the loot table, and click 55 adds the 4 iron from slot 1 with weight
            // 10 and amount 4-4.
            String out = page3(h, "give iron_ingot 4", "click 29", "click 55", "see");
            assertTrue(out.contains("opens: LOOT TABLE"));
            assertTrue(out.contains("slot 10: IRON_INGOT x4 | Weight: 10 | Amount: 4-4"));
            // With random output on, the entries show as orbital item displays; turning it off
            // removes them.
            out = h.run("click 49", "see", "entities");
            assertTrue(out.contains("Random Output: ON") && has(out, "item=IRON_INGOT", "is_orbital=true"));
            out = h.run("click 49", "see", "entities");
            assertTrue(out.contains("Random Output: OFF") && !out.contains("is_orbital=true"));
            // Clicking an entry removes it.
            assertFalse(h.run("click 10", "see").contains("slot 10: IRON_INGOT"));
            assertTrue(h.run("click 53").contains("opens: PEDESTAL EDITOR - PAGE 1"));
        }
    }

    @Test
    void craftLogShowsEachEntryOnce() throws Exception {
        try (Harness h = made()) {
            // The 2 gold given fulfil the recipe once, which makes one log entry.
            h.run("give gold_ingot 2", "use");
            for (int i = 0; i < 2; i++) {
                String out = page3(h, "click 30", "see", "click 53");
                assertTrue(has(out, "slot 0: DIAMOND x1 | Timestamp: ", "| Player: Steve | Pedestal: diamond"), out);
                // A split with -1 gives one piece more than there are matches, so 2 means a single
                // entry, even on the second opening.
                assertEquals(2, out.split("Player: Steve", -1).length);
            }
        }
    }

    @Test
    void footerDiscardsSavesConfirmsAndDeletes() throws Exception {
        try (Harness h = made()) {
            // A second preview at 0,64,0 goes to page 2 and back and is then discarded, leaving
            // only diamond's ITEM_DISPLAY.
            String out = h.run("/pedestal create", "click 53", "click 45", "click 53", "click 48", "tick 2", "entities");
            assertTrue(out.contains("Editing cancelled.") && out.contains("PAGE 2"));
            assertEquals(1, count(out, "ITEM_DISPLAY"));
            // Page 3 click 49 saves an existing pedestal.
            assertTrue(page3(h, "click 49").contains("Changes saved."));
            out = h.run("tp 5 64 5", "/pedestal create", "click 49", "/pedestal list", "see");
            assertTrue(out.contains("New pedestal created!") && out.contains(" @ 5,64,5\""));
            // Page 1 click 50 deletes diamond, so neither a list entry nor a part at its centre
            // remains.
            out = h.run("/pedestal edit diamond", "click 50", "/pedestal list", "see", "entities");
            assertTrue(out.contains("Pedestal deleted.") && !out.contains("diamond @"));
            assertFalse(out.contains("@0.50,64.00,0.50"));
        }
    }
}
