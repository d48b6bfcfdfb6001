/*
 * Turns each online player's ranked tier data into Adventure components for name tag prefixes and
 * suffixes and for the TAB list, using settings read from tier-tagger.yml. A repeating scheduler
 * task calls refresh, which takes a new snapshot of the ledger's tags when the ledger revision or
 * the online set changes, then asks plugin.ranks() to update each player and each distinct
 * scoreboard. side builds a prefix or suffix from an optional stats part and a rank part. applyTab
 * records what it wrote so it can skip names another plugin has changed and restore the untagged
 * name on close.
 */
package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;

/** Renders tier tags into name tags and the TAB list. */
final class RankedTagger implements AutoCloseable {

    /**
     * Indexed by tier minus one, so tier 1 maps to the first entry; rank tiers must fall in 1..10
     * for this lookup.
     */
    private static final int[] COLORS = {0x8190A8, 0xAAB8D0, 0x6CA6D5, 0x8AC7F6, 0xB08AE2, 0xC6A5FF, 0xD3A665, 0xFFCF82, 0xD4C9FF, 0xF0EAFF};
    private final CallaFenPlugin plugin;
    private final CompetitiveLedger ledger;
    private final File file;
    /**
     * Last TAB component this class set per player; applyTab compares it with the live name to
     * detect an outside change.
     */
    private final Map<UUID, Component> writtenTabs = new HashMap<>();
    /**
     * Base component plus plain player name, without tags; close puts this back.
     */
    private final Map<UUID, Component> baseTabs = new HashMap<>();
    /**
     * Replaced as a whole on each rebuilding refresh, never mutated in place.
     */
    private Map<UUID, TierTagData.PlayerTag> tags = Map.of();
    private Set<UUID> online = Set.of();
    private BukkitTask task;
    /**
     * Set to -1 here and by reload so the next refresh does not skip its rebuild on a matching
     * revision.
     */
    private long revision = -1;
    private boolean enabled;
    private boolean nametags;
    private boolean tablist;
    private boolean swap;
    private boolean showMode;
    private boolean showScore;
    private boolean showTested;
    private boolean showPosition;
    private boolean useTierIcons;
    private boolean useKitIcons;
    private boolean colored;
    private boolean respectExternal;
    private String left;
    private String right;
    private String placement;
    private String style;

    RankedTagger(final CallaFenPlugin plugin, final CompetitiveLedger ledger) {
        this.plugin = plugin;
        this.ledger = ledger;
        this.file = new File(plugin.getDataFolder(), "tier-tagger.yml");
        // With replace set to false, the bundled default is copied only when no file exists yet.
        if (!file.exists()) plugin.saveResource("tier-tagger.yml", false);
        reload();
    }

