package dev.callafen;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * In the lobby, outside a match: the lobby items in hotbar slots 0, 4 and 8 (queue menu, kit
 * editor menu, custom kits menu) where those slots are empty, recognised by type and display
 * name, and VIP lobby flight.
 * Elsewhere: those items taken away and lobby flight off; nothing else of the inventory is touched.
 */
final class LobbyHotbar implements Listener {
    private static final int[] SLOTS = {0, 4, 8};
    private static final Material[] TYPES = {Material.COMPASS, Material.BOOK, Material.NETHER_STAR};
    private static final String[] NAMES = {"§d§lQueue", "§e§lKit Editor", "§b§lCustom Kits"};
    private static final String[] LORE = {"§7Right-click to join a kit queue.", "§7Right-click to edit a kit layout.", "§7Right-click for custom kit matches."};
    private final CallaFenPlugin plugin;

    LobbyHotbar(CallaFenPlugin plugin) { this.plugin = plugin; }

    void refresh(Player p) {
        if (!p.isOnline()) return;
        boolean lobby = plugin.inLobby(p.getLocation()) && !plugin.matchQueue().busy(p);
        PlayerInventory inv = p.getInventory();
        // A Kit Room session holds the preset being edited in the inventory; it is left alone.
        if (!plugin.kitRoom().editing(p)) for (int i = 0; i < SLOTS.length; i++) {
            ItemStack held = inv.getItem(SLOTS[i]);
            if (lobby) { if (held == null || held.getType().isAir()) inv.setItem(SLOTS[i], KitCreator.decorated(TYPES[i], NAMES[i], LORE[i])); }
            else if (button(held) >= 0) inv.setItem(SLOTS[i], null);
        }
        if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) return;
        boolean fly = lobby && plugin.ranks().hasVipLobbyFlight(p);
        if (p.getAllowFlight() != fly) { p.setAllowFlight(fly); if (!fly) p.setFlying(false); }
    }

    private void later(Player p) { Bukkit.getScheduler().runTaskLater(plugin, () -> refresh(p), 1L); }

    /** Index of the lobby item this is, or -1. */
    private static int button(ItemStack item) {
        if (item == null || item.getType().isAir()) return -1;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasDisplayName()) return -1;
        for (int i = 0; i < NAMES.length; i++) if (item.getType() == TYPES[i] && NAMES[i].equals(meta.getDisplayName())) return i;
        return -1;
    }

    // Not ignoreCancelled: a right click on air arrives already cancelled.
    @EventHandler(priority = EventPriority.LOW)
    public void onUse(PlayerInteractEvent event) {
        int button = event.getAction().isRightClick() ? button(event.getItem()) : -1;
        if (button < 0) return;
        event.setCancelled(true);
        Player p = event.getPlayer();
        switch (button) { case 0 -> plugin.kitMenu().open(p, "rtpq"); case 1 -> plugin.kitMenu().open(p, "kiteditor"); default -> plugin.customKits().open(p); }
    }

    /** A tick later: after RankManager's join handler, and once the respawn or teleport has placed the player. */
    @EventHandler public void onJoin(PlayerJoinEvent event) { later(event.getPlayer()); }
    @EventHandler public void onRespawn(PlayerRespawnEvent event) { later(event.getPlayer()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onTeleport(PlayerTeleportEvent event) { later(event.getPlayer()); }

    /** Walking or flying across the lobby edge; checked only when the block column changes. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null || (event.getFrom().getBlockX() == event.getTo().getBlockX() && event.getFrom().getBlockZ() == event.getTo().getBlockZ())) return;
        if (plugin.inLobby(event.getFrom()) != plugin.inLobby(event.getTo())) later(event.getPlayer());
    }
}
