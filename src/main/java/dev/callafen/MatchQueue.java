/*
 * Pairs players for one-on-one fights, either from per-kit waiting queues or from direct
 * challenges, and carries each pair through finding a fight spot, a countdown, teleporting, kit
 * equipping and, for ranked fights, a frozen start. A pair is stored in both directions in
 * opponents and stays in preparing until both players have arrived and been equipped. The first
 * player's UUID keys the prepared center, the partner spot, the chunk ticket, the match center and
 * the ranked flag. Location search is asynchronous and retried by calling itself with a growing
 * attempt count, and most continuations re-check isPair so that a pair ended meanwhile is dropped.
 * endPair tears down every per-player record for both sides, and the event handlers call it on
 * quit, death and world change while also enforcing ranked start protection.
 */
package dev.callafen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

final class MatchQueue implements Listener {
    private final CallaFenPlugin plugin;
    /**
     * Per-kit waiting lines in join order. A player can sit in several of them when multiple
     * queues are allowed.
     */
    private final Map<String, Deque<UUID>> queues = new HashMap<>();
    /**
     * Maps a queued player to the kit they joined most recently. Entries are dropped together with
     * the deque entries whenever a player is purged from the queues.
     */
    private final Map<UUID, String> queuedIn = new HashMap<>();
    /**
     * Each pair is written in both directions, so isPair can require the two entries to point at
     * each other.
     */
    private final Map<UUID, UUID> opponents = new HashMap<>();
    /**
     * Players who are paired but not yet teleported and equipped. The success path of
     * executeTeleports clears it, and so does endPair.
     */
    private final Set<UUID> preparing = new HashSet<>();
    /**
     * Ranked players frozen by the in-arena countdown. The event handlers cancel their damage,
     * horizontal movement, interaction and projectile launches.
     */
    private final Set<UUID> startProtected = new HashSet<>();
    /**
     * Center of each running match, keyed by the first player. tooClose reads it so that new
     * arenas are kept apart from it.
     */
    private final Map<UUID, Location> matchCenters = new HashMap<>();
    /**
     * Holds only the first player's UUID of a ranked pairing, so any lookup by the partner must go
     * through opponents, as isRankedCombatant does.
     */
    private final Set<UUID> rankedFightStarts = new HashSet<>();
    /**
     * Spot chosen for the first player, held between the location search and the teleport.
     * tooClose also counts these spots, so two pairs that are still preparing cannot pick
     * neighbouring arenas.
     */
    private final Map<UUID, Location> preparedCenters = new HashMap<>();
    /**
     * Partner spot found by selectSecondSpot, which keeps it inside the same chunk as the prepared
     * center.
     */
    private final Map<UUID, Location> preparedPartners = new HashMap<>();
    /**
     * Chunk ticket taken for the prepared center. releaseLocation gives it back.
     */
    private final Map<UUID, ChunkReservation> chunkReservations = new HashMap<>();

    MatchQueue(CallaFenPlugin plugin) { this.plugin = plugin; }

    /**
     * Returns 0 for a kit that has no queue. The count can include offline entries that
     * matchIfReady has not yet purged.
     */
    int waiting(String kit) { return queues.getOrDefault(kit, new ArrayDeque<>()).size(); }
    UUID opponentOf(UUID playerId) { return opponents.get(playerId); }
    /**
     * Requires a pairing, a finished preparation phase and a fight that the practice tracker
     * reports as active.
     */
    boolean isInActiveFight(UUID playerId) { return opponents.containsKey(playerId) && !preparing.contains(playerId) && plugin.practice().hasActiveFight(playerId); }

    /**
     * Tears the pair down straight away, through the same path as a quit that the reconnect
     * handler declines.
     */
    void expireDisconnected(UUID playerId) { endPair(playerId); }

    boolean isQueued(UUID playerId) { return isQueuedAnywhere(playerId); }

    /**
     * True while the player is preparing or fighting, whether or not they are still listed in a
     * queue.
     */
    boolean busy(Player player) {
        UUID id = player.getUniqueId();
        return opponents.containsKey(id) || preparing.contains(id);
    }

    void leave(Player player) {
        UUID id = player.getUniqueId();
        // removeFromQueue reports whether any per-kit deque held the player, and that result picks
        // between the two messages.
        if (removeFromQueue(id)) { plugin.message(player, "queue-left"); plugin.sounds().play(player, "queue-leave"); } else plugin.message(player, "queue-not-waiting");
    }

    boolean challenge(Player first, Player second, String kit) {
        return challenge(first, second, kit, false);
    }

