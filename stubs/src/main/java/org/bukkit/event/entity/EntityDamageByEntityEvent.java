// Stand-in for the Paper server API: an entity damages another; isCritical tells a critical hit.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager; private final boolean critical;
    public EntityDamageByEntityEvent(Entity damager, Entity target, double damage, boolean critical) { super(target, damage); this.damager = damager; this.critical = critical; }
    public Entity getDamager() { return damager; }
    public boolean isCritical() { return critical; }
}
