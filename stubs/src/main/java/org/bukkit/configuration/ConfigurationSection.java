// Stand-in for Bukkit's ConfigurationSection: a live view of one map of a YAML document.
package org.bukkit.configuration;

import java.util.*;

@SuppressWarnings("unchecked")
public class ConfigurationSection {
    protected Map<String, Object> map;

    protected ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> m ? m.get(key) : null;
        return value;
    }

    /** Null removes the value; missing sections on the way are made. */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        String parent = path.substring(0, Math.max(dot, 0)), key = path.substring(dot + 1);
        if (dot > 0 && value != null && !(get(parent) instanceof Map)) set(parent, new LinkedHashMap<>());
        if ((dot > 0 ? get(parent) : map) instanceof Map<?, ?> at) {
            if (value == null) at.remove(key);
            else ((Map<String, Object>) at).put(key, value);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    public void createSection(String path, Map<?, ?> values) { set(path, new LinkedHashMap<>(values)); }

    /**
     * deep is ignored: only top-level entries come back, while Bukkit with true also gives nested
     * paths.
     */
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(map); }
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(map.keySet()); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return Objects.toString(get(path), def); }
    public boolean getBoolean(String path) { return Boolean.TRUE.equals(get(path)); }

    public List<String> getStringList(String path) {
        // Every item becomes text, nulls and maps included; Bukkit keeps only strings and
        // primitive wrappers.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
