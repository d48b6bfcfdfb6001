// Stand-in for the Paper server API: a player-like entity with an inventory, a cursor, an open view and a game mode.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.*;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.*;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    /** The player's own window (top: 5 crafting slots), shown when no other view is open. */
    private final InventoryView own = new InventoryView(new Inventory(this, 5, "Crafting"), inventory, this, "Crafting");
    private InventoryView view; private ItemStack cursor;
    public HumanEntity(Server server, UUID id, String name, Location location) { super(server, id, name, location); }
    @Override public PlayerInventory getInventory() { return inventory; }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }
    public GameMode getGameMode() { return GameMode.SURVIVAL; }
    public InventoryView getOpenInventory() { return view == null ? own : view; }
    /** Closes any other open view first, then shows this one. */
    public InventoryView openInventory(Inventory top) { closeInventory(); return view = new InventoryView(top, inventory, this, top.getTitle()); }
    /** Fires InventoryCloseEvent for the open view, if any. */
    public void closeInventory() { InventoryView closing = view; if (closing == null) return; view = null; server.getPluginManager().callEvent(new InventoryCloseEvent(closing)); }
}
