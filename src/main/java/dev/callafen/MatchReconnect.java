package dev.callafen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * A fighter who quits a running fight is held for matchmaking.reconnect-seconds (default 60): the
 * pairing survives, and rejoining in time puts them back where they left. When the window ends
 * they forfeit and the pairing ends.
 */
final class MatchReconnect implements Listener {
    private final CallaFenPlugin plugin;
    private final Map<UUID, Hold> holds = new HashMap<>();

    MatchReconnect(CallaFenPlugin plugin) { this.plugin = plugin; }

    /** Called by MatchQueue on quit: true when the fight is held for a reconnect. */
    boolean onDisconnect(Player p) {
        UUID id = p.getUniqueId();
        int seconds = plugin.getConfig().getInt("matchmaking.reconnect-seconds", 60);
        if (seconds <= 0 || !plugin.matchQueue().isInActiveFight(id)) return false;
        Hold old = holds.put(id, new Hold(p.getLocation(), Bukkit.getScheduler().runTaskLater(plugin, () -> expire(id), seconds * 20L)));
        if (old != null) old.expiry().cancel();
        Practice.tell(plugin.matchQueue().opponentOf(id), "§e" + p.getName() + " disconnected; they have §f" + seconds + "s §eto reconnect or they forfeit.");
        return true;
    }

    boolean frozen(UUID id) { return holds.containsKey(id); }

    /** Drops the holds of a pairing that ended; b may be null. */
    void clearPair(UUID a, UUID b) { drop(a); if (b != null) drop(b); }

    private void drop(UUID id) { Hold hold = holds.remove(id); if (hold != null) hold.expiry().cancel(); }

    /**
     * The forfeit is recorded first, while the pair still stands; endPair (via expireDisconnected)
     * then finds no fight left and records nothing more.
     */
    private void expire(UUID id) {
        if (holds.remove(id) == null) return;
        plugin.practice().expireMatch(id);
        plugin.matchQueue().expireDisconnected(id);
    }

    /** Still frozen during the teleport back, so MatchQueue ignores the world change. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        Hold hold = holds.get(p.getUniqueId());
        if (hold == null) return;
        hold.expiry().cancel();
        p.teleport(hold.back());
        holds.remove(p.getUniqueId());
        p.sendMessage("§aReconnected: your fight goes on.");
        Practice.tell(plugin.matchQueue().opponentOf(p.getUniqueId()), "§a" + p.getName() + " reconnected; the fight goes on.");
    }


    private record Hold(Location back, BukkitTask expiry) {}
}
