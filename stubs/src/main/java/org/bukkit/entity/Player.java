// Stand-in for the Paper server API: a known player; messages and titles go to the host's output as "[Name] text".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Set<String> permissions = new HashSet<>(); private boolean online, op, allowFlight, flying; private int ping, food = 20; private float saturation = 5;
    private final Scoreboard scoreboard; private Component listName;

    /** A player on the main scoreboard; the same name always gets the same UUID. */
    public Player(Server server, String name) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, server.getWorld("world").getSpawnLocation());
        scoreboard = server.mainScoreboard();
    }
    private void call(Event e) { server.getPluginManager().callEvent(e); }
    @Override public void sendMessage(String message) { server.tell(getName(), message); }
    @Override public void sendMessage(Component message) { server.tell(getName(), Server.plain(message)); }
    @Override public void sendActionBar(Component message) { server.tell(getName(), "action bar: " + Server.plain(message)); }
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { server.tell(getName(), "title: " + title + " | " + subtitle); }
    public void playSound(Location location, String sound, float volume, float pitch) {}
    /** Granted nodes, else the plugin.yml default (op when undeclared). */
    @Override public boolean hasPermission(String node) { String d = server.permissionDefaults().getOrDefault(node, "op"); return permissions.contains(node) || d.equals("true") || d.equals("op") == op && !d.equals("false"); }
    public boolean isOp() { return op; }
    public boolean isOnline() { return online; }
    public int getPing() { return ping; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public Component playerListName() { return listName == null ? Component.text(getName()) : listName; }
    public void playerListName(Component name) { listName = name; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) { allowFlight = allow; flying &= allow; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean fly) { flying = fly; }
    public void setFoodLevel(int level) { food = level; }
    public void setSaturation(float value) { saturation = value; }
    public void updateInventory() {}

    /** PlayerTeleportEvent, then the open view closes; PlayerChangedWorldEvent across worlds. */
    @Override public boolean teleport(Location to, TeleportCause cause) { PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone()); call(e); closeInventory(); moveTo(e.getTo()); return true; }
    private void moveTo(Location to) { World from = getWorld(); location = to.clone(); if (from != to.getWorld()) call(new PlayerChangedWorldEvent(this)); }
    /** PlayerDeathEvent (the drops left are printed), the inventory cleared, then PlayerRespawnEvent and a respawn. */
    @Override protected void die() {
        closeInventory(); List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : getInventory().getContents()) if (item != null) drops.add(item.clone());
        PlayerDeathEvent e = new PlayerDeathEvent(this, drops); call(e);
        getInventory().clear(); setItemOnCursor(null);
        server.print("[death] " + getName() + " drops: " + (drops.isEmpty() ? "none" : String.join(", ", drops.stream().map(Server::describe).toList())));
        PlayerRespawnEvent r = new PlayerRespawnEvent(this, server.getWorld("world").getSpawnLocation()); call(r);
        setHealth(getMaxHealth()); food = 20; saturation = 5; fireTicks = 0; getActivePotionEffects().forEach(p -> removePotionEffect(p.getType()));
        moveTo(r.getRespawnLocation()); server.print("[respawn] " + getName() + " " + Server.where(this));
    }
    /** Host hooks for the console's join (at the world spawn), quit, move, perm and ping actions. */
    public void join(boolean asOp) { online = true; op |= asOp; location = server.getWorld("world").getSpawnLocation(); call(new PlayerJoinEvent(this)); }
    public void quit() { closeInventory(); call(new PlayerQuitEvent(this)); online = false; }
    public void move(Location to) { PlayerMoveEvent e = new PlayerMoveEvent(this, getLocation(), to); call(e); moveTo(e.getTo()); }
    public void grant(String node) { permissions.add(node); }
    public void setPing(int ms) { ping = ms; }
}
