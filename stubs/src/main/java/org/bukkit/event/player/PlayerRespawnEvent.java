// Stand-in for the Paper server API: a dead player respawns where the listeners say (default: the world spawn).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location location;
    public PlayerRespawnEvent(Player player, Location location) { super(player); this.location = location; }
    public Location getRespawnLocation() { return location; }
    public void setRespawnLocation(Location location) { this.location = location; }
}
