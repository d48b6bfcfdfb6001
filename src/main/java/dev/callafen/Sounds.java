package dev.callafen;

import org.bukkit.entity.Player;

/** Plays the sound key at sounds.<key> (e.g. minecraft:block.note_block.pling) to the player alone; unset or blank plays nothing. */
final class Sounds {
    private final CallaFenPlugin plugin;
    Sounds(CallaFenPlugin plugin) { this.plugin = plugin; }

    void play(Player p, String key) { play(p, key, 1.0F); }
    void play(Player p, String key, float pitch) {
        String name = plugin.getConfig().getString("sounds." + key, "");
        if (name != null && !name.isBlank()) p.playSound(p.getLocation(), name.trim(), 1.0F, pitch);
    }
}
