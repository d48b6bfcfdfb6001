// Stand-in for the Paper server API: an item's meta (display name, lore, glint override, damage); every meta the stand-in makes is also Damageable.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;

/**
 * ItemMeta is a class in this stub, with stub-only read and load; in Paper it is an interface
 * whose instances come from the server's item factory.
 */
public class ItemMeta implements Cloneable {
    protected final Material type;
    private String name;
    private List<String> lore;
    private Boolean glint;
    private int damage;

    protected ItemMeta(Material type) { this.type = type; }

    /** The meta a new stack of this type gets; null for air. */
    public static ItemMeta of(Material type) {
        if (type == null || type.isAir()) return null;
        if (type.isArmour()) return new ArmorMeta(type);
        if (type.name().contains("POTION") || type == Material.TIPPED_ARROW) return new PotionMeta(type);
        // Every other type gets a plain meta here, while Paper gives many types their own meta
        // classes, such as books, skulls, banners and leather armour.
        return new Basic(type);
    }
    private static final class Basic extends ItemMeta implements Damageable { Basic(Material type) { super(type); } }
    /** A meta of this type filled from serialize()'s map. */
    public static ItemMeta read(Material type, Map<?, ?> map) { ItemMeta meta = of(type); if (meta != null) meta.load(map); return meta; }

    public boolean hasDisplayName() { return name != null; }
    public String getDisplayName() { return name; }
    public void setDisplayName(String name) { this.name = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = damage; }

    /** The set fields only; equal metas give equal maps. */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (name != null) m.put("display-name", name);
        if (lore != null) m.put("lore", getLore());
        if (glint != null) m.put("enchantment-glint-override", glint);
        if (damage != 0) m.put("Damage", damage);
        return m;
    }
    protected void load(Map<?, ?> m) {
        if (m.get("display-name") != null) name = String.valueOf(m.get("display-name"));
        if (m.get("lore") instanceof List<?> l) lore = new ArrayList<>(l.stream().map(String::valueOf).toList());
        if (m.get("enchantment-glint-override") instanceof Boolean b) glint = b;
        if (m.get("Damage") instanceof Number n) damage = n.intValue();
    }
    public boolean isEmpty() { return serialize().isEmpty(); }

    @Override public ItemMeta clone() {
        try { ItemMeta c = (ItemMeta) super.clone(); c.lore = getLore(); return c; } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemMeta m && m.getClass() == getClass() && serialize().equals(m.serialize()); }
    @Override public int hashCode() { return serialize().hashCode(); }
    @Override public String toString() { return serialize().toString(); }
}