    /**
     * Checks run in this order: maintenance, self-challenge, online state, custom-kit mode and
     * existence, busy state, combat tag, then custom-kit preparation. A true result only means the
     * pair is registered. The fight spot is searched afterwards, and the pair can still fail
     * there.
     */
    boolean challenge(Player first, Player second, String kit, boolean ranked) {
        if (!plugin.maintenance().allowNewMatch(null) || first.equals(second) || !first.isOnline() || !second.isOnline()) return false;
        if (CustomKits.isCustom(kit) && !plugin.customKits().allowedInCustomMode(kit)) return false;
        if (CustomKits.isCustom(kit) ? !plugin.customKits().exists(kit) : !plugin.kits().hasKit(kit)) return false;
        UUID firstId = first.getUniqueId();
        UUID secondId = second.getUniqueId();
        if (opponents.containsKey(firstId) || opponents.containsKey(secondId) || preparing.contains(firstId) || preparing.contains(secondId)) return false;
        if (plugin.combat().tagged(first) || plugin.combat().tagged(second)) return false;
        // Custom-kit preparation runs only after every other check has passed. A false result
        // returns before any queue or pair state is touched.
        if (CustomKits.isCustom(kit) && !plugin.customKits().prepare(first, second, kit)) return false;
        // Both players are pulled out of the custom, regular and practice waiting lists, so a
        // matched player cannot be picked again from any of them.
        plugin.customKits().removeWaiting(firstId);
        plugin.customKits().removeWaiting(secondId);
        removeFromQueue(firstId);
        removeFromQueue(secondId);
        if (plugin.practice() != null) {
            plugin.practice().clearWaiting(firstId);
            plugin.practice().clearWaiting(secondId);
        }
        // The pair is registered before the search starts, so busy() turns true at once and the
        // asynchronous callbacks can confirm the pair through isPair.
        preparing.add(firstId);
        preparing.add(secondId);
        opponents.put(firstId, secondId);
        opponents.put(secondId, firstId);
        // Only the first player is flagged, in line with the first-player keying of all prepared
        // state.
        if (ranked) rankedFightStarts.add(firstId);
        plugin.sounds().play(first, "match-found");
        plugin.sounds().play(second, "match-found");
        prepareFightLocation(kit, firstId, secondId, 0);
        return true;
    }

    /**
     * Warns only the partner and then tears the pair down. It also works for a player who is
     * merely queued, where endPair finds no partner.
     */
    void cancelForLobby(Player player) {
        UUID id = player.getUniqueId();
        removeFromQueue(id);
        UUID partner = opponents.get(id);
        if (partner != null) {
            Player other = Bukkit.getPlayer(partner);
            if (other != null && other.isOnline()) plugin.message(other, "queue-cancelled");
        }
        endPair(id);
    }

    void retryEligibleQueues() {
        if (plugin.maintenance().isActive()) return;
        // Loops over a copy of the kit names, so the loop does not rely on the live key set while
        // matching runs.
        for (String kit : new ArrayList<>(queues.keySet())) matchIfReady(kit);
    }

    /**
     * The earliest eligible player is tried against each later one in join order. A successful
     * challenge removes both players, and the scan restarts on a fresh snapshot. It ends when a
     * full pass makes no match. For example, with [A,B,C,D], where A and B are ping-incompatible
     * but A and C match, the first pass pairs A with C. The next pass sees [B,D] and tries B
     * against D.
     */
    private void matchIfReady(String kit) {
        if (!plugin.kitModes().allowed(kit, "queue") || plugin.maintenance().isActive()) return;
        Deque<UUID> queue = queues.get(kit);
        if (queue == null) return;
        boolean matched;
        do {
            matched = false;
            // Works on a snapshot because offline or busy entries are removed from the live deque
            // during the scan.
            List<UUID> ids = new ArrayList<>(queue);
            // The !matched guard stops the outer loop right after a match, so the do-while can
            // rescan the shortened queue.
            for (int i = 0; i < ids.size() && !matched; i++) {
                UUID firstId = ids.get(i);
                Player first = Bukkit.getPlayer(firstId);
                // Offline or busy players are purged as they are met, from both the deque and
                // queuedIn.
                if (first == null || !first.isOnline() || busy(first)) {
                    queue.remove(firstId);
                    queuedIn.remove(firstId);
                    continue;
                }
                for (int j = i + 1; j < ids.size(); j++) {
                    UUID secondId = ids.get(j);
                    Player second = Bukkit.getPlayer(secondId);
                    if (second == null || !second.isOnline() || busy(second)) {
                        queue.remove(secondId);
                        queuedIn.remove(secondId);
                        continue;
                    }
                    // A failed ping check or failed challenge leaves the second player queued, and
                    // the loop moves on to the next candidate.
                    if (plugin.playerPreferences().pingCompatible(first, second)
                            && challenge(first, second, kit)) {
                        plugin.message(first, "queue-found", "kit", plugin.kits().name(kit));
                        plugin.message(second, "queue-found", "kit", plugin.kits().name(kit));
                        matched = true;
                        break;
                    }
                }
            }
        } while (matched);
    }

