// Stand-in for the Paper server API: a drag of the cursor stack over raw slots (the console never fires it).
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.*;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack oldCursor; private final Set<Integer> rawSlots;
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Set<Integer> rawSlots) { super(view); this.oldCursor = oldCursor; this.rawSlots = rawSlots; }
    public HumanEntity getWhoClicked() { return who(); }
    public ItemStack getOldCursor() { return oldCursor; }
    public Set<Integer> getRawSlots() { return rawSlots; }
}
