// Stand-in for the Paper server API: an online player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender implements OfflinePlayer {

    private final UUID uuid;
    private final boolean op;
    private Location location;

    public Player(String name, UUID uuid, boolean op, Location location) {
        super(name);
        this.uuid = uuid;
        this.op = op;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Checks only the permission's default and op status; Paper also counts permissions
        // granted to the player.
        String value = Bukkit.getPermissionDefault(permission);
        return value.equals("true") || value.equals(op ? "op" : "not op");
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location to) {
        location = to;
        System.out.println("* " + getName() + " is at " + to);
        return true;
    }
}
