// Stand-in for Paper 1.21's org.bukkit.configuration.ConfigurationSection: values by dotted path, nested
// sections, typed getters with defaults; the root may hold defaults that the getters without a default fall back to.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Splits paths only at '.', with no configurable separator as Bukkit has, and an empty path is
 * looked up as a key instead of returning the section itself. getStringList turns every non-null
 * element into its toString, maps and lists included, where Bukkit keeps only strings and
 * primitive wrappers. Unlike Bukkit's interface, this is a concrete class.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    public Object get(String path) {
        Object def = null;
        if (root.defaults != null) def = root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
        return get(path, def);
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(map.get(head) instanceof ConfigurationSection)) {
            if (value == null) return;
            map.put(head, new ConfigurationSection(root, child(head)));
        }
        ((ConfigurationSection) map.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : getOrCreate(path.substring(0, dot));
        String key = path.substring(dot + 1);
        ConfigurationSection section = new ConfigurationSection(root, parent.child(key));
        parent.map.put(key, section);
        return section;
    }

    private ConfigurationSection getOrCreate(String path) {
        Object existing = get(path, null);
        return existing instanceof ConfigurationSection s ? s : createSection(path);
    }

    private String child(String key) { return fullPath.isEmpty() ? key : fullPath + "." + key; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path, null) instanceof ConfigurationSection s ? s : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return get(path, null) != null; }

    public String getString(String path) { return getString(path, null, true); }
    public String getString(String path, String def) { return getString(path, def, false); }

    private String getString(String path, String def, boolean useDefaults) {
        Object val = useDefaults ? get(path) : get(path, def);
        return val != null && !(val instanceof ConfigurationSection) ? val.toString() : def;
    }

    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object v : values) if (v != null) list.add(v.toString());
        }
        return list;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object v : values) if (v instanceof Map<?, ?> m) list.add(m);
        }
        return list;
    }

    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack s ? s : null; }
    public ItemStack getItemStack(String path, ItemStack def) { return get(path, def) instanceof ItemStack s ? s : def; }
}
