/*
 * End-to-end tests of the /city and /obvelio commands. Each test gets a ConsoleServer in a fresh
 * temporary folder, feeds it console lines such as "alice /city create Rom", and compares the chat
 * text its sender received. run starts the server with LuckPerms on its first call, so a test that
 * needs LuckPerms off or needs to seed a LuckPerms user calls start itself first. start always
 * sends join lines for alice and bob. Tests change the plug-in's live config between commands, and
 * citiesSurviveRestart stops the server and starts a new one over the same folder.
 */
package me.obvelio.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.PrefixNode;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ConsoleServer;

/** Drives the enabled plug-in as the console server does, with alice and bob online. */
class CityCommandTest {

    @TempDir
    File folder;
    /**
     * Null until start runs; run checks this to decide whether to start one.
     */
    private ConsoleServer server;

    private void start(boolean luckPerms) throws Exception {
        server = new ConsoleServer(getClass().getClassLoader(), folder, luckPerms);
        server.handle("join alice");
        server.handle("join bob");
    }

    /** Runs a console line and returns what its sender received meanwhile, one message a line. */
    private String run(String line) throws Exception {
        if (server == null) start(true);
        // The first word names the sender, e.g. "console /obvelio help" gives "console"; a line
        // without a space makes indexOf return -1 and substring throw.
        String name = line.substring(0, line.indexOf(' '));
        // Players are looked up by name among those online, so an unknown name gives null, and the
        // next line then fails with a NullPointerException.
        CommandSender sender = name.equals("console") ? server.console : Bukkit.getPlayer(name);
        // Counting messages beforehand keeps only the replies to this line; messages sent to other
        // players, such as bob's invite notice, need lastMessage instead.
        int before = sender.messages.size();
        server.handle(line);
        return String.join("\n", sender.messages.subList(before, sender.messages.size()));
    }

    private String lastMessage(String player) {
        List<String> messages = Bukkit.getPlayer(player).messages;
        // Throws if the player has received no message yet.
        return messages.get(messages.size() - 1);
    }

    private User user(String player) {
        return server.luckPerms.getUserManager().getUser(Bukkit.getPlayer(player).getUniqueId());
    }

    private String tags(String player) {
        // Compares nodes as the collection's string form, e.g. "[prefix.5.rank]", so node order is
        // part of every assertion on it.
        return user(player).data().toCollection().toString();
    }

    /**
     * Leaves Rom led by alice with bob as its second member, the setup most tests start from.
     */
    private void romWithBob() throws Exception {
        run("alice /city create Rom");
        run("alice /city invite bob");
        run("bob /city join Rom");
    }

    @Test
    void help() throws Exception {
        // The mixed-case label expects the command to be found whatever its case.
        assertTrue(run("console /obveLio").contains("pClanSystem - City Commands"));
        assertTrue(run("console /obvelio help").contains("/city tp <name> - Teleport to a city spawn"));
        assertEquals("Only players can use this command.", run("console /city list"));
        assertTrue(run("alice /city").contains("/city create <name>"));
        // An unknown subcommand falls back to the help text.
        assertTrue(run("alice /city nonsense").contains("/city create <name>"));
    }

    @Test
    void create() throws Exception {
        assertEquals("Usage: /city create <name>", run("alice /city create"));
        // "Ro" has 2 characters, one below the minimum of 3.
        assertEquals("The city name must be at least 3 characters long.", run("alice /city create Ro"));
        // "Romanorumimperium" has 17 characters, one above the maximum of 16.
        assertEquals("The city name must be at most 16 characters long.", run("alice /city create Romanorumimperium"));
        assertEquals("City Rom has been created!", run("alice /city create Rom"));
        assertEquals("You are already in a city!", run("alice /city create Oslo"));
        // City names clash regardless of case, so "ROM" is taken by "Rom".
        assertEquals("A city with that name already exists.", run("bob /city create ROM"));
    }

