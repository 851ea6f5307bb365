// Stand-in for the Paper server API: the server's static entry point, holding its state in memory.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static File worldContainer = new File(".");
    private static final Map<UUID, Player> seen = new HashMap<>();
    private static final Map<String, Player> online = new LinkedHashMap<>();
    private static final Map<String, World> worlds = Map.of("world", new World("world"));
    private static final Map<String, String> permissionDefaults = new HashMap<>();
    private static ServicesManager servicesManager = new ServicesManager();
    private static BukkitScheduler scheduler = new BukkitScheduler();

    private Bukkit() {
    }

    /** Starts an empty server whose folder holds plugins/, with the one world "world". */
    public static void reset(File folder) {
        worldContainer = folder;
        seen.clear();
        online.clear();
        permissionDefaults.clear();
        servicesManager = new ServicesManager();
        scheduler = new BukkitScheduler();
    }

    public static File getWorldContainer() {
        return worldContainer;
    }

    public static void join(Player player) {
        seen.put(player.getUniqueId(), player);
        online.put(player.getName().toLowerCase(), player);
    }

    public static void quit(String name) {
        online.remove(name.toLowerCase());
    }

    public static Player getPlayer(String name) {
        // Exact case-insensitive name only; Paper's getPlayer(String) also falls back to an online
        // player whose name starts with the given text.
        return online.get(name.toLowerCase());
    }

    public static Player getPlayer(UUID uuid) {
        Player player = seen.get(uuid);
        return player != null && online.containsValue(player) ? player : null;
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = seen.get(uuid);
        return player != null ? player : () -> null;
    }

    public static Collection<Player> getOnlinePlayers() {
        return online.values();
    }

    public static World getWorld(String name) {
        return worlds.get(name);
    }

    public static void addPermission(String name, String defaultValue) {
        permissionDefaults.put(name, defaultValue);
    }

    /** "true", "false", "op" or "not op"; permissions that no plugin declares default to op. */
    public static String getPermissionDefault(String name) {
        return permissionDefaults.getOrDefault(name, "op");
    }

    public static ServicesManager getServicesManager() {
        return servicesManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }
}
