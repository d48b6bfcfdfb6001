// Stand-in for the Paper server API: the kinds of potion effects.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED"), SLOWNESS = new PotionEffectType("SLOWNESS"),
            STRENGTH = new PotionEffectType("STRENGTH"), INSTANT_HEALTH = new PotionEffectType("INSTANT_HEALTH"),
            INSTANT_DAMAGE = new PotionEffectType("INSTANT_DAMAGE"), JUMP_BOOST = new PotionEffectType("JUMP_BOOST"),
            REGENERATION = new PotionEffectType("REGENERATION"), RESISTANCE = new PotionEffectType("RESISTANCE"),
            FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE"), INVISIBILITY = new PotionEffectType("INVISIBILITY"),
            BLINDNESS = new PotionEffectType("BLINDNESS"), NIGHT_VISION = new PotionEffectType("NIGHT_VISION"),
            WEAKNESS = new PotionEffectType("WEAKNESS"), POISON = new PotionEffectType("POISON"), WITHER = new PotionEffectType("WITHER"),
            ABSORPTION = new PotionEffectType("ABSORPTION"), SATURATION = new PotionEffectType("SATURATION"),
            GLOWING = new PotionEffectType("GLOWING"), SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    private final String name;

    private PotionEffectType(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