    @Test
    void delete() throws Exception {
        romWithBob();
        assertEquals("Only the city leader can do that.", run("bob /city delete"));
        assertEquals("City Rom has been deleted.", run("alice /city delete"));
        // Deleting the city also ends bob's membership.
        assertEquals("You are not in a city.", run("bob /city info"));
    }

    @Test
    void info() throws Exception {
        assertEquals("You are not in a city.", run("alice /city info"));
        romWithBob();
        String own = run("bob /city info");
        assertTrue(own.contains("City: Rom\n  Leader: alice\n  Members: 2\n  Spawn: Not set"), own);
        // Looking up another city by a lower-case name gives exactly the text a member sees for
        // their own city.
        assertEquals(own, run("alice /city info rom"));
        assertEquals("City Oslo does not exist.", run("alice /city info Oslo"));
    }

    @Test
    void list() throws Exception {
        assertEquals("No cities exist yet. Create one with /city create <name>!", run("alice /city list"));
        romWithBob();
        assertTrue(run("bob /city list").contains("All Cities (1)\n  - Rom [2 members]"));
    }

    @Test
    void invite() throws Exception {
        run("alice /city create Rom");
        assertEquals("Player carol is not online.", run("alice /city invite carol"));
        assertEquals("You invited bob to Rom.", run("alice /city invite bob"));
        // The notice goes to bob, not to the sender, so it is read from bob's messages.
        assertEquals("You have been invited to Rom. Type /city join Rom to join.", lastMessage("bob"));
        run("bob /city join Rom");
        assertEquals("That player is already in a city!", run("alice /city invite bob"));
        assertEquals("Only the city leader can do that.", run("bob /city invite alice"));
    }

    @Test
    void join() throws Exception {
        run("alice /city create Rom");
        assertEquals("You have not been invited to that city.", run("bob /city join Rom"));
        run("alice /city invite bob");
        server.plugin.getConfig().set("city.max-members", 1);
        // Rom already holds alice, so a limit of 1 leaves no room; the limit is read again at each
        // join.
        assertEquals("That city is full.", run("bob /city join Rom"));
        server.plugin.getConfig().set("city.max-members", 2);
        // The lower-case name still finds Rom, and the join message also reaches the leader.
        assertEquals("bob has joined Rom!", run("bob /city join rom"));
        assertEquals("bob has joined Rom!", lastMessage("alice"));
        assertEquals("You are already in a city!", run("bob /city join Rom"));

        // carol joins as an operator and gets into Rom without any invite, so the test expects
        // operators to skip the invite check.
        server.handle("join carol op");
        // Rom has 2 members by now, so the limit must rise to 3 for carol.
        server.plugin.getConfig().set("city.max-members", 3);
        assertEquals("carol has joined Rom!", run("carol /city join Rom"));
    }

    @Test
    void leave() throws Exception {
        romWithBob();
        assertEquals("You are the leader! Delete the city or transfer leadership first.", run("alice /city leave"));
        assertEquals("bob has left Rom.", run("bob /city leave"));
        assertEquals("You are not in a city.", run("bob /city leave"));
        // bob's leave brings the count back from 2 to 1.
        assertTrue(run("alice /city info").contains("Members: 1"));
    }

    @Test
    void kick() throws Exception {
        romWithBob();
        assertEquals("Only the city leader can do that.", run("bob /city kick alice"));
        assertEquals("You cannot kick the leader!", run("alice /city kick alice"));
        assertEquals("bob was kicked from Rom.", run("alice /city kick bob"));
        assertEquals("You have been kicked from Rom!", lastMessage("bob"));
        assertEquals("That player is not in your city!", run("alice /city kick bob"));
        // bob's join used up his invite, so after the kick he cannot come back without a new one.
        assertEquals("You have not been invited to that city.", run("bob /city join Rom"));
    }

