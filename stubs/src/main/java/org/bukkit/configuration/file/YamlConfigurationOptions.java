// Stand-in for Paper 1.21's org.bukkit.configuration.file.YamlConfigurationOptions: header and copy-defaults.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    public String header() { return header; }

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    public boolean copyDefaults() { return copyDefaults; }

    public YamlConfigurationOptions copyDefaults(boolean copy) {
        this.copyDefaults = copy;
        return this;
    }
}
