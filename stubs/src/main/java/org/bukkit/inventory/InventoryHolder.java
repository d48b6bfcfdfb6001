// Stand-in for the Paper server API: whatever owns an inventory (plug-in menus implement it).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
