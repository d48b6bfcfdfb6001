package dev.callafen;

import org.bukkit.inventory.ItemStack;

/**
 * Items whose material is listed at custom-kits.blocked-materials may never be in a saved custom kit.
 */
final class CustomKitSecurity {
    private CustomKitSecurity() {}

    static boolean allowed(CallaFenPlugin plugin, ItemStack item) {
        String type = item.getType().name();
        for (String blocked : plugin.getConfig().getStringList("custom-kits.blocked-materials")) if (type.equalsIgnoreCase(blocked.trim())) return false;
        return true;
    }
}
