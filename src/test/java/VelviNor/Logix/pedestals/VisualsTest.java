/*
 * Checks the pedestal's display entities and particle effects through the entities and effects
 * listings, which print each entity's position, yaw, scale, rotation and tags. Helpers pull these
 * values out with regular expressions, and the tests compare listings taken before and after ticks
 * or edits.
 */
package VelviNor.Logix.pedestals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisualsTest {
    @TempDir
    Path dir;

    /**
     * Creates a diamond pedestal where the player stands; radii measures from 0.5, 0.5, which the
     * orbital radius check shows is its centre.
     */
    static final String[] CREATE = {"/pedestal create", "give diamond 3", "hold 0", "click 21", "click 49"};
    static final String REWARD = "is_orbital=false";

    /** Position, yaw, scale and left rotation of the entity line with the tag. */
    static String[] of(String out, String tag) {
        // Only the first matching line is read, and a missing one fails the test with the whole
        // listing as its message.
        Matcher m = Pattern.compile("@(\\S+) yaw=(\\S+) .*scale=(\\S+) rot=(\\S+).*" + tag).matcher(out);
        assertTrue(m.find(), out);
        return new String[] {m.group(1), m.group(2), m.group(3), m.group(4)};
    }

    static float f(String csv, int i) {
        return Float.parseFloat(csv.split(",")[i]);
    }

    /** Horizontal distances from the pedestal's centre (0.5, 0.5) of the matching lines' positions. */
    static List<Double> radii(String out, String tag) {
        // Takes the first and third coordinates, x and z, and measures each line's distance from
        // 0.5, 0.5 with Math.hypot; an empty tag matches every positioned line.
        Matcher m = Pattern.compile("@([-\\d.]+),[-\\d.]+,([-\\d.]+)\\b.*" + tag).matcher(out);
        List<Double> r = new ArrayList<>();
        while (m.find()) r.add(Math.hypot(Double.parseDouble(m.group(1)) - 0.5, Double.parseDouble(m.group(2)) - 0.5));
        return r;
    }

    static List<String> orbits(String out) {
        return out.lines().filter(l -> l.contains("is_orbital=true")).toList();
    }

    /**
     * Four ticks turn the reward by 12.5 degrees of yaw, 3.125 a tick, and move it, while the
     * amount label keeps the same position and yaw. After the first edit, yaw stays fixed while
     * rotation and scale change, with only the rotation's first component non-zero; after the
     * second edit, only its third is non-zero.
     */
    @Test
    void spinTurnsBreathesPulsesAndTheLabelFollows() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            h.run(CREATE);
            String[] a = of(h.run("entities"), REWARD);
            String e = h.run("tick 4", "entities");
            String[] b = of(e, REWARD);
            assertEquals(12.5, f(b[1], 0) - f(a[1], 0), 0.01);
            assertNotEquals(a[0], b[0]);
            assertEquals(b[0] + b[1], of(e, "AMOUNT")[0] + of(e, "AMOUNT")[1]);

            h.run("/pedestal edit", "click 53", "click 10", "click 13", "click 20", "close");
            a = of(h.run("entities"), REWARD);
            b = of(h.run("tick 4", "entities"), REWARD);
            assertEquals(a[1], b[1]);
            assertNotEquals(a[3], b[3]);
            assertTrue(Math.abs(f(b[3], 0)) > 0.05 && f(b[3], 1) == 0 && f(b[3], 2) == 0, b[3]);
            assertNotEquals(a[2], b[2]);

            h.run("/pedestal edit", "click 53", "click 10", "click 13", "close");
            b = of(h.run("entities"), REWARD);
            assertTrue(Math.abs(f(b[3], 2)) > 0.05 && f(b[3], 0) == 0 && f(b[3], 1) == 0, b[3]);
        }
    }

    /**
     * Killed block displays must come back, all three parts, within 39 ticks.
     */
    @Test
    void vanishedStructureIsBackWithin40Ticks() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            h.run(CREATE);
            assertFalse(h.run("kill block_display", "entities").contains("BLOCK_DISPLAY"));
            String e = h.run("tick 39", "entities");
            for (String part : new String[] {"BOTTOM", "PILLAR", "TOP"}) assertTrue(e.contains("display_part=" + part), e);
        }
    }

    /**
     * After the nine click 54 lines, eight orbitals circle the reward at 0.75 within 0.02 and move
     * during a 0.3 wait; click 49 turns them off and on again. After a chunk unload and load, nine
     * click 10 lines leave none.
     */
    @Test
    void orbitalsCircleTheRewardWhileRandomOutputHasLoot() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            h.run(CREATE);
            h.run("/pedestal edit", "click 53", "click 53", "click 29");
            for (int i = 0; i < 9; i++) h.run("click 54");
            String e = h.run("click 49", "entities");
            List<Double> r = radii(e, "is_orbital=true");
            assertEquals(8, r.size(), e);
            for (double d : r) assertEquals(0.75, d, 0.02);
            assertNotEquals(orbits(e), orbits(h.run("wait 0.3", "entities")));
            assertFalse(h.run("click 49", "entities").contains("is_orbital=true"));
            assertTrue(h.run("click 49", "entities").contains("is_orbital=true"));
            h.run("unload 0 0", "tick 25");
            assertFalse(Bukkit.getWorld("world").isChunkLoaded(0, 0));
            h.run("load 0 0");
            for (int i = 0; i < 9; i++) h.run("click 10");
            assertFalse(h.run("entities").contains("is_orbital=true"));
        }
    }

    /**
     * Pedestals at 4 0 and 0 4 sit around the one at 0 0; its beams show red #D90429 while emerald
     * is uncrafted, green #52B788 appears once emerald is crafted, and the later edit turns all
     * dust off.
     */
    @Test
    void ritualBeamsAreGreenForCraftedPillarsRedForOthersAndOff() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            h.run("tp 4 64 0", "/pedestal create", "give emerald 1", "hold 0", "click 21", "give stick 1",
                    "click 23", "click 55", "click 10", "click 53", "close", "give stick 1");
            h.run("tp 0 64 4", "/pedestal create", "click 21", "click 49");
            h.run("tp 0 64 0", "/pedestal create", "click 21", "click 49");
            h.run("/pedestal edit", "click 16", "click 10", "click 12", "click 13", "close", "effects");
            String fx = h.run("tick 5", "effects");
            assertTrue(fx.contains("effect DUST #D90429"), fx);
            assertFalse(fx.contains("#52B788"), fx);

            assertTrue(h.run("tp 4 64 0", "use").contains("You have crafted Emerald."));
            fx = h.run("tick 5", "effects");
            assertTrue(fx.contains("effect DUST #52B788") && fx.contains("effect DUST #D90429"), fx);

            h.run("tp 0 64 0", "/pedestal edit", "click 53", "click 22", "close", "effects");
            fx = h.run("tick 10", "effects");
            assertFalse(fx.contains("DUST"), fx);
        }
    }

    /**
     * The ring plays one particle at radius 1.5 within 0.02, red dust first; four click 12 lines
     * move the type on to HAPPY_VILLAGER, and click 10 leaves no effect at all.
     */
    @Test
    void particleRingPlaysTheChosenTypeOnTheChosenRadius() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            h.run(CREATE);
            h.run("/pedestal edit", "click 53", "click 11", "click 10", "click 13", "click 16", "effects");
            String fx = h.run("tick 5", "effects");
            List<Double> r = radii(fx, "");
            assertEquals(1, r.size(), fx);
            assertEquals(1.5, r.get(0), 0.02);
            assertTrue(fx.startsWith("effect DUST #FF0000 x1 last @"), fx);

            h.run("click 12", "click 12", "click 12");
            assertTrue(h.run("click 12", "see").contains("Current: HAPPY_VILLAGER"));
            h.run("effects");
            fx = h.run("tick 5", "effects");
            assertTrue(fx.startsWith("effect HAPPY_VILLAGER x1 last @"), fx);
            assertFalse(fx.contains("DUST"), fx);

            h.run("click 10", "effects");
            assertEquals("effects: none", h.run("tick 5", "effects"));
        }
    }
}
