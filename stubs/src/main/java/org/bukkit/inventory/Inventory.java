// Stand-in for the Paper server API: a fixed row of item slots, 0..size-1, empty slots null.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.title = title; slots = new ItemStack[size]; }

    public InventoryHolder getHolder() { return holder; }
    /** The title given at creation (the view shows it). */
    public String getTitle() { return title; }
    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    /** Stores a copy, as the server does; air becomes an empty slot. */
    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone(); }
    public ItemStack[] getContents() { return slots.clone(); }
    public void clear() { Arrays.fill(slots, null); }
    public int firstEmpty() { for (int i = 0; i < storageSize(); i++) if (slots[i] == null) return i; return -1; }
    protected int storageSize() { return slots.length; }

    /** Fills similar stacks first, then empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i]; if (item == null || item.getType().isAir()) continue;
            int amount = item.getAmount(), max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && amount > 0; s++) if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                int add = Math.min(amount, max - slots[s].getAmount()); slots[s].setAmount(slots[s].getAmount() + add); amount -= add;
            }
            for (int s = firstEmpty(); s >= 0 && amount > 0; s = firstEmpty()) { ItemStack put = item.clone(); put.setAmount(Math.min(amount, max)); slots[s] = put; amount -= put.getAmount(); }
            if (amount > 0) { ItemStack rest = item.clone(); rest.setAmount(amount); left.put(i, rest); }
        }
        return left;
    }
}
