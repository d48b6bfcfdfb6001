// Stand-in for the Paper server API: whoever runs a command, a player or the console.
package org.bukkit.command;

public interface CommandSender extends net.kyori.adventure.audience.Audience {
    void sendMessage(String message);
    boolean hasPermission(String permission);
    String getName();
}
