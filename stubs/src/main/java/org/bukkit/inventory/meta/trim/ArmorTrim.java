// Stand-in for the Paper server API: an armour trim (material and pattern).
package org.bukkit.inventory.meta.trim;

public record ArmorTrim(TrimMaterial material, TrimPattern pattern) {
    public TrimMaterial getMaterial() { return material; }
    public TrimPattern getPattern() { return pattern; }
}
