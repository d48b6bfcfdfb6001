package dev.callafen;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Random safe spots: at most MAX_SEARCHES run at once; each tries ATTEMPTS random columns within
 * matchmaking.rtp-radius (default 2000) of 0,0, loading each chunk asynchronously and testing it on
 * the main thread, and calls back on the main thread with the first safe spot or null.
 */
final class SafeTeleport {
    private static final int MAX_SEARCHES = 4, ATTEMPTS = 10;
    /** Never stood on nor stood in. */
    private static final Set<Material> HARMFUL = EnumSet.of(Material.WATER, Material.LAVA, Material.FIRE, Material.CACTUS, Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.COBWEB);
    private final CallaFenPlugin plugin;
    private int running; // main thread only

    SafeTeleport(CallaFenPlugin plugin) { this.plugin = plugin; }

    /** generate: chunks not generated yet may be generated (else such a column is a failed try). False when too many searches run. */
    boolean find(World world, boolean generate, Consumer<Location> callback) {
        if (running >= MAX_SEARCHES) return false;
        running++; attempt(world, generate, callback, 0); return true;
    }

    private void attempt(World world, boolean generate, Consumer<Location> callback, int tries) {
        if (tries >= ATTEMPTS) { running--; callback.accept(null); return; }
        int radius = Math.max(16, plugin.getConfig().getInt("matchmaking.rtp-radius", 2000));
        int x = ThreadLocalRandom.current().nextInt(-radius, radius + 1), z = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        // The chunk may arrive on another thread; the column is read on the main thread only.
        world.getChunkAtAsync(x >> 4, z >> 4, generate).whenComplete((chunk, error) -> {
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                Location spot = chunk == null || error != null ? null : findLanding(world, x, z);
                if (spot == null) attempt(world, generate, callback, tries + 1);
                else { running--; callback.accept(spot); }
            });
        });
    }

    /** The block centre above the column's highest block when that is solid and harmless with two open blocks above, else null. */
    static Location findLanding(World world, int x, int z) {
        int y = world.getHighestBlockYAt(x, z);
        Material ground = world.getBlockAt(x, y, z).getType();
        if (!ground.isSolid() || HARMFUL.contains(ground) || !open(world, x, y + 1, z) || !open(world, x, y + 2, z)) return null;
        return new Location(world, x + 0.5, y + 1, z + 0.5);
    }

    /** Open blocks from the spot up to airHeight blocks above it plus the player's height (2). */
    static boolean hasClearDropColumn(Location spot, int airHeight) {
        World world = spot.getWorld();
        for (int dy = 0; dy < airHeight + 2; dy++) if (!open(world, spot.getBlockX(), spot.getBlockY() + dy, spot.getBlockZ())) return false;
        return true;
    }

    /** Passable and harmless: air, grass, flowers and the like. */
    private static boolean open(World world, int x, int y, int z) {
        Material type = world.getBlockAt(x, y, z).getType();
        return !type.isSolid() && !HARMFUL.contains(type);
    }
}
