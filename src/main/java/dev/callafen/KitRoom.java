/*
 * Lets a player edit a kit's starting inventory in a chest menu and keep up to three presets per
 * kit in per-player YAML files. Opening writes the player's real 41-slot inventory to an escrow
 * file, loads the selected preset into their inventory, and shows a 54-slot top menu: the first 45
 * slots hold one copy of each distinct kit item, and the bottom row holds preset and action
 * buttons. The event handlers cancel everything in the menu except permitted placements in the
 * player's own inventory. Closing the view, quitting, teleporting or closeAll saves the edited
 * inventory as the current preset, puts the original back and deletes the escrow. A join that
 * finds a leftover escrow file restores it, and apply hands other code the saved preset for a kit.
 */
package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** Dedicated kit-inventory editor with persistent numbered presets. */
final class KitRoom implements Listener {
    /**
     * The array layout used by snapshot, restore and every stored list: indices 0 to 35 are
     * storage, then helmet, chestplate, leggings, boots and off hand at 36 to 40.
     */
    private static final int CONTENT_SLOTS = 41;
    private final CallaFenPlugin plugin;
    private final File layoutsDir;
    private final File escrowDir;
    /**
     * An entry means the player's inventory holds a draft while their real items sit in the
     * session and in the escrow file.
     */
    private final Map<UUID, Session> active = new HashMap<>();
    /**
     * Cache of per-player preset files, filled lazily by data and dropped on quit or after a
     * failed write.
     */
    private final Map<UUID, YamlConfiguration> loaded = new HashMap<>();

    /**
     * A folder that cannot be created is only logged; later writes into it then throw IOException,
     * which open and saveCurrent report to the player.
     */
    KitRoom(CallaFenPlugin plugin) {
        this.plugin = plugin;
        this.layoutsDir = new File(plugin.getDataFolder(), "kit-room");
        this.escrowDir = new File(plugin.getDataFolder(), "kit-room-escrow");
        if (!layoutsDir.isDirectory() && !layoutsDir.mkdirs()) {
            plugin.getLogger().warning("Cannot create Kit Room save folder");
        }
        if (!escrowDir.isDirectory() && !escrowDir.mkdirs()) {
            plugin.getLogger().warning("Cannot create Kit Room escrow folder");
        }
    }

    boolean editing(Player player) {
        return active.containsKey(player.getUniqueId());
    }

    /**
     * Returns defaultItems itself when Kit Room is off for the kit, when no preset is stored, or
     * when the stored preset fails valid; otherwise returns a copy. The active index is clamped,
     * so a stored 0 reads preset 1 and a stored 7 reads preset 3.
     */
    ItemStack[] apply(UUID player, String kit, ItemStack[] defaultItems) {
        if (!plugin.kits().isKitRoomEnabled(kit)) return defaultItems;
        YamlConfiguration data = data(player);
        int preset = Math.max(1, Math.min(3, data.getInt("active." + kit, 1)));
        ItemStack[] saved = readItems(data, "kits." + kit + "." + preset);
        return saved != null && valid(kit, saved) ? copy(saved) : defaultItems;
    }

