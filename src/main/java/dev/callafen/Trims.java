/*
 * Keeps each permitted player's chosen armour trim in trims.yml and stamps it on the armour they
 * wear. command checks both names against the game registries, stores them lowercase under the
 * player's UUID and saves the file. apply later reads them back, resolves them again and sets the
 * trim on each armour piece. Both start with canEditTrims, so a player who loses the right keeps
 * the stored choice but gets no trim and cannot change it.
 */
package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

/**
 * VIP armour trims: each player's chosen pattern and material, kept in trims.yml as
 * <uuid>.pattern / <uuid>.material (minecraft keys), put on the armour of every kit they equip.
 */
final class Trims {
    private final CallaFenPlugin plugin;
    private final File file;
    /**
     * Loaded once in the constructor. command edits this in-memory copy and apply reads it, so the
     * file is read only when the object is built.
     */
    private final YamlConfiguration data;

    Trims(CallaFenPlugin plugin) { this.plugin = plugin; file = new File(plugin.getDataFolder(), "trims.yml"); data = YamlConfiguration.loadConfiguration(file); }

    /** Called right after a kit is equipped; kit is not needed, the trim is the player's own. */
    void apply(Player p, String kit) {
        if (!plugin.ranks().canEditTrims(p)) return;
        String id = p.getUniqueId().toString();
        TrimPattern pattern = pattern(data.getString(id + ".pattern"));
        TrimMaterial material = material(data.getString(id + ".material"));
        // A stored name that no longer resolves, or a player with only one half set, leaves the
        // armour untouched.
        if (pattern == null || material == null) return;
        ItemStack[] armor = p.getInventory().getArmorContents();
        // Empty slots and pieces whose meta is not an ArmorMeta are skipped. Each remaining piece
        // gets its own ArmorTrim, and the array is then written back to the armour slots.
        for (ItemStack piece : armor) if (piece != null && piece.getItemMeta() instanceof ArmorMeta meta) { meta.setTrim(new ArmorTrim(material, pattern)); piece.setItemMeta(meta); }
        p.getInventory().setArmorContents(armor);
    }

    /** /trims <pattern> <material> | off */
    void command(Player p, String[] args) {
        if (!plugin.ranks().canEditTrims(p)) { p.sendMessage("§cArmour trims are a VIP perk."); return; }
        String id = p.getUniqueId().toString();
        if (args.length == 1 && args[0].equalsIgnoreCase("off")) {
            // Setting the UUID section to null drops pattern and material together.
            data.set(id, null);
            if (save(p)) p.sendMessage("§aArmour trim cleared; it is gone from your next kit.");
            return;
        }
        // Any other count, including no arguments or three, shows the usage and the accepted
        // names.
        if (args.length != 2) {
            p.sendMessage("§7/trims <pattern> <material> §8| §7/trims off");
            p.sendMessage("§7Patterns: §fsentry, coast, wild, ward, eye, vex, tide, snout, rib, spire, silence, flow, bolt");
            p.sendMessage("§7Materials: §firon, gold, diamond, netherite, emerald, redstone, lapis, quartz, copper, amethyst");
            return;
        }
        // Lowercased so that "Sentry" and "sentry" resolve to and are stored as the same minecraft
        // key.
        String pattern = args[0].toLowerCase(Locale.ROOT), material = args[1].toLowerCase(Locale.ROOT);
        if (pattern(pattern) == null) { p.sendMessage("§cUnknown trim pattern: " + args[0]); return; }
        if (material(material) == null) { p.sendMessage("§cUnknown trim material: " + args[1]); return; }
        data.set(id + ".pattern", pattern); data.set(id + ".material", material);
        if (save(p)) p.sendMessage("§aArmour trim set: §f" + pattern + " §7/ §f" + material + "§a; it shows on your next kit.");
    }

    private boolean save(Player p) {
        try { KitManager.atomicSave(data, file); return true; }
        catch (IOException e) { plugin.getLogger().warning("Could not save trims.yml: " + e.getMessage()); p.sendMessage("§cCould not save your trim."); return false; }
    }

    private static TrimPattern pattern(String name) { NamespacedKey key = key(name); return key == null ? null : Registry.TRIM_PATTERN.get(key); }
    private static TrimMaterial material(String name) { NamespacedKey key = key(name); return key == null ? null : Registry.TRIM_MATERIAL.get(key); }
    /** Null for a missing name or one that is no valid key. */
    private static NamespacedKey key(String name) {
        if (name == null) return null;
        // NamespacedKey rejects characters a key may not hold by throwing
        // IllegalArgumentException. Turning that into null makes command report the name as an
        // unknown pattern or material.
        try { return NamespacedKey.minecraft(name); } catch (IllegalArgumentException e) { return null; }
    }
}
