/*
 * Writes a player's city tag into LuckPerms as a prefix or suffix node, taking mode, format and
 * priority from the luckperms section of the plugin config. The constructor looks up the LuckPerms
 * service once; without it both public methods return at once. Each public method loads the user
 * asynchronously, clears existing nodes of the configured type and priority through the private
 * helper, saves the user and then schedules a refresh on the main server thread.
 */
package me.obvelio.managers;

import java.util.UUID;

import me.obvelio.pClanSystem;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.ScopedNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Verwaltet die Integration mit LuckPerms.
 * Fügt Spielern ihren Stadt-Tag als Prefix oder Suffix hinzu.
 *
 * Konfiguration in config.yml:
 *
 *   luckperms:
 *     mode: prefix
 *     format: "&8[&6{city}&8]&r "
 *     priority: 10
 *
 * mode:     prefix oder suffix
 * format:   {city} wird durch Stadtname ersetzt
 * priority: Priorität des Prefix/Suffix-Nodes
 */
public class LuckPermsManager {

    private final pClanSystem plugin;
    private LuckPerms luckPerms;
    /**
     * Fixed at construction; when false, luckPerms stays null, which is why each public method
     * checks this first.
     */
    private final boolean enabled;

    public LuckPermsManager(pClanSystem plugin) {
        this.plugin = plugin;

        RegisteredServiceProvider<LuckPerms> provider =
                Bukkit.getServicesManager().getRegistration(LuckPerms.class);

        if (provider != null) {
            luckPerms = provider.getProvider();
            enabled = true;
            plugin.getLogger().info("LuckPerms integration enabled!");
        } else {
            enabled = false;
            plugin.getLogger().warning("LuckPerms not found! Prefix/Suffix integration disabled.");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    // -------------------------------------------------------------------------
    // Stadt-Tag setzen
    // -------------------------------------------------------------------------

    public void setCityTag(UUID uuid, String cityName) {
        if (!enabled) return;

        String mode = plugin.getConfig().getString("luckperms.mode", "prefix");
        String format = plugin.getConfig().getString("luckperms.format", "&8[&6{city}&8]&r ");
        int priority = plugin.getConfig().getInt("luckperms.priority", 10);
        // With the default format and city "Rom", the tag becomes "&8[&6Rom&8]&r ".
        String tag = format.replace("{city}", cityName);

        // Config values are read on the caller's thread, while node changes run in the callback
        // once the user has loaded.
        luckPerms.getUserManager().loadUser(uuid).thenAcceptAsync(user -> {
            if (user == null) return;

            // Clearing first leaves one tag at this priority, so switching cities replaces the old
            // tag instead of stacking a second.
            removeCityTag(user);

            // Any mode other than "suffix", in any letter case, yields a prefix.
            ScopedNode node = mode.equalsIgnoreCase("suffix")
                    ? SuffixNode.builder(tag, priority).build()
                    : PrefixNode.builder(tag, priority).build();

            user.data().add(node);
            luckPerms.getUserManager().saveUser(user);

            refreshPlayer(uuid);
        });
    }

    // -------------------------------------------------------------------------
    // Stadt-Tag entfernen
    // -------------------------------------------------------------------------

    public void removeCityTag(UUID uuid) {
        if (!enabled) return;

        luckPerms.getUserManager().loadUser(uuid).thenAcceptAsync(user -> {
            if (user == null) return;
            removeCityTag(user);
            luckPerms.getUserManager().saveUser(user);

            refreshPlayer(uuid);
        });
    }

    // -------------------------------------------------------------------------
    // Interner Helper
    // -------------------------------------------------------------------------

    private void removeCityTag(User user) {
        // Alle Prefix- bzw. Suffix-Nodes mit unserer Priorität entfernen
        // So werden alte Stadt-Tags automatisch überschrieben
        int priority = plugin.getConfig().getInt("luckperms.priority", 10);
        // Mode and priority are read again here, so the nodes cleared match the config at the
        // moment the callback runs.
        String mode = plugin.getConfig().getString("luckperms.mode", "prefix");

        // Nodes of the other type, or with a different priority, are kept, so tags set at other
        // priorities survive.
        if (mode.equalsIgnoreCase("suffix")) {
            user.data().clear(node ->
                    node instanceof SuffixNode s && s.getPriority() == priority);
        } else {
            user.data().clear(node ->
                    node instanceof PrefixNode p && p.getPriority() == priority);
        }
    }

    // Holt den User des Online-Spielers im Hauptthread erneut über den PlayerAdapter
    private void refreshPlayer(UUID uuid) {
        // Bukkit.getPlayer and the adapter are called from a task on the main thread, not from the
        // async callback; offline players are skipped.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                luckPerms.getPlayerAdapter(Player.class).getUser(player);
            }
        });
    }
}