    @Test
    void setSpawnAndTeleport() throws Exception {
        romWithBob();
        assertEquals("That city has no spawn yet.", run("bob /city tp"));
        assertEquals("Only the city leader can do that.", run("bob /city setspawn"));
        // Places alice at 100, 70, -20 so that setspawn stores that spot and the teleport can be
        // checked against it.
        server.handle("move alice 100 70 -20");
        assertEquals("City spawn set to your location.", run("alice /city setspawn"));
        assertEquals("Teleported to Rom.", run("bob /city tp Rom"));
        // The stub's Location prints the world name and the three coordinates as doubles.
        assertEquals("world 100.0 70.0 -20.0", Bukkit.getPlayer("bob").getLocation().toString());
    }

    @Test
    void tabCompletion() throws Exception {
        romWithBob();
        Player alice = Bukkit.getPlayer("alice");
        PluginCommand city = server.plugin.getCommand("city");
        // An empty first argument lists every subcommand in this fixed order.
        assertEquals(List.of("help", "create", "delete", "info", "list", "join", "leave", "invite", "kick", "setspawn", "tp"),
                city.tabComplete(alice, "city", new String[] {""}));
        // kick completes with the names of the city's members.
        assertEquals(List.of("alice", "bob"), city.tabComplete(alice, "city", new String[] {"kick", ""}));
        // tp completes with city names that start with the typed text.
        assertEquals(List.of("Rom"), city.tabComplete(alice, "city", new String[] {"tp", "R"}));
        // No completions are offered after the third argument.
        assertEquals(List.of(), city.tabComplete(alice, "city", new String[] {"tp", "Rom", ""}));
    }

    @Test
    void luckPermsTag() throws Exception {
        // Starting here, before run, lets the test give bob two prefixes before any command runs.
        start(true);
        user("bob").data().add(PrefixNode.builder("old", 10).build());
        user("bob").data().add(PrefixNode.builder("rank", 5).build());
        romWithBob();
        // After joining, bob's "old" prefix at priority 10 is gone and the city tag sits at
        // priority 10 in the default format, while "rank" at 5 stays.
        assertEquals("[prefix.5.rank, prefix.10.&8[&6Rom&8]&r ]", tags("bob"));
        run("bob /city leave");
        // Leaving removes the city tag without bringing back "old".
        assertEquals("[prefix.5.rank]", tags("bob"));
        run("alice /city invite bob");
        run("bob /city join Rom");
        run("alice /city kick bob");
        // Kicking removes the tag just as leaving does.
        assertEquals("[prefix.5.rank]", tags("bob"));
        run("alice /city delete");
        // alice had no other nodes, so deleting her city leaves her none.
        assertEquals("[]", tags("alice"));

        server.plugin.getConfig().set("luckperms.mode", "suffix");
        server.plugin.getConfig().set("luckperms.format", "<{city}>");
        server.plugin.getConfig().set("luckperms.priority", 7);
        run("bob /city create Oslo");
        // Mode, format and priority are read when the tag is made: "<{city}>" with Oslo at
        // priority 7 gives "suffix.7.<Oslo>".
        assertEquals("[prefix.5.rank, suffix.7.<Oslo>]", tags("bob"));
    }

    @Test
    void commandsWorkWithoutLuckPerms() throws Exception {
        // Calling start before run keeps LuckPerms out of this server.
        start(false);
        romWithBob();
        assertTrue(run("alice /city info").contains("Members: 2"));
        assertEquals("City Rom has been deleted.", run("alice /city delete"));
    }

    @Test
    void citiesSurviveRestart() throws Exception {
        romWithBob();
        server.handle("move alice 1 2 3");
        run("alice /city setspawn");
        // The new server below reads the same folder, so bob's info has to come from what was
        // saved.
        server.stop();

        start(true);
        // The spawn shows as "Set" here, against "Not set" for a city without one.
        assertTrue(run("bob /city info").contains("City: Rom\n  Leader: alice\n  Members: 2\n  Spawn: Set"));
        assertEquals("Teleported to Rom.", run("bob /city tp"));
    }
}
