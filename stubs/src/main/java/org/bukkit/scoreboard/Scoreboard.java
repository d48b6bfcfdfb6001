// Stand-in for the Paper server API: a scoreboard holding name-tag teams.
package org.bukkit.scoreboard;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Scoreboard() {}

    /**
     * A null name gives null here, whereas Bukkit throws IllegalArgumentException.
     */
    public Team getTeam(String name) { return teams.get(name); }
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team team = new Team(this, name); teams.put(name, team); return team;
    }
    public Set<Team> getTeams() { return new HashSet<>(teams.values()); }
    public Team getEntryTeam(String entry) { for (Team t : teams.values()) if (t.hasEntry(entry)) return t; return null; }
}
