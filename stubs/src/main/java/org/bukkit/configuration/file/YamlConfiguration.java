// Stand-in for Paper 1.21's org.bukkit.configuration.file.YamlConfiguration, over SnakeYAML. Item stacks are
// written as maps tagged "==: org.bukkit.inventory.ItemStack" and read back, also inside lists of maps.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Turns back into objects only maps tagged as ItemStack; maps tagged with any other serializable
 * type stay plain maps, where Bukkit rebuilds every registered type. A top level that is not a map
 * leaves the configuration empty instead of throwing InvalidConfigurationException, comments in
 * loaded text are dropped, and loadFromString is a static factory rather than Bukkit's instance
 * method.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";
    private static final String ITEM_TYPE = "org.bukkit.inventory.ItemStack";
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() { return options; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (Exception e) {
                Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadFromString(String text) {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromText(text);
        return config;
    }

    @Override
    public void loadFromText(String text) {
        map.clear();
        Object data = new Yaml().load(text);
        if (data instanceof Map<?, ?> m) fill(this, m);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m && !m.containsKey(TYPE_KEY)) fill(section.createSection(key), m);
            else section.set(key, fromYaml(e.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> m) {
            if (ITEM_TYPE.equals(m.get(TYPE_KEY))) return ItemStack.deserialize((Map<String, Object>) m);
            Map<Object, Object> copy = new LinkedHashMap<>();
            m.forEach((k, v) -> copy.put(k, fromYaml(v)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object v : list) copy.add(fromYaml(v));
            return copy;
        }
        return value;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : s.getKeys(false)) out.put(key, toYaml(s.get(key, null)));
            return out;
        }
        if (value instanceof ItemStack stack) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(TYPE_KEY, ITEM_TYPE);
            out.putAll(stack.serialize());
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(k, toYaml(v)));
            return out;
        }
        if (value instanceof List<?> list) return list.stream().map(YamlConfiguration::toYaml).toList();
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String saveToString() {
        Map<String, Object> data = (Map<String, Object>) toYaml(this);
        if (options.copyDefaults() && defaults != null) {
            for (String key : defaults.getKeys(false)) data.putIfAbsent(key, toYaml(defaults.get(key, null)));
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setAllowUnicode(true);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) out.append("# ").append(line).append('\n');
        }
        if (!data.isEmpty()) out.append(new Yaml(dump).dump(data));
        return out.toString();
    }
}
