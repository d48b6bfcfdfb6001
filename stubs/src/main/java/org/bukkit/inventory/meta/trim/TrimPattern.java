// Stand-in for the Paper server API: an armour trim pattern.
package org.bukkit.inventory.meta.trim;

import java.util.List;
import org.bukkit.NamespacedKey;

public final class TrimPattern {
    public static final TrimPattern BOLT = new TrimPattern("bolt"), COAST = new TrimPattern("coast"), DUNE = new TrimPattern("dune"), EYE = new TrimPattern("eye"), FLOW = new TrimPattern("flow"), HOST = new TrimPattern("host"), RAISER = new TrimPattern("raiser"), RIB = new TrimPattern("rib"), SENTRY = new TrimPattern("sentry"), SHAPER = new TrimPattern("shaper"), SILENCE = new TrimPattern("silence"), SNOUT = new TrimPattern("snout"), SPIRE = new TrimPattern("spire"), TIDE = new TrimPattern("tide"), VEX = new TrimPattern("vex"), WARD = new TrimPattern("ward"), WAYFINDER = new TrimPattern("wayfinder"), WILD = new TrimPattern("wild");
    /**
     * VALUES exists only in this stub; Bukkit offers trim patterns through Registry.TRIM_PATTERN.
     */
    public static final List<TrimPattern> VALUES = List.of(BOLT, COAST, DUNE, EYE, FLOW, HOST, RAISER, RIB, SENTRY, SHAPER, SILENCE, SNOUT, SPIRE, TIDE, VEX, WARD, WAYFINDER, WILD);
    private final NamespacedKey key;

    private TrimPattern(String name) { key = NamespacedKey.minecraft(name); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.toString(); }
}