    /**
     * Order matters: every check runs before the inventory is touched, and the escrow is written
     * before the draft replaces the inventory, so a failed write returns with nothing changed.
     */
    void open(Player player, String kit) {
        if (!plugin.kits().hasKit(kit) || active.containsKey(player.getUniqueId())) return;
        if (!plugin.kits().isKitRoomEnabled(kit)) {
            player.sendMessage(CallaFenPlugin.colors("&cKit Room is disabled for this kit by staff."));
            return;
        }
        if (!plugin.inLobby(player.getLocation()) || !plugin.combat().mayUse(player, "kit")) {
            player.sendMessage(CallaFenPlugin.colors("&cOpen the Kit Room in the lobby, outside combat."));
            return;
        }
        ItemStack[] base = defaultKitItems(kit);
        if (base == null) return;
        // Stacks with the same type and the same meta string collapse into the first one seen,
        // keeping its amount; differently enchanted copies of one material get separate entries.
        LinkedHashMap<String, ItemStack> catalog = new LinkedHashMap<>();
        for (ItemStack stack : base) {
            if (stack == null || stack.getType().isAir()) continue;
            catalog.putIfAbsent(stack.getType().name() + "#" + stack.getItemMeta(), stack.clone());
        }
        if ("htk".equalsIgnoreCase(kit)) {
            catalog.put(Material.END_STONE.name() + "#kitroom", new ItemStack(Material.END_STONE, 64));
        }
        // Only 45 slots sit above the button row, so a larger catalogue cannot be shown.
        if (catalog.size() > 45) {
            player.sendMessage(CallaFenPlugin.colors("&cThis kit has too many unique items for the Kit Room."));
            return;
        }
        player.closeInventory();
        ItemStack[] original = snapshot(player);
        try { saveEscrow(player.getUniqueId(), original); }
        catch (IOException exception) {
            player.sendMessage(CallaFenPlugin.colors("&cKit Room cannot safely save your inventory. Please contact staff."));
            plugin.getLogger().warning("Kit Room escrow: " + exception.getMessage());
            return;
        }
        // Read here as well as inside apply because the session has to know which index it is
        // editing.
        int preset = Math.max(1, Math.min(3, data(player.getUniqueId()).getInt("active." + kit, 1)));
        // The draft is built in layers: the kit-editor layout over the base items, then the stored
        // Kit Room preset over that. If the result breaks the Kit Room rules, the plain defaults
        // are used instead.
        ItemStack[] fallback = plugin.layouts().apply(player.getUniqueId(), kit, base);
        ItemStack[] draft = apply(player.getUniqueId(), kit, fallback);
        if (!valid(kit, draft)) draft = copy(base);
        RoomHolder holder = new RoomHolder();
        holder.inventory = Bukkit.createInventory(holder, 54,
                CallaFenPlugin.colors("&5Kit Room &8| &f" + plugin.kits().name(kit)));
        Session session = new Session(player.getUniqueId(), kit, preset, original, holder, new ArrayList<>(catalog.values()));
        // Registered before restore and openInventory, so the drop, swap and click handlers
        // already treat the player as editing.
        active.put(player.getUniqueId(), session);
        player.setItemOnCursor(null);
        restore(player, draft);
        redraw(session);
        player.openInventory(holder.inventory);
        player.sendMessage(CallaFenPlugin.colors("&dKit Room &7» &fPick up items above, then place or drag them into your inventory below. &eShift-click &fto add directly."));
    }

    /**
     * Fills catalogue slots from 0, then glass panes up to 44, preset dyes at 45 to 47 (44 plus
     * the preset number), and buttons at 49, 50, 51 and 53; slots 48 and 52 stay empty after the
     * clear.
     */
    private void redraw(Session session) {
        Inventory top = session.holder.inventory;
        top.clear();
        int i = 0;
        for (ItemStack stack : session.catalogue) top.setItem(i++, stack.clone());
        for (; i < 45; i++) top.setItem(i, new ItemStack(Material.BLACK_STAINED_GLASS_PANE));
        for (int preset = 1; preset <= 3; preset++) {
            top.setItem(44 + preset, labelled(preset == session.preset ? Material.LIME_DYE : Material.GRAY_DYE,
                    "&dPreset " + preset + (preset == session.preset ? " &a(Selected)" : "")));
        }
        top.setItem(49, labelled(Material.EMERALD_BLOCK, "&aSave & Exit"));
        top.setItem(50, labelled(Material.REDSTONE_BLOCK, "&cReset to Default"));
        top.setItem(51, labelled(Material.BARRIER, "&cClear Editable Inventory"));
        top.setItem(53, labelled(Material.ARROW, "&fBack to Kit Editor"));
    }

