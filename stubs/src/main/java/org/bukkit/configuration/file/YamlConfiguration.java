// Stand-in for Bukkit's YamlConfiguration on SnakeYAML; like Bukkit, it makes every key a string.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.configuration.*;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration() { super(new LinkedHashMap<>()); }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            Object read = Objects.requireNonNullElse(new Yaml().load(in), Map.of());
            if (!(read instanceof Map<?, ?> top)) throw new InvalidConfigurationException("not a map of keys");
            map = keysAsStrings(top);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    private static Map<String, Object> keysAsStrings(Map<?, ?> read) {
        Map<String, Object> map = new LinkedHashMap<>();
        read.forEach((key, value) -> map.put(String.valueOf(key), value instanceof Map<?, ?> m ? keysAsStrings(m) : value));
        return map;
    }

    /**
     * Bukkit's save first creates missing parent folders; this one does not.
     */
    public void save(File file) throws IOException { Files.writeString(file.toPath(), new Yaml().dumpAsMap(map)); }
}
