// Stand-in for the Paper server API: an entity with health (dying at 0), fire ticks and potion effects.
package org.bukkit.entity;

import java.util.*;
import org.bukkit.*;
import org.bukkit.potion.*;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20; protected int fireTicks; private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    public LivingEntity(Server server, UUID id, String name, Location location) { super(server, id, name, location); }
    public double getHealth() { return health; }
    public void setHealth(double health) { boolean alive = this.health > 0; this.health = health; if (alive && health <= 0) die(); }
    public double getMaxHealth() { return 20; }
    protected void die() {}
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public boolean addPotionEffect(PotionEffect effect, boolean force) { effects.put(effect.getType(), effect); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
}
