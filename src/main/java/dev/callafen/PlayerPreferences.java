/*
 * Keeps every player's preferences in one YAML tree that is loaded once when the object is built
 * and only read from memory after that. The command handler changes one path, writes the whole
 * file atomically, and puts the old value back if the write fails. The ranked queue calls
 * pingCompatible while it looks for opponents, so both players' ranges must agree before a match
 * is made.
 */
package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Per-player settings in preferences.yml under the player's UUID: on/off toggles (on unless set)
 * and ping-range, the largest ping difference that player accepts from an opponent (unset = any).
 */
final class PlayerPreferences {
    private static final List<String> TOGGLES = List.of("queue-notifications");
    private final CallaFenPlugin plugin;
    private final File file;
    private final YamlConfiguration yaml;
    PlayerPreferences(CallaFenPlugin plugin) { this.plugin = plugin; file = new File(plugin.getDataFolder(), "preferences.yml"); yaml = YamlConfiguration.loadConfiguration(file); }

    /**
     * A key the player never set counts as allowed, so new players get every toggle on.
     */
    boolean allows(Player p, String key) { return yaml.getBoolean(p.getUniqueId() + "." + key, true); }
    private int range(Player p) { return yaml.getInt(p.getUniqueId() + ".ping-range", -1); }
    /**
     * Each side's limit is checked against the same absolute difference, and a negative range
     * means no limit. For example, pings of 40 and 110 give a difference of 70: a range of 100
     * passes, but an opponent range of 50 fails the pair.
     */
    boolean pingCompatible(Player a, Player b) { int diff = Math.abs(a.getPing() - b.getPing()), ra = range(a), rb = range(b); return (ra < 0 || diff <= ra) && (rb < 0 || diff <= rb); }

    void command(Player p, String[] args) {
        // Value is filled only when there are exactly two arguments; with any other count it stays
        // empty and falls through to the usage line.
        String key = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "", value = args.length == 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (args.length == 0) {
            p.sendMessage("§dYour preferences:");
            for (String t : TOGGLES) p.sendMessage("§7" + t + ": " + (allows(p, t) ? "§aon" : "§coff"));
            p.sendMessage("§7ping range: " + (range(p) < 0 ? "§fany" : "§f" + range(p) + " ms") + " §8(your ping " + p.getPing() + " ms)");
            p.sendMessage("§7/prefs <" + String.join("|", TOGGLES) + "> <on|off>, /prefs ping <ms|off>");
            return;
        }
        // Holds a Boolean for a toggle, an Integer for a ping range, or null, which clears the
        // stored range back to "any".
        Object next;
        if (TOGGLES.contains(key) && (value.equals("on") || value.equals("off"))) next = value.equals("on");
        else if (key.equals("ping") && value.equals("off")) next = null;
        else if (key.equals("ping") && value.matches("\\d{1,5}")) next = Integer.parseInt(value);
        else { p.sendMessage("§7/prefs <" + String.join("|", TOGGLES) + "> <on|off>, /prefs ping <ms|off>"); return; }
        // The ping subcommand is stored under ping-range, the key that range() reads.
        String path = p.getUniqueId() + "." + (key.equals("ping") ? "ping-range" : key); Object old = yaml.get(path);
        yaml.set(path, next);
        // On a failed save the previous value is put back, so memory and file agree.
        try { file.getParentFile().mkdirs(); KitManager.atomicSave(yaml, file); }
        catch (IOException e) { yaml.set(path, old); p.sendMessage("§cCannot save your preferences."); plugin.getLogger().warning("Preferences could not save: " + e.getMessage()); return; }
        p.sendMessage("§a" + (key.equals("ping") ? "Ping range" : key) + " is now " + (next == null ? "any" : next instanceof Integer ? next + " ms" : value) + ".");
    }
}
