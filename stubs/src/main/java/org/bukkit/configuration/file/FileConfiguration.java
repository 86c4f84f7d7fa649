// Stand-in for the Bukkit server API: a configuration read from a YAML file with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    public FileConfiguration(File file) {
        super(read(file));
    }

    private static Map<?, ?> read(File file) {
        // A missing file throws here, whereas Bukkit gives an empty configuration.
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<?, ?> values = new Yaml().load(reader);
            return values == null ? Map.of() : values;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
