// Stand-in for the Paper server API: a player's 41 slots (0-35 storage, 0-8 hotbar, 36 helmet, 37 chestplate, 38 leggings, 39 boots, 40 off hand).
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(HumanEntity holder) { super((InventoryHolder) holder, 41, "Inventory"); }

    @Override protected int storageSize() { return 36; }
    public ItemStack[] getStorageContents() { return Arrays.copyOf(slots, 36); }
    public void setStorageContents(ItemStack[] items) { for (int i = 0; i < 36; i++) setItem(i, i < items.length ? items[i] : null); }
    /** Boots, leggings, chestplate, helmet, as the server orders them. */
    public ItemStack[] getArmorContents() { return new ItemStack[] {slots[39], slots[38], slots[37], slots[36]}; }
    public void setArmorContents(ItemStack[] items) { for (int i = 0; i < 4; i++) setItem(39 - i, i < items.length ? items[i] : null); }
    public ItemStack getHelmet() { return slots[36]; }
    public ItemStack getChestplate() { return slots[37]; }
    public ItemStack getLeggings() { return slots[38]; }
    public ItemStack getBoots() { return slots[39]; }
    public void setHelmet(ItemStack item) { setItem(36, item); }
    public void setChestplate(ItemStack item) { setItem(37, item); }
    public void setLeggings(ItemStack item) { setItem(38, item); }
    public void setBoots(ItemStack item) { setItem(39, item); }
    /**
     * Stores any number; the server rejects a slot outside 0 to 8 with IllegalArgumentException,
     * while here a bad value only fails later in getItemInMainHand.
     */
    public void setHeldItemSlot(int slot) { held = slot; }
    /** Never null: an empty hand is air. */
    public ItemStack getItemInMainHand() { return orAir(slots[held]); }
    public ItemStack getItemInOffHand() { return orAir(slots[40]); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
}
