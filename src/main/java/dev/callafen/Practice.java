/*
 * Tracks duels, parties and the ranked queue in memory, and the invites and pairings that feed
 * MatchQueue.challenge. For a ranked match, the pair goes into rankedPairs before challenge is
 * called, so that when MatchQueue reports the start through started, the new Fight can be marked
 * ranked. While a fight runs, hits, crits and damage from each side are added to its Fight. A
 * death or an expired reconnect then calls finish, which drops the record, tells both players the
 * result, writes the ranked outcome if there is one, and on the next tick sends the winner back to
 * the lobby.
 */
package dev.callafen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;

/**
 * Duel invites, parties, the ranked queue and the record of each running fight (from
 * MatchQueue's start to a death or a forfeit), with the ranked result.
 */
final class Practice implements Listener {
    private final CallaFenPlugin plugin;
    /**
     * Holds at most one invite per sender and target, because duel removes the older one before
     * adding.
     */
    private final List<Invite> invites = new ArrayList<>();
    /** Member to party leader; a leader maps to itself. */
    private final Map<UUID, UUID> parties = new HashMap<>();
    /**
     * Party leader to the players that leader has invited; an entry is used up on join and dropped
     * when the party is disbanded.
     */
    private final Map<UUID, Set<UUID>> partyInvites = new HashMap<>();
    /**
     * Insertion order is kept, so pairRanked meets the earliest queued player first; a player has
     * only one entry, so queueing for another kit replaces the old one.
     */
    private final Map<UUID, String> rankedQueue = new LinkedHashMap<>();
    /** Pairs handed to challenge(..., true) until their fight starts; both directions. */
    private final Map<UUID, UUID> rankedPairs = new HashMap<>();
    /** Both fighters map to the same record. */
    private final Map<UUID, Fight> fights = new HashMap<>();

    private record Invite(UUID from, UUID to, String kit) {}
    /**
     * Every array is indexed by side: 0 for the first player given to the constructor, 1 for the
     * second.
     */
    private static final class Fight {
        final UUID[] ids; final String[] names; final String kit; final boolean ranked;
        final int[] hits = new int[2], crits = new int[2]; final double[] damage = new double[2];
        Fight(Player a, Player b, String kit, boolean ranked) { ids = new UUID[]{a.getUniqueId(), b.getUniqueId()}; names = new String[]{a.getName(), b.getName()}; this.kit = kit; this.ranked = ranked; }
        /**
         * Any id other than ids[0] returns 1, so callers must only pass one of the two fighters.
         */
        int side(UUID id) { return ids[0].equals(id) ? 0 : 1; }
    }

    Practice(CallaFenPlugin plugin) { this.plugin = plugin; }

    void duel(Player p, String[] a) {
        if (a.length == 2 && a[0].equalsIgnoreCase("accept")) { accept(p, a[1]); return; }
        if (a.length != 2) { p.sendMessage("§d/duel <player> <kit|custom:1-6> §7| §d/duel accept <player>"); return; }
        Player target = Bukkit.getPlayerExact(a[0]);
        if (target == null || target.equals(p)) { p.sendMessage("§cThat player is not online."); return; }
        String kit = a[1].toLowerCase(Locale.ROOT);
        if (CustomKits.isCustom(kit)) {
            // The text after the seven-character prefix is the slot number: "custom:3" gives 3.
            // Text that is not a number becomes 0, which the range check turns away.
            int slot; try { slot = Integer.parseInt(kit.substring(7)); } catch (NumberFormatException e) { slot = 0; }
            if (slot < 1 || slot > 6) { p.sendMessage("§cUse custom:1 to custom:6."); return; }
            // From here on the challenger's own saved custom kit id stands in for the typed text.
            kit = CustomKits.id(p.getUniqueId(), slot);
            if (!plugin.customKits().exists(kit)) { p.sendMessage("§cSave custom kit #" + slot + " first using /customkit save " + slot); return; }
            if (!plugin.customKits().allowedInCustomMode(kit)) { p.sendMessage("§cCustom matches are disabled for that kit."); return; }
        } else if (!plugin.kitModes().check(p, kit, "duel")) return;
        if (!plugin.maintenance().allowNewMatch(p) || !plugin.combat().mayUse(p, "duel")) return;
        if (plugin.matchQueue().busy(p) || plugin.matchQueue().busy(target)) { p.sendMessage("§cOne of you is already in a match."); return; }
        UUID from = p.getUniqueId(), to = target.getUniqueId();
        // Sending again replaces the earlier invite, so only the latest kit stands.
        invites.removeIf(i -> i.from.equals(from) && i.to.equals(to));
        invites.add(new Invite(from, to, kit));
        String name = kitName(kit);
        p.sendMessage("§aDuel request sent to §f" + target.getName() + " §7(" + name + ")");
        target.sendMessage("§d" + p.getName() + " §7challenged you to a duel: §f" + name + "§7. §f/duel accept " + p.getName());
    }

