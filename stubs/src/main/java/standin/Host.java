// Stand-in for the Paper server API: the host that loads the plug-in through its plugin.yml and runs console
// actions (used by Console and by the tests).
package standin;

import java.io.*;
import java.util.*;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.block.Biome;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Team;
import io.papermc.paper.event.player.AsyncChatEvent;

public final class Host {
    private final PrintStream out; private final Server server = new Server(this::print); private final Map<String, Command> commands = new HashMap<>();
    private JavaPlugin plugin; private List<String> captured; private long tickMillis = 50;
    private Host(PrintStream out) { this.out = out; Bukkit.setServer(server); }

    /** Reads plugin.yml from pluginClasses (main class, commands, permission defaults), gives the plug-in the data folder and enables it. */
    @SuppressWarnings("unchecked")
    public static Host start(File dataFolder, ClassLoader pluginClasses, PrintStream out) {
        Host host = new Host(out); Map<String, Object> yml;
        try (InputStream in = pluginClasses.getResourceAsStream("plugin.yml")) { yml = new org.yaml.snakeyaml.Yaml().load(Objects.requireNonNull(in, "plugin.yml")); } catch (IOException e) { throw new UncheckedIOException(e); }
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, c) -> host.commands.put(name.toLowerCase(Locale.ROOT), new Command(name, c == null ? null : (String) c.get("usage"))));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((node, p) -> { if (p != null && p.get("default") != null) host.server.permissionDefaults().put(node, String.valueOf(p.get("default")).toLowerCase(Locale.ROOT)); });
        try { host.plugin = (JavaPlugin) pluginClasses.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance(); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        host.plugin.init(host.server, dataFolder, (String) yml.get("name"));
        // Paper calls onLoad before enabling, but no onLoad is called here, so onEnable is the
        // plug-in's first callback after init.
        host.server.getPluginManager().enablePlugin(host.plugin);
        return host;
    }
    public JavaPlugin plugin() { return plugin; }
    /** A known player (online or not), or null. */
    public Player player(String name) { return server.player(name, false); }
    /** Real time slept per tick in wait (default 50 ms). */
    public void tickMillis(long ms) { tickMillis = ms; }
    /** Disables the plug-in (the stop action). */
    public void stop() { server.getPluginManager().disablePlugin(plugin); }

    private synchronized void print(String line) { out.println(line); if (captured != null) captured.add(line); }
    /** Runs one console line; returns the lines printed meanwhile. */
    public List<String> run(String line) {
        synchronized (this) { captured = new ArrayList<>(); }
        try { exec(line.trim()); } catch (RuntimeException e) { print("[host] cannot run '" + line + "': " + e); }
        synchronized (this) { List<String> lines = captured; captured = null; return lines; }
    }

    private void exec(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> { Player p = server.player(a[1], true); if (p.isOnline()) throw new IllegalStateException(a[1] + " is already online"); p.join(a.length > 2 && a[2].equals("op")); }
            case "quit" -> online(a[1]).quit();
            case "perm" -> server.player(a[1], true).grant(a[2]);
            case "ping" -> server.player(a[1], true).setPing(Integer.parseInt(a[2]));
            case "give" -> online(a[1]).getInventory().setItem(Integer.parseInt(a[2]), new ItemStack(Objects.requireNonNull(Material.matchMaterial(a[3]), a[3]), a.length > 4 ? Integer.parseInt(a[4]) : 1));
            case "hold" -> online(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "click" -> click(online(a[1]), Integer.parseInt(a[2]), ClickType.valueOf(a.length > 3 ? a[3].toUpperCase(Locale.ROOT) : "LEFT"));
            case "close" -> online(a[1]).closeInventory();
            case "use" -> { Player p = online(a[1]); ItemStack held = p.getInventory().getItemInMainHand(); call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held.getType().isAir() ? null : held)); }
            case "hit" -> { Player target = online(a[2]); EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(online(a[1]), target, d(a[3]), a.length > 4 && a[4].equals("crit")); call(e);
                if (!e.isCancelled()) target.setHealth(Math.max(0, target.getHealth() - e.getFinalDamage())); }
            case "tp" -> online(a[1]).teleport(new Location(Objects.requireNonNull(server.getWorld(a[2]), "no world " + a[2]), d(a[3]), d(a[4]), d(a[5])));
            case "move" -> { Player p = online(a[1]); Location to = p.getLocation(); to.setX(d(a[2])); to.setY(d(a[3])); to.setZ(d(a[4])); p.move(to); }
            case "biome" -> Objects.requireNonNull(server.getWorld(a[1]), "no world " + a[1]).setBiome(i(a[2]), i(a[3]), i(a[4]), i(a[5]), Biome.valueOf(a[6].toUpperCase(Locale.ROOT).replace("MINECRAFT:", "")));
            case "wait" -> { for (int n = i(a[1]); n > 0; n--) { server.getScheduler().tick(); try { Thread.sleep(tickMillis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } } }
            case "inv" -> inv(known(a[1]));
            case "view" -> view(online(a[1]));
            case "show" -> { Player p = known(a[1]); Team t = p.getScoreboard().getEntryTeam(p.getName());
                print("[show " + p.getName() + "] " + (p.isOnline() ? "" : "offline | ") + Server.where(p) + " | health " + p.getHealth() + " | " + p.getGameMode() + " | flight " + (p.getAllowFlight() ? "allowed" : "off") + (p.isFlying() ? ", flying" : "")
                        + " | tab \"" + strip(Server.plain(p.playerListName())) + "\" | prefix \"" + (t == null ? "" : strip(Server.plain(t.prefix()))) + "\" | suffix \"" + (t == null ? "" : strip(Server.plain(t.suffix()))) + "\""); }
            case "stop" -> stop();
            default -> {
                int colon = line.indexOf(':'); String who = colon > 0 ? line.substring(0, colon) : " ", text = line.substring(colon + 1).trim();
                if (who.contains(" ")) throw new IllegalArgumentException("unknown action");
                CommandSender sender = who.equals("console") ? server.getConsoleSender() : online(who);
                if (text.startsWith("/")) command(sender, text.substring(1).trim().split("\\s+"));
                else chat((Player) sender, text);
            }
        }
    }
    private static double d(String s) { return Double.parseDouble(s); }
    private static int i(String s) { return Integer.parseInt(s); }
    private static String strip(String s) { return s.replaceAll("§.", ""); }
    private void call(Event e) { server.getPluginManager().callEvent(e); }
    private Player online(String name) { return Objects.requireNonNull(server.getPlayerExact(name), name + " is not online"); }
    private Player known(String name) { return Objects.requireNonNull(server.player(name, false), "no player " + name); }

    /** A plugin.yml command: the plug-in's onCommand, then the usage when it returns false. */
    private void command(CommandSender sender, String[] parts) {
        // Only the plugin.yml names are looked up. Unlike Paper, aliases are not registered, and
        // the command's permission is not tested before onCommand runs.
        Command c = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (c == null || !plugin.isEnabled()) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return; }
        try { if (!plugin.onCommand(sender, c, parts[0], Arrays.copyOfRange(parts, 1, parts.length)) && !c.getUsage().isEmpty()) sender.sendMessage(c.getUsage().replace("<command>", parts[0])); }
        catch (Throwable t) { plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + parts[0] + "'", t); sender.sendMessage("§cAn internal error occurred while attempting to perform this command"); }
    }
    /** AsyncChatEvent on its own thread, then each online player gets the line its renderer makes. */
    private void chat(Player p, String text) {
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text)); Thread t = new Thread(() -> call(e), "Async Chat Thread"); t.start();
        try { t.join(); } catch (InterruptedException x) { Thread.currentThread().interrupt(); }
        // Paper skips a cancelled event and sends only to the event's viewers. Here every online
        // player gets the rendered line, whether or not the event was cancelled.
        for (Player viewer : server.getOnlinePlayers()) viewer.sendMessage(e.renderer().render(p, Component.text(p.getName()), e.message(), viewer));
    }
    /** InventoryClickEvent; an uncancelled left or right click swaps the cursor with the slot. */
    private void click(Player p, int raw, ClickType type) {
        InventoryView v = p.getOpenInventory(); InventoryClickEvent e = new InventoryClickEvent(v, raw, type); call(e);
        if (e.isCancelled() || v.getInventory(raw) == null || (type != ClickType.LEFT && type != ClickType.RIGHT)) return;
        // Unlike the game, left and right clicks both just swap cursor and slot. Matching stacks
        // are not merged, and a right click neither splits a stack nor places one item.
        ItemStack was = v.getItem(raw); v.setItem(raw, p.getItemOnCursor()); p.setItemOnCursor(was);
    }
    private void inv(Player p) {
        String tag = "[inv " + p.getName() + "] "; ItemStack[] items = p.getInventory().getContents(); boolean any = false;
        for (int s = 0; s < items.length; s++) if (items[s] != null) { print(tag + s + ": " + Server.describe(items[s])); any = true; }
        if (!any) print(tag + "no items");
        print(tag + "cursor: " + (p.getItemOnCursor().getType().isAir() ? "empty" : Server.describe(p.getItemOnCursor())));
    }
    private void view(Player p) {
        String tag = "[view " + p.getName() + "] "; Inventory top = p.getOpenInventory().getTopInventory();
        if (top.getHolder() == p && top.getSize() == 5) { print(tag + "no open view"); return; }
        print(tag + "title: " + strip(p.getOpenInventory().getTitle()));
        for (int s = 0; s < top.getSize(); s++) if (top.getItem(s) != null) print(tag + s + ": " + Server.describe(top.getItem(s)));
    }
}
