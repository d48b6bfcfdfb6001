// Stand-in for the Paper server API: the console; its messages print as "[console] text".
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    public ConsoleCommandSender(Server server) { this.server = server; }
    @Override public void sendMessage(String message) { server.tell("console", message); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
}
