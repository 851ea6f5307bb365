/*
 * Plugin entry point that sets up the config, the message, city and LuckPerms managers, and one
 * CityCommand instance shared by /obveLio and /city. Other classes reach these managers through
 * the getters or the static instance, and city data is saved through CityManager when the plugin
 * is disabled.
 */
package me.obvelio;

import me.obvelio.commands.CityCommand;
import me.obvelio.managers.CityManager;
import me.obvelio.managers.LuckPermsManager;
import me.obvelio.models.City;
import me.obvelio.utils.MessageManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.plugin.java.JavaPlugin;

public final class pClanSystem extends JavaPlugin {

    private static pClanSystem instance;
    private CityManager cityManager;
    private MessageManager messageManager;
    private LuckPermsManager luckPermsManager;

    @Override
    public void onLoad() {
        // Registering City here, before onEnable builds CityManager, lets serialized City entries
        // in saved YAML be read back as City objects.
        ConfigurationSerialization.registerClass(City.class);
    }

    @Override
    public void onEnable() {

        // Set first so getInstance is non-null while the managers are being constructed.
        instance = this;

        // Config & messages
        saveDefaultConfig();
        // MessageManager and CityManager must exist before CityCommand is built, because its
        // constructor copies both references.
        messageManager = new MessageManager(this);

        // Managers
        cityManager = new CityManager(this);
        luckPermsManager = new LuckPermsManager(this);

        // Commands
        CityCommand cityCmd = new CityCommand(this);
        registerCommand("obveLio", cityCmd); // handles /obveLio and /obveLio help
        registerCommand("city", cityCmd);

        getLogger().info("pClanSystem v" + getDescription().getVersion() + " enabled!");
        getLogger().info("Loaded " + cityManager.getAllCities().size() + " cities.");
    }

    @Override
    public void onDisable() {
        // cityManager is still null if onEnable failed before creating it, and then saving is
        // skipped.
        if (cityManager != null) {
            cityManager.saveData();
        }
        getLogger().info("pClanSystem disabled. Data saved.");
    }

    private void registerCommand(String name, CityCommand executor) {
        // getCommand returns null for a name not declared in plugin.yml. That case is logged as a
        // warning and the plugin keeps starting.
        PluginCommand cmd = getCommand(name);
        if (cmd != null) {
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        } else {
            getLogger().warning("Command '" + name + "' not found in plugin.yml!");
        }
    }

    public static pClanSystem getInstance() {
        return instance;
    }

    public CityManager getCityManager() {
        return cityManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public LuckPermsManager getLuckPermsManager() {
        return luckPermsManager;
    }
}
