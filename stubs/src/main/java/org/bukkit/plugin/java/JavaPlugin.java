// Stand-in for the Paper server API: the base of a plug-in, set up from the plugin.yml beside its class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private final PluginDescriptionFile description = new PluginDescriptionFile(resource("plugin.yml"));
    private final File dataFolder = new File(Bukkit.getWorldContainer(), "plugins/" + description.getName());
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /**
     * Prints straight to standard output, with no timestamp and without the server's log handlers
     * that Bukkit's plugin logger goes through.
     */
    private final Logger logger = new Logger(description.getName(), null) {
        @Override
        public void log(LogRecord record) {
            System.out.println("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
        }
    };
    private YamlConfiguration config;

    protected JavaPlugin() {
        // Only the command names from plugin.yml are registered and their aliases are ignored,
        // whereas Bukkit's getCommand also finds a command by its aliases.
        description.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(), new PluginCommand(name)));
        description.getPermissions().forEach((name, permission) ->
                Bukkit.addPermission(name, String.valueOf(permission.getOrDefault("default", "op"))));
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    private InputStream resource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = resource("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            config.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(resource("config.yml"), StandardCharsets.UTF_8)));
        }
        return config;
    }
}