    /**
     * Each attempt asks the random-location search for one candidate, and every rejection calls
     * this method again with attempt + 1. The limit is ranked.location-retries (default 20) for
     * ranked pairs and matchmaking.preload-retries (default 8) otherwise, clamped to 1..40. A
     * configured 0 therefore becomes 1, so attempt 0 runs and attempt 1 gives up.
     */
    private void prepareFightLocation(String kit, UUID firstId, UUID secondId, int attempt) {
        // Returns without messages when the pair has already been ended or the plugin is disabled.
        if (!isPair(firstId, secondId) || !plugin.isEnabled()) return;
        Player first = Bukkit.getPlayer(firstId);
        Player second = Bukkit.getPlayer(secondId);
        // If either player is gone, the pair is ended from here.
        if (first == null || second == null || !first.isOnline() || !second.isOnline()) { endPair(firstId); return; }
        // The fight world name comes from config and defaults to "world". A missing world ends the
        // pair.
        World world = Bukkit.getWorld(plugin.getConfig().getString("matchmaking.world", "world"));
        if (world == null) { plugin.message(first, "queue-world-missing"); plugin.message(second, "queue-world-missing"); endPair(firstId); return; }
        boolean ranked = rankedFightStarts.contains(firstId);
        int maxAttempts = ranked
                ? plugin.getConfig().getInt("ranked.location-retries", 20)
                : plugin.getConfig().getInt("matchmaking.preload-retries", 8);
        // Once the limit is reached, both players are told and the pair is ended. Ranked pairs
        // also get a log warning.
        if (attempt >= Math.max(1, Math.min(40, maxAttempts))) {
            if (ranked) {
                first.sendMessage("§cRanked: Could not find two safe Plains spawn points. Please retry.");
                second.sendMessage("§cRanked: Could not find two safe Plains spawn points. Please retry.");
                plugin.getLogger().warning("Ranked pairing " + firstId + "/" + secondId
                        + " exhausted safe Plains attempts in " + world.getName());
            } else {
                plugin.message(first, "queue-failed");
                plugin.message(second, "queue-failed");
            }
            endPair(firstId);
            return;
        }
        // Drop height above the landing block, clamped to 0..16 with a default of 5.
        int airHeight = Math.max(0, Math.min(16, plugin.getConfig().getInt("matchmaking.air-spawn-height", 5)));
        boolean started = plugin.safeTeleport().find(world, true, location -> {
            if (!isPair(firstId, secondId)) return;
            // A candidate is rejected when it is null, too near the lobby or another arena, in a
            // snowy biome, outside the allowed biomes for a ranked fight, or without a clear drop
            // column.
            if (location == null || tooClose(location) || isSnowyFightLocation(location)
                    || (ranked && !isRankedPlains(location))
                    || !SafeTeleport.hasClearDropColumn(location, airHeight)) {
                prepareFightLocation(kit, firstId, secondId, attempt + 1);
                return;
            }
            Location partnerSpot = selectSecondSpot(location, airHeight, ranked);
            if (partnerSpot == null) {
                prepareFightLocation(kit, firstId, secondId, attempt + 1);
                return;
            }
            // Shifting a block coordinate right by 4 gives its 16-block chunk index. The
            // arithmetic shift floors negatives, so x = -17 lands in chunk -2.
            int x = location.getBlockX() >> 4;
            int z = location.getBlockZ() >> 4;
            // The ticket keeps the chunk loaded through the countdown. If the ticket cannot be
            // added, the candidate counts as a failed attempt.
            if (!world.addPluginChunkTicket(x, z, plugin)) {
                prepareFightLocation(kit, firstId, secondId, attempt + 1);
                return;
            }
            // Stored before the countdown starts, so tooClose already sees this center while the
            // pair waits.
            preparedCenters.put(firstId, location);
            preparedPartners.put(firstId, partnerSpot);
            chunkReservations.put(firstId, new ChunkReservation(world, x, z));
            // Pre-teleport countdown, clamped to 0..30 seconds with a default of 3.
            int countdown = Math.max(0, Math.min(30, plugin.getConfig().getInt("matchmaking.countdown-seconds", 3)));
            beginCountdown(kit, firstId, secondId, countdown);
        });
        // A false result means the search did not start. Ranked pairs reschedule after 10 ticks
        // (half a second) while attempt is below 5, and those retries use up the same attempt
        // count. Unranked pairs give up at once.
        if (!started) {
            if (ranked && attempt < 5) {
                Bukkit.getScheduler().runTaskLater(plugin,
                        () -> prepareFightLocation(kit, firstId, secondId, attempt + 1), 10L);
                return;
            }
            plugin.message(first, "rtp-busy");
            plugin.message(second, "rtp-busy");
            endPair(firstId);
        }
    }

    /**
     * Probes distances from the configured separation up to 12, trying four axis directions and
     * then four diagonals at each distance. It returns the first landing within 2 blocks of the
     * center's height that passes the biome and drop-column checks, or null if none does. The
     * separation is clamped to 10..12, so there are at most 3 × 8 = 24 probes. A diagonal moves
     * both axes by the same distance, so at distance 10 the spot is about 14.1 blocks away.
     */
    private Location selectSecondSpot(Location center, int airHeight, boolean ranked) {
        World world = center.getWorld();
        int centerX = center.getBlockX();
        int centerZ = center.getBlockZ();
        int separation = Math.max(10, Math.min(12, plugin.getConfig().getInt("matchmaking.separation-blocks", 10)));
        int[][] axes = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (int distance = separation; distance <= Math.max(separation, 12); distance++) {
            for (int[] axis : axes) {
                int x = centerX + axis[0] * distance;
                int z = centerZ + axis[1] * distance;
                // Example: a center at block x = 5 lies in chunk 0, and 5 + 10 = 15 is still in
                // chunk 0, so the probe is kept. A center at x = 8 gives 18, which is in chunk 1,
                // so that probe is skipped.
                int dx = (x >> 4) - (centerX >> 4);
                int dz = (z >> 4) - (centerZ >> 4);
                // The partner spot has to stay inside the center's ticketed chunk.
                if (dx != 0 || dz != 0) continue;
                Location second = SafeTeleport.findLanding(world, x, z);
                if (second != null && Math.abs(center.getY() - second.getY()) <= 2.0
                        && !isSnowyFightLocation(second)
                        && (!ranked || isRankedPlains(second))
                        && SafeTeleport.hasClearDropColumn(second, airHeight)) return second;
            }
        }
        return null;
    }

    /**
     * Does nothing when no reservation is stored for the key. The ticket is removed with the
     * recorded world and chunk, so it matches the ticket that was added.
     */
    private void releaseLocation(UUID firstId) {
        ChunkReservation reservation = chunkReservations.remove(firstId);
        if (reservation != null) {
            reservation.world().removePluginChunkTicket(reservation.x(), reservation.z(), plugin);
        }
        preparedCenters.remove(firstId);
        preparedPartners.remove(firstId);
    }

