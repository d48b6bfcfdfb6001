// Stand-in for the Paper server API: a launched projectile and its shooter.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private final ProjectileSource shooter;
    public Projectile(Location location, ProjectileSource shooter) { super(null, UUID.randomUUID(), "Projectile", location); this.shooter = shooter; }
    public ProjectileSource getShooter() { return shooter; }
}
