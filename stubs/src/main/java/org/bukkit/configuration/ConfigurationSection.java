// Stand-in for the Bukkit server API: a section of a YAML configuration, read by its keys.
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    /** This section's own keys in file order; the stand-in reads no nested paths, so deep is not used. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return values.get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number number ? number.longValue() : def;
    }
}