    private void accept(Player p, String name) {
        Player inviter = Bukkit.getPlayerExact(name);
        Invite invite = null;
        if (inviter != null) for (Invite i : invites) if (i.from.equals(inviter.getUniqueId()) && i.to.equals(p.getUniqueId())) invite = i;
        if (invite == null) { p.sendMessage("§cNo duel request from that player."); return; }
        // The invite is used up before the checks below, so if the start fails a new /duel is
        // needed.
        invites.remove(invite);
        if (!plugin.combat().mayUse(p, "duel")) return;
        if (!plugin.matchQueue().challenge(inviter, p, invite.kit)) { p.sendMessage("§cThe duel could not start right now."); return; }
        inviter.sendMessage("§a" + p.getName() + " accepted your duel (" + kitName(invite.kit) + ").");
        p.sendMessage("§aDuel accepted against §f" + inviter.getName() + "§a.");
    }

    private String kitName(String kit) { return CustomKits.isCustom(kit) ? plugin.customKits().displayName(kit) : plugin.kits().name(kit); }

    /** Drops the invites between a and b, or every invite of a when b is null. */
    void clearPending(UUID a, UUID b) { invites.removeIf(i -> b == null ? i.from.equals(a) || i.to.equals(a) : i.from.equals(a) && i.to.equals(b) || i.from.equals(b) && i.to.equals(a)); }
    void removeKitInvites(String kit) { invites.removeIf(i -> i.kit.equals(kit)); }
    void removeKitQueues(String kit) { removeRankedKitQueue(kit); removeKitInvites(kit); }

    void party(Player p, String[] a) {
        UUID id = p.getUniqueId();
        String action = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        if (action.equals("create") && a.length == 1) {
            if (parties.containsKey(id)) { p.sendMessage("§cLeave your party first with /party leave."); return; }
            parties.put(id, id); p.sendMessage("§aParty created. §7Invite with /party invite <player>."); return;
        }
        if (action.equals("invite") && a.length == 2) {
            // Only a leader maps to itself, so this fails both for members and for players without
            // a party.
            if (!id.equals(parties.get(id))) { p.sendMessage("§cOnly a party leader can invite. §7/party create"); return; }
            Player target = Bukkit.getPlayerExact(a[1]);
            if (target == null || target.equals(p)) { p.sendMessage("§cThat player is not online."); return; }
            partyInvites.computeIfAbsent(id, k -> new HashSet<>()).add(target.getUniqueId());
            p.sendMessage("§aParty invitation sent to §f" + target.getName() + "§a.");
            target.sendMessage("§d" + p.getName() + " §7invited you to their party. §f/party join " + p.getName()); return;
        }
        if (action.equals("join") && a.length == 2) {
            Player host = Bukkit.getPlayerExact(a[1]);
            // The name given may be any member of the party, because the lookup goes through that
            // member to the leader.
            UUID leader = host == null ? null : parties.get(host.getUniqueId());
            if (leader == null || !partyInvites.getOrDefault(leader, Set.of()).contains(id)) { p.sendMessage("§cYou have no invitation to that party."); return; }
            if (parties.containsKey(id)) { p.sendMessage("§cLeave your party first with /party leave."); return; }
            partyInvites.get(leader).remove(id);
            parties.put(id, leader);
            tellParty(leader, "§a" + p.getName() + " joined the party."); return;
        }
        if (action.equals("leave") && a.length == 1) { if (!leaveParty(id)) p.sendMessage("§cYou are not in a party."); return; }
        p.sendMessage("§d/party create §7| §d/party invite <player> §7| §d/party join <player> §7| §d/party leave");
    }

