/*
 * Keeps player ranks in ranks.yml and applies them to the tab list, scoreboard name tags and chat.
 * reload() adds any missing default ranks, rebuilds the in-memory ranks and assignments maps from
 * the file, and redraws every online player. The mutating methods each re-read the file, write one
 * change and save it through save(). Most then call reload(); assign() instead patches the maps
 * and displays itself. A protected founder username is bound to the first UUID that logs in under
 * it, and rankId() reports the founder rank only when the online name and the bound UUID both
 * match. Join, quit and chat listeners keep the displays current.
 */
package dev.callafen;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class RankManager implements Listener {
    private static final String FOUNDER_USERNAME = "ExampleFounder";
    private final CallaFenPlugin plugin;
    private final File file;
    /**
     * Player UUID to rank id as read from the players section; ids are kept as written, not
     * lowercased, and players without an entry count as member.
     */
    private final Map<UUID, String> assignments = new ConcurrentHashMap<>();
    /**
     * Rank id, lowercased, to its display settings; cleared and rebuilt on every reload().
     */
    private final Map<String, Rank> ranks = new ConcurrentHashMap<>();
    /**
     * UUID bound to FOUNDER_USERNAME; null until one is read from founder.uuid or recorded by
     * ensureFounder().
     */
    private UUID founderUuid;

    RankManager(CallaFenPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "ranks.yml");
        reload();
    }

    /**
     * Missing default ranks are added without touching existing ones, so hand edits to a default
     * rank survive; the merged result is written back before the maps are rebuilt.
     */
    void reload() {
        YamlConfiguration config = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        if (!config.contains("ranks.member")) {
            config.set("ranks.member.name", "Member");
            config.set("ranks.member.prefix", "[Member] ");
            config.set("ranks.member.color", "#AAAAAA");
            config.set("ranks.member.plugin-admin", false);
        }
        if (!config.contains("ranks.moderator")) {
            config.set("ranks.moderator.name", "Moderator");
            config.set("ranks.moderator.prefix", "[Mod] ");
            config.set("ranks.moderator.color", "#55AAFF");
            config.set("ranks.moderator.plugin-admin", false);
        }
        if (!config.contains("ranks.admin")) {
            config.set("ranks.admin.name", "Admin");
            config.set("ranks.admin.prefix", "[Admin] ");
            config.set("ranks.admin.color", "#FF5555");
            config.set("ranks.admin.plugin-admin", true);
        }
        if (!config.contains("ranks.vip")) {
            config.set("ranks.vip.name", "VIP");
            config.set("ranks.vip.prefix", "[VIP] ");
            config.set("ranks.vip.color", "#55DDFF");
            config.set("ranks.vip.plugin-admin", false);
        }
        if (!config.contains("ranks.owner")) {
            config.set("ranks.owner.name", "Owner");
            config.set("ranks.owner.prefix", "[Owner] ");
            config.set("ranks.owner.color", "#AA55FF");
            config.set("ranks.owner.plugin-admin", true);
        }
        if (!config.contains("ranks.founder")) {
            config.set("ranks.founder.name", "Founder");
            config.set("ranks.founder.prefix", "[Founder] ");
            config.set("ranks.founder.color", "#BB66FF");
            config.set("ranks.founder.plugin-admin", true);
            config.set("ranks.moderator.plugin-admin", false);
        }
        // Forced on every reload whatever the file says, so the founder rank keeps plugin-admin
        // and moderator never has it, even after a hand edit.
        config.set("ranks.founder.plugin-admin", true);
        config.set("ranks.moderator.plugin-admin", false);
        try { save(config); } catch (IOException ex) { plugin.getLogger().warning(ex.getMessage()); }

        ranks.clear();
        ConfigurationSection ranksSection = config.getConfigurationSection("ranks");
        if (ranksSection != null) for (String id : ranksSection.getKeys(false)) {
            String path = "ranks." + id + ".";
            // Missing fields fall back per rank: a rank id of vip with no prefix or color gets
            // "[vip] " and grey #AAAAAA.
            ranks.put(id.toLowerCase(Locale.ROOT), new Rank(config.getString(path + "name", id),
                    config.getString(path + "prefix", "[" + id + "] "),
                    config.getString(path + "color", "#AAAAAA"), config.getBoolean(path + "plugin-admin", false)));
        }
        assignments.clear();
        founderUuid = null;
        // A blank or unparsable founder.uuid leaves founderUuid null, so the next login under
        // FOUNDER_USERNAME claims the rank.
        String configuredFounder = config.getString("founder.uuid", "");
        if (!configuredFounder.isBlank()) {
            try { founderUuid = UUID.fromString(configuredFounder); }
            catch (IllegalArgumentException ignored) { plugin.getLogger().warning("Invalid founder UUID in ranks.yml; awaiting " + FOUNDER_USERNAME + " login."); }
        }
        ConfigurationSection playersSection = config.getConfigurationSection("players");
        if (playersSection != null) for (String raw : playersSection.getKeys(false)) {
            // Keys that are not valid UUIDs are skipped silently.
            try { assignments.put(UUID.fromString(raw), playersSection.getString(raw, "member")); }
            catch (IllegalArgumentException ignored) { }
        }
        // Online players are re-checked for the founder binding before their display is redrawn,
        // so a binding made here shows at once.
        Bukkit.getOnlinePlayers().forEach(player -> {
            ensureFounder(player);
            updateDisplay(player);
        });
        // Both collaborators are null-checked, and each refresh is skipped when its collaborator
        // is absent.
        if (plugin.sidebar() != null) plugin.sidebar().refreshNameTags();
        if (plugin.lobbyHotbar() != null) Bukkit.getOnlinePlayers().forEach(plugin.lobbyHotbar()::refresh);
    }

    /**
     * Console and other non-player senders pass; players pass only when opped.
     */
    boolean isAdmin(CommandSender sender) {
        return !(sender instanceof Player player) || player.isOp();
    }

    boolean isOwner(CommandSender sender) {
        return !(sender instanceof Player player) || player.isOp();
    }

    /**
     * Ops, the bound founder, and players whose rank id is admin in any letter case qualify.
     */
    boolean canManageKits(Player player) {
        return player.isOp() || isFounder(player) || "admin".equalsIgnoreCase(rankId(player.getUniqueId()));
    }

    /**
     * Goes through rankId(), so this is true only while the founder is online under the protected
     * name and the bound UUID.
     */
    boolean isFounder(Player player) {
        return "founder".equals(rankId(player.getUniqueId()));
    }

    boolean hasPluginPermission(Player player, String permission) {
        return isFounder(player) || player.hasPermission(permission);
    }

    /**
     * Rank ids are compared exactly, so the lowercase ids vip, founder and owner grant flight, as
     * does the callafen.vipflight permission.
     */
    boolean hasVipLobbyFlight(Player player) {
        return Set.of("vip", "founder", "owner").contains(rankId(player.getUniqueId()))
                || player.hasPermission("callafen.vipflight");
    }

    boolean canEditTrims(Player player) {
        return player.isOp() || player.hasPermission("callafen.viptrims")
                || Set.of("vip", "founder", "owner").contains(rankId(player.getUniqueId()));
    }

    /**
     * An online player whose name matches FOUNDER_USERNAME in any case and whose UUID equals
     * founderUuid resolves to founder; everyone else gets their stored assignment, or member if
     * none. An offline player never takes the first branch, though a stored founder assignment is
     * still returned.
     */
    String rankId(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        return player != null && player.getName().equalsIgnoreCase(FOUNDER_USERNAME)
                && uuid.equals(founderUuid) ? "founder" : assignments.getOrDefault(uuid, "member");
    }

    /**
     * Binds FOUNDER_USERNAME to its first UUID and persists the binding. Once a binding exists, a
     * different UUID under that name is logged and ignored; a bound player who already holds the
     * founder assignment returns without touching disk.
     */
    private void ensureFounder(Player player) {
        if (!player.getName().equalsIgnoreCase(FOUNDER_USERNAME)) return;
        UUID uuid = player.getUniqueId();
        if (founderUuid != null && !uuid.equals(founderUuid)) {
            plugin.getLogger().warning("Rejected mismatched UUID for protected founder username " + FOUNDER_USERNAME + ".");
            return;
        }
        if (uuid.equals(founderUuid) && "founder".equals(assignments.get(uuid))) return;
        try {
            // The file is re-read rather than rebuilt from memory, so other edits on disk are
            // kept; memory changes only after the save succeeds, so an IOException leaves the
            // previous state.
            YamlConfiguration config = load();
            config.set("founder.uuid", uuid.toString());
            config.set("players." + uuid, "founder");
            save(config);
            founderUuid = uuid;
            assignments.put(uuid, "founder");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not save Founder rank for " + FOUNDER_USERNAME + ": " + ex.getMessage());
        }
    }

    /**
     * Sorted so the listing order does not depend on map iteration order.
     */
    String list() { return String.join(", ", ranks.keySet().stream().sorted().toList()); }
    /**
     * Lookup is exact, and ids are stored lowercased, so mixed-case input such as VIP is not
     * found.
     */
    boolean exists(String id) { return ranks.containsKey(id); }

    /**
     * Rejects ids that KitManager.safeId refuses or that already exist, writes a grey rank whose
     * name is the id and whose prefix is "[id] ", then reloads so the maps pick it up.
     */
    boolean create(String id) throws IOException {
        if (!KitManager.safeId(id) || exists(id)) return false;
        YamlConfiguration config = load();
        config.set("ranks." + id + ".name", id);
        config.set("ranks." + id + ".prefix", "[" + id + "] ");
        config.set("ranks." + id + ".color", "#AAAAAA");
        config.set("ranks." + id + ".plugin-admin", false);
        save(config);
        reload();
        return true;
    }

    /**
     * Writes one players entry, then updates memory and the displays directly instead of
     * reloading.
     */
    boolean assign(Player player, String id) throws IOException {
        if (!exists(id)) return false;
        boolean founderName = player.getName().equalsIgnoreCase(FOUNDER_USERNAME);
        // The founder rank and the founder username go together: that name can only get founder,
        // and founder can only go to that name. For example, that name with id vip gives true !=
        // false and is rejected.
        if (founderName != "founder".equals(id)) return false;
        // Even with the right name, a UUID other than the bound one is refused.
        if (founderName && founderUuid != null && !player.getUniqueId().equals(founderUuid)) return false;
        YamlConfiguration config = load();
        config.set("players." + player.getUniqueId(), id);
        save(config);
        assignments.put(player.getUniqueId(), id);
        updateDisplay(player);
        if (plugin.sidebar() != null) plugin.sidebar().refreshNameTags();
        if (plugin.lobbyHotbar() != null) plugin.lobbyHotbar().refresh(player);
        return true;
    }

    boolean setPrefix(String id, String prefix) throws IOException {
        // Prefixes longer than 48 characters are refused.
        if (!exists(id) || prefix.length() > 48) return false;
        YamlConfiguration config = load();
        config.set("ranks." + id + ".prefix", prefix);
        save(config);
        reload();
        return true;
    }

    boolean setColor(String id, String color) throws IOException {
        // Only #RRGGBB hex is accepted: #55aaFF passes, while 55AAFF and #FFF do not.
        if (!exists(id) || !color.matches("#[0-9a-fA-F]{6}")) return false;
        YamlConfiguration config = load();
        config.set("ranks." + id + ".color", color);
        save(config);
        reload();
        return true;
    }

    boolean setAdmin(String id, boolean admin) throws IOException {
        // owner, founder and moderator are refused; reload() would force founder and moderator
        // back in any case.
        if (!exists(id) || Set.of("owner", "founder", "moderator").contains(id)) return false;
        YamlConfiguration config = load();
        config.set("ranks." + id + ".plugin-admin", admin);
        save(config);
        reload();
        return true;
    }

    boolean delete(String id) throws IOException {
        // Every built-in rank except vip is protected from deletion.
        if (!exists(id) || Set.of("member", "moderator", "admin", "owner", "founder").contains(id)) return false;
        YamlConfiguration config = load();
        config.set("ranks." + id, null);
        ConfigurationSection players = config.getConfigurationSection("players");
        // Players holding the deleted rank are moved to member in the file before reload()
        // rebuilds assignments from it.
        if (players != null) for (String raw : players.getKeys(false)) {
            if (id.equals(config.getString("players." + raw))) config.set("players." + raw, "member");
        }
        save(config);
        reload();
        return true;
    }

    /**
     * Unknown rank ids fall back to member, and if member is also absent nothing is shown. An
     * invalid hex colour becomes grey. When tierTagger is present it builds the tab entry from the
     * rank prefix; otherwise the tab name is the coloured prefix followed by the white player
     * name.
     */
    void updateDisplay(Player player) {
        Rank rank = ranks.getOrDefault(rankId(player.getUniqueId()), ranks.get("member"));
        if (rank == null) return;
        TextColor color = TextColor.fromHexString(rank.color);
        if (color == null) color = NamedTextColor.GRAY;
        if (plugin.tierTagger() != null) plugin.tierTagger().applyTab(player, Component.text(rank.prefix, color));
        else player.playerListName(Component.text(rank.prefix, color).append(Component.text(player.getName(), NamedTextColor.WHITE)));
    }

    /**
     * Puts each online player on a team of their own so the rank prefix and tier tag show above
     * their head. With nametags.enabled off, every rp_ team is removed and nothing else runs.
     */
    void decorateScoreboard(Scoreboard board) {
        if (!plugin.getConfig().getBoolean("nametags.enabled", true)) {
            for (Team team : new HashSet<>(board.getTeams())) if (team.getName().startsWith("rp_")) team.unregister();
            return;
        }
        HashSet<String> onlineNames = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            onlineNames.add(player.getName());
            // The team name takes the first 12 hex digits of the dash-free UUID, giving each
            // player a stable name of rp_ plus 12 characters.
            String hash = player.getUniqueId().toString().replace("-", "").substring(0, 12);
            String teamName = "rp_" + hash;
            Team owner = board.getEntryTeam(player.getName());
            // Leave players that another plugin already put on its own team alone.
            if (owner != null && !owner.getName().equals(teamName)) continue;
            Team team = board.getTeam(teamName);
            if (team == null) team = board.registerNewTeam(teamName);
            Rank rank = ranks.getOrDefault(rankId(player.getUniqueId()), ranks.get("member"));
            if (rank == null) continue;
            TextColor color = TextColor.fromHexString(rank.color);
            if (color == null) color = NamedTextColor.GRAY;
            Component decoratedPrefix = Component.text(rank.prefix, color);
            Component suffix = Component.empty();
            if (plugin.tierTagger() != null) {
                decoratedPrefix = decoratedPrefix.append(plugin.tierTagger().namePrefix(player.getUniqueId()));
                suffix = plugin.tierTagger().nameSuffix(player.getUniqueId());
            }
            // Prefix and suffix are assigned only when they differ, so repeated refreshes leave
            // unchanged values alone.
            if (!team.prefix().equals(decoratedPrefix)) team.prefix(decoratedPrefix);
            if (!team.suffix().equals(suffix)) team.suffix(suffix);
            // Team colours take a named colour, so the rank's hex colour is mapped to the nearest
            // one.
            team.color(NamedTextColor.nearestTo(color));
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
            team.setAllowFriendlyFire(true);
            team.setCanSeeFriendlyInvisibles(false);
            if (!team.hasEntry(player.getName())) {
                Team previous = board.getEntryTeam(player.getName());
                if (previous != null) previous.removeEntry(player.getName());
                team.addEntry(player.getName());
            }
        }
        // Afterwards every rp_ team with no online entry is unregistered, empty ones included,
        // which clears the teams of players who have left.
        for (Team team : new HashSet<>(board.getTeams())) {
            if (team.getName().startsWith("rp_") && team.getEntries().stream().noneMatch(onlineNames::contains)) team.unregister();
        }
    }

    /**
     * The founder binding is checked at once; the display update waits two ticks and skips players
     * who have left in the meantime.
     */
    @EventHandler public void onJoin(PlayerJoinEvent event) {
        ensureFounder(event.getPlayer());
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (event.getPlayer().isOnline()) updateDisplay(event.getPlayer());
            if (plugin.sidebar() != null) plugin.sidebar().refreshNameTags();
        }, 2L);
    }

    /**
     * The refresh is scheduled for the next tick instead of running inside the quit event.
     */
    @EventHandler public void onQuit(PlayerQuitEvent event) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (plugin.sidebar() != null) plugin.sidebar().refreshNameTags();
        });
    }

    /**
     * The rank is resolved once when the event fires; the renderer then shows coloured prefix,
     * sender name, a grey colon and the message to every viewer.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Rank rank = ranks.getOrDefault(rankId(event.getPlayer().getUniqueId()), ranks.get("member"));
        if (rank == null) return;
        TextColor color = TextColor.fromHexString(rank.color);
        TextColor finalColor = color == null ? NamedTextColor.GRAY : color;
        event.renderer((source, name, message, viewer) -> Component.text(rank.prefix, finalColor)
                .append(name).append(Component.text(": ", NamedTextColor.GRAY)).append(message));
    }

    private YamlConfiguration load() { return YamlConfiguration.loadConfiguration(file); }
    /**
     * Writes ranks.yml.new and then moves it over ranks.yml, atomically where the filesystem
     * allows and as a plain replace otherwise; if the write fails, ranks.yml is left untouched.
     */
    private void save(YamlConfiguration config) throws IOException {
        File tmp = new File(file.getParentFile(), "ranks.yml.new");
        Files.writeString(tmp.toPath(), config.saveToString(), StandardCharsets.UTF_8);
        try { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE); }
        catch (AtomicMoveNotSupportedException ex) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private record Rank(String name, String prefix, String color, boolean pluginAdmin) { }
}
