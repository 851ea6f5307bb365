// Stand-in for the Paper server API.
package org.bukkit;

public interface OfflinePlayer {

    /** Null for a player the server has never seen. */
    String getName();
}
