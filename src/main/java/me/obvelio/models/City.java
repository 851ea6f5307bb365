/*
 * Models one city as a fixed name and leader, insertion-ordered sets of member and invited UUIDs,
 * and a spawn that stays null until set. The constructor makes the leader the first member, and
 * addMember also drops the joiner's invite. serialize turns UUIDs into strings and passes the
 * spawn on as a Location. deserialize rebuilds the city through the constructor and then refills
 * both sets from the stored string lists.
 */
package me.obvelio.models;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/**
 * A city with its leader, who is always a member, and the players invited to join it. Saved in
 * cities.yml through configuration serialization.
 */
public class City implements ConfigurationSerializable {

    private final String name;
    private final UUID leader;
    /**
     * LinkedHashSet keeps join order, so getMembers and the saved list begin with the leader.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> invites = new LinkedHashSet<>();
    private Location spawn;

    public City(String name, UUID leader) {
        this.name = name;
        this.leader = leader;
        members.add(leader);
    }

    public String getName() {
        return name;
    }

    public UUID getLeader() {
        return leader;
    }

    public boolean isLeader(UUID uuid) {
        return leader.equals(uuid);
    }

    public Set<UUID> getMembers() {
        // A read-only view: callers see later changes but must change members through addMember
        // and removeMember.
        return Collections.unmodifiableSet(members);
    }

    public boolean isMember(UUID uuid) {
        return members.contains(uuid);
    }

    public int getMemberCount() {
        return members.size();
    }

    public boolean addMember(UUID uuid) {
        // Joining uses up the invite, so a kicked player needs a new one.
        invites.remove(uuid);
        // False when the player is already a member; the invite is removed in that case too.
        return members.add(uuid);
    }

    public boolean removeMember(UUID uuid) {
        return members.remove(uuid);
    }

    public void addInvite(UUID uuid) {
        invites.add(uuid);
    }

    public boolean isInvited(UUID uuid) {
        return invites.contains(uuid);
    }

    public Location getSpawn() {
        return spawn;
    }

    public void setSpawn(Location spawn) {
        this.spawn = spawn;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("leader", leader.toString());
        map.put("members", members.stream().map(UUID::toString).toList());
        map.put("invites", invites.stream().map(UUID::toString).toList());
        map.put("spawn", spawn);
        return map;
    }

    public static City deserialize(Map<String, Object> map) {
        // A missing or malformed leader string makes UUID.fromString throw, and so does iterating
        // a missing members or invites list.
        City city = new City((String) map.get("name"), UUID.fromString((String) map.get("leader")));
        for (Object member : (List<?>) map.get("members")) {
            // The constructor has already added the leader, so a saved list that includes them
            // adds no duplicate.
            city.members.add(UUID.fromString(member.toString()));
        }
        for (Object invite : (List<?>) map.get("invites")) {
            city.invites.add(UUID.fromString(invite.toString()));
        }
        city.spawn = (Location) map.get("spawn");
        return city;
    }
}