    /**
     * Zero seconds starts the match at once. Otherwise a timer runs every 20 ticks (one second),
     * first firing immediately. Each run shows the remaining count and then decrements it. At 0 it
     * cancels and calls startMatch. With 3 seconds, players see 3, 2 and 1 at 0 s, 1 s and 2 s,
     * and the start happens at 3 s. The sound pitch climbs 1.0, 1.14, 1.28.
     */
    private void beginCountdown(String kit, UUID firstId, UUID secondId, int seconds) {
        if (seconds == 0) { startMatch(kit, firstId, secondId, 0); return; }
        new BukkitRunnable() {
            private int remaining = seconds;
            @Override public void run() {
                // If the plugin is disabled or the pair is gone, the timer simply stops.
                if (!plugin.isEnabled() || !isPair(firstId, secondId)) { cancel(); return; }
                Player first = Bukkit.getPlayer(firstId);
                Player second = Bukkit.getPlayer(secondId);
                // A player who went offline ends the pair from inside the timer.
                if (first == null || second == null || !first.isOnline() || !second.isOnline()) {
                    cancel(); endPair(firstId); return;
                }
                if (remaining == 0) {
                    cancel();
                    String rankedTitle = rankedFightStarts.contains(firstId)
                            ? "§5§lRANKED" : "§d§lMATCH";
                    first.sendTitle(rankedTitle, "§fFinding your arena...", 0, 30, 5);
                    second.sendTitle(rankedTitle, "§fFinding your arena...", 0, 30, 5);
                    startMatch(kit, firstId, secondId, 0);
                    return;
                }
                String message = "§eTeleporting in §f§l" + remaining + "§e...";
                boolean ranked = rankedFightStarts.contains(firstId);
                String title = ranked ? "§5§lRANKED" : "§d§lMATCH";
                first.sendTitle(title, message, 0, 25, 0);
                second.sendTitle(title, message, 0, 25, 0);
                String prefix = ranked ? "Ranked: teleporting in " : "Match: teleporting in ";
                first.sendActionBar(Component.text(prefix + remaining + "s"));
                second.sendActionBar(Component.text(prefix + remaining + "s"));
                float pitch = 1.0F + (seconds - remaining) * 0.14F;
                plugin.sounds().play(first, "countdown", pitch);
                plugin.sounds().play(second, "countdown", pitch);
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Takes the first online player from the head of the deque, discarding offline ones and their
     * queuedIn entries. Returns null once the deque is empty.
     */
    private UUID pollOnline(Deque<UUID> queue) {
        while (!queue.isEmpty()) {
            UUID id = queue.pollFirst();
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) return id;
            queuedIn.remove(id);
        }
        return null;
    }

    /**
     * Revalidates everything just before teleporting: both players online and untagged, the kit
     * still present when it will be equipped, and both prepared spots present with an allowed
     * biome and a clear drop column. If a spot fails, its reservation is released and the location
     * search runs again, which leads to a new countdown.
     */
    private void startMatch(String kit, UUID firstId, UUID secondId, int attempt) {
        if (!isPair(firstId, secondId)) return;
        Player first = Bukkit.getPlayer(firstId);
        Player second = Bukkit.getPlayer(secondId);
        if (first == null || second == null || !first.isOnline() || !second.isOnline() || plugin.combat().tagged(first) || plugin.combat().tagged(second)) { endPair(firstId); return; }
        // Custom kits are always equipped. Regular kits are equipped only when
        // matchmaking.auto-equip-kit is true, which is the default.
        boolean autoEquip = CustomKits.isCustom(kit) || plugin.getConfig().getBoolean("matchmaking.auto-equip-kit", true);
        if (autoEquip && (CustomKits.isCustom(kit) ? !plugin.customKits().exists(kit) : !plugin.kits().hasKit(kit))) {
            plugin.message(first, "kit-not-loaded");
            plugin.message(second, "kit-not-loaded");
            endPair(firstId);
            return;
        }
        Location center = preparedCenters.get(firstId);
        Location spot = preparedPartners.get(firstId);
        boolean rankedStart = rankedFightStarts.contains(firstId);
        if (center == null || spot == null || isSnowyFightLocation(center) || isSnowyFightLocation(spot)
                || (rankedStart && (!isRankedPlains(center) || !isRankedPlains(spot)))) {
            releaseLocation(firstId);
            prepareFightLocation(kit, firstId, secondId, attempt + 1);
            return;
        }
        int airHeight = Math.max(0, Math.min(16, plugin.getConfig().getInt("matchmaking.air-spawn-height", 5)));
        if (!SafeTeleport.hasClearDropColumn(center, airHeight)
                || !SafeTeleport.hasClearDropColumn(spot, airHeight)) {
            releaseLocation(firstId);
            prepareFightLocation(kit, firstId, secondId, attempt + 1);
            return;
        }
        executeTeleports(first, second, center, kit, attempt, airHeight);
    }

    private boolean tooClose(Location location) {
        // The minimum is 250 blocks even if config asks for less. Distances are compared squared
        // to avoid a square root. A candidate 200 blocks from the lobby gives 40000 < 62500, so it
        // is too close.
        int required = Math.max(250, plugin.getConfig().getInt("matchmaking.location-separation-blocks", 250));
        // The lobby is checked only when lobby.world is set and names the candidate's world.
        // Missing lobby.x or lobby.z read as 0.0.
        if (plugin.getConfig().isSet("lobby.world")
                && location.getWorld().getName().equals(plugin.getConfig().getString("lobby.world"))) {
            double ldx = location.getX() - plugin.getConfig().getDouble("lobby.x");
            double ldz = location.getZ() - plugin.getConfig().getDouble("lobby.z");
            if (ldx * ldx + ldz * ldz < (double) required * required) return true;
        }
        // Running match centers and prepared centers are both counted, but only those in the same
        // world as the candidate.
        for (Location active : matchCenters.values()) {
            if (!active.getWorld().equals(location.getWorld())) continue;
            double dx = active.getX() - location.getX();
            double dz = active.getZ() - location.getZ();
            if (dx * dx + dz * dz < (double) required * required) return true;
        }
        for (Location preparing : preparedCenters.values()) {
            if (!preparing.getWorld().equals(location.getWorld())) continue;
            double dx = preparing.getX() - location.getX();
            double dz = preparing.getZ() - location.getZ();
            if (dx * dx + dz * dz < (double) required * required) return true;
        }
        return false;
    }

    private boolean isSnowyFightLocation(Location location) {
        // The biome's string form is upper-cased with the ROOT locale, so the substring match does
        // not depend on the server's locale.
        String biome = String.valueOf(location.getBlock().getBiome()).toUpperCase(Locale.ROOT);
        return biome.contains("SNOW") || biome.contains("FROZEN") || biome.contains("ICE_SPIKES")
                || biome.contains("JAGGED_PEAKS") || biome.contains("GROVE");
    }

    /**
     * Returns false for a null location or world. The namespace prefix is stripped so that plain
     * and namespaced biome names compare alike. Config entries are trimmed and upper-cased, and an
     * empty list falls back to PLAINS and SUNFLOWER_PLAINS.
     */
    private boolean isRankedPlains(Location location) {
        if (location == null || location.getWorld() == null) return false;
        String biome = String.valueOf(location.getBlock().getBiome()).toUpperCase(Locale.ROOT);
        if (biome.startsWith("MINECRAFT:")) biome = biome.substring("MINECRAFT:".length());
        List<String> allowed = plugin.getConfig().getStringList("ranked.allowed-biomes");
        if (allowed.isEmpty()) allowed = List.of("PLAINS", "SUNFLOWER_PLAINS");
        for (String value : allowed) {
            if (biome.equals(value.trim().toUpperCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private void executeTeleports(Player first, Player second, Location center, String kit, int attempt, int airHeight) {
        if (!isPair(first.getUniqueId(), second.getUniqueId()) || !first.isOnline() || !second.isOnline()) { endPair(first.getUniqueId()); return; }
        if (plugin.combat().tagged(first) || plugin.combat().tagged(second)) { endPair(first.getUniqueId()); return; }
        // Current positions are recorded before anything moves, so every failure path can send the
        // players back.
        Location firstBack = first.getLocation();
        Location secondBack = second.getLocation();
        first.closeInventory();
        second.closeInventory();
        Location spotA = center.clone();
        Location reserved = preparedPartners.get(first.getUniqueId());
        Location spotB = reserved == null ? null : reserved.clone();
        // If the reserved partner spot has vanished, startMatch runs again while attempt stays
        // below 6. Otherwise the pair fails.
        if (spotB == null) {
            if (attempt < 6) startMatch(kit, first.getUniqueId(), second.getUniqueId(), attempt + 1);
            else {
                plugin.message(first, "queue-failed");
                plugin.message(second, "queue-failed");
                endPair(first.getUniqueId());
            }
            return;
        }
        // Recorded before the teleport so that tooClose already keeps other arenas away.
        matchCenters.put(first.getUniqueId(), center.clone());
        boolean rankedStart = rankedFightStarts.contains(first.getUniqueId());
        // Ranked players get arrival protection from the combat tracker and unranked players have
        // it cleared. The same call is repeated after arrival.
        if (rankedStart) {
            plugin.combat().protectArrival(first);
            plugin.combat().protectArrival(second);
        } else {
            plugin.combat().clearArrival(first);
            plugin.combat().clearArrival(second);
        }
        // Both spots are raised by airHeight, so the players drop onto their landing blocks.
        spotA.add(0, airHeight, 0);
        spotB.add(0, airHeight, 0);
        double dx = spotB.getX() - spotA.getX();
        double dz = spotB.getZ() - spotA.getZ();
        // Turns the offset into yaw so that A faces B, and B is turned 180° to face A. If B is 10
        // blocks east (dx = 10, dz = 0), atan2(-10, 0) gives -90°, which is east-facing yaw, and B
        // gets 90°, which faces west.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        spotA.setYaw(yaw);
        spotB.setYaw(yaw + 180F);
        var firstTeleport = first.teleportAsync(spotA, PlayerTeleportEvent.TeleportCause.PLUGIN);
        var secondTeleport = second.teleportAsync(spotB, PlayerTeleportEvent.TeleportCause.PLUGIN);
        // allOf completes when both teleports finish, on whichever thread completes them. So this
        // step only reads the results and hands the rest to the main thread through runTask.
        CompletableFuture.allOf(firstTeleport, secondTeleport).whenComplete((result, throwable) -> {
            if (!plugin.isEnabled()) return;
            // Each teleport future yields true on success. Both must be true and neither may have
            // thrown.
            boolean ok = throwable == null && Boolean.TRUE.equals(firstTeleport.getNow(false))
                    && Boolean.TRUE.equals(secondTeleport.getNow(false));
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Stops here if the pair ended while the teleports were running.
                if (!isPair(first.getUniqueId(), second.getUniqueId())) return;
                // A failed teleport sends whoever is still online back to their recorded position
                // and ends the pair.
                if (!ok) {
                    if (first.isOnline()) first.teleportAsync(firstBack);
                    if (second.isOnline()) second.teleportAsync(secondBack);
                    plugin.message(first, "queue-failed");
                    plugin.message(second, "queue-failed");
                    endPair(first.getUniqueId());
                    return;
                }
                if (!first.isOnline() || !second.isOnline()) {
                    if (first.isOnline()) first.teleportAsync(firstBack);
                    if (second.isOnline()) second.teleportAsync(secondBack);
                    endPair(first.getUniqueId());
                    return;
                }
                if (rankedStart) {
                    plugin.combat().protectArrival(first);
                    plugin.combat().protectArrival(second);
                } else {
                    plugin.combat().clearArrival(first);
                    plugin.combat().clearArrival(second);
                }
                // The kit is checked again after arrival because it could have been removed while
                // the teleports ran. A missing kit or failed equip sends both players back.
                boolean equip = CustomKits.isCustom(kit) || plugin.getConfig().getBoolean("matchmaking.auto-equip-kit", true);
                if (equip) {
                    if (CustomKits.isCustom(kit) ? !plugin.customKits().exists(kit) : !plugin.kits().hasKit(kit)) {
                        failKitMatch(first, second, firstBack, secondBack);
                        return;
                    }
                    // Any RuntimeException from equipping is logged and handled like a failed
                    // equip.
                    try {
                        boolean firstKit = CustomKits.isCustom(kit)
                                ? plugin.customKits().equip(first, kit) : plugin.kits().equip(first, kit);
                        boolean secondKit = CustomKits.isCustom(kit)
                                ? plugin.customKits().equip(second, kit) : plugin.kits().equip(second, kit);
                        if (!firstKit || !secondKit) {
                            failKitMatch(first, second, firstBack, secondBack);
                            return;
                        }
                        String kitName = CustomKits.isCustom(kit) ? plugin.customKits().displayName(kit) : plugin.kits().name(kit);
                        plugin.message(first, "kit-equipped", "kit", kitName);
                        plugin.message(second, "kit-equipped", "kit", kitName);
                        plugin.sounds().play(first, "kit");
                        plugin.sounds().play(second, "kit");
                    } catch (RuntimeException failure) {
                        plugin.getLogger().warning("Failed to equip both players for match kit '" + kit + "': " + failure.getMessage());
                        failKitMatch(first, second, firstBack, secondBack);
                        return;
                    }
                }
                // Slow falling lasts 0..30 seconds with a default of 3. It is granted only when
                // players actually drop from a height, and it is granted again one tick later
                // while the pair still holds.
                int slowFallingSeconds = Math.max(0,
                        Math.min(30, plugin.getConfig().getInt("matchmaking.slow-falling-seconds", 3)));
                if (airHeight > 0 && slowFallingSeconds > 0) {
                    grantSlowFalling(first, second, slowFallingSeconds);
                    UUID firstId = first.getUniqueId();
                    UUID secondId = second.getUniqueId();
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (isPair(firstId, secondId) && first.isOnline() && second.isOnline()) {
                            grantSlowFalling(first, second, slowFallingSeconds);
                        }
                    }, 1L);
                }
                // Preparation ends only now, so from here on isInActiveFight can report the fight
                // and busy() rests on opponents alone.
                preparing.remove(first.getUniqueId());
                preparing.remove(second.getUniqueId());
                UUID firstId = first.getUniqueId();
                // The chunk ticket is held 40 ticks (2 s) after arrival, then released unless a
                // newer match of this player holds the reservation by then.
                ChunkReservation held = chunkReservations.get(firstId);
                Bukkit.getScheduler().runTaskLater(plugin, () -> { if (chunkReservations.get(firstId) == held) releaseLocation(firstId); }, 40L);
                if (plugin.practice() != null) plugin.practice().started(first, second, kit);
                if (rankedStart) {
                    plugin.message(first, "queue-teleported");
                    plugin.message(second, "queue-teleported");
                } else {
                    first.sendMessage("§aFight started! §7No hit delay or damage immunity.");
                    second.sendMessage("§aFight started! §7No hit delay or damage immunity.");
                }
                plugin.sounds().play(first, "teleport");
                plugin.sounds().play(second, "teleport");
                // Ranked fights go through the frozen in-arena countdown before the FIGHT title.
                // Unranked fights show it straight away.
                if (rankedStart) protectFightStart(first, second);
                else {
                    first.sendTitle("§a§lFIGHT!", "§7Good luck", 0, 16, 6);
                    second.sendTitle("§a§lFIGHT!", "§7Good luck", 0, 16, 6);
                    plugin.sounds().play(first, "match-start");
                    plugin.sounds().play(second, "match-start");
                }
            });
        });
    }

    /**
     * Duration is seconds × 20 ticks at amplifier 0. The effect is not ambient, has no particles
     * and shows its icon. Passing true forces it over any existing slow falling effect.
     */
    private void grantSlowFalling(Player first, Player second, int seconds) {
        PotionEffect effect = new PotionEffect(PotionEffectType.SLOW_FALLING,
                seconds * 20, 0, false, false, true);
        first.addPotionEffect(effect, true);
        second.addPotionEffect(effect, true);
    }

    /**
     * Sends whoever is still online back to their recorded position, reports the kit as
     * unavailable and ends the pair.
     */
    private void failKitMatch(Player first, Player second, Location firstBack, Location secondBack) {
        if (first.isOnline()) first.teleportAsync(firstBack);
        if (second.isOnline()) second.teleportAsync(secondBack);
        plugin.message(first, "kit-not-loaded");
        plugin.message(second, "kit-not-loaded");
        endPair(first.getUniqueId());
    }

    /**
     * Both directions must agree. If A → B is stored but B now maps to C, the check fails, and
     * stale callbacks for A and B stop.
     */
    private boolean isPair(UUID firstId, UUID secondId) {
        return secondId.equals(opponents.get(firstId)) && firstId.equals(opponents.get(secondId));
    }

    /**
     * opponents is cleared first, so any pending callback's isPair check fails afterwards. Both
     * sides lose their preparing, ranked, protection, reservation and match-center records,
     * because teardown can start from either player while the records are keyed by the first. With
     * no partner on record, only the given player's entries are cleared.
     */
    private void endPair(UUID playerId) {
        UUID partner = opponents.remove(playerId);
        if (plugin.customKits() != null) plugin.customKits().release(playerId, partner);
        if (plugin.matchReconnect() != null) plugin.matchReconnect().clearPair(playerId, partner);
        if (plugin.practice() != null) {
            plugin.practice().clearPending(playerId, partner);
            // The practice match is expired only when the practice tracker has no active fight for
            // this player.
            if (!plugin.practice().hasActiveFight(playerId)) plugin.practice().expireMatch(playerId);
        }
        preparing.remove(playerId);
        rankedFightStarts.remove(playerId);
        startProtected.remove(playerId);
        releaseLocation(playerId);
        matchCenters.remove(playerId);
        if (partner != null) {
            opponents.remove(partner);
            preparing.remove(partner);
            rankedFightStarts.remove(partner);
            startProtected.remove(partner);
            releaseLocation(partner);
            matchCenters.remove(partner);
        }
    }

    /**
     * Checks the partner as well, because the ranked flag is stored only on the first player.
     */
    private boolean isRankedCombatant(UUID playerId) {
        UUID partner = opponents.get(playerId);
        return rankedFightStarts.contains(playerId)
                || (partner != null && rankedFightStarts.contains(partner));
    }

    /**
     * Acts only when the target or the attacker is in a ranked pairing. The attacker is the direct
     * damager or the player who shot the projectile. Damage is cancelled while either side is
     * start-protected. After that, hits between a paired player and anyone other than that
     * player's opponent are cancelled. For example, if an outsider C hits A from pair A–B, A has
     * an entry in opponents and C is not B, so the hit is cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFightDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;
        Player attacker = null;
        Entity damager = event.getDamager();
        if (damager instanceof Player direct) attacker = direct;
        else if (damager instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) attacker = shooter;
        UUID targetId = target.getUniqueId();
        if (!isRankedCombatant(targetId)
                && (attacker == null || !isRankedCombatant(attacker.getUniqueId()))) return;
        if (startProtected.contains(targetId)
                || (attacker != null && startProtected.contains(attacker.getUniqueId()))) {
            event.setCancelled(true);
            return;
        }
        if (attacker != null) {
            UUID attackerId = attacker.getUniqueId();
            if ((opponents.containsKey(targetId) || opponents.containsKey(attackerId))
                    && !attackerId.equals(opponents.get(targetId))) event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCountdownDamage(EntityDamageEvent event) {
        // Covers every damage cause, fall damage included, while the player is frozen.
        if (event.getEntity() instanceof Player player && startProtected.contains(player.getUniqueId()))
            event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCountdownMove(PlayerMoveEvent event) {
        // Only horizontal movement is locked. Vertical movement and head rotation still pass, so
        // frozen players keep falling onto their landing spot.
        if (!startProtected.contains(event.getPlayer().getUniqueId()) || event.getTo() == null) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (from.getX() != to.getX() || from.getZ() != to.getZ()) {
            Location locked = to.clone();
            locked.setX(from.getX());
            locked.setZ(from.getZ());
            event.setTo(locked);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCountdownUse(PlayerInteractEvent event) {
        // Blocks every interaction while the player is frozen.
        if (startProtected.contains(event.getPlayer().getUniqueId())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCountdownThrow(ProjectileLaunchEvent event) {
        // Blocks thrown or fired projectiles from frozen players.
        if (event.getEntity().getShooter() instanceof Player player
                && startProtected.contains(player.getUniqueId())) event.setCancelled(true);
    }

    /**
     * Freezes both players for matchmaking.in-arena-countdown-seconds, clamped to 0..10 with a
     * default of 3, and 0 means no freeze. A one-second timer shows the number and counts down. At
     * 0 it unfreezes both players and shows FIGHT, so 3 gives 3, 2 and 1, then the fight at 3 s.
     * If the pair ends, a player leaves or the plugin is disabled, both are unfrozen without the
     * title.
     */
    private void protectFightStart(Player first, Player second) {
        UUID firstId = first.getUniqueId();
        UUID secondId = second.getUniqueId();
        startProtected.add(firstId);
        startProtected.add(secondId);
        int seconds = Math.max(0, Math.min(10, plugin.getConfig().getInt("matchmaking.in-arena-countdown-seconds", 3)));
        if (seconds == 0) {
            startProtected.remove(firstId);
            startProtected.remove(secondId);
            return;
        }
        new BukkitRunnable() {
            int left = seconds;

            @Override public void run() {
                if (!plugin.isEnabled() || !isPair(firstId, secondId)
                        || !first.isOnline() || !second.isOnline()) {
                    startProtected.remove(firstId);
                    startProtected.remove(secondId);
                    cancel();
                    return;
                }
                if (left == 0) {
                    startProtected.remove(firstId);
                    startProtected.remove(secondId);
                    first.sendTitle("§a§lFIGHT!", "§7Good luck", 0, 16, 6);
                    second.sendTitle("§a§lFIGHT!", "§7Good luck", 0, 16, 6);
                    plugin.sounds().play(first, "match-start");
                    plugin.sounds().play(second, "match-start");
                    cancel();
                    return;
                }
                first.sendTitle("§d§l" + left, "§7Get ready...", 0, 22, 0);
                second.sendTitle("§d§l" + left, "§7Get ready...", 0, 22, 0);
                plugin.sounds().play(first, "countdown");
                plugin.sounds().play(second, "countdown");
                left--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        removeFromQueue(playerId);
        // The pair survives only if the reconnect handler accepts the disconnect. Otherwise it is
        // torn down at once.
        if (!plugin.matchReconnect().onDisconnect(event.getPlayer())) endPair(playerId);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        UUID playerId = event.getEntity().getUniqueId();
        // The death is marked as managed before endPair clears the pairing and preparation state
        // that this check reads.
        if (opponents.containsKey(playerId) || preparing.contains(playerId))
            plugin.markManagedDeath(event.getEntity());
        removeFromQueue(playerId);
        endPair(playerId);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // Players still preparing are exempt because the arena teleport itself can change their
        // world, and so are players frozen for reconnect. Any other world change ends the pair.
        if (!preparing.contains(playerId) && !plugin.matchReconnect().frozen(playerId))
            endPair(playerId);
    }

    /**
     * True while any pair exists or any player is still preparing.
     */
    boolean hasActiveMatches() { return !opponents.isEmpty() || !preparing.isEmpty(); }

    /**
     * A player's queuedIn entry is dropped only when it points at this kit, which keeps the record
     * of a newer queue for another kit.
     */
    void removeKitQueue(String kit) {
        Deque<UUID> queue = queues.remove(kit);
        if (queue == null) return;
        for (UUID id : queue) {
            if (kit.equals(queuedIn.get(id))) queuedIn.remove(id);
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendMessage("§cThis kit was removed by staff; your queue was cancelled.");
        }
    }

    /**
     * Notifies everyone listed in queuedIn and then empties every queue. Pairs that are preparing
     * or fighting are left alone.
     */
    void clearWaitingQueues() {
        for (UUID playerId : new HashSet<>(queuedIn.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) player.sendMessage("§eMatchmaking paused for server maintenance; your queue was cleared.");
        }
        queues.clear();
        queuedIn.clear();
    }

    /**
     * Custom-kit state is released for each paired player before the maps are cleared. Chunk
     * tickets are given back through releaseLocation on a copy of the keys, because that method
     * removes entries from chunkReservations.
     */
    void clearAll() {
        if (plugin.customKits() != null)
            for (UUID playerId : new HashSet<>(opponents.keySet()))
                plugin.customKits().release(playerId, opponents.get(playerId));
        queues.clear();
        queuedIn.clear();
        opponents.clear();
        preparing.clear();
        rankedFightStarts.clear();
        startProtected.clear();
        matchCenters.clear();
        for (UUID playerId : new HashSet<>(chunkReservations.keySet())) releaseLocation(playerId);
        preparedCenters.clear();
        preparedPartners.clear();
    }

    /**
     * Checks run in order: custom-kit waiting, maintenance, kit mode, kit existence, combat use,
     * then busy state. Joining a kit the player already waits in takes them out instead. Unless
     * multiple queues are allowed (true by default), a queue for another kit blocks the join. A
     * successful join tries to match at once.
     */
    void join(Player player, String kit) {
        if (plugin.customKits() != null && plugin.customKits().isWaiting(player.getUniqueId())) {
            player.sendMessage("§cLeave your custom kit host/queue with /customkit leave before joining a regular queue.");
            return;
        }
        if (!plugin.maintenance().allowNewMatch(player)
                || !plugin.kitModes().check(player, kit, "queue")) return;
        if (!plugin.kits().hasKit(kit)) { plugin.message(player, "kit-not-loaded"); return; }
        if (!plugin.combat().mayUse(player, "queue")) return;
        UUID id = player.getUniqueId();
        if (opponents.containsKey(id) || preparing.contains(id)) { plugin.message(player, "queue-already"); return; }
        Deque<UUID> queue = queues.computeIfAbsent(kit, ignored -> new ArrayDeque<>());
        if (queue.contains(id)) {
            queue.remove(id);
            plugin.message(player, "queue-left");
            plugin.sounds().play(player, "queue-leave");
            return;
        }
        if (!plugin.getConfig().getBoolean("matchmaking.allow-multiple-queues", true) && isQueuedAnywhere(id)) {
            plugin.message(player, "queue-already");
            return;
        }
        queue.addLast(id);
        queuedIn.put(id, kit);
        if (plugin.playerPreferences().allows(player, "queue-notifications"))
            plugin.message(player, "queue-joined", "kit", plugin.kits().name(kit));
        plugin.sounds().play(player, "queue-join");
        matchIfReady(kit);
    }

    /**
     * Removes the player from every kit queue and drops their queuedIn entry. Returns true if any
     * deque held them.
     */
    private boolean removeFromQueue(UUID id) {
        boolean removed = false;
        for (Deque<UUID> queue : queues.values()) if (queue.remove(id)) removed = true;
        queuedIn.remove(id);
        return removed;
    }

    /**
     * Searches the deques themselves rather than queuedIn.
     */
    private boolean isQueuedAnywhere(UUID id) {
        for (Deque<UUID> queue : queues.values()) if (queue.contains(id)) return true;
        return false;
    }

    /**
     * World and chunk coordinates are kept together so the exact ticket can be removed later.
     */
    private record ChunkReservation(World world, int x, int z) {}
}
