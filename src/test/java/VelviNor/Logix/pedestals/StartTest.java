/*
 * Boots the server with and without PlaceholderAPI loaded and checks the startup log, the default
 * config file, a clean stop, and who may use /pedestal and its help.
 */
package VelviNor.Logix.pedestals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path dir;

    @Test
    void startsHooksPlaceholderApiWritesConfigAndStops() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            assertTrue(h.log().contains("[INFO] Enabling Pedestals v1.0.0"));
            assertTrue(h.log().contains("[Pedestals] Hooked into PlaceholderAPI."));
            assertTrue(new File(dir.toFile(), "plugins/Pedestals/config.yml").exists());
            // Stopped here by command; Harness.close then sees isStopped and doesn't stop again.
            String stop = h.run("stop");
            assertTrue(stop.contains("Disabling Pedestals"));
            assertFalse(stop.contains("SEVERE"), stop);
        }
    }

    @Test
    void enablesWithoutPlaceholderApi() throws Exception {
        try (Harness h = new Harness(dir.toFile(), false)) {
            assertTrue(h.log().contains("Enabling Pedestals"));
            assertFalse(h.log().contains("Hooked into PlaceholderAPI"));
            assertFalse(h.log().contains("SEVERE"), h.log());
        }
    }

    @Test
    void helpListsTheSubcommandsToOpsOnly() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            String help = h.run("/pedestal");
            // Two rule lines of exactly this length frame the help, so the split count minus one
            // is 2.
            assertEquals(2, help.split("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━", -1).length - 1);
            for (String sub : new String[] {"create", "edit", "list", "move", "toggle", "delete", "clone", "enableall",
                    "disableall", "resetall", "reset", "template", "doctor"}) {
                assertTrue(help.contains("/pedestal " + sub + " "), sub);
            }
            // Bare /pedestal and /pedestal help must print the same text.
            assertEquals(help, h.run("/pedestal help"));
            // deop, op and console switch the sender, covering the permission, unknown-subcommand
            // and player-only replies in that order.
            assertTrue(h.run("deop", "/pedestal").contains("You don't have permission to use this command."));
            assertTrue(h.run("op", "/pedestal nosuch").contains("Unknown subcommand. Use /pedestal help for a list."));
            assertTrue(h.run("console /pedestal").contains("Only players can use this command."));
        }
    }
}
