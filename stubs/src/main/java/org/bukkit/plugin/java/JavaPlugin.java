// Stand-in for the Bukkit server API: a plug-in's main class, created by the server from its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Reads plugin.yml from loader and creates its main class, with the data folder plugins/NAME under folder. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, ClassLoader loader, File folder) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                    .getConstructor().newInstance();
            plugin.server = server;
            plugin.dataFolder = new File(folder, "plugins/" + name);
            plugin.logger = Logger.getLogger(name);
            ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                    .keySet().forEach(command -> plugin.commands.put(command, new PluginCommand()));
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The plug-in's jar holds no config.yml");
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // No defaults from the jar's config.yml are attached, unlike Bukkit, so a missing key
        // gives the caller's fallback.
        config = new FileConfiguration(new File(dataFolder, "config.yml"));
    }
}
