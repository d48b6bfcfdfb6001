// Stand-in for the Paper server API: a plugin.yml command.
package org.bukkit.command;

public class Command {
    private final String name, usage;
    public Command(String name, String usage) { this.name = name; this.usage = usage == null ? "" : usage; }
    public String getName() { return name; }
    public String getUsage() { return usage; }
}
