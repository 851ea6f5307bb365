/*
 * Routes the /city and /obveLio commands to one handler per subcommand and supplies their tab
 * completion. Most handlers check permission, argument count and city membership in turn, reply
 * with a keyed message from MessageManager, and return at the first failed check. Otherwise they
 * change state through CityManager or directly on a City object. When membership changes they also
 * set or clear the player's city tag through the LuckPerms manager. Leader-only actions find the
 * city from the sender's own UUID via getCityByPlayer, so even holders of obvelio.admin can only
 * act on the city they belong to.
 */
package me.obvelio.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import me.obvelio.managers.CityManager;
import me.obvelio.models.City;
import me.obvelio.pClanSystem;
import me.obvelio.utils.MessageManager;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles /city and /obveLio subcommands plus their tab completion; every subcommand replies and
 * returns true, so Bukkit never prints the plugin.yml usage.
 */
public class CityCommand implements CommandExecutor, TabCompleter {

    /**
     * Kept for reading config values and for fetching the LuckPerms manager on each use, which is
     * not cached here.
     */
    private final pClanSystem plugin;
    /**
     * Read once in the constructor, so the plugin must have created both managers before this
     * command is built.
     */
    private final CityManager cityManager;
    private final MessageManager msg;

    public CityCommand(pClanSystem plugin) {
        this.plugin = plugin;
        this.cityManager = plugin.getCityManager();
        this.msg = plugin.getMessageManager();
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {

        // Handle /obveLio base command redirect to help
        if (command.getName().equalsIgnoreCase("obveLio") && (args.length == 0 || args[0].equalsIgnoreCase("help"))) {
            // This branch runs before the player check, so the console can still see the help list
            // through /obveLio with no arguments or with "help".
            sendHelp(sender);
            return true;
        }

        // Console cannot run most commands
        if (!(sender instanceof Player player)) {
            msg.send(sender, "player-only");
            return true;
        }

        // A bare /city only reaches this point for players, because console senders were turned
        // away above.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Matching ignores case. "help" and any unknown word fall to the default branch, so /city
        // help also shows the help list.
        switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(player, args);
            case "delete" -> handleDelete(player);
            case "info" -> handleInfo(player, args);
            case "list" -> handleList(player);
            case "join" -> handleJoin(player, args);
            case "leave" -> handleLeave(player);
            case "invite" -> handleInvite(player, args);
            case "kick" -> handleKick(player, args);
            case "setspawn" -> handleSetSpawn(player);
            case "tp", "teleport" -> handleTeleport(player, args);
            default -> sendHelp(sender);
        }

        return true;
    }

