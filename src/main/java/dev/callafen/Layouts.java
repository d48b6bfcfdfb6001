package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The kit editor: each player's own arrangement of a kit's 41 slots (0-35 storage, 36-39 helmet to
 * boots, 40 off hand), kept as layouts/<uuid>.yml under kits.<kit>, loaded lazily and cached.
 */
final class Layouts implements Listener {
    private static final String[] GEAR = {"&7Helmet", "&7Chestplate", "&7Leggings", "&7Boots", "&7Off Hand"};
    private final CallaFenPlugin plugin;
    private final File dir;
    private final Map<UUID, YamlConfiguration> loaded = new HashMap<>();

    Layouts(CallaFenPlugin plugin) { this.plugin = plugin; this.dir = new File(plugin.getDataFolder(), "layouts"); }

    /**
     * The saved arrangement, as copies, only when it holds exactly the kit's items (the same total
     * of each similar item); otherwise items unchanged, so a kit edited since falls back to its own.
     */
    ItemStack[] apply(UUID player, String kit, ItemStack[] items) {
        ItemStack[] saved = read(data(player).getList("kits." + kit));
        return saved != null && items != null && covers(saved, items) && covers(items, saved) ? copy(saved) : items;
    }

    void open(Player p, String kit) {
        if (!plugin.kits().hasKit(kit)) { plugin.message(p, "kit-not-loaded"); return; }
        Holder h = new Holder(kit, apply(p.getUniqueId(), kit, plugin.kits().originalSlots(kit)), plugin.kits().isKitRoomEnabled(kit));
        h.inventory = Bukkit.createInventory(h, 54, CallaFenPlugin.colors("&5&lKit Editor &8| &d" + plugin.kits().name(kit)));
        draw(h); p.closeInventory(); p.openInventory(h.inventory);
    }

    /**
     * View 0-26 show storage 9-35, 27-35 the hotbar 0-8, 36-40 armour and off hand, as in the Void
     * Forge. Empty slots show a pane, but clicks work on the holder's slots, never on the panes.
     */
    private static void draw(Holder h) {
        for (int i = 0; i < 54; i++) { int s = KitCreator.viewToSlot(i); h.inventory.setItem(i, s < 0 ? KitCreator.decorated(Material.BLACK_STAINED_GLASS_PANE, "&8 ") : empty(h.slots[s]) ? KitCreator.decorated(Material.GRAY_STAINED_GLASS_PANE, s < 36 ? "&8Empty Slot" : GEAR[s - 36]) : h.slots[s].clone()); }
        h.inventory.setItem(45, KitCreator.decorated(Material.EMERALD_BLOCK, "&a&lSave", "&7Use this layout when you equip the kit."));
        h.inventory.setItem(47, KitCreator.decorated(Material.REDSTONE_BLOCK, "&c&lReset", "&7Back to the kit's original layout."));
        if (h.room) h.inventory.setItem(49, KitCreator.decorated(Material.CHEST, "&d&lKit Room", "&7Build presets from this kit's items."));
        h.inventory.setItem(53, KitCreator.decorated(Material.BARRIER, "&c&lCancel", "&7Close without saving."));
    }

    /**
     * Every click is cancelled; a left or right click on one of the 41 slots swaps it with the
     * cursor, so items only move inside the window and none are split, merged, dropped or made.
     */
    @EventHandler public void click(InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof Holder h)) return;
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p) || e.getClickedInventory() != h.inventory) return;
        int raw = e.getRawSlot(), s = KitCreator.viewToSlot(raw);
        if (s >= 0) {
            if (e.getClick() != ClickType.LEFT && e.getClick() != ClickType.RIGHT) return;
            ItemStack cursor = empty(e.getCursor()) ? null : e.getCursor().clone();
            p.setItemOnCursor(h.slots[s]); h.slots[s] = cursor; draw(h);
        } else if (raw == 45) save(p, h);
        else if (raw == 47) { ItemStack[] base = plugin.kits().originalSlots(h.kit); if (base == null) { p.closeInventory(); return; } p.setItemOnCursor(null); h.slots = base; draw(h); }
        else if (raw == 49 && h.room) { p.closeInventory(); Bukkit.getScheduler().runTask(plugin, () -> { if (p.isOnline()) plugin.kitRoom().open(p, h.kit); }); }
        else if (raw == 53) { p.closeInventory(); p.sendMessage("§7Kit editor closed. Nothing was saved."); }
    }

    private void save(Player p, Holder h) {
        if (!empty(p.getItemOnCursor())) { p.sendMessage("§cPut the item on your cursor into a slot first."); return; }
        YamlConfiguration y = data(p.getUniqueId());
        y.set("kits." + h.kit, Arrays.asList(copy(h.slots)));
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            KitManager.atomicSave(y, new File(dir, p.getUniqueId() + ".yml"));
        } catch (IOException ex) { plugin.getLogger().warning("Could not save kit layout: " + ex.getMessage()); p.sendMessage("§cCould not save your layout. Check server logs."); return; }
        p.closeInventory(); p.sendMessage("§aSaved your layout for §d" + plugin.kits().name(h.kit) + "§a.");
    }

    @EventHandler public void drag(InventoryDragEvent e) { if (e.getView().getTopInventory().getHolder() instanceof Holder) e.setCancelled(true); }
    /**
     * Whatever the cursor holds came out of the draft, so it is removed rather than handed over.
     */
    @EventHandler public void close(InventoryCloseEvent e) { if (e.getView().getTopInventory().getHolder() instanceof Holder && e.getPlayer() instanceof Player p) p.setItemOnCursor(null); }
    @EventHandler public void quit(PlayerQuitEvent e) { loaded.remove(e.getPlayer().getUniqueId()); }

    private YamlConfiguration data(UUID id) { return loaded.computeIfAbsent(id, u -> YamlConfiguration.loadConfiguration(new File(dir, u + ".yml"))); }
    /** Null unless exactly 41 entries, each null or an ItemStack. */
    private static ItemStack[] read(List<?> list) {
        if (list == null || list.size() != 41) return null;
        ItemStack[] r = new ItemStack[41];
        for (int i = 0; i < 41; i++) { Object o = list.get(i); if (o != null && !(o instanceof ItemStack)) return null; r[i] = (ItemStack) o; }
        return r;
    }
    /** True when every item in a has the same total amount of similar items in b. */
    private static boolean covers(ItemStack[] a, ItemStack[] b) { for (ItemStack x : a) if (!empty(x) && total(a, x) != total(b, x)) return false; return true; }
    private static int total(ItemStack[] s, ItemStack x) { int n = 0; for (ItemStack y : s) if (!empty(y) && y.isSimilar(x)) n += y.getAmount(); return n; }
    private static ItemStack[] copy(ItemStack[] s) { ItemStack[] r = new ItemStack[41]; for (int i = 0; i < Math.min(41, s.length); i++) r[i] = empty(s[i]) ? null : s[i].clone(); return r; }
    private static boolean empty(ItemStack i) { return i == null || i.getType().isAir(); }

    /** The editor's window and its draft; a new one per open, so a stale view never matches. */
    private static final class Holder implements InventoryHolder {
        private Inventory inventory; private final String kit; private ItemStack[] slots; private final boolean room;
        private Holder(String kit, ItemStack[] slots, boolean room) { this.kit = kit; this.slots = slots; this.room = room; }
        public Inventory getInventory() { return inventory; }
    }
}
