// Stand-in for the Paper server API: an entity takes damage (its handlers also get EntityDamageByEntityEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final double damage;
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public EntityDamageEvent(Entity entity, double damage) { super(entity); this.damage = damage; }
    /** No armour or effects in the stand-in: the damage itself. */
    public double getFinalDamage() { return damage; }
}
