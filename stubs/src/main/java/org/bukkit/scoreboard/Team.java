// Stand-in for the Paper server API: a scoreboard team (entries, prefix, suffix; colour and options are taken and not kept).
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY }
    public enum OptionStatus { ALWAYS }

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty(), suffix = Component.empty();

    Team(Scoreboard board, String name) { this.board = board; this.name = name; }

    public String getName() { return name; }
    public Component prefix() { return prefix; }
    public void prefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }
    public Component suffix() { return suffix; }
    public void suffix(Component suffix) { this.suffix = suffix == null ? Component.empty() : suffix; }
    public void color(NamedTextColor color) { }
    public void setOption(Option option, OptionStatus status) { }
    public void setAllowFriendlyFire(boolean allow) { }
    public void setCanSeeFriendlyInvisibles(boolean see) { }
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    /** An entry is on one team of a board at a time, so it leaves its old team. */
    public void addEntry(String entry) { for (Team t : board.teams.values()) t.entries.remove(entry); entries.add(entry); }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public void unregister() { board.teams.remove(name); entries.clear(); }
}
