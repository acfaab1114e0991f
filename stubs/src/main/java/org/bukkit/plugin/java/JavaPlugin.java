// Stand-in for Paper 1.21's org.bukkit.plugin.java.JavaPlugin: a plug-in loaded from a jar or folder, with its
// data folder (plugins/<name>), config.yml (the data folder's over the jar's), commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Keeps a plug-in's server, description, jar and data folder once init has run, then serves
 * config.yml from the data folder with the jar's copy as defaults, and runs onEnable or onDisable
 * only when setEnabled changes the state.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File source;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Stand-in only: the plug-in manager hands a new plug-in its server, description, jar and data folder. */
    public void init(Server server, PluginDescriptionFile description, File source, File dataFolder) {
        this.server = server;
        this.description = description;
        this.source = source;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(description.getName());
        logger.setParent(server.getLogger());
        for (String name : description.getCommands()) commands.put(name, new PluginCommand(name, this));
    }

    /** Reads a file from a plug-in jar or folder, or null when it has none. */
    public static String readResource(File source, String name) throws IOException {
        if (source.isDirectory()) {
            File file = new File(source, name);
            return file.exists() ? Files.readString(file.toPath()) : null;
        }
        try (ZipFile zip = new ZipFile(source)) {
            var entry = zip.getEntry(name);
            if (entry == null) return null;
            try (InputStream in = zip.getInputStream(entry)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    public void onEnable() {}
    public void onDisable() {}

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public Server getServer() { return server; }
    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public Map<String, PluginCommand> getCommands() { return commands; }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try {
            String text = readResource(source, "config.yml");
            // A jar without config.yml leaves nothing written here, unlike Bukkit, whose
            // saveDefaultConfig goes through saveResource and throws IllegalArgumentException when
            // the embedded resource is missing.
            if (text == null) return;
            dataFolder.mkdirs();
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            try {
                String defaults = readResource(source, "config.yml");
                if (defaults != null) loaded.setDefaults(YamlConfiguration.loadFromString(defaults));
            } catch (IOException e) {
                logger.severe("Could not read the default config.yml: " + e.getMessage());
            }
            config = loaded;
        }
        return config;
    }
}
