package VelviNor.Logix.pedestals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Console;

/**
 * Boots the stand-in server in a folder and loads Pedestals (and the PlaceholderAPI stand-in) from their
 * plugin.yml as the console does, then feeds it console lines and returns what was printed meanwhile.
 */
final class Harness implements AutoCloseable {
    /**
     * Synchronized because the console calls out::add from whichever thread prints; subList and
     * join below must then hold the list's lock too.
     */
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());
    final File root;
    final Console console;

    Harness(File root) throws Exception {
        this(root, true);
    }

    Harness(File root, boolean placeholderApi) throws Exception {
        this.root = root;
        List<File> plugins = new ArrayList<>();
        if (placeholderApi) plugins.add(new File("stubs/papi"));
        plugins.add(new File("target/classes"));
        console = new Console(root, out::add, plugins);
    }

    /** Feeds the lines and returns everything printed while they ran, one string a line. */
    String run(String... lines) {
        // Only lines added after this size are returned, so earlier output from start-up or other
        // runs is left out.
        int from = out.size();
        for (String line : lines) console.handle(line);
        synchronized (out) {
            return String.join("\n", out.subList(from, out.size()));
        }
    }

    String log() {
        synchronized (out) {
            return String.join("\n", out);
        }
    }

    /** A plug-in data file, once the asynchronous save has written it. */
    String file(String name) throws Exception {
        File file = new File(root, "plugins/Pedestals/" + name);
        // Waits up to 50 × 20 ms = 1 s for the file to appear, then 100 ms more so a write still
        // under way can finish; a file that never appears gives an empty string.
        for (int i = 0; i < 50 && !file.exists(); i++) Thread.sleep(20);
        Thread.sleep(100);
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    @Override
    public void close() {
        // Skipped when a test already fed "stop", so the console is never stopped twice.
        if (!console.isStopped()) console.stop();
    }
}
