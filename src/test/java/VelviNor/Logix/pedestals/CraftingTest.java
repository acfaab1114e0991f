/*
 * Tests crafting at pedestals: a plain craft, each refusal, XP costs in levels or points, infusion
 * with linked pillars, random loot, announcements, lightning, per-player recipe text and discovery
 * by distance. Each test shares one Harness field that go opens on first use and the AfterEach
 * method closes. go flattens single lines and the String arrays built by make and set into one
 * script. make builds a pedestal through the editor, and set changes one page 3 value through
 * chat. has and not attach the whole output to any failure.
 */
package VelviNor.Logix.pedestals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CraftingTest {
    @TempDir
    Path dir;
    /**
     * Null until the first go call opens it, so a test can write config files before the console
     * starts, as the discovery test does.
     */
    Harness h;

    @AfterEach
    void stop() {
        // Only a console that was started is closed; AfterEach runs even when an assertion fails.
        if (h != null) h.close();
    }

    /** Runs the lines (and arrays of lines), starting the console first if needed. */
    String go(Object... parts) throws Exception {
        if (h == null) h = new Harness(dir.toFile());
        List<String> lines = new ArrayList<>();
        for (Object p : parts) {
            // Arrays from make and set are spliced in place; any other non-String argument fails
            // at the cast.
            if (p instanceof String[] a) lines.addAll(List.of(a));
            else lines.add((String) p);
        }
        return h.run(lines.toArray(new String[0]));
    }

    /** Creates a pedestal at the player's feet through the editor; his inventory must start empty, and ends so. */
    static String[] make(String reward, String... ingredients) {
        // The reward lands in slot 0 of the empty inventory, so hold 0 and then click 21 take it;
        // click 23 opens the recipe editor.
        List<String> l = new ArrayList<>(List.of("/pedestal create", "give " + reward, "hold 0", "click 21", "click 23"));
        // Ingredient i is given and put into recipe slot 10 + i, so ingredients fill slots 10, 11
        // and on in argument order; an entry may carry an amount, as "diamond 2" does.
        for (int i = 0; i < ingredients.length; i++) l.addAll(List.of("give " + ingredients[i], "click 55", "click " + (10 + i)));
        // After the recipe is saved and the editor closed, the held reward is dropped and the
        // dropped item killed, which empties the inventory again.
        l.addAll(List.of("click 53", "close", "drop", "kill item"));
        return l.toArray(new String[0]);
    }

    /** Sets a value of the nearest pedestal's third editor page through chat. */
    static String[] set(int slot, String value) {
        // Two clicks on 53 turn page 1 to page 3. The slot names the setting (10 permission, 11
        // XP, 13 craft limit, 19 cooldown, 20 global cooldown), and the chat line answers its
        // prompt.
        return new String[] {"/pedestal edit", "click 53", "click 53", "click " + slot, "chat " + value, "close"};
    }

    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + " in:\n" + out);
    }

    static void not(String out, String part) {
        assertFalse(out.contains(part), part + " in:\n" + out);
    }

    @Test
    void craftTakesTheRecipeGivesTheRewardAndRecordsIt() throws Exception {
        go(make("diamond_sword", "diamond 2", "diamond 1"));
        // 65 diamonds fill slot 0 with 64 and slot 1 with 1, and 2176 dirt is 34 stacks of 64,
        // which fills the other 34 of the 36 slots. The craft takes 3 diamonds from slot 0 (64 − 3
        // = 61), and with no room left the sword drops at the pedestal centre.
        String out = go("give diamond 65", "give dirt 2176", "use", "inv", "entities", "effects");
        has(out, "[Steve] PEDESTALS ◆ You have crafted Diamond Sword.", "[Steve] sound: BLOCK_AMETHYST_BLOCK_CHIME",
                "[Steve] title: Diamond Sword | Crafted Successfully!", "slot 0: DIAMOND x61", "slot 1: DIAMOND x1",
                "ITEM @0.50,64.00,0.50 yaw=0.0 item=DIAMOND_SWORD x1", "item=DIAMOND_SWORD scale=0.50");
        // A plain reward brings no lightning.
        not(out, "LIGHTNING");
        out = go("tick 40", "entities", "/pedestal log", "see");
        // The sword display at scale 0.50 is gone after 40 ticks.
        not(out, "scale=0.50");
        has(out, "Player: Steve", "Pedestal: diamond_sword");
        assertTrue(h.file("pedestals.yml").contains("craftsUsed: 1"));
    }

    @Test
    void refusalsSayWhyAndTakeNothing() throws Exception {
        // Three pedestals each carry one fault. At 20.5 there is a dirt recipe but no reward, and
        // at 30.5 an emerald reward but no recipe. At 40.5 a gold ingot needs diamond_sword as a
        // prerequisite (click 28, then click 10), and that pedestal has not been crafted.
        // diamond_sword at 0.5 stays valid for the later steps.
        String out = go("tp 20.5 64 0.5", "/pedestal create", "click 23", "give dirt", "click 54", "click 10", "click 53",
                "close", "use", "tp 30.5 64 0.5", "/pedestal create", "give emerald", "hold 0", "click 21", "click 49",
                "drop", "kill item", "use", "tp 0.5 64 0.5", make("diamond_sword", "diamond"), "tp 40.5 64 0.5",
                make("gold_ingot", "dirt"), "/pedestal edit", "click 53", "click 53", "click 28", "click 10", "close", "use");
        has(out, "This pedestal has no reward item set.", "This pedestal has no recipe configured.",
                "You must craft items from other pedestals first!", "MISSING: diamond_sword");
        // diamond_sword gets a permission, 5 levels, a limit of 1, and 60s and 30s cooldowns. As
        // the player gains permission, XP and a diamond, each use meets the next refusal, until
        // one craft succeeds and the next hits the limit. Removing the cooldown bypass then shows
        // the personal cooldown.
        out = go("tp 0.5 64 0.5", set(10, "test.node"), set(11, "5"), set(13, "1"), set(19, "60"), set(20, "30"),
                "perm test.node false", "use", "perm test.node true", "use", "xp 5", "use", "give diamond", "use", "xp 5",
                "give diamond", "use", "perm pedestals.bypass.cooldown false", "use", "inv");
        has(out, "You don't have permission to use this pedestal.", "You need 5 XP levels to craft this.",
                "You are missing: 1x Diamond", "You have crafted", "This pedestal has reached its craft limit.",
                "level 5", "slot 1: DIAMOND x1");
        assertTrue(out.matches("(?s).*\\[Steve] PEDESTALS ◆ Cooldown: \\d+s remaining\\..*"), out);
        // The second player has test.node, a diamond and 5 levels, yet the global cooldown started
        // by the first craft stops him and he keeps the diamond.
        out = go("join Alex", "perm test.node", "give diamond", "xp 5", "use", "inv");
        assertTrue(out.matches("(?s).*\\[Alex] PEDESTALS ◆ Global Cooldown: \\d+s remaining\\..*slot 0: DIAMOND x1.*"), out);
        // A toggle made while chunk 0,0 is unloaded still holds once the chunk loads.
        out = go("as Steve", "tp 40.5 64 0.5", "unload 0 0", "/pedestal toggle diamond_sword", "load 0 0", "tp 0.5 64 0.5", "use");
        has(out, "[Steve] PEDESTALS ◆ This pedestal is currently disabled.");
        // Once re-enabled, the pedestal still enforces the personal cooldown.
        has(go("/pedestal toggle diamond_sword", "use"), "[Steve] PEDESTALS ◆ Cooldown: ");
    }

    @Test
    void xpCostIsTakenInLevelsOrPoints() throws Exception {
        // In levels mode, xp 7 minus 5 levels leaves level 2, exp 0.00. Shift-click on slot 11
        // switches to points, and the cost is set to 20. At level 2 the player holds 16 points,
        // short of 20. At level 5 he holds 55 points; minus 20 leaves 35, which is level 3 (27
        // points) plus 8 of the 13 needed for the next level, so exp shows 0.62.
        String out = go(make("diamond_sword", "diamond"), set(11, "5"), "xp 7", "give diamond", "use", "inv",
                "/pedestal edit", "click 53", "click 53", "click 11 shift", "click 11", "chat 20", "close", "xp 2",
                "give diamond", "use", "xp 5", "use", "inv");
        has(out, "level 2, exp 0.00", "You need 20 XP points to craft this.", "level 3, exp 0.62");
    }

    @Test
    void infusionWaitsForEveryPillarThenResetsThem() throws Exception {
        // Pillars emerald at 4.5 and gold_ingot at -3.5 each need one dirt. nether_star turns on
        // pillar requirement (click 16, click 10) and links both pillars (click 12, click 13).
        // Page 2 click 24 turns gold_ingot's Pillar Reset off.
        go("tp 4.5 64 0.5", make("emerald", "dirt"), "tp -3.5 64 0.5", make("gold_ingot", "dirt"), "tp 0.5 64 0.5",
                make("nether_star", "diamond"), "/pedestal edit", "click 16", "click 10", "click 12", "click 13", "close",
                "/pedestal edit gold_ingot", "click 53", "click 24", "close");
        // Only emerald is crafted before the second try, so the block names gold_ingot.
        String out = go("give diamond", "use", "see", "tp 4.5 64 0.5", "give dirt", "use", "tp 0.5 64 0.5", "use");
        has(out, "The infusion is blocked: ", "Emerald: WAITING", "Gold Ingot: WAITING", "⚠ INFUSION BLOCKED ⚠",
                "The infusion is blocked: gold_ingot is not prepared!");
        has(go("tp -3.5 64 0.5", "give dirt", "use", "tp 0.5 64 0.5", "see"), "Emerald: READY", "Gold Ingot: READY",
                "✧ INFUSION READY ✧");
        // After the infusion, emerald resets to WAITING and 0/1, while gold_ingot, with reset off,
        // stays READY at 1/1; both limits are 1 because linking forces pillars to one craft.
        out = go("use", "tick 20", "see", "inv");
        has(out, "[Steve] sound: BLOCK_BEACON_ACTIVATE", "You have crafted Nether Star.", "NETHER_STAR x1",
                "Emerald: WAITING", "Gold Ingot: READY",
                "◆ Emerald ◆ / ----------------- /   ◆ 0/1 Dirt / ----------------- / ▶ Limit: 0/1",
                "◆ Gold Ingot ◆ / ----------------- /   ◆ 0/1 Dirt / ----------------- / ▶ Limit: 1/1");
    }

    @Test
    void randomOutputGivesOneLootEntry() throws Exception {
        // Page 3 click 29 opens the loot table, clicks 54 and 55 add the emerald and gold stacks,
        // and click 49 turns random output on; the steps after that empty the inventory again.
        String out = go(make("diamond_sword", "diamond"), "give emerald 3", "give gold_ingot 5", "/pedestal edit",
                "click 53", "click 53", "click 29", "click 54", "click 55", "click 49", "see", "close", "drop", "hold 1",
                "drop", "kill item");
        has(out, "EMERALD x3 | Weight: 10 | Amount: 3-3", "GOLD_INGOT x5 | Weight: 10 | Amount: 5-5", "Random Output: ON");
        out = go("give diamond", "use", "inv");
        // Exactly one entry is granted, never both; the absence of DIAMOND also rules out the
        // sword, since DIAMOND_SWORD contains it.
        assertTrue(out.contains("slot 0: EMERALD x3") ^ out.contains("slot 0: GOLD_INGOT x5"), out);
        not(out, "DIAMOND");
    }

    @Test
    void announcementsGoToEveryoneAndNameTheRitual() throws Exception {
        // Page 2 click 23 turns announcements on, so both players get the broadcast and the
        // crafter gets no personal message.
        String out = go(make("diamond_sword", "diamond"), "/pedestal edit", "click 53", "click 23", "close", "join Alex",
                "as Steve", "give diamond", "use");
        for (String p : new String[] {"[Steve] ", "[Alex] "}) {
            has(out, p + "PEDESTALS ◆ ◆ Steve crafted Diamond Sword.", p + "title: Diamond Sword | Crafted by Steve",
                    p + "sound: UI_TOAST_CHALLENGE_COMPLETE");
        }
        not(out, "You have crafted");
        // Pillar requirement on with no pillars linked still crafts, and the broadcast calls it
        // the Dark Ritual.
        out = go("/pedestal edit", "click 16", "click 10", "close", "give diamond", "use");
        for (String p : new String[] {"[Steve] ", "[Alex] "}) {
            has(out, p + "PEDESTALS ◆ ◆ Steve completed the Dark Ritual for Diamond Sword!",
                    p + "title: Ritual Complete! | Diamond Sword created by Steve");
        }
    }

    @Test
    void legendaryRewardStrikesLightning() throws Exception {
        // With LEGENDARY in the reward line, lightning strikes one block above the base, at
        // 0,65,0, within 45 ticks.
        String out = go(make("diamond_sword 1 LEGENDARY blade", "diamond"), "effects", "give diamond", "use", "tick 45", "effects");
        has(out, "effect LIGHTNING at 0,65,0 x1");
    }

    @Test
    void eachPlayerSeesHisOwnRecipeTextFollowingHisInventory() throws Exception {
        // diamond_sword is renamed to <gold>Star Blade through the display name prompt and gets
        // every page 3 gate; emerald at 4.5 costs one diamond, and gold_ingot at 8.5 has no
        // recipe.
        go(make("diamond_sword", "diamond 2"), "/pedestal edit", "click 53", "click 10", "click 17", "chat <gold>Star Blade",
                set(10, "test.node"), set(11, "3"), set(13, "5"), set(19, "60"), set(20, "30"), "tp 4.5 64 0.5",
                make("emerald", "diamond"), "tp 8.5 64 0.5", "/pedestal create", "give gold_ingot", "hold 0", "click 21",
                "click 49", "drop", "kill item", "tp 0.5 64 0.5");
        // The second player carries 1 of the 2 diamonds and sees every gate; the appended newline
        // lets the check see that the text of the pedestal without a recipe, at 8.50,66.75,0.50,
        // is empty.
        String out = go("join Alex", "give diamond", "see") + "\n";
        has(out, "◆ Star Blade ◆ / ----------------- /   ◆ 1/2 Diamond / ----------------- / ▶ Limit: 0/5 / "
                + "▶ XP Cost: 3 levels / ▶ Cooldown: Ready / ▶ Global CD: Ready / ▶ Requires: test.node",
                "@8.50,66.75,0.50: \n");
        String e = "Emerald ◆ / ----------------- /   ◆ ";
        has(go("as Steve", "see"), "Star Blade ◆ / ----------------- /   ◆ 0/2", e + "0/1");
        // From here the first player's inventory changes through use, swap, clicks and drop, and
        // each see checks that his own emerald count follows it.
        has(go("tick 5", "xp 6", "hold 8", "give diamond 5", "use", "see"), "Star Blade ◆ / ----------------- /   ◆ 3/2", e + "5/1");
        has(go("swap", "see"), e + "3/1");
        has(go("use", "see"), e + "3/1");
        has(go("tick 20", "see"), e + "1/1");
        has(go("click 0", "see"), e + "0/1");
        has(go("click 0", "see"), e + "1/1");
        has(go("hold 0", "drop", "see"), e + "0/1");
        out = go("as Alex", "entities", "quit", "entities");
        // Counts TEXT_DISPLAY mentions over both entity listings, taken before and after the
        // second player quits.
        assertEquals(6 + 3, out.split("TEXT_DISPLAY", -1).length - 1);
        // A disabled pedestal's text is empty 20 ticks later.
        has(go("/pedestal toggle emerald", "tick 20", "see") + "\n", "@4.50,66.75,0.50: \n");
    }

    @Test
    void walkingWithinTheRangeDiscoversThePedestal() throws Exception {
        // Written before the first go, because go starts the console.
        File config = new File(dir.toFile(), "plugins/Pedestals/config.yml");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "discovery:\n  range: 2.0\n");
        go("tp 10.5 64 0.5", make("diamond_sword", "diamond"), "/pedestal edit", "click 53", "click 53", "click 15", "close");
        // At 6.5 the player is 4 blocks from the pedestal at 10.5, beyond the 2.0 range: the text
        // stays hidden, use is refused and the diamond stays.
        String out = go("join Alex", "see", "tp 6.5 64 0.5", "give diamond", "use", "tick 20", "inv");
        has(out, "◆ ??? ◆ / ━━━━━━━━━━━━━━━━━━━━ /   Walk closer to discover!",
                "[Alex] PEDESTALS ◆ You haven't discovered this pedestal yet. Get closer!", "slot 0: DIAMOND x1");
        not(out, "[Alex] PEDESTALS ◆ ✧");
        // At 9.5, 1 block away, the discovery is announced and the recipe shows.
        out = go("tp 9.5 64 0.5", "tick 20", "see");
        has(out, "[Alex] PEDESTALS ◆ ✧ You discovered a new pedestal: diamond_sword!",
                "[Alex] sound: UI_TOAST_CHALLENGE_COMPLETE", "◆ Diamond Sword ◆ / ----------------- /   ◆ 1/1 Diamond");
    }
}
