package dev.callafen;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;

/** Name tags: each online player's scoreboard decorated by the ranks (each board once). */
final class Sidebar {
    private final CallaFenPlugin plugin;

    Sidebar(CallaFenPlugin plugin) { this.plugin = plugin; }

    void refreshNameTags() {
        Set<Scoreboard> done = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (done.add(p.getScoreboard())) plugin.ranks().decorateScoreboard(p.getScoreboard());
    }
}
