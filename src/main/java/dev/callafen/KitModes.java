/*
 * Decides which of four match modes (ranked, queue, duel, custom) each kit may be used in, stored
 * as kits.<kit>.modes.<mode> booleans that default to allowed. check wraps allowed and tells the
 * player when a mode is off. The kitmodes command lets permitted players list a kit's modes or
 * switch one, saving the config and clearing queues, invites or hosts tied to a mode that is
 * turned off.
 */
package dev.callafen;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;

final class KitModes {
    private final CallaFenPlugin plugin;
    private static final Set<String> MODES = Set.of("ranked", "queue",
            "duel", "custom");

    KitModes(CallaFenPlugin plugin) { this.plugin = plugin; }

    boolean allowed(String kit, String mode) {
        // Unknown modes are refused. Kits for which CustomKits.isCustom is true pass without a
        // config lookup; any other kit must be loaded and its flag not set to false.
        if (!MODES.contains(mode)) return false;
        return CustomKits.isCustom(kit) || plugin.kits().hasKit(kit)
                && plugin.getConfig().getBoolean("kits." + kit + ".modes." + mode, true);
    }

    boolean check(Player player, String kit, String mode) {
        if (allowed(kit, mode)) return true;
        player.sendMessage("§c" + kit + " is currently disabled for " + mode + " matches.");
        return false;
    }

    void command(Player p, String[] args) {
        if (!plugin.ranks().canManageKits(p)) { p.sendMessage("§cOnly OP/Admin/Founder may change kit modes."); return; }
        // Only loaded kits can be listed or changed here, so a custom kit id gets the usage line.
        if (args.length < 1 || !plugin.kits().hasKit(args[0].toLowerCase(Locale.ROOT))) {
            p.sendMessage("§7/kitmodes <kit> [ranked|queue|duel|custom] [on|off]"); return;
        }
        String kit = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            for (String m : List.of("ranked","queue","duel","custom")) p.sendMessage("§d" + kit + " §7" + m + ": " + (allowed(kit,m)?"§aON":"§cOFF"));
            return;
        }
        String mode = args[1].toLowerCase(Locale.ROOT);
        if (!MODES.contains(mode) || args.length != 3 || !List.of("on","off").contains(args[2].toLowerCase(Locale.ROOT))) {
            p.sendMessage("§7/kitmodes <kit> <ranked|queue|duel|custom> <on|off>"); return;
        }
        boolean enabled = args[2].equalsIgnoreCase("on");
        // The previous value is kept so a failed save can put the in-memory config back.
        String path = "kits." + kit + ".modes." + mode; Object old = plugin.getConfig().get(path);
        plugin.getConfig().set(path, enabled);
        try { plugin.saveConfig(); } catch (Exception e) { plugin.getConfig().set(path, old); p.sendMessage("§cCannot save kit mode."); return; }
        // Turning a mode off also drops what already waits on this kit in that mode: queue
        // entries, ranked queues, duel invites or custom hosts; turning one on needs no cleanup.
        if (!enabled) {
            if (mode.equals("queue")) plugin.matchQueue().removeKitQueue(kit);
            if (mode.equals("ranked")) plugin.practice().removeRankedKitQueue(kit);
            if (mode.equals("duel")) plugin.practice().removeKitInvites(kit);
            if (mode.equals("custom")) plugin.customKits().removeHostsForSource(kit);
        }
        plugin.staffAudit().log(p, "kit-mode", kit + " " + mode + " " + enabled);
        p.sendMessage("§a" + kit + " " + mode + " is now " + (enabled ? "enabled" : "disabled") + ". Existing fights are unaffected.");
    }
}
