/*
 * Unit tests of CityManager against a pClanSystem that has run onLoad but was never enabled. Each
 * test resets the in-memory server to its own temporary folder. A second CityManager built over
 * the same plug-in reads cities.yml, so the tests use one to check what reached the file. City
 * names are passed in mixed case throughout to check that lookups ignore case.
 */
package me.obvelio.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.obvelio.models.City;
import me.obvelio.pClanSystem;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CityManagerTest {

    private final UUID leader = UUID.randomUUID();
    private final UUID member = UUID.randomUUID();
    private final UUID invited = UUID.randomUUID();
    private pClanSystem plugin;

    @BeforeEach
    void loadPlugin(@TempDir File folder) {
        // Clears players, services and the scheduler left by an earlier test and points the world
        // container at this test's folder.
        Bukkit.reset(folder);
        plugin = new pClanSystem();
        plugin.onLoad();
    }

    @Test
    void citiesSurviveSaveAndLoad() {
        CityManager cities = new CityManager(plugin);
        cities.createCity("RomA", leader);
        cities.addMember("roma", member);
        // "RomA", "roma" and "ROMA" all reach one city, and the object returned is the manager's
        // own, so the invite and spawn below are part of what saveData writes.
        City city = cities.getCity("ROMA");
        city.addInvite(invited);
        city.setSpawn(new Location(Bukkit.getWorld("world"), 1.5, 64, -3, 90, 10));
        cities.createCity("Oslo", invited);
        cities.saveData();

        CityManager loaded = new CityManager(plugin);
        City copy = loaded.getCity("roma");
        assertEquals("RomA", copy.getName());
        assertEquals(leader, copy.getLeader());
        assertEquals(Set.of(leader, member), copy.getMembers());
        assertTrue(copy.isInvited(invited));
        assertEquals(city.getSpawn().serialize(), copy.getSpawn().serialize());
        // The player lookup rebuilt on load points at the very City object that getCity returns.
        assertSame(copy, loaded.getCityByPlayer(member));
        assertEquals(2, loaded.getAllCities().size());
    }

    @Test
    void playerMapFollowsEveryChange() {
        CityManager cities = new CityManager(plugin);
        assertTrue(cities.createCity("Rom", leader));
        // A name that differs only in case is refused, and the would-be leader stays cityless.
        assertFalse(cities.createCity("ROM", member));
        assertFalse(cities.isInCity(member));

        assertTrue(cities.addMember("Rom", member));
        // Adding an existing member returns false.
        assertFalse(cities.addMember("Rom", member));
        assertEquals("Rom", cities.getCityByPlayer(member).getName());

        // member moves on to Oslo; removing them from Rom must keep that.
        cities.createCity("Oslo", invited);
        cities.addMember("Oslo", member);
        assertTrue(cities.removeMember("rom", member));
        assertEquals("Oslo", cities.getCityByPlayer(member).getName());
        assertTrue(cities.removeMember("Oslo", member));
        assertFalse(cities.isInCity(member));

        // Deleting by a mixed-case name works and drops the leader's entry in the player lookup.
        assertTrue(cities.deleteCity("rOm"));
        assertFalse(cities.isInCity(leader));
        assertFalse(cities.cityExists("Rom"));
        assertFalse(cities.deleteCity("Rom"));
        assertNull(cities.getCityByPlayer(leader));
    }

    @Test
    void invalidEntryIsSkipped() throws Exception {
        CityManager cities = new CityManager(plugin);
        cities.createCity("Rom", leader);
        File file = new File(plugin.getDataFolder(), "cities.yml");
        // Appends an indented plain-string entry beside the saved city; loading must skip it yet
        // keep Rom and its leader.
        Files.writeString(file.toPath(), Files.readString(file.toPath()) + "  broken: not a city\n");

        CityManager loaded = new CityManager(plugin);
        assertEquals(List.of("Rom"), loaded.getAllCities().stream().map(City::getName).toList());
        assertTrue(loaded.isInCity(leader));
    }

    @Test
    void citiesStayUsableWhenDataFileCannotBeMade() throws Exception {
        File folder = plugin.getDataFolder();
        folder.getParentFile().mkdirs();
        // A file now sits where the data folder would be, so no folder can be made; creating and
        // deleting must still succeed.
        Files.writeString(folder.toPath(), "not a folder");

        CityManager cities = new CityManager(plugin);
        assertTrue(cities.createCity("Rom", leader));
        assertTrue(cities.deleteCity("Rom"));
    }
}
