// Stand-in for Paper 1.21's org.bukkit.plugin.PluginDescriptionFile: a plugin.yml's name, version, main and commands.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(String yaml) {
        Map<String, Object> map = new Yaml().load(yaml);
        this.name = (String) map.get("name");
        // A missing version becomes the text null here; Bukkit rejects a plugin.yml that lacks a
        // name, version or main.
        this.version = String.valueOf(map.get("version"));
        this.main = (String) map.get("main");
        Object cmds = map.get("commands");
        this.commands = cmds instanceof Map<?, ?> m ? List.copyOf((java.util.Set<String>) m.keySet()) : List.of();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public List<String> getCommands() { return commands; }
}