    /**
     * Sends the fixed help text line by line, turning &-style colour codes into Adventure
     * components. Both command names get the same text.
     */
    private void sendHelp(CommandSender sender) {
        String border = "&8&m-----------------------------";
        String title  = "  &6&lpClanSystem &7- City Commands";

        List<String> lines = List.of(
                border,
                title,
                border,
                "&6/city create &e<name> &7- Create a new city",
                "&6/city delete &e<name> &7- Delete your city",
                "&6/city info &e[name] &7- Show city information",
                "&6/city list &7- List all cities",
                "&6/city join &e<name> &7- Join a city (requires invite)",
                "&6/city leave &7- Leave your current city",
                "&6/city invite &e<player> &7- Invite a player to your city",
                "&6/city kick &e<player> &7- Kick a player from your city",
                "&6/city setspawn &7- Set city spawn at your location",
                "&6/city tp &e<name> &7- Teleport to a city spawn",
                border
        );

        for (String line : lines) {
            sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(line));
        }
    }

    /**
     * Checks run in this order: permission, argument, length bounds, existing membership, then
     * name uniqueness. With the default bounds of 3 and 16, "ab" fails with {min} replaced by 3,
     * and a 17-character name fails with {max} replaced by 16. Only args[1] is used, so any
     * further words are ignored.
     */
    private void handleCreate(Player player, String[] args) {
        if (!player.hasPermission("obvelio.create")) { msg.send(player, "no-permission"); return; }
        if (args.length < 2) { msg.sendRaw(player, "&cUsage: /city create <name>"); return; }

        String name = args[1];
        int minLen = plugin.getConfig().getInt("city.min-name-length", 3);
        int maxLen = plugin.getConfig().getInt("city.max-name-length", 16);

        if (name.length() < minLen) { msg.send(player, "name-too-short", "{min}", String.valueOf(minLen)); return; }
        if (name.length() > maxLen) { msg.send(player, "name-too-long", "{max}", String.valueOf(maxLen)); return; }
        if (cityManager.isInCity(player.getUniqueId())) { msg.send(player, "already-in-city"); return; }
        if (cityManager.cityExists(name)) { msg.send(player, "name-taken"); return; }

        // The city is created first, and then the creator's tag is set to the same name.
        cityManager.createCity(name, player.getUniqueId());
        plugin.getLuckPermsManager().setCityTag(player.getUniqueId(), name);
        msg.send(player, "city-created", "{city}", name);
    }

    /**
     * Deletes the city the sender belongs to. A holder of obvelio.admin may do this without being
     * leader, but cannot name a different city here.
     */
    private void handleDelete(Player player) {
        if (!player.hasPermission("obvelio.delete")) { msg.send(player, "no-permission"); return; }

        City city = cityManager.getCityByPlayer(player.getUniqueId());
        if (city == null) { msg.send(player, "not-in-city"); return; }
        if (!city.isLeader(player.getUniqueId()) && !player.hasPermission("obvelio.admin")) {
            msg.send(player, "not-leader"); return;
        }

        String cityName = city.getName();
        // Tags are removed for every member the city still lists, before the manager deletes the
        // city.
        for (UUID member : city.getMembers()) {
            plugin.getLuckPermsManager().removeCityTag(member);
        }

        cityManager.deleteCity(cityName);
        msg.send(player, "city-deleted", "{city}", cityName);
    }

    /**
     * Has no permission check. With a name argument any city can be shown; without one, the
     * sender's own city is shown.
     */
    private void handleInfo(Player player, String[] args) {
        City city;
        if (args.length >= 2) {
            city = cityManager.getCity(args[1]);
            if (city == null) { msg.send(player, "city-not-found", "{city}", args[1]); return; }
        } else {
            city = cityManager.getCityByPlayer(player.getUniqueId());
            if (city == null) { msg.send(player, "not-in-city"); return; }
        }

        // getName can return null for a player the server has no name for, and then "Unknown" is
        // shown instead.
        String leaderName = Optional.ofNullable(Bukkit.getOfflinePlayer(city.getLeader()).getName()).orElse("Unknown");

        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&8&m-----------------------------"));
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("  &6City: &e" + city.getName()));
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("  &6Leader: &e" + leaderName));
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("  &6Members: &e" + city.getMemberCount()));
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("  &6Spawn: &e" + (city.getSpawn() != null ? "Set" : "Not set")));
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&8&m-----------------------------"));
    }

    /**
     * Lists every city in the order getAllCities returns them, under a header with the count. An
     * empty collection gets a hint instead of an empty list.
     */
    private void handleList(Player player) {
        Collection<City> allCities = cityManager.getAllCities();

        if (allCities.isEmpty()) {
            msg.sendRaw(player, "&cNo cities exist yet. Create one with /city create <name>!");
            return;
        }

        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&8&m-----------------------------"));
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("  &6&lAll Cities (" + allCities.size() + ")"));
        for (City c : allCities) {
            player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(
                    "  &7- &e" + c.getName() + " &7[" + c.getMemberCount() + " members]"
            ));
        }
        player.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize("&8&m-----------------------------"));
    }

    /**
     * Joining needs an invite unless the sender holds obvelio.admin. That bypass does not skip the
     * size limit checked below.
     */
    private void handleJoin(Player player, String[] args) {
        if (!player.hasPermission("obvelio.join")) { msg.send(player, "no-permission"); return; }
        if (args.length < 2) { msg.sendRaw(player, "&cUsage: /city join <name>"); return; }
        if (cityManager.isInCity(player.getUniqueId())) { msg.send(player, "already-in-city"); return; }

        City city = cityManager.getCity(args[1]);
        if (city == null) { msg.send(player, "city-not-found", "{city}", args[1]); return; }

        if (!city.isInvited(player.getUniqueId()) && !player.hasPermission("obvelio.admin")) {
            msg.send(player, "not-invited"); return;
        }

        // The capacity check uses >=. With the default of 20, a city with 19 members accepts one
        // more and a city with 20 refuses.
        int maxMembers = plugin.getConfig().getInt("city.max-members", 20);
        if (city.getMemberCount() >= maxMembers) { msg.send(player, "city-full"); return; }

        cityManager.addMember(city.getName(), player.getUniqueId());
        plugin.getLuckPermsManager().setCityTag(player.getUniqueId(), city.getName());

        // The joiner gets the message here, and the loop below skips them so they are not told
        // twice. Only online members are reached, because getPlayer returns null for offline ones.
        msg.send(player, "player-joined", "{player}", player.getName(), "{city}", city.getName());
        for (UUID memberUuid : city.getMembers()) {
            Player member = Bukkit.getPlayer(memberUuid);
            if (member != null && !member.equals(player)) {
                msg.send(member, "player-joined", "{player}", player.getName(), "{city}", city.getName());
            }
        }
    }

    /**
     * Needs no permission. The leader is refused, so leaving never removes a city's leader.
     */
    private void handleLeave(Player player) {
        City city = cityManager.getCityByPlayer(player.getUniqueId());
        if (city == null) { msg.send(player, "not-in-city"); return; }

        if (city.isLeader(player.getUniqueId())) {
            msg.sendRaw(player, "&cYou are the leader! Delete the city or transfer leadership first.");
            return;
        }

        String cityName = city.getName();
        cityManager.removeMember(cityName, player.getUniqueId());
        plugin.getLuckPermsManager().removeCityTag(player.getUniqueId());
        msg.send(player, "player-left", "{player}", player.getName(), "{city}", cityName);
    }

    /**
     * Only the leader or an admin may invite. The target must be online, because Bukkit.getPlayer
     * looks up online players by name.
     */
    private void handleInvite(Player player, String[] args) {
        if (!player.hasPermission("obvelio.invite")) { msg.send(player, "no-permission"); return; }
        if (args.length < 2) { msg.sendRaw(player, "&cUsage: /city invite <player>"); return; }

        City city = cityManager.getCityByPlayer(player.getUniqueId());
        if (city == null) { msg.send(player, "not-in-city"); return; }
        if (!city.isLeader(player.getUniqueId()) && !player.hasPermission("obvelio.admin")) {
            msg.send(player, "not-leader"); return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { msg.send(player, "player-not-found", "{player}", args[1]); return; }
        if (cityManager.isInCity(target.getUniqueId())) { msg.sendRaw(player, "&cThat player is already in a city!"); return; }

        // The invite is added on the City object itself rather than through the manager, so
        // saveData is called afterwards to persist it.
        city.addInvite(target.getUniqueId());
        cityManager.saveData();

        msg.send(player, "player-invited", "{player}", target.getName(), "{city}", city.getName());
        msg.send(target, "invite-received", "{city}", city.getName());
    }

    /**
     * As with invite, the target is found among online players only, so an offline member cannot
     * be kicked with this command.
     */
    private void handleKick(Player player, String[] args) {
        if (!player.hasPermission("obvelio.kick")) { msg.send(player, "no-permission"); return; }
        if (args.length < 2) { msg.sendRaw(player, "&cUsage: /city kick <player>"); return; }

        City city = cityManager.getCityByPlayer(player.getUniqueId());
        if (city == null) { msg.send(player, "not-in-city"); return; }
        if (!city.isLeader(player.getUniqueId()) && !player.hasPermission("obvelio.admin")) {
            msg.send(player, "not-leader"); return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { msg.send(player, "player-not-found", "{player}", args[1]); return; }
        if (!city.isMember(target.getUniqueId())) { msg.sendRaw(player, "&cThat player is not in your city!"); return; }
        // Keeps the leader from being removed, which covers a leader naming themself and an admin
        // who is not the leader.
        if (city.isLeader(target.getUniqueId())) { msg.sendRaw(player, "&cYou cannot kick the leader!"); return; }

        cityManager.removeMember(city.getName(), target.getUniqueId());
        plugin.getLuckPermsManager().removeCityTag(target.getUniqueId());

        msg.send(player, "player-kicked", "{player}", target.getName(), "{city}", city.getName());
        // The kicked player's notice is raw text rather than a keyed message.
        msg.sendRaw(target, "&cYou have been kicked from &e" + city.getName() + "&c!");
    }

    /**
     * Stores the sender's current location as the city spawn, including world and facing. It saves
     * at once because the change is made directly on the City object.
     */
    private void handleSetSpawn(Player player) {
        if (!player.hasPermission("obvelio.setspawn")) { msg.send(player, "no-permission"); return; }

        City city = cityManager.getCityByPlayer(player.getUniqueId());
        if (city == null) { msg.send(player, "not-in-city"); return; }
        if (!city.isLeader(player.getUniqueId()) && !player.hasPermission("obvelio.admin")) {
            msg.send(player, "not-leader"); return;
        }

        city.setSpawn(player.getLocation());
        cityManager.saveData();
        msg.send(player, "spawn-set");
    }

    /**
     * A named city can be any city; without a name, the sender's own city is used. A city with no
     * spawn stops before teleport is called.
     */
    private void handleTeleport(Player player, String[] args) {
        if (!player.hasPermission("obvelio.tp")) { msg.send(player, "no-permission"); return; }

        City city;
        if (args.length >= 2) {
            city = cityManager.getCity(args[1]);
            if (city == null) { msg.send(player, "city-not-found", "{city}", args[1]); return; }
        } else {
            city = cityManager.getCityByPlayer(player.getUniqueId());
            if (city == null) { msg.send(player, "not-in-city"); return; }
        }

        if (city.getSpawn() == null) { msg.send(player, "no-spawn"); return; }

        player.teleport(city.getSpawn());
        msg.send(player, "teleported", "{city}", city.getName());
    }

    /**
     * Suggests subcommands for the first argument, keyed on the lowercased text. For the second
     * argument it suggests online player names or city names. Every other position gets an empty
     * list, which stops Bukkit from falling back to the default player-name suggestions it would
     * give on null. The lists are not filtered by what has been typed so far.
     */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String label, @NotNull String[] args) {
        if (args.length == 1) {
            return List.of("help", "create", "delete", "info", "list", "join", "leave", "invite", "kick", "setspawn", "tp");
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                case "invite", "kick" -> {
                    List<String> players = new ArrayList<>();
                    Bukkit.getOnlinePlayers().forEach(p -> players.add(p.getName()));
                    yield players;
                }
                case "info", "join", "tp", "teleport" -> {
                    List<String> names = new ArrayList<>();
                    cityManager.getAllCities().forEach(c -> names.add(c.getName()));
                    yield names;
                }
                default -> List.of();
            };
        }
        return List.of();
    }
}
