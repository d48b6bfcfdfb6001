package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import org.bukkit.entity.Player;

/**
 * Staff actions (kit create, settings, delete, restore, modes), one line each in staff-audit.log:
 * ISO time, player name and UUID, action, detail. The file is only ever appended to.
 */
final class StaffAudit {
    private final CallaFenPlugin plugin;
    StaffAudit(CallaFenPlugin plugin) { this.plugin = plugin; }

    synchronized void log(Player player, String action, String detail) {
        String line = Instant.now() + " " + player.getName() + " " + player.getUniqueId() + " " + action + " " + detail + System.lineSeparator();
        File file = new File(plugin.getDataFolder(), "staff-audit.log");
        try { file.getParentFile().mkdirs(); Files.writeString(file.toPath(), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
        catch (IOException e) { plugin.getLogger().warning("Staff audit could not write: " + e.getMessage()); }
    }
}
