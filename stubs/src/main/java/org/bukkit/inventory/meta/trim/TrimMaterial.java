// Stand-in for the Paper server API: an armour trim material (colour).
package org.bukkit.inventory.meta.trim;

import java.util.List;
import org.bukkit.NamespacedKey;

public final class TrimMaterial {
    public static final TrimMaterial AMETHYST = new TrimMaterial("amethyst"), COPPER = new TrimMaterial("copper"), DIAMOND = new TrimMaterial("diamond"), EMERALD = new TrimMaterial("emerald"), GOLD = new TrimMaterial("gold"), IRON = new TrimMaterial("iron"), LAPIS = new TrimMaterial("lapis"), NETHERITE = new TrimMaterial("netherite"), QUARTZ = new TrimMaterial("quartz"), REDSTONE = new TrimMaterial("redstone"), RESIN = new TrimMaterial("resin");
    /**
     * VALUES exists only in this stub; Bukkit offers trim materials through
     * Registry.TRIM_MATERIAL.
     */
    public static final List<TrimMaterial> VALUES = List.of(AMETHYST, COPPER, DIAMOND, EMERALD, GOLD, IRON, LAPIS, NETHERITE, QUARTZ, REDSTONE, RESIN);
    private final NamespacedKey key;

    private TrimMaterial(String name) { key = NamespacedKey.minecraft(name); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.toString(); }
}
