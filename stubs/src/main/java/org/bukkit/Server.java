// Stand-in for the Paper server API: the server's players, the world "world", scheduler, plug-in manager and console.
package org.bukkit;

import java.util.*;
import java.util.function.Consumer;
import net.kyori.adventure.text.*;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;

public class Server {
    private final Consumer<String> out; private final Map<String, Player> players = new LinkedHashMap<>(); private final World world = new World("world");
    private final Map<String, String> permissionDefaults = new HashMap<>(); private final Scoreboard main = new Scoreboard();
    private final BukkitScheduler scheduler = new BukkitScheduler(); private final PluginManager pluginManager = new PluginManager(scheduler);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    /** Every output line goes to out. */
    public Server(Consumer<String> out) { this.out = out; }
    public synchronized Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).toList(); }
    public Player getPlayer(UUID id) { return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null); }
    public Player getPlayerExact(String name) { return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    /** A known player (online or not), else one with no name. */
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) { return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().<OfflinePlayer>map(p -> p).orElse(() -> null); }
    public World getWorld(String name) { return name.equals("world") ? world : null; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }

    /** Host hooks: the player of a name (made on first use), the main scoreboard, plugin.yml permission defaults, output. */
    public synchronized Player player(String name, boolean create) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        if (p == null && create) players.put(name.toLowerCase(Locale.ROOT), p = new Player(this, name));
        return p;
    }
    public Scoreboard mainScoreboard() { return main; }
    public Map<String, String> permissionDefaults() { return permissionDefaults; }
    public void print(String line) { out.accept(line); }
    /** Prints "[who] text" with § codes removed. */
    public void tell(String who, String text) { print("[" + who + "] " + text.replaceAll("§.", "")); }
    /** The plain text of a component: text, or a translatable's fallback or key, then the children. */
    public static String plain(Component c) {
        StringBuilder b = new StringBuilder(c instanceof TextComponent t ? t.content() : c instanceof TranslatableComponent t ? Objects.requireNonNullElse(t.fallback(), t.key()) : "");
        if (c != null) c.children().forEach(child -> b.append(plain(child)));
        return b.toString();
    }
    /** "MATERIAL xN" plus the display name in quotes. */
    public static String describe(ItemStack item) { return item.getType() + " x" + item.getAmount() + (item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? " \"" + item.getItemMeta().getDisplayName().replaceAll("§.", "") + "\"" : "")
        + (item.hasItemMeta() && item.getItemMeta() instanceof org.bukkit.inventory.meta.ArmorMeta m && m.hasTrim() ? " trim " + m.getTrim().getPattern().getKey().getKey() + "/" + m.getTrim().getMaterial().getKey().getKey() : ""); }
    public static String where(Player p) { Location l = p.getLocation(); return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ(); }
}
