// Stand-in for the Paper server API: the kinds of potion effects.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    private final String name;

    private PotionEffectType(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
