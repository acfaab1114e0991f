/*
 * Checks the plug-in's placeholders through /papi parse, and that its bStats metrics config is
 * written switched off without warnings in the log.
 */
package VelviNor.Logix.pedestals;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholdersTest {
    @TempDir
    Path dir;

    @Test
    void placeholdersAnswerTotalCraftsAndCooldown() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            // Before any pedestal exists, each of the three values reads 0.
            String before = h.run("/papi parse me %pedestals_total% %pedestals_crafts_diamond% %pedestals_cooldown_diamond%");
            assertTrue(before.endsWith("[Steve] 0 0 0"), before);
            // A diamond pedestal whose recipe is one stone, with a 30 second cooldown, crafted once.
            h.run("give diamond", "give stone", "/pedestal create", "click 21", "click 23", "click 55", "click 10",
                    "click 53", "click 53", "click 53", "click 19", "chat 30", "give stone", "tp 0.5 64 2", "use");
            String after = h.run("/papi parse me %pedestals_total% %pedestals_crafts_diamond% %pedestals_cooldown_diamond%"
                    + " %pedestals_crafts_nope% %pedestals_cooldown_nope% %pedestals_what%");
            // The cooldown reads 29 or 30 because parsing may come up to a second after the craft;
            // unknown pedestals give 0, and an unknown placeholder is left as typed, as
            // setPlaceholders does when the expansion answers null.
            assertTrue(after.matches("(?s).*\\[Steve] 1 1 (29|30) 0 0 %pedestals_what%$"), after);
        }
    }

    @Test
    void metricsStaysSwitchedOffByItsConfig() throws Exception {
        try (Harness h = new Harness(dir.toFile())) {
            String config = Files.readString(new File(dir.toFile(), "plugins/bStats/config.yml").toPath());
            // The metrics config must exist with enabled false and a server id.
            assertTrue(config.contains("enabled: false") && config.contains("serverUuid:"), config);
            assertFalse(h.log().contains("SEVERE") || h.log().contains("WARNING"), h.log());
        }
    }
}
