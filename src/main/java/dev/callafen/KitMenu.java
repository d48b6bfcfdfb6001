package dev.callafen;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The one kit menu behind /kit, /rtpq and /kiteditor: each loaded kit's icon at its slot. */
final class KitMenu implements Listener {
    private final CallaFenPlugin plugin;

    KitMenu(CallaFenPlugin plugin) { this.plugin = plugin; }

    /** action is "kit", "rtpq" or "kiteditor"; kits whose slot lies outside the menu are left out. */
    void open(Player p, String action) {
        Holder h = new Holder(action);
        h.inventory = Bukkit.createInventory(h, 54, CallaFenPlugin.colors(switch (action) { case "rtpq" -> "&5&lQueues"; case "kiteditor" -> "&5&lKit Editor"; default -> "&5&lKits"; }));
        for (String id : plugin.kits().configuredIds()) {
            int slot = plugin.kits().slot(id);
            if (!plugin.kits().hasKit(id) || slot < 0 || slot > 53) continue;
            ItemStack icon = plugin.kits().icon(id); ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(CallaFenPlugin.colors(plugin.kits().name(id)));
                meta.setLore((switch (action) { case "rtpq" -> List.of("&7Waiting: &f" + plugin.matchQueue().waiting(id), "&eClick to join the queue."); case "kiteditor" -> List.of("&eClick to edit your layout."); default -> List.of("&eClick to equip."); }).stream().map(CallaFenPlugin::colors).toList());
                icon.setItemMeta(meta);
            }
            h.inventory.setItem(slot, icon); h.kits[slot] = id;
        }
        p.openInventory(h.inventory);
    }

    /** A kit click closes the menu; its action runs on the next tick, outside the click event. */
    @EventHandler public void click(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Holder h)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p) || e.getClickedInventory() != h.inventory || e.getRawSlot() < 0 || e.getRawSlot() > 53) return;
        String kit = h.kits[e.getRawSlot()];
        if (kit == null) return;
        p.closeInventory();
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!p.isOnline()) return;
            switch (h.action) { case "rtpq" -> plugin.matchQueue().join(p, kit); case "kiteditor" -> plugin.layouts().open(p, kit); default -> plugin.equipKit(p, kit); }
        });
    }

    @EventHandler public void drag(InventoryDragEvent e) { if (e.getView().getTopInventory().getHolder() instanceof Holder) e.setCancelled(true); }

    /** Holds the menu's action and which kit sits in each slot. */
    private static final class Holder implements InventoryHolder {
        private Inventory inventory; private final String action; private final String[] kits = new String[54];
        private Holder(String action) { this.action = action; }
        public Inventory getInventory() { return inventory; }
    }
}