    void reload() {
        final YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        enabled = c.getBoolean("enabled", true);
        nametags = c.getBoolean("nametags", true);
        tablist = c.getBoolean("tab-list", true);
        swap = c.getBoolean("swap-sides", false);
        showMode = c.getBoolean("show-mode", true);
        showScore = c.getBoolean("show-score", false);
        colored = c.getBoolean("colored-tiers", true);
        respectExternal = c.getBoolean("respect-other-tab-plugins", true);
        useTierIcons = c.getBoolean("use-tier-icons", true);
        useKitIcons = c.getBoolean("use-kit-icons", true);
        this.left = source(c.getString("left-source", "BEST_CORE"));
        this.right = source(c.getString("right-source", "BEST_SUBTIER"));
        // Legacy key supplies defaults for the newer keys: "OFF" turns the position off by
        // default, and "RIGHT" makes RIGHT the default placement; for example, overall-position
        // RIGHT with no newer keys gives showPosition true and placement RIGHT.
        final String legacyPlacement = c.getString("overall-position", "LEFT").toUpperCase(Locale.ROOT);
        showPosition = c.getBoolean("show-overall-position", !legacyPlacement.equals("OFF"));
        placement = c.getString("stats-placement", legacyPlacement.equals("RIGHT") ? "RIGHT" : "LEFT").toUpperCase(Locale.ROOT);
        if (!Set.of("LEFT", "RIGHT").contains(placement)) placement = "LEFT";
        showTested = c.getBoolean("show-tested-count", false);
        style = c.getString("tag-style", "BRACKETS").toUpperCase(Locale.ROOT);
        if (!Set.of("BRACKETS", "COMPACT", "PLAIN").contains(style)) style = "BRACKETS";
        // Cancelling the old timer keeps repeated reloads from stacking several refresh tasks.
        if (task != null) task.cancel();
        // Clamped to 20..1200 ticks, so 5 becomes 20 and 5000 becomes 1200.
        final long interval = Math.max(20, Math.min(1200, c.getLong("refresh-ticks", 40)));
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> refresh(false), 1L, interval);
        revision = -1;
    }

    /**
     * Resolves a side source in order: an upper-cased fixed keyword, then the canonical spelling
     * from TierTagData.MODES matched ignoring case, then a lower-cased kit key from the ledger
     * rules. Anything else, including null, logs a warning and becomes NONE. For example, "
     * overall " becomes "OVERALL".
     */
    private String source(final String value) {
        final String s = value == null ? "NONE" : value.trim();
        if (Set.of("BEST_CORE", "BEST_SUBTIER", "OVERALL", "NONE").contains(s.toUpperCase(Locale.ROOT))) {
            return s.toUpperCase(Locale.ROOT);
        }
        for (final String mode : TierTagData.MODES) if (mode.equalsIgnoreCase(s)) return mode;
        final String key = s.toLowerCase(Locale.ROOT);
        if (ledger.rules().kitMap.containsKey(key)) return key;
        plugin.getLogger().warning("Unknown tier-tagger source '" + s + "'; hiding that side.");
        return "NONE";
    }

    void refresh(final boolean force) {
        final Set<UUID> now = new HashSet<>();
        Bukkit.getOnlinePlayers().forEach(p -> now.add(p.getUniqueId()));
        final long currentRevision = ledger.revision();
        // Rebuilds only when forced, when the ledger revision moved, or when someone joined or
        // left.
        if (!force && revision == currentRevision && now.equals(online)) return;
        tags = ledger.tags();
        revision = currentRevision;
        online = Set.copyOf(now);
        // Drops entries of players who are no longer online so both maps stay bounded by the
        // online set.
        writtenTabs.keySet().retainAll(now);
        baseTabs.keySet().retainAll(now);
        // Players may share a scoreboard; decorate each distinct scoreboard once.
        final Set<Scoreboard> boards = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final Player player : Bukkit.getOnlinePlayers()) {
            plugin.ranks().updateDisplay(player);
            boards.add(player.getScoreboard());
        }
        for (final Scoreboard board : boards) plugin.ranks().decorateScoreboard(board);
    }

    Component prefix(final UUID id) { return side(id, true); }
    Component suffix(final UUID id) { return side(id, false); }

    /**
     * Returns empty when the tagger is disabled or the player has no tag or no kits. The prefix
     * puts stats first when placement is LEFT, then the rank. The suffix puts the rank first, then
     * stats when placement is RIGHT. Parts are joined by single spaces, with a trailing space on a
     * prefix and a leading space on a suffix. For example, position 3 with placement LEFT and
     * BRACKETS gives "[#3] [rank] " before the name.
     */
    private Component side(final UUID id, final boolean before) {
        if (!enabled) return Component.empty();
        final TierTagData.PlayerTag data = tags.get(id);
        if (data == null || data.kits().isEmpty()) return Component.empty();
        final List<Component> parts = new ArrayList<>();
        final Component stats = statsPart(data);
        if (before && placement.equals("LEFT") && !stats.equals(Component.empty())) parts.add(stats);
        // swap exchanges which configured source feeds the prefix and which feeds the suffix.
        final String source = before ? (swap ? right : left) : (swap ? left : right);
        final TierTagData.KitTag rank = data.select(source);
        // A null selection leaves this side without a rank part, and possibly empty.
        if (rank != null) parts.add(rankPart(rank));
        if (!before && placement.equals("RIGHT") && !stats.equals(Component.empty())) parts.add(stats);
        if (parts.isEmpty()) return Component.empty();
        Component out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out = out.append(Component.space());
            out = out.append(parts.get(i));
        }
        return before ? out.append(Component.space()) : Component.space().append(out);
    }

    private String opening() { return style.equals("BRACKETS") ? "[" : ""; }
    private String closing() { return style.equals("BRACKETS") ? "]" : ""; }
    /**
     * COMPACT separates with a single space; BRACKETS and PLAIN use " · ". PLAIN differs from
     * BRACKETS only by dropping the brackets.
     */
    private String divider() { return style.equals("COMPACT") ? " " : " · "; }

    private Component rankPart(final TierTagData.KitTag rank) {
        // The tier colour applies to the text only; icons are forced to white so their glyph
        // colours are not tinted.
        final TextColor color = colored ? TextColor.color(COLORS[rank.tier() - 1]) : NamedTextColor.WHITE;
        Component result = Component.text(opening(), color);
        if (useTierIcons) result = result.append(RankedIconPack.tier(rank.tier()).color(NamedTextColor.WHITE));
        result = result.append(Component.text(CompetitiveLedger.LABELS[rank.tier() - 1], color));
        if (showMode) {
            result = result.append(Component.text(divider(), color));
            result = result.append(useKitIcons ? RankedIconPack.kit(rank.mode()).color(NamedTextColor.WHITE) : Component.text(rank.mode(), color));
        }
        return result.append(Component.text(closing(), color));
    }

    /**
     * Joins only the enabled values with the style divider inside one bracket pair; a position of
     * 0 or less is left out. For example, position 3 and a score of 120 with BRACKETS gives "[#3 ·
     * 120 pts]".
     */
    private Component statsPart(final TierTagData.PlayerTag data) {
        final List<String> values = new ArrayList<>();
        if (showPosition && data.position() > 0) values.add("#" + data.position());
        if (showScore) values.add(data.score() + " pts");
        if (showTested) values.add(data.testedCoreCount() + "/" + TierTagData.CORE.size());
        return values.isEmpty() ? Component.empty()
                : Component.text(opening() + String.join(divider(), values) + closing(), colored ? TextColor.color(0xD4C9FF) : NamedTextColor.WHITE);
    }

    /**
     * The nametags switch gates only these two, while the TAB list uses prefix and suffix directly
     * under its own switch.
     */
    Component namePrefix(final UUID id) { return nametags ? prefix(id) : Component.empty(); }
    Component nameSuffix(final UUID id) { return nametags ? suffix(id) : Component.empty(); }

    /** Wraps the TAB name unless another plugin has replaced it since the last write. */
    void applyTab(final Player player, final Component base) {
        final UUID id = player.getUniqueId();
        final Component current = player.playerListName();
        final Component last = writtenTabs.get(id);
        // The first call for a player has no recorded write, so it always proceeds; later calls
        // stop once the live name differs from the last write.
        if (respectExternal && last != null && !Objects.equals(current, last)) {
            return; // Another plugin has changed the TAB name.
        }
        // When tags are off, the base and name are still written and recorded, so later
        // outside-change detection keeps working.
        final Component value = enabled && tablist
                ? base.append(prefix(id)).append(Component.text(player.getName(), NamedTextColor.WHITE)).append(suffix(id))
                : base.append(Component.text(player.getName(), NamedTextColor.WHITE));
        baseTabs.put(id, base.append(Component.text(player.getName(), NamedTextColor.WHITE)));
        writtenTabs.put(id, value);
        // Sends an update only when the name actually changes.
        if (!Objects.equals(current, value)) player.playerListName(value);
    }

    /**
     * BALANCED and DEFAULT are neither minimal nor detailed, so both write the same values. An
     * unknown name returns false without touching the file. A failed save throws IOException
     * before reload, leaving the running settings unchanged.
     */
    private boolean preset(final String name) throws IOException {
        final String selected = name.toUpperCase(Locale.ROOT);
        if (!Set.of("BALANCED", "DEFAULT", "MINIMAL", "DETAILED").contains(selected)) return false;
        final YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        final boolean minimal = selected.equals("MINIMAL");
        final boolean detailed = selected.equals("DETAILED");
        c.set("left-source", "BEST_CORE");
        c.set("right-source", minimal ? "NONE" : "BEST_SUBTIER");
        c.set("swap-sides", false);
        c.set("show-overall-position", !minimal);
        c.set("stats-placement", "LEFT");
        c.set("show-score", detailed);
        c.set("show-tested-count", detailed);
        c.set("use-tier-icons", !minimal);
        // Kit icons stay on only for BALANCED and DEFAULT; DETAILED shows the mode as text.
        c.set("use-kit-icons", !minimal && !detailed);
        c.set("show-mode", !minimal);
        c.set("tag-style", minimal ? "COMPACT" : "BRACKETS");
        c.set("colored-tiers", true);
        c.save(file);
        reload();
        refresh(true);
        return true;
    }

    /**
     * Successful reload and preset fall through to the status line, as do "status" and no
     * arguments; other subcommands get usage and stop. The method returns true on every path.
     */
    boolean command(final CommandSender sender, final String[] args) {
        if (!sender.hasPermission("callafen.tiertagger.admin")) {
            sender.sendMessage("§cYou do not have permission.");
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            reload();
            refresh(true);
            sender.sendMessage("§aTier tagger configuration reloaded.");
        } else if (args.length > 0 && args[0].equalsIgnoreCase("preset")) {
            try {
                if (args.length < 2 || !preset(args[1])) {
                    sender.sendMessage("§e/rifttags preset <balanced|minimal|detailed>");
                    return true;
                }
                sender.sendMessage("§aTier tagger preset saved and applied.");
            } catch (final IOException error) {
                sender.sendMessage("§cCould not save the preset. Check the server's file permissions.");
                plugin.getLogger().warning("Could not save tier-tagger preset: " + error.getMessage());
                return true;
            }
        } else if (args.length > 0 && !args[0].equalsIgnoreCase("status")) {
            sender.sendMessage("§e/rifttags <status|reload|preset balanced|minimal|detailed>");
            return true;
        }
        sender.sendMessage("§dBuilt-in tier tags: §f" + (enabled ? "enabled" : "disabled")
                + " §7| Sources: " + left + " / " + right + " | Style: " + style + " | Ranked profiles: " + tags.size());
        return true;
    }

    @Override
    public void close() {
        // Clearing enabled first makes prefix and suffix return empty for any caller from here on.
        if (task != null) task.cancel();
        enabled = false;
        for (final Player player : Bukkit.getOnlinePlayers()) {
            final Component previous = writtenTabs.get(player.getUniqueId());
            // Restores only names still equal to this class's last write, leaving names another
            // plugin has set untouched.
            if (previous != null && Objects.equals(previous, player.playerListName())) {
                player.playerListName(baseTabs.get(player.getUniqueId()));
            }
        }
        final Set<Scoreboard> boards = Collections.newSetFromMap(new IdentityHashMap<>());
        Bukkit.getOnlinePlayers().forEach(p -> boards.add(p.getScoreboard()));
        // Boards are decorated again now that tags are disabled, each distinct board once.
        for (final Scoreboard board : boards) plugin.ranks().decorateScoreboard(board);
    }
}
