/*
 * Bukkit plug-in entry point that builds the plug-in's components in onEnable, registers itself
 * and the listening components for events, and routes every command by name in onCommand.
 * Components reach each other through the package-private accessors, and the competitive ledger is
 * built before the tagger and the website sync so both can be handed the same instance. It also
 * offers shared helpers: config-driven messages with & colour codes, full healing, and the lobby
 * location and radius check. A set of player ids filled by markManagedDeath links the death and
 * respawn handlers, so those deaths drop nothing and respawn at the lobby.
 */
package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;

/** The plug-in's start: builds every part, registers the listeners and routes the commands. */
public final class CallaFenPlugin extends JavaPlugin implements Listener {
    /**
     * Set only in onEnable; a field stays null if enabling stops before its constructor runs,
     * which is why onDisable checks each one.
     */
    private KitManager kits; private RankManager ranks; private MatchQueue matchQueue; private CustomKits customKits; private KitRoom kitRoom; private KitModes kitModes;
    private RankedTagger tierTagger; private Practice practice; private StaffAudit staffAudit; private Combat combat; private Maintenance maintenance;
    private PlayerPreferences playerPreferences; private CompetitiveLedger matchLedger; private Discord discord; private Sounds sounds; private Layouts layouts;
    private Trims trims; private SafeTeleport safeTeleport; private MatchReconnect matchReconnect; private Sidebar sidebar; private LobbyHotbar lobbyHotbar;
    private RankedIntegrity rankedIntegrity; private KitMenu kitMenu; private KitCreator kitCreator; private RankedWebsiteSync websiteSync;
    /** Players who died inside a managed match: no drops, and they respawn at the lobby. */
    private final Set<UUID> managedDeaths = new HashSet<>();

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder when none exists, so the config reads
        // below and in every component see its values.
        saveDefaultConfig();
        staffAudit = new StaffAudit(this); sounds = new Sounds(this); discord = new Discord(this); combat = new Combat(this); maintenance = new Maintenance(this);
        playerPreferences = new PlayerPreferences(this); safeTeleport = new SafeTeleport(this); trims = new Trims(this); layouts = new Layouts(this); kitMenu = new KitMenu(this);
        kits = new KitManager(this); kitRoom = new KitRoom(this); kitModes = new KitModes(this); customKits = new CustomKits(this); matchQueue = new MatchQueue(this);
        matchReconnect = new MatchReconnect(this); practice = new Practice(this);
        // The ledger's constructor throws UncheckedIOException when ranked-ledger.json cannot be
        // read, which aborts enabling and leaves every later field null. Its rules come from
        // RankedWebsiteSync.rules before the sync object itself exists.
        matchLedger = new CompetitiveLedger(getDataFolder(), RankedWebsiteSync.rules(this)); rankedIntegrity = new RankedIntegrity(this);
        ranks = new RankManager(this); sidebar = new Sidebar(this); lobbyHotbar = new LobbyHotbar(this);
        // The tagger and the website sync share the one ledger built above, so both see the same
        // ratings and outbox.
        tierTagger = new RankedTagger(this, matchLedger); kitCreator = new KitCreator(this); websiteSync = new RankedWebsiteSync(this, matchLedger);
        // This object is registered too, for onDeath and onRespawn; components absent from this
        // array, such as sidebar or sounds, get no events through this loop.
        for (Listener listener : new Listener[]{this, kits, kitCreator, kitRoom, customKits, practice, matchQueue, ranks, combat, layouts, kitMenu, matchReconnect, lobbyHotbar})
            getServer().getPluginManager().registerEvents(listener, this);
    }

    @Override
    public void onDisable() {
        // Each close is guarded because onEnable may have stopped early and left later components
        // null.
        if (tierTagger != null) tierTagger.close();
        if (websiteSync != null) websiteSync.close();
        if (kitRoom != null) kitRoom.closeAll();
        if (matchQueue != null) matchQueue.clearAll();
        if (customKits != null) customKits.close();
    }

    KitManager kits() { return kits; } RankManager ranks() { return ranks; } MatchQueue matchQueue() { return matchQueue; } CustomKits customKits() { return customKits; }
    KitRoom kitRoom() { return kitRoom; } KitModes kitModes() { return kitModes; } RankedTagger tierTagger() { return tierTagger; } Practice practice() { return practice; }
    StaffAudit staffAudit() { return staffAudit; } Combat combat() { return combat; } Maintenance maintenance() { return maintenance; } PlayerPreferences playerPreferences() { return playerPreferences; }
    CompetitiveLedger matchLedger() { return matchLedger; } Discord discord() { return discord; } Sounds sounds() { return sounds; } Layouts layouts() { return layouts; }
    Trims trims() { return trims; } SafeTeleport safeTeleport() { return safeTeleport; } MatchReconnect matchReconnect() { return matchReconnect; } Sidebar sidebar() { return sidebar; }
    LobbyHotbar lobbyHotbar() { return lobbyHotbar; } RankedIntegrity rankedIntegrity() { return rankedIntegrity; } KitMenu kitMenu() { return kitMenu; } RankedWebsiteSync websiteSync() { return websiteSync; }

    /**
     * Turns each & followed by 0-9, a-f, k-o or r (either case) into the § form: &aHi becomes
     * §aHi, while &zHi is left alone. Null gives an empty string.
     */
    static String colors(String text) { return text == null ? "" : text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"); }

    /** Sends messages.<key> with each {name} filled from the name/value pairs. */
    void message(Player player, String key, String... pairs) {
        // A key absent from the config sends nothing at all.
        String text = getConfig().getString("messages." + key);
        if (text == null) return;
        // Pairs are read two at a time and a trailing odd value is ignored: the pair kit, NoDebuff
        // turns every {kit} into NoDebuff.
        for (int i = 0; i + 1 < pairs.length; i += 2) text = text.replace("{" + pairs[i] + "}", pairs[i + 1]);
        player.sendMessage(colors(text));
    }

    void heal(Player player) {
        // Food and saturation of 20 fill both bars, and zero fire ticks puts the player out.
        player.setHealth(player.getMaxHealth()); player.setFoodLevel(20); player.setSaturation(20F); player.setFireTicks(0);
        for (PotionEffect effect : player.getActivePotionEffects()) player.removePotionEffect(effect.getType());
    }

    /** The lobby spot from lobby.world/x/y/z, or null when that world is missing. */
    Location lobby() {
        // The world name defaults to world; unset coordinates read as 0.
        World world = Bukkit.getWorld(getConfig().getString("lobby.world", "world"));
        return world == null ? null : new Location(world, getConfig().getDouble("lobby.x"), getConfig().getDouble("lobby.y"), getConfig().getDouble("lobby.z"));
    }

    /** Within lobby.radius blocks of lobby.x/lobby.z in lobby.world. */
    boolean inLobby(Location location) {
        // A location in another world, or with no world, is never in the lobby.
        if (location == null || location.getWorld() == null || !location.getWorld().getName().equals(getConfig().getString("lobby.world", "world"))) return false;
        // Only horizontal distance counts, so height is ignored; the radius defaults to 50.
        double dx = location.getX() - getConfig().getDouble("lobby.x"), dz = location.getZ() - getConfig().getDouble("lobby.z"), r = getConfig().getDouble("lobby.radius", 50);
        // Squares avoid a square root and the edge counts as inside: with radius 50, dx 30 and dz
        // 40 give 900 + 1600 = 2500, equal to 2500, so true.
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * Must be called before the death event; the id stays marked until the next respawn removes
     * it.
     */
    void markManagedDeath(Player player) { managedDeaths.add(player.getUniqueId()); }
    /**
     * HIGHEST runs after lower-priority handlers, so drops or experience they set are still
     * cleared. The mark is kept here so onRespawn can read it.
     */
    @EventHandler(priority = EventPriority.HIGHEST) public void onDeath(PlayerDeathEvent event) { if (managedDeaths.contains(event.getEntity().getUniqueId())) { event.getDrops().clear(); event.setDroppedExp(0); } }
    /**
     * The remove runs first and always, so a mark is consumed even when no lobby world exists;
     * only a marked player with a lobby gets the new respawn point.
     */
    @EventHandler public void onRespawn(PlayerRespawnEvent event) { Location lobby = lobby(); if (managedDeaths.remove(event.getPlayer().getUniqueId()) && lobby != null) event.setRespawnLocation(lobby); }

    /** The /kit KIT path: refused in combat or in a match. */
    void equipKit(Player player, String kit) {
        // mayUse sends its own refusal to a tagged player.
        if (!combat.mayUse(player, "kit")) return;
        if (matchQueue.busy(player)) { player.sendMessage("§cYou cannot change kits during a match."); return; }
        // The success message shows the kit's display name, not the lowercased id that was typed.
        if (kits.equip(player, kit)) { message(player, "kit-equipped", "kit", kits.name(kit)); sounds.play(player, "kit"); } else message(player, "kit-not-loaded");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // The first argument, lowercased, serves as the kit id for every player command below, or
        // null when none was given.
        String kit = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : null;
        // An IOException from any branch, such as a failed rank or kit save, is logged and
        // reported to the sender instead of reaching Bukkit.
        try {
            // These commands work from the console too, so they are handled before the player-only
            // check.
            switch (name) {
                case "rank": rank(sender, args); return true;
                case "maintenance": if (ranks.isAdmin(sender)) maintenance.command(sender, args); else sender.sendMessage("§cOnly admins can use maintenance mode."); return true;
                case "rifttags": return tierTagger.command(sender, args);
                case "ranksync": case "rankedelo": return websiteSync.command(sender, name, args);
                // The console always passes; a player needs the callafen.rankedsync plug-in
                // permission.
                case "rankedintegrity": if (!(sender instanceof Player p) || ranks.hasPluginPermission(p, "callafen.rankedsync")) rankedIntegrity.report(sender); else sender.sendMessage("§cYou do not have permission."); return true;
                default: break;
            }
            if (!(sender instanceof Player p)) { sender.sendMessage("§cOnly players can use /" + name + "."); return true; }
            switch (name) {
                // Without an argument the menu opens with the matching action, so a later click
                // runs the same path as typing the kit.
                case "kit": if (kit == null) kitMenu.open(p, "kit"); else equipKit(p, kit); break;
                case "rtpq": if (kit == null) kitMenu.open(p, "rtpq"); else if (kit.equals("leave")) matchQueue.leave(p); else matchQueue.join(p, kit); break;
                case "kiteditor": if (kit == null) kitMenu.open(p, "kiteditor"); else layouts.open(p, kit); break;
                // Returning false for a missing argument makes Bukkit show the command's usage
                // text.
                case "kitcreate": if (kit == null) return false; kitCreator.create(p, kit); break;
                case "kitsettings": if (kit == null) return false; kitCreator.settings(p, kit); break;
                // Deletion is confirmed only when the second argument is confirm, in any case.
                case "kitdelete": if (kit == null) return false; kitCreator.delete(p, kit, args.length > 1 && args[1].equalsIgnoreCase("confirm")); break;
                case "kitrestore": if (kit == null) return false; kitCreator.restore(p, kit); break;
                case "kitimport": case "kitsave": case "kiticon": if (kit == null) return false; kitFile(p, name, kit); break;
                case "kitmodes": kitModes.command(p, args); break;
                case "customkit": customKits.command(p, args); break;
                case "duel": practice.duel(p, args); break;
                case "ranked": practice.ranked(p, args); break;
                case "party": practice.party(p, args); break;
                // Queue state is cancelled before the teleport; the hotbar is refreshed even when
                // the lobby world is missing.
                case "lobby": matchQueue.cancelForLobby(p); Location lobby = lobby(); if (lobby != null) p.teleport(lobby); lobbyHotbar.refresh(p); break;
                case "prefs": playerPreferences.command(p, args); break;
                case "trims": trims.command(p, args); break;
                default: return false;
            }
        } catch (IOException e) { getLogger().warning("/" + name + " failed: " + e.getMessage()); sender.sendMessage("§cCould not save that change. Check server logs."); }
        // True after a handled failure too, so Bukkit never adds the usage text then.
        return true;
    }

    /** /kitimport, /kitsave and /kiticon: kit files changed by staff. */
    private void kitFile(Player p, String name, String kit) throws IOException {
        // Checked before any kit file is touched.
        if (!ranks.canManageKits(p)) { p.sendMessage("§cOnly OP/Admin/Founder may change kits."); return; }
        boolean done;
        // importKit and savePlayerKit report failure as false; setIcon signals a bad item with
        // IllegalArgumentException, whose message is shown and ends the command.
        if (name.equals("kitimport")) done = kits.importKit(kit);
        else if (name.equals("kitsave")) done = kits.savePlayerKit(p, kit);
        else try { kits.setIcon(kit, p.getInventory().getItemInMainHand()); done = true; } catch (IllegalArgumentException e) { p.sendMessage("§c" + e.getMessage() + "."); return; }
        if (!done) { p.sendMessage("§cNo kit file was found for §f" + kit + "§c, or the id is invalid."); return; }
        // Only successful changes reach the staff audit.
        staffAudit.log(p, name, kit);
        p.sendMessage("§a" + (name.equals("kitimport") ? "Imported" : name.equals("kitsave") ? "Saved your inventory as" : "Set the icon of") + " kit §d" + kit + "§a.");
    }

    /** /rank list|create|assign|prefix|color|admin|delete|reload, for owners. */
    private void rank(CommandSender sender, String[] a) throws IOException {
        // Every subcommand, list included, is owner-only.
        if (!ranks.isOwner(sender)) { sender.sendMessage("§cOnly the owner can manage ranks."); return; }
        // Both default to an empty string, so a missing subcommand falls to the usage line and a
        // missing id fails the count checks.
        String sub = a.length > 0 ? a[0].toLowerCase(Locale.ROOT) : "";
        String id = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "";
        boolean done;
        switch (sub) {
            case "list": sender.sendMessage("§dRanks: §f" + ranks.list()); return;
            case "reload": ranks.reload(); sender.sendMessage("§aRanks reloaded."); return;
            // Exact argument counts: /rank create vip passes, while an extra word refuses the
            // change without calling the manager.
            case "create": done = a.length == 2 && ranks.create(id); break;
            case "delete": done = a.length == 2 && ranks.delete(id); break;
            // The player name is matched exactly and must be online; the rank id is lowercased. A
            // wrong count leaves target null and reports a refusal.
            case "assign": Player target = a.length == 3 ? Bukkit.getPlayerExact(a[1]) : null; if (a.length == 3 && target == null) { sender.sendMessage("§cThat player is not online."); return; } done = target != null && ranks.assign(target, a[2].toLowerCase(Locale.ROOT)); break;
            // Everything after the id forms the prefix, joined by spaces plus one trailing space:
            // /rank prefix vip &6[VIP] stores &6[VIP] followed by a space.
            case "prefix": done = a.length >= 3 && ranks.setPrefix(id, String.join(" ", Arrays.copyOfRange(a, 2, a.length)) + " "); break;
            case "color": done = a.length == 3 && ranks.setColor(id, a[2]); break;
            // Only the words true or false, in any case, reach setAdmin; yes is refused without a
            // call.
            case "admin": done = a.length == 3 && List.of("true", "false").contains(a[2].toLowerCase(Locale.ROOT)) && ranks.setAdmin(id, Boolean.parseBoolean(a[2])); break;
            default: sender.sendMessage("§e/rank <list|create|assign|prefix|color|admin|delete|reload>"); return;
        }
        // Reached only by the changing subcommands; list and reload return earlier.
        sender.sendMessage(done ? "§aRank updated." : "§cThat change was refused: check the rank id and value.");
    }
}
