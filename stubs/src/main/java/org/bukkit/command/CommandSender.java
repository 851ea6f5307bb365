// Stand-in for the Paper server API: as it stands, the console, which may do anything.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;

public class CommandSender {

    private final String name;
    /** Every message received, as plain text; the console prints them as they come. */
    public final List<String> messages = new ArrayList<>();

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    public void sendMessage(Component message) {
        StringBuilder text = new StringBuilder();
        ComponentFlattener.basic().flatten(message, text::append);
        messages.add(text.toString());
        System.out.println("[" + name + "] " + text);
    }
}
