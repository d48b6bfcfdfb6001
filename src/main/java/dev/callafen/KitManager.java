/*
 * Keeps the kits players are given, each a snapshot of 36 storage slots, four armor pieces and an
 * offhand item. Snapshots are held in memory and saved as base64-serialized items, one YAML file
 * per kit in the kits directory. Names, menu slots, icon settings and flags live in the plugin
 * config under kits.<id>, and custom icons are kept in icons.yml. Construction loads icons and
 * then calls reload, which reads saved kit files or imports and saves missing ones. Equipping
 * builds a 41-slot array (storage, helmet, chest, legs, boots, offhand), passes it through the
 * player's layout, the kit room and the caps, and tracks the player's kit until death or quit.
 */
package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

final class KitManager implements Listener {
    private final CallaFenPlugin plugin;
    /**
     * Loaded kits by id; an id that is configured but failed to load is absent here, so hasKit is
     * false for it.
     */
    private final Map<String, KitSnapshot> kits = new HashMap<>();
    private final Map<String, ItemStack> customIcons = new HashMap<>();
    /**
     * Last kit each player equipped, by UUID; entries are dropped on death, on quit, when that kit
     * is archived, or when enforceEquippedXpLimits finds the player offline.
     */
    private final Map<UUID, String> equippedKit = new HashMap<>();
    private final File kitDir;
    private final File iconFile;

    KitManager(CallaFenPlugin plugin) {
        this.plugin = plugin;
        this.kitDir = new File(plugin.getDataFolder(), "kits");
        this.iconFile = new File(plugin.getDataFolder(), "icons.yml");
        // A missing directory is only logged, so later kit saves into it fail with an IOException
        // from atomicSave.
        if (!kitDir.isDirectory() && !kitDir.mkdirs()) plugin.getLogger().warning("Could not create the kits directory.");
        loadIcons();
        reload();
    }

    void reload() {
        // Clears first, so a kit that can no longer be read disappears instead of keeping old
        // contents; each id fails alone without stopping the others.
        kits.clear();
        for (String id : configuredIds()) try {
            File f = new File(kitDir, id + ".yml");
            // A saved file wins; a kit is imported only when it has none, and the import is
            // written out at once so later reloads read the saved copy.
            KitSnapshot snap = f.isFile() ? readSaved(f) : importFromSource(id);
            if (snap == null) { plugin.getLogger().warning("No kit contents were found for " + id); continue; }
            if (!f.isFile()) saveSnapshot(id, snap);
            kits.put(id, snap);
        } catch (Exception e) { plugin.getLogger().warning("Kit '" + id + "' failed to load: " + e.getMessage()); }
    }
    List<String> configuredIds() {
        ConfigurationSection s = plugin.getConfig().getConfigurationSection("kits");
        // Keys are lowercased and kept only if they pass safeId and are not disabled; the result
        // is ordered by menu slot, and a kit without one sorts as slot 10.
        return s == null ? List.of() : s.getKeys(false).stream().map(String::toLowerCase).filter(KitManager::safeId)
                .filter(k -> plugin.getConfig().getBoolean("kits." + k + ".enabled", true))
                .sorted(Comparator.comparingInt(k -> plugin.getConfig().getInt("kits." + k + ".slot", 10))).toList();
    }
    boolean archiveKit(String id) {
        // Archiving only flips enabled to false and drops the kit from memory; its file and config
        // entry stay so restoreArchivedKit can bring it back.
        if (!safeId(id) || !hasKit(id)) return false;
        plugin.getConfig().set("kits." + id + ".enabled", false);
        plugin.saveConfig();
        kits.remove(id);
        equippedKit.entrySet().removeIf(e -> id.equals(e.getValue()));
        return true;
    }
    boolean restoreArchivedKit(String id) {
        // Restores only an id that is not loaded and has a config entry explicitly set to enabled
        // false.
        if (!safeId(id) || hasKit(id) || !plugin.getConfig().contains("kits." + id) || plugin.getConfig().getBoolean("kits." + id + ".enabled", true)) return false;
        plugin.getConfig().set("kits." + id + ".enabled", true);
        plugin.saveConfig();
        reload();
        // If the kit still fails to load, the flag goes back to false and the state is reloaded,
        // so a broken kit is not left enabled.
        if (!hasKit(id)) { plugin.getConfig().set("kits." + id + ".enabled", false); plugin.saveConfig(); reload(); return false; }
        return true;
    }

