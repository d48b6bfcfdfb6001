package dev.callafen;

import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * While maintenance is on no new match starts. The flag lives at maintenance.active in config.yml,
 * so it survives a restart. The command router has already checked the sender is an admin.
 */
final class Maintenance {
    private final CallaFenPlugin plugin;
    Maintenance(CallaFenPlugin plugin) { this.plugin = plugin; }

    boolean isActive() { return plugin.getConfig().getBoolean("maintenance.active", false); }
    boolean allowNewMatch(Player p) { if (!isActive()) return true; if (p != null) p.sendMessage("§cMatchmaking is paused for maintenance."); return false; }

    void command(CommandSender sender, String[] args) {
        String mode = args.length == 1 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (!mode.equals("on") && !mode.equals("off")) { sender.sendMessage("§7/maintenance <on|off> §8(now " + (isActive() ? "on" : "off") + ")"); return; }
        boolean on = mode.equals("on");
        plugin.getConfig().set("maintenance.active", on); plugin.saveConfig();
        // On: waiting players are told and dropped, running fights go on. Off: whoever still waits is paired again.
        if (on) { plugin.matchQueue().clearWaitingQueues(); plugin.customKits().clearWaitingOnly(); sender.sendMessage("§eMaintenance on: matchmaking paused, waiting queues cleared. Running fights continue."); }
        else { plugin.matchQueue().retryEligibleQueues(); plugin.customKits().retryEligibleHosts(); sender.sendMessage("§aMaintenance off: matchmaking resumed."); }
    }
}
