package dev.callafen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Combat tag: a player who dealt or took PvP damage in the last combat.tag-seconds (default 15) is
 * tagged. Arrival protection: for combat.arrival-protection-seconds (default 3) after
 * protectArrival, all damage to that player is cancelled. Both end on quit and death.
 */
final class Combat implements Listener {
    private final CallaFenPlugin plugin;
    private final Map<UUID, Long> lastPvp = new HashMap<>(), protectedUntil = new HashMap<>();
    Combat(CallaFenPlugin plugin) { this.plugin = plugin; }

    boolean tagged(Player p) { Long at = lastPvp.get(p.getUniqueId()); return at != null && System.currentTimeMillis() - at < plugin.getConfig().getInt("combat.tag-seconds", 15) * 1000L; }
    boolean mayUse(Player p, String action) { if (!tagged(p)) return true; p.sendMessage("§cYou cannot use /" + action + " while in combat."); return false; }
    void protectArrival(Player p) { protectedUntil.put(p.getUniqueId(), System.currentTimeMillis() + plugin.getConfig().getInt("combat.arrival-protection-seconds", 3) * 1000L); }
    void clearArrival(Player p) { protectedUntil.remove(p.getUniqueId()); }
    private void clear(Player p) { lastPvp.remove(p.getUniqueId()); protectedUntil.remove(p.getUniqueId()); }

    // LOWEST, so later handlers already see the hit cancelled.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        Long until = protectedUntil.get(p.getUniqueId());
        if (until == null) return;
        if (System.currentTimeMillis() < until) e.setCancelled(true); else protectedUntil.remove(p.getUniqueId());
    }

    // MONITOR with ignoreCancelled: only hits that really landed tag; a projectile counts for its shooter.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPvp(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player target)) return;
        Entity damager = e.getDamager(); Player attacker = null;
        if (damager instanceof Player direct) attacker = direct;
        else if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) attacker = shooter;
        if (attacker == null || attacker.getUniqueId().equals(target.getUniqueId())) return;
        long now = System.currentTimeMillis(); lastPvp.put(target.getUniqueId(), now); lastPvp.put(attacker.getUniqueId(), now);
    }

    @EventHandler public void onQuit(PlayerQuitEvent e) { clear(e.getPlayer()); }
    @EventHandler public void onDeath(PlayerDeathEvent e) { clear(e.getEntity()); }
}