    private static ItemStack labelled(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) { meta.setDisplayName(CallaFenPlugin.colors(name)); item.setItemMeta(meta); }
        return item;
    }

    /**
     * In this view raw slots 0 to 53 are the menu and 54 upward are the player's own inventory.
     * Every click is cancelled first and re-allowed only in the final branch.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof RoomHolder holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Session session = active.get(player.getUniqueId());
        if (session == null || session.holder != holder || event.getRawSlot() < 0) return;
        // A catalogue click only works with an empty cursor: left or shift takes the whole stack
        // up to its maximum size, right takes one, and shift puts it straight into the inventory.
        if (event.getRawSlot() < 45) {
            ClickType click = event.getClick();
            boolean shiftAdd = click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
            if (click != ClickType.LEFT && click != ClickType.RIGHT && !shiftAdd) return;
            int slot = event.getRawSlot();
            if (slot >= session.catalogue.size() || !empty(event.getCursor())) return;
            ItemStack cursor = session.catalogue.get(slot).clone();
            if (click == ClickType.RIGHT) cursor.setAmount(1);
            else cursor.setAmount(Math.min(cursor.getMaxStackSize(), cursor.getAmount()));
            if (plugin.kits().isXpBottleCapEnabled(session.kit)
                    && cursor.getType() == Material.EXPERIENCE_BOTTLE) {
                // Example: with 50 bottles held and a catalogue stack of 64, allowed is 14, so the
                // cursor gets 14.
                int allowed = 64 - KitManager.countXpBottles(snapshot(player));
                if (allowed <= 0) {
                    player.sendMessage(CallaFenPlugin.colors("&cThis kit is limited to 64 XP bottles."));
                    return;
                }
                cursor.setAmount(Math.min(cursor.getAmount(), allowed));
            }
            // The cursor or inventory change is made one tick later, after the cancelled click has
            // run. At that point the session, the open view, the empty cursor and the XP room are
            // all checked again, since any of them may have changed.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline() || active.get(player.getUniqueId()) != session
                        || player.getOpenInventory().getTopInventory().getHolder() != holder
                        || !empty(player.getItemOnCursor())) return;
                ItemStack added = cursor.clone();
                if (plugin.kits().isXpBottleCapEnabled(session.kit)
                        && added.getType() == Material.EXPERIENCE_BOTTLE) {
                    int allowedAtRun = 64 - KitManager.countXpBottles(snapshot(player));
                    if (allowedAtRun <= 0) return;
                    added.setAmount(Math.min(added.getAmount(), allowedAtRun));
                }
                if (shiftAdd) {
                    var leftover = player.getInventory().addItem(added);
                    if (!leftover.isEmpty()) {
                        player.sendMessage(CallaFenPlugin.colors("&eYour inventory is full; some items were not added."));
                    }
                } else {
                    player.setItemOnCursor(added);
                }
                player.updateInventory();
            });
            return;
        }
        // Clicks on the bottom row.
        if (event.getRawSlot() < 54) {
            switch (event.getRawSlot()) {
                // Slot 45 selects preset 1, 46 selects 2 and 47 selects 3.
                case 45, 46, 47 -> changePreset(player, session, event.getRawSlot() - 44);
                case 49 -> player.closeInventory();
                // Reset and Clear only change the live inventory. Nothing is stored until a preset
                // switch or close. An unknown kit gives null, which restore ignores.
                case 50 -> restore(player, defaultKitItems(session.kit));
                case 51 -> restore(player, new ItemStack[CONTENT_SLOTS]);
                // The back flag makes close reopen the kit editor after restoring.
                case 53 -> { session.back = true; player.closeInventory(); }
                default -> {}
            }
            player.updateInventory();
            return;
        }
        // Drop clicks in the player's own inventory delete the clicked item instead of dropping
        // it.
        if (event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP) {
            event.setCurrentItem(null);
            player.updateInventory();
            return;
        }
        // Only plain left or right clicks with an allowed cursor go through, and an empty cursor
        // counts as allowed. Shift, number-key and double clicks stay cancelled. Example: 60
        // bottles held plus 10 on the cursor makes 70, which is over 64, so the click stays
        // cancelled.
        if ((event.getClick() == ClickType.LEFT || event.getClick() == ClickType.RIGHT)
                && allowed(session.kit, event.getCursor())) {
            ItemStack cursor = event.getCursor();
            if (plugin.kits().isXpBottleCapEnabled(session.kit) && !empty(cursor)
                    && cursor.getType() == Material.EXPERIENCE_BOTTLE
                    && KitManager.countXpBottles(snapshot(player)) + cursor.getAmount() > 64) return;
            // Permitted item in the player's own inventory: let the normal click go through.
            event.setCancelled(false);
        }
    }

    /**
     * Cancels any drag that touches the menu, carries a disallowed stack, or would take held XP
     * bottles past 64. Because && binds tighter than ||, the three XP terms form one condition.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof RoomHolder)) return;
        Player player = (Player) event.getWhoClicked();
        Session session = active.get(player.getUniqueId());
        ItemStack stack = event.getOldCursor();
        boolean topDrag = event.getRawSlots().stream().anyMatch(slot -> slot < 54);
        if (session == null || topDrag || !allowed(session.kit, stack)
                || plugin.kits().isXpBottleCapEnabled(session.kit)
                && !empty(stack) && stack.getType() == Material.EXPERIENCE_BOTTLE
                && KitManager.countXpBottles(snapshot(player)) + stack.getAmount() > 64) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrop(PlayerDropItemEvent event) {
        // Dropping items and swapping hands are blocked for the whole session, so draft items
        // cannot leave the inventory.
        if (active.containsKey(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        if (active.containsKey(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        // Closing the view fires onClose, which ends the session and restores the real inventory.
        if (active.containsKey(event.getPlayer().getUniqueId())) event.getPlayer().closeInventory();
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Comparing the holder with the session's own holder means a view left over from an
        // earlier session does nothing.
        if (!(top.getHolder() instanceof RoomHolder holder)) return;
        Player player = (Player) event.getPlayer();
        Session session = active.get(player.getUniqueId());
        if (session != null && session.holder == holder) close(player, session);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The session is closed before the cached file is dropped, so the final save goes through
        // the cache and the next data call reads the file afresh.
        Session session = active.get(event.getPlayer().getUniqueId());
        if (session != null) close(event.getPlayer(), session);
        loaded.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // An escrow file is only left when close did not run for a session or its delete failed.
        File file = escrowFile(event.getPlayer().getUniqueId());
        if (!file.isFile()) return;
        YamlConfiguration escrow = YamlConfiguration.loadConfiguration(file);
        ItemStack[] old = readItems(escrow, "items");
        // An unreadable escrow leaves the inventory alone and keeps the file.
        if (old == null) {
            plugin.getLogger().severe("Invalid Kit Room escrow for " + event.getPlayer().getUniqueId()
                    + "; retaining file for manual recovery");
            return;
        }
        restore(event.getPlayer(), old);
        if (!file.delete()) {
            plugin.getLogger().warning("Could not delete restored Kit Room escrow: " + file.getName());
        }
        event.getPlayer().sendMessage(CallaFenPlugin.colors("&aRecovered your inventory after an interrupted Kit Room session."));
    }

    void closeAll() {
        // Iterates over a copy because close removes entries from active during the loop.
        for (Session session : List.copyOf(active.values())) {
            Player player = Bukkit.getPlayer(session.id);
            if (player != null) close(player, session);
        }
    }

    /**
     * The current draft is saved to the old preset first. If that fails, because the draft is
     * invalid or the write fails, the player stays on the current preset and the inventory is not
     * changed.
     */
    private void changePreset(Player player, Session session, int preset) {
        if (!saveCurrent(player, session)) return;
        YamlConfiguration data = data(session.id);
        data.set("active." + session.kit, preset);
        try { saveData(session.id, data); }
        catch (IOException exception) {
            player.sendMessage(CallaFenPlugin.colors("&cCould not select new preset."));
            return;
        }
        session.preset = preset;
        ItemStack[] stored = readItems(data, "kits." + session.kit + "." + preset);
        // An empty or invalid new preset starts from the kit's default items.
        if (stored == null || !valid(session.kit, stored)) stored = defaultKitItems(session.kit);
        restore(player, stored);
        redraw(session);
    }

    /**
     * An invalid draft is not written, so the stored preset keeps its previous content. The active
     * index is saved along with the items.
     */
    private boolean saveCurrent(Player player, Session session) {
        ItemStack[] draft = snapshot(player);
        if (!valid(session.kit, draft)) {
            player.sendMessage(CallaFenPlugin.colors("&cKit Room: disallowed item or XP limit exceeded. Reverting this preset."));
            return false;
        }
        YamlConfiguration data = data(session.id);
        data.set("kits." + session.kit + "." + session.preset, Arrays.asList(copy(draft)));
        data.set("active." + session.kit, session.preset);
        try { saveData(session.id, data); return true; }
        catch (IOException exception) {
            plugin.getLogger().warning("Kit Room saving failed: " + exception.getMessage());
            player.sendMessage(CallaFenPlugin.colors("&cCould not save Kit Room preset; previous preset retained."));
            return false;
        }
    }

    /**
     * Removing the session and comparing it lets close run once per session even if onClose and
     * onQuit both fire. The save must come before restore, because saveCurrent reads the live
     * inventory that still holds the draft.
     */
    private void close(Player player, Session session) {
        if (active.remove(session.id) != session) return;
        boolean saved = saveCurrent(player, session);
        restore(player, session.original);
        // The original inventory is back, so its escrow copy goes whether or not the save worked.
        File escrow = escrowFile(session.id);
        // An escrow that is already missing counts as deleted; only a file that is still present
        // gets logged.
        if (!escrow.delete() && escrow.exists()) {
            plugin.getLogger().warning("Unable to delete Kit Room escrow " + escrow);
        }
        if (!saved) {
            player.sendMessage(CallaFenPlugin.colors("&eKit Room inventory was restored; failed save was not applied."));
        }
        // The kit editor opens on the next tick, and only while the plugin is enabled, since the
        // scheduler refuses tasks from a disabled plugin.
        if (session.back && player.isOnline() && plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, () -> plugin.layouts().open(player, session.kit));
        }
    }

    /**
     * Returns null for an unknown kit. When the XP cap is on, bottles in the returned array are
     * trimmed to 64.
     */
    private ItemStack[] defaultKitItems(String kit) {
        ItemStack[] base = plugin.kits().originalSlots(kit);
        if (base != null && plugin.kits().isXpBottleCapEnabled(kit)) {
            KitManager.limitXpBottles(base, 64);
        }
        return base;
    }

    /**
     * Valid means exactly 41 slots, no more than 64 XP bottles when the cap is on, and every item
     * allowed.
     */
    private boolean valid(String kit, ItemStack[] items) {
        if (items == null || items.length != CONTENT_SLOTS) return false;
        if (plugin.kits().isXpBottleCapEnabled(kit) && KitManager.countXpBottles(items) > 64) return false;
        for (ItemStack item : items) if (!allowed(kit, item)) return false;
        return true;
    }

    /**
     * A stack is allowed when its amount is between 1 and its maximum stack size and isSimilar
     * matches it to some kit item, comparing type and meta but not amount. For htk, plain end
     * stone without meta also passes, which matches its extra catalogue entry. Example: a sword
     * enchanted differently from the kit's sword is rejected.
     */
    private boolean allowed(String kit, ItemStack item) {
        if (empty(item)) return true;
        if (item.getAmount() <= 0 || item.getAmount() > item.getMaxStackSize()) return false;
        ItemStack[] original = plugin.kits().originalSlots(kit);
        if (original == null) return false;
        if ("htk".equalsIgnoreCase(kit) && item.getType() == Material.END_STONE && !item.hasItemMeta()) return true;
        for (ItemStack candidate : original) if (candidate != null && item.isSimilar(candidate)) return true;
        return false;
    }

    private YamlConfiguration data(UUID player) {
        // A missing file loads as an empty configuration, so callers fall back to their defaults.
        return loaded.computeIfAbsent(player, id -> YamlConfiguration.loadConfiguration(new File(layoutsDir, id + ".yml")));
    }

    private void saveData(UUID player, YamlConfiguration yaml) throws IOException {
        // The callers change the cached copy before writing it, so a failed write drops that copy
        // and the next read loads the file as it stands.
        try { atomicWrite(new File(layoutsDir, player + ".yml"), yaml.saveToString()); }
        catch (IOException exception) { loaded.remove(player); throw exception; }
    }

    private File escrowFile(UUID player) { return new File(escrowDir, player + ".yml"); }

    /**
     * The escrow holds the real inventory that restore puts back on close or on the next join.
     */
    private void saveEscrow(UUID player, ItemStack[] items) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("items", Arrays.asList(copy(items)));
        atomicWrite(escrowFile(player), yaml.saveToString());
    }

    /**
     * Writes a sibling ".new" file and then renames it over the destination, so the file is
     * replaced whole; filesystems without atomic rename fall back to a plain replace.
     */
    private static void atomicWrite(File destination, String text) throws IOException {
        File temporary = new File(destination.getParentFile(), destination.getName() + ".new");
        Files.writeString(temporary.toPath(), text, StandardCharsets.UTF_8);
        try {
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Returns null when the path is absent, the list length is not 41, or any entry is not an
     * ItemStack; null entries stay empty slots. Entries are cloned, so callers cannot change the
     * cached configuration through them.
     */
    private static ItemStack[] readItems(YamlConfiguration yaml, String path) {
        List<?> list = yaml.getList(path);
        if (list == null || list.size() != CONTENT_SLOTS) return null;
        ItemStack[] result = new ItemStack[CONTENT_SLOTS];
        for (int i = 0; i < CONTENT_SLOTS; i++) {
            Object object = list.get(i);
            if (object != null && !(object instanceof ItemStack)) return null;
            result[i] = object == null ? null : ((ItemStack) object).clone();
        }
        return result;
    }

    /**
     * The result is always 41 long, so a longer source is cut short and a shorter one throws.
     */
    private static ItemStack[] copy(ItemStack[] source) {
        ItemStack[] copy = new ItemStack[CONTENT_SLOTS];
        for (int i = 0; i < CONTENT_SLOTS; i++) copy[i] = source[i] == null ? null : source[i].clone();
        return copy;
    }

    private static ItemStack[] snapshot(Player player) {
        PlayerInventory inventory = player.getInventory();
        ItemStack[] items = new ItemStack[CONTENT_SLOTS];
        ItemStack[] storage = inventory.getStorageContents();
        // The length guard leaves slots as null if the storage array is shorter than 36.
        for (int i = 0; i < 36; i++) items[i] = i < storage.length && storage[i] != null ? storage[i].clone() : null;
        items[36] = clone(inventory.getHelmet());
        items[37] = clone(inventory.getChestplate());
        items[38] = clone(inventory.getLeggings());
        items[39] = clone(inventory.getBoots());
        items[40] = clone(inventory.getItemInOffHand());
        return items;
    }

    private static ItemStack clone(ItemStack stack) { return stack == null ? null : stack.clone(); }

    private static boolean empty(ItemStack stack) { return stack == null || stack.getType().isAir(); }

    /**
     * A null or wrongly sized source is ignored and the inventory stays as it is. The cursor is
     * cleared, so any item held at that moment is discarded rather than kept.
     */
    private static void restore(Player player, ItemStack[] source) {
        if (source == null || source.length != CONTENT_SLOTS) return;
        PlayerInventory inventory = player.getInventory();
        inventory.setStorageContents(Arrays.copyOf(copy(source), 36));
        inventory.setHelmet(clone(source[36]));
        inventory.setChestplate(clone(source[37]));
        inventory.setLeggings(clone(source[38]));
        inventory.setBoots(clone(source[39]));
        inventory.setItemInOffHand(clone(source[40]));
        player.setItemOnCursor(null);
        player.updateInventory();
    }

    /**
     * preset changes on switches, back is set by the Back button, and original holds the real
     * inventory that close gives back.
     */
    private static final class Session {
        final UUID id; final String kit; int preset; final ItemStack[] original;
        final RoomHolder holder; final List<ItemStack> catalogue; boolean back;
        Session(UUID id, String kit, int preset, ItemStack[] original, RoomHolder holder, List<ItemStack> catalogue) {
            this.id = id; this.kit = kit; this.preset = preset; this.original = original;
            this.holder = holder; this.catalogue = catalogue;
        }
    }

    /**
     * Kit Room views are recognised by this holder type. The inventory field is set right after
     * construction, because createInventory needs the holder first.
     */
    private static final class RoomHolder implements InventoryHolder {
        Inventory inventory;
        @Override public Inventory getInventory() { return inventory; }
    }
}