    /** A leader leaving disbands the party. */
    private boolean leaveParty(UUID id) {
        UUID leader = parties.get(id);
        if (leader == null) return false;
        // A member leaving only removes their own entry; the leader and the rest stay.
        if (!leader.equals(id)) { parties.remove(id); tell(id, "§7You left the party."); tellParty(leader, "§7" + name(id) + " left the party."); return true; }
        tellParty(leader, "§cThe party was disbanded.");
        // Removes every entry pointing at the leader, the leader's own entry included.
        parties.values().removeIf(leader::equals);
        partyInvites.remove(leader);
        return true;
    }

    /**
     * The leader maps to itself, so the leader gets the message too.
     */
    private void tellParty(UUID leader, String text) { for (Map.Entry<UUID, UUID> e : parties.entrySet()) if (e.getValue().equals(leader)) tell(e.getKey(), text); }
    boolean inSameParty(Player a, Player b) { UUID leader = parties.get(a.getUniqueId()); return leader != null && leader.equals(parties.get(b.getUniqueId())); }

    void ranked(Player p, String[] a) {
        if (a.length != 1) { p.sendMessage("§d/ranked <kit> §7joins or leaves the ranked queue of that kit."); return; }
        UUID id = p.getUniqueId();
        String kit = a[0].toLowerCase(Locale.ROOT);
        // Running the command again with the kit already queued leaves the queue instead of
        // joining.
        if (kit.equals(rankedQueue.get(id))) { rankedQueue.remove(id); plugin.message(p, "queue-left"); plugin.sounds().play(p, "queue-leave"); return; }
        if (CustomKits.isCustom(kit)) { p.sendMessage("§cRanked uses server kits only."); return; }
        if (!plugin.kitModes().check(p, kit, "ranked") || !plugin.maintenance().allowNewMatch(p) || !plugin.combat().mayUse(p, "queue")) return;
        if (plugin.matchQueue().busy(p) || plugin.matchQueue().isQueued(id) || plugin.customKits().isWaiting(id)) { p.sendMessage("§cLeave your match, queue or custom kit host first."); return; }
        rankedQueue.put(id, kit);
        if (plugin.playerPreferences().allows(p, "queue-notifications")) p.sendMessage("§5Ranked: §aqueued for §f" + plugin.kits().name(kit) + "§a. §7/ranked " + kit + " to leave.");
        plugin.sounds().play(p, "queue-join");
        pairRanked(p, kit);
    }

    /** The earliest queued, free, ping-compatible player of the same kit meets p. */
    private void pairRanked(Player p, String kit) {
        // Works on a copy because stale entries are removed from the queue during the loop.
        for (Map.Entry<UUID, String> e : new ArrayList<>(rankedQueue.entrySet())) {
            if (e.getKey().equals(p.getUniqueId()) || !kit.equals(e.getValue())) continue;
            Player other = Bukkit.getPlayer(e.getKey());
            // Players who are offline or already in a match are pruned from the queue as they are
            // met.
            if (other == null || !other.isOnline() || plugin.matchQueue().busy(other)) { rankedQueue.remove(e.getKey()); continue; }
            // A ping mismatch skips this candidate but keeps them queued for someone else.
            if (!plugin.playerPreferences().pingCompatible(other, p)) continue;
            // Both directions are recorded before challenge, because started reads them when the
            // fight begins; if challenge refuses, they are removed again below.
            rankedPairs.put(other.getUniqueId(), p.getUniqueId()); rankedPairs.put(p.getUniqueId(), other.getUniqueId());
            if (plugin.matchQueue().challenge(other, p, kit, true)) {
                plugin.message(other, "queue-found", "kit", plugin.kits().name(kit));
                plugin.message(p, "queue-found", "kit", plugin.kits().name(kit));
                return;
            }
            rankedPairs.remove(other.getUniqueId()); rankedPairs.remove(p.getUniqueId());
        }
    }

