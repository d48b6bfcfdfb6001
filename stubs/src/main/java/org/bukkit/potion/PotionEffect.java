// Stand-in for the Paper server API: one potion effect (type, duration in ticks, amplifier, flags).
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
    public PotionEffectType getType() { return type; }
}
