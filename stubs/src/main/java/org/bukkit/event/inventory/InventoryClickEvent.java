// Stand-in for the Paper server API: a click on a raw slot of the open view (top inventory first, then the player's storage).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.*;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int raw; private final ClickType click;
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) { super(view); raw = rawSlot; this.click = click; }
    public HumanEntity getWhoClicked() { return who(); }
    public int getRawSlot() { return raw; }
    public ClickType getClick() { return click; }
    public Inventory getClickedInventory() { return view.getInventory(raw); }
    public void setCurrentItem(ItemStack item) { view.setItem(raw, item); }
    public ItemStack getCursor() { return who().getItemOnCursor(); }
}
