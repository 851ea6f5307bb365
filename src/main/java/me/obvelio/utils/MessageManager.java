package me.obvelio.utils;

import me.obvelio.pClanSystem;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * Sends the messages of config.yml's messages section, with &amp; colour codes.
 */
public class MessageManager {

    private final pClanSystem plugin;

    public MessageManager(pClanSystem plugin) {
        this.plugin = plugin;
    }

    /** Replacements come in pairs: a placeholder such as "{city}", then its value. */
    public void send(CommandSender sender, String key, String... replacements) {
        String text = plugin.getConfig().getString("messages." + key, "&cMissing message: " + key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        sendRaw(sender, text);
    }

    public void sendRaw(CommandSender sender, String text) {
        sender.sendMessage(LegacyComponentSerializer.legacyAmpersand().deserialize(text));
    }
}
