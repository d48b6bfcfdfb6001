// Stand-in for the Paper server API: a player died; the drops left in the list are what falls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityEvent {
    private final List<ItemStack> drops; private int droppedExp;
    public PlayerDeathEvent(Player player, List<ItemStack> drops) { super(player); this.drops = drops; }
    @Override public Player getEntity() { return (Player) entity; }
    public List<ItemStack> getDrops() { return drops; }
    public void setDroppedExp(int exp) { droppedExp = exp; }
}
