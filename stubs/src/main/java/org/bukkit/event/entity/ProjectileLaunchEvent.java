// Stand-in for the Paper server API: a projectile is launched (the console never fires it).
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;

public class ProjectileLaunchEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public ProjectileLaunchEvent(Projectile projectile) { super(projectile); }
    @Override public Projectile getEntity() { return (Projectile) entity; }
}