    void clearWaiting(UUID id) { rankedQueue.remove(id); }
    boolean isRankedQueued(Player p) { return rankedQueue.containsKey(p.getUniqueId()); }
    void removeRankedKitQueue(String kit) {
        for (UUID id : new ArrayList<>(rankedQueue.keySet())) if (kit.equals(rankedQueue.get(id))) { rankedQueue.remove(id); tell(id, "§cThe ranked queue for §f" + kit + "§c was closed by staff."); }
    }

    void started(Player a, Player b, String kit) {
        // The fight is ranked only if a's recorded partner is b. Both entries are cleared either
        // way, so a leftover pairing cannot mark a later fight.
        boolean ranked = b.getUniqueId().equals(rankedPairs.remove(a.getUniqueId()));
        rankedPairs.remove(b.getUniqueId());
        Fight fight = new Fight(a, b, kit, ranked);
        fights.put(a.getUniqueId(), fight); fights.put(b.getUniqueId(), fight);
    }

    /** A fight is active while MatchQueue still pairs its fighter; endPair forfeits it otherwise. */
    boolean hasActiveFight(UUID id) { return fights.containsKey(id) && plugin.matchQueue().opponentOf(id) != null; }
    boolean hasActiveFights() { return !fights.isEmpty(); }

    /** The player forfeits a running fight (abandoned); with none, a waiting ranked pairing is dropped. */
    void expireMatch(UUID id) {
        Fight fight = fights.get(id);
        // 1 - side picks the other fighter as winner; abandoned is true, so messages say forfeit.
        if (fight != null) { finish(fight, fight.ids[1 - fight.side(id)], id, true); return; }
        // With no fight running, only a ranked pairing waiting for its start is dropped, on both
        // sides.
        UUID partner = rankedPairs.remove(id);
        if (partner != null) rankedPairs.remove(partner);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;
        // A projectile's hit is credited to the player who shot it.
        Player attacker = event.getDamager() instanceof Player direct ? direct
                : event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter ? shooter : null;
        if (attacker == null) return;
        Fight fight = fights.get(attacker.getUniqueId());
        // Both players must share the very same Fight object, so hits between fighters of
        // different fights are not counted.
        if (fight == null || fight != fights.get(target.getUniqueId()) || attacker.equals(target)) return;
        int s = fight.side(attacker.getUniqueId());
        fight.hits[s]++;
        if (event.isCritical()) fight.crits[s]++;
        // Final damage is the amount after armour and other reductions, summed per side.
        fight.damage[s] += event.getFinalDamage();
    }

    /** Runs before MatchQueue's death handler, which ends the pair. */
    @EventHandler(priority = EventPriority.LOW)
    public void onDeath(PlayerDeathEvent event) {
        UUID dead = event.getEntity().getUniqueId();
        Fight fight = fights.get(dead);
        // The killer is taken as the other fighter, whatever actually caused the death.
        if (fight != null) finish(fight, fight.ids[1 - fight.side(dead)], dead, false);
    }

