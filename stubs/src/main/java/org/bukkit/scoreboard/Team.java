// Stand-in for the Paper server API: a scoreboard team (entries, prefix, suffix, colour, options).
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }
    public enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private Component prefix = Component.empty(), suffix = Component.empty();
    private NamedTextColor color;
    private boolean friendlyFire = true, seeInvisibles = true;

    Team(Scoreboard board, String name) { this.board = board; this.name = name; }

    public String getName() { return name; }
    public Scoreboard getScoreboard() { return board; }
    public Component prefix() { return prefix; }
    public void prefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }
    public Component suffix() { return suffix; }
    public void suffix(Component suffix) { this.suffix = suffix == null ? Component.empty() : suffix; }
    public NamedTextColor color() { return color; }
    public void color(NamedTextColor color) { this.color = color; }
    public OptionStatus getOption(Option option) { return options.getOrDefault(option, OptionStatus.ALWAYS); }
    public void setOption(Option option, OptionStatus status) { options.put(option, status); }
    public boolean allowFriendlyFire() { return friendlyFire; }
    public void setAllowFriendlyFire(boolean allow) { friendlyFire = allow; }
    public boolean canSeeFriendlyInvisibles() { return seeInvisibles; }
    public void setCanSeeFriendlyInvisibles(boolean see) { seeInvisibles = see; }
    public Set<String> getEntries() { return new LinkedHashSet<>(entries); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    /** An entry is on one team of a board at a time, so it leaves its old team. */
    public void addEntry(String entry) { for (Team t : board.teams.values()) t.entries.remove(entry); entries.add(entry); }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public void unregister() { board.teams.remove(name); entries.clear(); }
}
