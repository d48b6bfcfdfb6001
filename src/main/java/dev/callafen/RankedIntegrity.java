/*
 * Counts finished ranked matches for each unordered player pair and kit in ranked-integrity.yml,
 * and flags pairs that meet too often within a time window. finished() records a timestamp, sends
 * a log warning, a ledger flag and a notice once the count reaches the threshold, then saves the
 * file. report() applies the same window and threshold to list flagged pairs. The YAML is loaded
 * once in the constructor and held in memory between calls.
 */
package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Detects suspiciously frequent ranked pairings. */
final class RankedIntegrity {
    private final CallaFenPlugin plugin;
    private final File file;
    private final YamlConfiguration yaml;

    RankedIntegrity(CallaFenPlugin plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "ranked-integrity.yml");
        yaml = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The UUIDs are ordered so a vs b and b vs a share one key; dots in the kit are replaced
     * because YAML paths use dots as separators.
     */
    private static String pair(UUID a, UUID b, String kit) {
        String members = a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
        return members + ":" + kit.replace('.', '_');
    }

    /**
     * Returns true only when the pair has reached the threshold and suppress-repeat-elo is
     * enabled; abandoned matches and a disabled feature record nothing.
     */
    boolean finished(String matchId, UUID a, UUID b, String kit, boolean abandoned) {
        if (abandoned || !plugin.getConfig().getBoolean("ranked.integrity.enabled", true)) return false;
        String key = pair(a, b, kit);
        String path = "pairs." + key;
        long now = System.currentTimeMillis();
        // The window is at least 5 minutes and the threshold at least 3. With the defaults of 60
        // and 4, matches at 0, 10, 20 and 30 minutes put four timestamps in the window and flag
        // the pair.
        long windowMs = Math.max(5, plugin.getConfig().getLong("ranked.integrity.window-minutes", 60)) * 60_000L;
        List<Long> occurrences = new ArrayList<>(yaml.getLongList(path));
        // Timestamps in the future or older than the window are dropped.
        occurrences.removeIf(time -> time > now || now - time > windowMs);
        occurrences.add(now);
        int threshold = Math.max(3, plugin.getConfig().getInt("ranked.integrity.flag-after-matches", 4));
        if (occurrences.size() >= threshold) {
            // last-notified limits alerts to one per pair per window.
            long previous = yaml.getLong("last-notified." + key, 0L);
            if (now - previous >= windowMs) {
                yaml.set("last-notified." + key, now);
                plugin.getLogger().warning("RANKED INTEGRITY: " + a + " vs " + b + " kit=" + kit
                        + " repeats=" + occurrences.size() + " match=" + matchId);
                plugin.matchLedger().flagIntegrity(matchId, "Pairings=" + occurrences.size()
                        + " in " + (windowMs / 60_000L) + "m");
                plugin.discord().send("integrity", "Repeated ranked pair, " + kit + ", "
                        + occurrences.size() + " matches. Record " + matchId);
            }
        }
        // Only the newest 24 timestamps are stored.
        yaml.set(path, occurrences.size() > 24 ? occurrences.subList(occurrences.size() - 24, occurrences.size())
                : occurrences);
        try { yaml.save(file); } catch (IOException ex) {
            plugin.getLogger().warning("Ranked integrity could not save: " + ex.getMessage());
        }
        return occurrences.size() >= threshold
                && plugin.getConfig().getBoolean("ranked.integrity.suppress-repeat-elo", false);
    }

    void report(CommandSender sender) {
        ConfigurationSection section = yaml.getConfigurationSection("pairs");
        if (section == null) { sender.sendMessage("§7No ranked integrity pairs yet."); return; }
        sender.sendMessage("§dRanked integrity: high-frequency pairing observations");
        int threshold = Math.max(3, plugin.getConfig().getInt("ranked.integrity.flag-after-matches", 4));
        long now = System.currentTimeMillis();
        long windowMs = Math.max(5, plugin.getConfig().getLong("ranked.integrity.window-minutes", 60)) * 60_000L;
        // Lists up to 10 keys, sorted, whose in-window count meets the threshold.
        section.getKeys(false).stream().filter(key -> section.getLongList(key).stream()
                .filter(time -> time <= now && now - time <= windowMs).count() >= threshold)
                .sorted(Comparator.naturalOrder()).limit(10)
                .forEach(key -> sender.sendMessage("§e" + key));
    }
}
