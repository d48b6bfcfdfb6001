// Stand-in for the Paper server API: an event about an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView view;
    protected InventoryEvent(InventoryView view) { this.view = view; }
    public InventoryView getView() { return view; }
    HumanEntity who() { return view.getPlayer(); }
}