    /** Running fights are MatchQueue's and MatchReconnect's on quit. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // A quitting player leaves the ranked queue, every duel invite to or from them, and their
        // party; a leader quitting disbands it.
        rankedQueue.remove(id);
        clearPending(id, null);
        leaveParty(id);
        // Also removes them from every party invitation they were sent.
        for (Set<UUID> invited : partyInvites.values()) invited.remove(id);
    }

    private void finish(Fight f, UUID winnerId, UUID loserId, boolean abandoned) {
        // Removing both entries first means a second end call for the same fight finds nothing and
        // does nothing.
        fights.remove(f.ids[0]); fights.remove(f.ids[1]);
        int w = f.side(winnerId), l = 1 - w;
        // Stats are taken now, before anything changes, so armour is read as it was when the fight
        // ended.
        RankedPerformance.Stats ws = stats(f, w), ls = stats(f, l);
        tell(winnerId, "§aYou won against §f" + f.names[l] + (abandoned ? " §7(forfeit)" : "") + "§a!");
        tell(loserId, "§cYou lost against §f" + f.names[w] + (abandoned ? " §7(forfeit)" : "") + "§c.");
        if (f.ranked) recordRanked(f, winnerId, loserId, ws, ls, abandoned);
        // Heal, lobby teleport and hotbar run a tick later, after MatchQueue's handlers for the
        // same event have run.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player winner = Bukkit.getPlayer(winnerId);
            if (winner == null || !winner.isOnline()) return;
            plugin.heal(winner);
            Location lobby = plugin.lobby();
            if (lobby != null) winner.teleport(lobby);
            plugin.lobbyHotbar().refresh(winner);
        });
    }

    private void recordRanked(Fight f, UUID winnerId, UUID loserId, RankedPerformance.Stats ws, RankedPerformance.Stats ls, boolean abandoned) {
        // A fresh random id ties the integrity check and the ledger entry to this one match.
        String matchId = UUID.randomUUID().toString();
        CompetitiveLedger ledger = plugin.matchLedger();
        int w = f.side(winnerId);
        try {
            // The winner's score uses both players' stats from this fight and their past matches
            // in this kit.
            int score = RankedPerformance.winnerScore(ws, ls, ledger.history(winnerId, f.kit), ledger.history(loserId, f.kit));
            // Suppressed results are still written to the ledger, and players are told no Elo
            // changed.
            boolean suppressed = plugin.rankedIntegrity().finished(matchId, winnerId, loserId, f.kit, abandoned);
            CompetitiveLedger.Outcome o = ledger.recordMatch(matchId, winnerId, f.names[w], loserId, f.names[1 - w], f.kit, score, suppressed);
            String note = suppressed ? " §7(no Elo: repeated pairing)" : "";
            tell(winnerId, "§5Ranked: §a" + signed(o.winnerChange()) + " Elo §7-> §f" + o.winnerElo() + " §7tier §d" + label(o.winnerTier()) + note);
            tell(loserId, "§5Ranked: §c" + signed(o.loserChange()) + " Elo §7-> §f" + o.loserElo() + " §7tier §d" + label(o.loserTier()) + note);
            // After a recorded result, tier tags are refreshed if that feature is present.
            if (plugin.tierTagger() != null) plugin.tierTagger().refresh(true);
        } catch (IOException e) {
            plugin.getLogger().warning("Ranked result " + matchId + " could not be recorded: " + e.getMessage());
            tell(winnerId, "§cThe ranked result could not be saved.");
            tell(loserId, "§cThe ranked result could not be saved.");
        }
    }

    /**
     * The armour share is read from the live player; an offline fighter gives -1.
     */
    private RankedPerformance.Stats stats(Fight f, int s) { return new RankedPerformance.Stats(f.hits[s], f.crits[s], f.damage[s], armour(Bukkit.getPlayer(f.ids[s]))); }

    /** Remaining durability share of the worn armour, -1 when none (or the player is offline). */
    private static double armour(Player p) {
        if (p == null) return -1D;
        PlayerInventory inv = p.getInventory();
        double max = 0, left = 0;
        for (ItemStack item : new ItemStack[]{inv.getHelmet(), inv.getChestplate(), inv.getLeggings(), inv.getBoots()}) {
            if (item == null || item.getType().getMaxDurability() <= 0) continue;
            // Items whose meta is not Damageable count as unused.
            int used = item.getItemMeta() instanceof Damageable d ? d.getDamage() : 0;
            max += item.getType().getMaxDurability();
            left += Math.max(0, item.getType().getMaxDurability() - used);
        }
        return max == 0 ? -1D : left / max;
    }

    /**
     * Zero is shown as +0.
     */
    private static String signed(int n) { return n >= 0 ? "+" + n : String.valueOf(n); }
    /**
     * Tiers count from 1; anything outside the label table shows as "-".
     */
    private static String label(int tier) { return tier >= 1 && tier <= CompetitiveLedger.LABELS.length ? CompetitiveLedger.LABELS[tier - 1] : "-"; }
    /**
     * Does nothing for a null id or an offline player, so callers can pass either.
     */
    static void tell(UUID id, String text) { Player p = id == null ? null : Bukkit.getPlayer(id); if (p != null && p.isOnline()) p.sendMessage(text); }
    /**
     * Falls back to a generic label when the server has no name for the id.
     */
    private static String name(UUID id) { String n = Bukkit.getOfflinePlayer(id).getName(); return n == null ? "A player" : n; }
}
