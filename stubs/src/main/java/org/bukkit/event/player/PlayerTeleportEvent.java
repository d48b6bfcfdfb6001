// Stand-in for the Paper server API: a player is teleported (its own handler list: PlayerMoveEvent handlers do not get it).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    public enum TeleportCause { PLUGIN }
    public PlayerTeleportEvent(Player player, Location from, Location to) { super(player, from, to); }
}
