/*
 * Keeps an in-memory registry of cities keyed by lower-cased name, plus a reverse index from
 * player UUID to that key, and mirrors the city map into cities.yml in the plugin data folder. The
 * constructor loads the file and rebuilds both maps from each stored city's member list, so
 * dataFile and dataConfig are set before any save. createCity and deleteCity write the file at
 * once, while addMember and removeMember change only the maps until saveData is called.
 */
package me.obvelio.managers;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.obvelio.models.City;
import me.obvelio.pClanSystem;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class CityManager {

    private final pClanSystem plugin;
    /**
     * Keys are always lower-cased, so createCity("Berlin", ...) stores under "berlin" and
     * getCity("BERLIN") finds it.
     */
    private final Map<String, City> cities = new HashMap<>();
    /**
     * A player maps to at most one city key; a later put for the same UUID overwrites the earlier
     * one.
     */
    private final Map<UUID, String> playerCityMap = new HashMap<>();

    private File dataFile;
    private YamlConfiguration dataConfig;

    public CityManager(pClanSystem plugin) {
        this.plugin = plugin;
        loadData();
    }

    public boolean createCity(String name, UUID leader) {
        // Duplicate names are rejected case-insensitively before anything is stored or saved.
        if (cities.containsKey(name.toLowerCase())) return false;

        City city = new City(name, leader);
        cities.put(name.toLowerCase(), city);
        playerCityMap.put(leader, name.toLowerCase());
        saveData();
        return true;
    }

    public boolean deleteCity(String name) {
        City city = cities.remove(name.toLowerCase());
        if (city == null) return false;

        // Alle Mitglieder aus der Map entfernen
        for (UUID member : city.getMembers()) {
            playerCityMap.remove(member);
        }
        saveData();
        return true;
    }

    public City getCity(String name) {
        return cities.get(name.toLowerCase());
    }

    public City getCityByPlayer(UUID uuid) {
        String name = playerCityMap.get(uuid);
        if (name == null) return null;
        return cities.get(name);
    }

    public boolean isInCity(UUID uuid) {
        return playerCityMap.containsKey(uuid);
    }

    public Collection<City> getAllCities() {
        // A read-only view backed by the map, so it reflects later additions and removals rather
        // than a snapshot.
        return Collections.unmodifiableCollection(cities.values());
    }

    public boolean cityExists(String name) {
        return cities.containsKey(name.toLowerCase());
    }

    public boolean addMember(String cityName, UUID uuid) {
        City city = getCity(cityName);
        if (city == null) return false;
        // The index changes only when City.addMember reports success, so a rejected add leaves
        // both maps as they were.
        if (city.addMember(uuid)) {
            playerCityMap.put(uuid, cityName.toLowerCase());
            return true;
        }
        return false;
    }

    public boolean removeMember(String cityName, UUID uuid) {
        City city = getCity(cityName);
        if (city == null) return false;
        if (city.removeMember(uuid)) {
            // The two-argument remove drops the entry only if it still points at this city,
            // leaving a player indexed under another city untouched.
            playerCityMap.remove(uuid, cityName.toLowerCase());
            return true;
        }
        return false;
    }

    private void loadData() {
        dataFile = new File(plugin.getDataFolder(), "cities.yml");

        if (!dataFile.exists()) {
            // mkdirs runs only when the folder is missing; a failure is logged but file creation
            // is still tried.
            if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create plugin data folder.");
            }
            try {
                if (!dataFile.createNewFile()) {
                    plugin.getLogger().warning("cities.yml already exists, skipping creation.");
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create cities.yml: " + e.getMessage());
                // An empty configuration keeps dataConfig non-null so later saveData calls can
                // still run; no cities are loaded in this case.
                dataConfig = new YamlConfiguration();
                return;
            }
        }

        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        ConfigurationSection section = dataConfig.getConfigurationSection("cities");
        if (section == null) {
            plugin.getLogger().info("No cities found, starting fresh.");
            return;
        }

        for (String key : section.getKeys(false)) {
            Object raw = dataConfig.get("cities." + key);
            // Only values that come back as City objects are used; any other entry is logged and
            // skipped so the rest still load.
            if (!(raw instanceof City city)) {
                plugin.getLogger().warning("Skipping invalid city entry: " + key);
                continue;
            }
            // File keys are lower-cased again so hand-edited names still match the lookup rule.
            cities.put(key.toLowerCase(), city);
            for (UUID member : city.getMembers()) {
                playerCityMap.put(member, key.toLowerCase());
            }
        }
        plugin.getLogger().info("Loaded " + cities.size() + " cities.");
    }

    public void saveData() {
        // Gelöschte Städte sollen nicht in der Datei zurückbleiben
        dataConfig.set("cities", null);
        for (Map.Entry<String, City> entry : cities.entrySet()) {
            dataConfig.set("cities." + entry.getKey(), entry.getValue());
        }
        try {
            // A write failure is only logged; the maps keep the change, so the file lags behind
            // until the next successful save.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save cities.yml: " + e.getMessage());
        }
    }
}
