// Stand-in for Bukkit's JavaPlugin: the members the plug-in calls, set up by the stand-in server.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Logger logger = Logger.getLogger(getClass().getSimpleName());
    private Server server;
    private File dataFolder;
    private YamlConfiguration config;

    public final void init(Server server, File dataFolder) { this.server = server; this.dataFolder = dataFolder; }

    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        dataFolder.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            if (!file.exists()) Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null before reloadConfig; Bukkit's getConfig loads the file on first use.
     */
    public YamlConfiguration getConfig() { return config; } // the plug-in calls reloadConfig first

    /**
     * Unlike Bukkit, the jar's config.yml is not set as defaults, so getters without a default
     * argument find nothing for a missing key.
     */
    public void reloadConfig() {
        config = new YamlConfiguration();
        try {
            config.load(new File(dataFolder, "config.yml"));
        } catch (IOException | InvalidConfigurationException e) {
            logger.log(Level.SEVERE, "Could not load config.yml", e);
        }
    }
}
