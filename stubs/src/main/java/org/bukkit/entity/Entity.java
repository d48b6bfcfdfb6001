// Stand-in for the Paper server API: an entity with an id, a name and a location.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.*;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;

public class Entity {
    protected final Server server; private final UUID id; private final String name; protected Location location;
    public Entity(Server server, UUID id, String name, Location location) { this.server = server; this.id = id; this.name = name; this.location = location; }
    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean teleport(Location to) { return teleport(to, TeleportCause.PLUGIN); }
    public boolean teleport(Location to, TeleportCause cause) { location = to.clone(); return true; }
    public CompletableFuture<Boolean> teleportAsync(Location to) { return teleportAsync(to, TeleportCause.PLUGIN); }
    public CompletableFuture<Boolean> teleportAsync(Location to, TeleportCause cause) { return CompletableFuture.completedFuture(teleport(to, cause)); }
}
