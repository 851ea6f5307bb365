// Stand-in for a Paper server: loads one plug-in and runs the lines typed on its console.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleServer {

    public final CommandSender console = new CommandSender("console");
    public final LuckPerms luckPerms;
    public final JavaPlugin plugin;

    /** Starts a server in folder with the plug-in that loader holds; luckPerms chooses whether LuckPerms runs too. */
    public ConsoleServer(ClassLoader loader, File folder, boolean luckPerms) throws ReflectiveOperationException {
        Bukkit.reset(folder);
        this.luckPerms = luckPerms ? InMemoryLuckPerms.register() : null;
        String main = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml")).getMain();
        plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        plugin.onLoad();
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        URL jar = new File(args[0]).toURI().toURL();
        ConsoleServer server = new ConsoleServer(new URLClassLoader(new URL[] {jar}, ConsoleServer.class.getClassLoader()),
                new File("."), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                server.handle(line);
            } catch (RuntimeException e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Runs one console line, then waits for the plug-in's async work and runs its main-thread tasks. */
    public void handle(String line) {
        String[] words = line.split(" ", -1);
        switch (words[0]) {
            case "" -> { }
            case "join" -> Bukkit.join(new Player(words[1],
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8)),
                    words.length > 2 && words[2].equals("op"), new Location(Bukkit.getWorld("world"), 0, 64, 0, 0, 0)));
            case "quit" -> Bukkit.quit(words[1]);
            case "move" -> Bukkit.getPlayer(words[1]).teleport(new Location(Bukkit.getWorld("world"),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0, 0));
            case "meta" -> System.out.println("[meta " + words[1] + "] " + (luckPerms == null ? "no LuckPerms"
                    : luckPerms.getUserManager().getUser(Bukkit.getPlayer(words[1]).getUniqueId()).data().toCollection()));
            default -> dispatch(words);
        }
        // Main-thread tasks run only here, after each console line once LuckPerms's thread is
        // idle, not on every server tick as on Paper.
        do {
            InMemoryLuckPerms.awaitAsync();
        } while (Bukkit.getScheduler().runPending());
    }

    private void dispatch(String[] words) {
        CommandSender sender = words[0].equals("console") ? console : Bukkit.getPlayer(words[0]);
        boolean tab = words.length > 2 && words[1].equals("tab");
        int at = tab ? 2 : 1;
        if (sender == null || words.length <= at || !words[at].startsWith("/")) {
            System.out.println("Not understood (is the player online?); the README lists what may be typed.");
            return;
        }
        String label = words[at].substring(1);
        String[] args = Arrays.copyOfRange(words, at + 1, words.length);
        PluginCommand command = plugin.getCommand(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: /" + label));
        } else if (tab) {
            System.out.println("[" + sender.getName() + "] tab: " + command.tabComplete(sender, label, args));
        } else {
            command.execute(sender, label, args);
        }
    }
}
