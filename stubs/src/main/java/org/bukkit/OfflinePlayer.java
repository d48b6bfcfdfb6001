// Stand-in for the Paper server API: a player known to the server, online or not.
package org.bukkit;

public interface OfflinePlayer { String getName(); }
