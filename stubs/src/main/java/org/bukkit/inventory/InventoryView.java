// Stand-in for the Paper server API: an open window, the top inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top, bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) { this.top = top; this.bottom = bottom; this.player = player; this.title = title; }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }
    public int countSlots() { return top.getSize() + 36; }
    /** The inventory a raw slot is in (top first, then the player's 36 storage slots), or null outside. */
    public Inventory getInventory(int raw) { return raw < 0 || raw >= countSlots() ? null : raw < top.getSize() ? top : bottom; }
    /** The slot index inside getInventory(raw): raw top.size+0..26 are storage 9..35, +27..35 the hotbar 0..8. */
    public int convertSlot(int raw) { if (raw < top.getSize()) return raw; int r = raw - top.getSize(); return r < 27 ? r + 9 : r - 27; }
    public ItemStack getItem(int raw) { Inventory inv = getInventory(raw); return inv == null ? null : inv.getItem(convertSlot(raw)); }
    public void setItem(int raw, ItemStack item) { Inventory inv = getInventory(raw); if (inv != null) inv.setItem(convertSlot(raw), item); }
}