    boolean hasKit(String id) { return kits.containsKey(id); }
    String name(String id) { return plugin.getConfig().getString("kits." + id + ".name", id); }
    int slot(String id) { return plugin.getConfig().getInt("kits." + id + ".slot", 10); }
    /**
     * A custom icon from icons.yml takes precedence; otherwise the configured material is used,
     * falling back to CHEST when missing, unknown or not an item, then glint and an optional
     * potion type are applied.
     */
    ItemStack icon(String id) {
        ItemStack custom = customIcons.get(id);
        if (custom != null) return custom.clone();
        String iconName = plugin.getConfig().getString("kits." + id + ".icon", "CHEST");
        Material m = Material.matchMaterial(iconName == null ? "CHEST" : iconName);
        if (m == null || !m.isItem()) m = Material.CHEST;
        ItemStack item = new ItemStack(m);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setEnchantmentGlintOverride(plugin.getConfig().getBoolean("kits." + id + ".glow", false));
            if (meta instanceof PotionMeta pm) {
                String pot = plugin.getConfig().getString("kits." + id + ".potion", "");
                if (pot != null && !pot.isBlank()) try {
                    String enumName = pot.toUpperCase(Locale.ROOT);
                    // Both names map to the HEALING type; any other name must match a PotionType
                    // constant after uppercasing, or a warning is logged and the base type stays
                    // unset.
                    if (enumName.equals("INSTANT_HEAL") || enumName.equals("INSTANT_HEALTH")) enumName = "HEALING";
                    pm.setBasePotionType(PotionType.valueOf(enumName));
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("Unknown potion type in kit icon for " + id + ": " + pot);
                }
            }
            item.setItemMeta(meta);
        }
        return item;
    }
    boolean equip(Player player, String id) {
        KitSnapshot kit = kits.get(id);
        if (kit == null) return false;
        // The fresh 41-slot copy goes first through the player's layout for this kit and then
        // through the kit room, both keyed by UUID and kit id; the caps below run on that result.
        ItemStack[] slots = plugin.kitRoom().apply(player.getUniqueId(), id, plugin.layouts().apply(player.getUniqueId(), id, slots(kit)));
        // Example: stacks of 40 and 40 bottles become 40 and 24, and any later bottle stack is
        // removed.
        if (isXpBottleCapEnabled(id)) limitXpBottles(slots, 64);
        // Trims are stripped only from armor of kits that also ship as bundled resources, before
        // trims().apply runs on the player below.
        if (isBuiltInKit(id)) stripArmorTrims(slots);
        PlayerInventory inv = player.getInventory();
        // Clearing first keeps items from the previous inventory out of slots the kit leaves
        // empty; indexes 36 to 40 feed helmet, chestplate, leggings, boots and offhand.
        inv.clear();
        inv.setStorageContents(Arrays.copyOf(slots, 36));
        inv.setHelmet(cloneOrNull(slots[36])); inv.setChestplate(cloneOrNull(slots[37])); inv.setLeggings(cloneOrNull(slots[38])); inv.setBoots(cloneOrNull(slots[39])); inv.setItemInOffHand(cloneOrNull(slots[40]));
        plugin.trims().apply(player, id); equippedKit.put(player.getUniqueId(), id); player.closeInventory(); plugin.heal(player); player.updateInventory(); return true;
    }
    private boolean isBuiltInKit(String kit) {
        try (InputStream input = plugin.getResource("kit-imports/" + kit + ".yml")) {
            return input != null;
        } catch (IOException error) {
            plugin.getLogger().warning("Could not inspect built-in kit '" + kit + "': " + error.getMessage()); return false;
        }
    }
    private static void stripArmorTrims(ItemStack[] slots) {
        for (int i = 36; i < 40; i++) {
            ItemStack item = slots[i];
            if (item != null && item.getItemMeta() instanceof ArmorMeta meta && meta.hasTrim()) { meta.setTrim(null); item.setItemMeta(meta); }
        }
    }
    /**
     * Without a config value the kit room defaults to on only for htk and endgame, compared
     * case-insensitively.
     */
    boolean isKitRoomEnabled(String k){return plugin.getConfig().getBoolean("kits."+k+".kit-room-enabled","htk".equalsIgnoreCase(k)||"endgame".equalsIgnoreCase(k));}
    void setKitRoomEnabled(String k,boolean e){if(!hasKit(k))throw new IllegalArgumentException("Unknown kit");plugin.getConfig().set("kits."+k+".kit-room-enabled",e);plugin.saveConfig();}
    String equippedKitId(Player p){return equippedKit.get(p.getUniqueId());}
    /**
     * The endgame kit never has the bottle cap whatever the config says, and setXpBottleCap always
     * stores false for it.
     */
    boolean isXpBottleCapEnabled(String kit){return !"endgame".equalsIgnoreCase(kit)&&plugin.getConfig().getBoolean("kits."+kit+".xp-bottle-cap-enabled",true);}
    void setXpBottleCap(String kit,boolean en){plugin.getConfig().set("kits."+kit+".xp-bottle-cap-enabled",!"endgame".equalsIgnoreCase(kit)&&en);plugin.saveConfig();}
    static int countXpBottles(ItemStack[] slots){int n=0;for(int i=0;i<slots.length;i++)if(slots[i]!=null&&slots[i].getType()==Material.EXPERIENCE_BOTTLE)n+=slots[i].getAmount();return n;}
    /**
     * Walks slots in index order keeping bottles until max is used up; a partly kept stack is
     * cloned before its amount changes so the caller's item is untouched, and stacks past the
     * limit become null.
     */
    static void limitXpBottles(ItemStack[] slots,int max){int left=max;for(int i=0;i<slots.length;i++){ItemStack item=slots[i];if(item==null||item.getType()!=Material.EXPERIENCE_BOTTLE)continue;if(left<=0){slots[i]=null;continue;}int keep=Math.min(item.getAmount(),left);if(keep!=item.getAmount()){item=item.clone();item.setAmount(keep);slots[i]=item;}left-=keep;}}
    /**
     * Iterates a copy so offline players can be removed during the loop; only storage and offhand
     * are counted, and the inventory is rewritten only above 64, e.g. 70 bottles trimmed to 64.
     */
    void enforceEquippedXpLimits(){for(Map.Entry<UUID,String> entry:new HashMap<>(equippedKit).entrySet()){Player p=Bukkit.getPlayer(entry.getKey());if(p==null||!p.isOnline()){equippedKit.remove(entry.getKey());continue;}if(!isXpBottleCapEnabled(entry.getValue()))continue;ItemStack[] slots=new ItemStack[41];ItemStack[] storage=p.getInventory().getStorageContents();for(int i=0;i<36;i++)slots[i]=storage[i]==null?null:storage[i].clone();slots[40]=cloneOrNull(p.getInventory().getItemInOffHand());if(countXpBottles(slots)>64){limitXpBottles(slots,64);p.getInventory().setStorageContents(Arrays.copyOf(slots,36));p.getInventory().setItemInOffHand(slots[40]);}}}
    void clearEquippedKit(Player p){equippedKit.remove(p.getUniqueId());}
    @EventHandler public void onDeath(PlayerDeathEvent e){clearEquippedKit(e.getEntity());}
    @EventHandler public void onQuit(PlayerQuitEvent e){clearEquippedKit(e.getPlayer());}
    /**
     * Returns the kit as stored, without layout, kit-room or bottle-cap changes but with
     * bundled-kit trims removed as equip does; null for an unknown id.
     */
    ItemStack[] originalSlots(String id){KitSnapshot kit=kits.get(id);if(kit==null)return null;ItemStack[] slots=slots(kit);if(isBuiltInKit(id))stripArmorTrims(slots);return slots;}

    /**
     * Each call returns fresh clones, so callers may change the array without touching the stored
     * snapshot; air becomes null.
     */
    private static ItemStack[] slots(KitSnapshot kit) {
        ItemStack[] slots = new ItemStack[41];
        for (int i = 0; i < 36; i++) slots[i] = cloneOrNull(kit.storage[i]);
        slots[36] = cloneOrNull(kit.helmet); slots[37] = cloneOrNull(kit.chest); slots[38] = cloneOrNull(kit.legs); slots[39] = cloneOrNull(kit.boots); slots[40] = cloneOrNull(kit.offhand);
        return slots;
    }
    /**
     * Overwrites any loaded kit with this id; the config entry is created only if the id has none.
     */
    boolean savePlayerKit(Player player, String id) throws IOException {
        if (!safeId(id)) return false;
        PlayerInventory inv = player.getInventory();
        // copy keeps at most the first 36 storage entries and pads the rest with null.
        KitSnapshot snap = new KitSnapshot(copy(inv.getStorageContents()), cloneOrNull(inv.getHelmet()), cloneOrNull(inv.getChestplate()), cloneOrNull(inv.getLeggings()), cloneOrNull(inv.getBoots()), cloneOrNull(inv.getItemInOffHand()));
        saveSnapshot(id, snap);
        kits.put(id, snap);
        registerNewKit(id);
        return true;
    }

    /**
     * Needs a 41-slot array and refuses a loaded id. Bottles are capped before saving unless the
     * id is endgame, the cap flag is stored, and a non-air icon is saved as a single item.
     */
    boolean saveCreatedKit(String k,ItemStack[] original,ItemStack icon,boolean limitXp)throws IOException{if(!safeId(k)||original==null||original.length!=41||kits.containsKey(k))return false;ItemStack[] slots=Arrays.stream(original).map(KitManager::cloneOrNull).toArray(ItemStack[]::new);if(limitXp&&!"endgame".equalsIgnoreCase(k))limitXpBottles(slots,64);KitSnapshot snap=new KitSnapshot(Arrays.copyOf(slots,36),cloneOrNull(slots[36]),cloneOrNull(slots[37]),cloneOrNull(slots[38]),cloneOrNull(slots[39]),cloneOrNull(slots[40]));saveSnapshot(k,snap);kits.put(k,snap);registerNewKit(k);setXpBottleCap(k,limitXp);if(icon!=null&&!icon.getType().isAir()){ItemStack i=icon.clone();i.setAmount(1);setIcon(k,i);}return true;}
    boolean importKit(String id) throws IOException {
        if (!safeId(id)) return false;
        KitSnapshot snap = importFromSource(id);
        if (snap == null) return false;
        saveSnapshot(id, snap);
        kits.put(id, snap);
        registerNewKit(id);
        return true;
    }

    /**
     * The whole icons file is rewritten from the in-memory map on every change; an unloaded kit or
     * air icon throws IllegalArgumentException.
     */
    void setIcon(String id, ItemStack icon) throws IOException {
        if (!safeId(id) || !kits.containsKey(id) || icon == null || icon.getType().isAir()) throw new IllegalArgumentException("Unknown kit or empty hand");
        customIcons.put(id, icon.clone());
        YamlConfiguration y = new YamlConfiguration();
        for (var e : customIcons.entrySet()) y.set("icons." + e.getKey(), encode(e.getValue()));
        atomicSave(y, iconFile);
    }

    private void registerNewKit(String id) {
        // An existing entry, such as that of an archived kit, is left untouched.
        if (plugin.getConfig().contains("kits." + id)) return;
        plugin.getConfig().set("kits." + id + ".enabled", true);
        plugin.getConfig().set("kits." + id + ".name", id);
        plugin.getConfig().set("kits." + id + ".icon", "CHEST");
        plugin.getConfig().set("kits." + id + ".glow", false);
        Set<String> taken = plugin.getConfig().getConfigurationSection("kits").getKeys(false);
        HashSet<Integer> used = new HashSet<>();
        // Kits without a slot count as -1 and block nothing. Example: with 10 and 11 in use the
        // new kit gets 12; with 10 to 53 all taken it shares 53.
        for (String k : taken) if (!k.equals(id)) used.add(plugin.getConfig().getInt("kits." + k + ".slot", -1));
        // First free menu slot from 10 to 53, otherwise the last slot
        int slot = -1;
        for (int s = 10; s < 54; s++) if (!used.contains(s)) { slot = s; break; }
        if (slot < 0) slot = 53;
        plugin.getConfig().set("kits." + id + ".slot", slot);
        plugin.saveConfig();
    }

    private void loadIcons() {
        if (!iconFile.isFile()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(iconFile);
        ConfigurationSection s = y.getConfigurationSection("icons");
        if (s == null) return;
        // A bad entry only logs a warning and is skipped, so the other icons still load.
        for (String id : s.getKeys(false)) try { ItemStack item = decode(s.getString(id)); if (item != null) customIcons.put(id, item); }
        catch (Exception e) { plugin.getLogger().warning("Could not load custom icon for " + id); }
    }

    /**
     * Sources are tried in order: kit-imports in the data folder, then a kits folder inside
     * another plugin folder beside it, then the bundled resource; null means none exists or there
     * is no inventoryLayout section.
     */
    private KitSnapshot importFromSource(String id) throws IOException {
        File local = new File(plugin.getDataFolder(), "kit-imports/" + id + ".yml");
        File old = new File(plugin.getDataFolder().getParentFile(), "KitsCratesPlus/kits/" + id + ".yml");
        YamlConfiguration y;
        if (local.isFile()) y = YamlConfiguration.loadConfiguration(local);
        else if (old.isFile()) y = YamlConfiguration.loadConfiguration(old);
        else try (InputStream in = plugin.getResource("kit-imports/" + id + ".yml")) {
            if (in == null) return null;
            y = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        ConfigurationSection l = y.getConfigurationSection("inventoryLayout");
        if (l == null) return null;
        ItemStack[] storage = new ItemStack[36];
        ConfigurationSection map = l.getConfigurationSection("slotMap");
        if (map != null) for (String key : map.getKeys(false)) {
            // Keys that are not numbers or fall outside 0 to 35 are skipped, so storage stays 36
            // long.
            int slot; try { slot = Integer.parseInt(key); } catch (NumberFormatException ignored) { continue; }
            if (slot >= 0 && slot < storage.length) storage[slot] = decodeGzip(map.getString(key + ".item.b64"));
        }
        return new KitSnapshot(storage, decodeGzip(l.getString("armor.helmet.item.b64")), decodeGzip(l.getString("armor.chest.item.b64")), decodeGzip(l.getString("armor.legs.item.b64")), decodeGzip(l.getString("armor.boots.item.b64")), decodeGzip(l.getString("offhand.item.b64")));
    }

    private KitSnapshot readSaved(File f) {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        ItemStack[] storage = new ItemStack[36];
        for (int i = 0; i < storage.length; i++) storage[i] = decode(y.getString("storage." + i));
        return new KitSnapshot(storage, decode(y.getString("armor.helmet")), decode(y.getString("armor.chest")), decode(y.getString("armor.legs")), decode(y.getString("armor.boots")), decode(y.getString("offhand")));
    }
    /**
     * Air and null items are left out, because encode returns null and a null value removes the
     * key; readSaved reads missing keys as empty slots.
     */
    private void saveSnapshot(String id, KitSnapshot k) throws IOException {
        YamlConfiguration y = new YamlConfiguration();
        y.set("format", 1);
        for (int i = 0; i < k.storage.length; i++) if (k.storage[i] != null && !k.storage[i].getType().isAir()) y.set("storage." + i, encode(k.storage[i]));
        y.set("armor.helmet", encode(k.helmet)); y.set("armor.chest", encode(k.chest)); y.set("armor.legs", encode(k.legs)); y.set("armor.boots", encode(k.boots)); y.set("offhand", encode(k.offhand));
        atomicSave(y, new File(kitDir, id + ".yml"));
    }
    /**
     * Writes a .new file beside the target and moves it over, so an interrupted write leaves the
     * old file; if the filesystem cannot move atomically, a plain replacing move is used.
     */
    static void atomicSave(YamlConfiguration y, File target) throws IOException {
        File tmp = new File(target.getParentFile(), target.getName() + ".new");
        Files.writeString(tmp.toPath(), y.saveToString(), StandardCharsets.UTF_8);
        try { Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException e) { Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); }
    }
    private static ItemStack decodeGzip(String s){return s==null||s.isBlank()?null:ItemStack.deserializeBytes(Base64.getDecoder().decode(s));}
    private static ItemStack decode(String s){return s==null||s.isBlank()?null:ItemStack.deserializeBytes(Base64.getDecoder().decode(s));}
    private static String encode(ItemStack i){return i==null||i.getType().isAir()?null:Base64.getEncoder().encodeToString(i.serializeAsBytes());}
    private static ItemStack[] copy(ItemStack[] s){ItemStack[] r=new ItemStack[36];for(int i=0;i<Math.min(36,s.length);i++)r[i]=cloneOrNull(s[i]);return r;}
    private static ItemStack cloneOrNull(ItemStack i){return i==null||i.getType().isAir()?null:i.clone();}
    /**
     * Ids are 1 to 40 lowercase letters, digits, underscores or hyphens, so they hold no path
     * separators or dots and map to one file name and one config key.
     */
    static boolean safeId(String id){return id!=null&&id.matches("[a-z0-9_-]{1,40}");}

    /**
     * Records keep the array they are given, so the code clones on the way in and out through
     * slots, copy and cloneOrNull.
     */
    private record KitSnapshot(ItemStack[] storage, ItemStack helmet, ItemStack chest, ItemStack legs, ItemStack boots, ItemStack offhand) {}
}
