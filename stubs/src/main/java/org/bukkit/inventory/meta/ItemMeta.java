// Stand-in for the Paper server API: an item's meta (name, lore, glint, model data, damage, flags); every meta the stand-in makes is also Damageable.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;

public class ItemMeta implements Cloneable {
    private static final List<NamedTextColor> COLOURS = List.of(NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN,
            NamedTextColor.DARK_AQUA, NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE, NamedTextColor.GOLD, NamedTextColor.GRAY,
            NamedTextColor.DARK_GRAY, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA, NamedTextColor.RED,
            NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE);
    protected final Material type;
    private String name;
    private List<String> lore;
    private Boolean glint;
    private Integer model;
    private int damage;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    protected ItemMeta(Material type) { this.type = type; }

    /** The meta a new stack of this type gets; null for air. */
    public static ItemMeta of(Material type) {
        if (type == null || type.isAir()) return null;
        if (type.isArmour()) return new ArmorMeta(type);
        if (type.name().contains("POTION") || type == Material.TIPPED_ARROW) return new PotionMeta(type);
        return new Basic(type);
    }
    private static final class Basic extends ItemMeta implements Damageable { Basic(Material type) { super(type); } }
    public static ItemMeta read(Material type, Map<?, ?> map) { ItemMeta meta = of(type); if (meta != null) meta.load(map); return meta; }

    /** Legacy text (§ colour codes) of a component, for names and lore. */
    public static String legacy(Component c) {
        if (c == null) return null;
        StringBuilder b = new StringBuilder();
        if (c.color() != null) { int i = COLOURS.indexOf(NamedTextColor.nearestTo(c.color())); b.append('§').append("0123456789abcdef".charAt(i)); }
        if (c instanceof TextComponent t) b.append(t.content());
        for (Component child : c.children()) b.append(legacy(child));
        return b.toString();
    }

    public boolean hasDisplayName() { return name != null; }
    public String getDisplayName() { return name; }
    public void setDisplayName(String name) { this.name = name; }
    public Component displayName() { return name == null ? null : Component.text(name); }
    public void displayName(Component name) { this.name = legacy(name); }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore.stream().map(l -> (Component) Component.text(l)).toList()); }
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore.stream().map(ItemMeta::legacy).toList()); }
    public boolean hasEnchantmentGlintOverride() { return glint != null; }
    public Boolean getEnchantmentGlintOverride() { return glint; }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public boolean hasCustomModelData() { return model != null; }
    public int getCustomModelData() { return model == null ? 0 : model; }
    public void setCustomModelData(Integer model) { this.model = model; }
    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public void removeItemFlags(ItemFlag... remove) { flags.removeAll(List.of(remove)); }
    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }
    public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    public boolean hasDamage() { return damage > 0; }
    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = damage; }
    public boolean hasMaxDamage() { return type.getMaxDurability() > 0; }
    public int getMaxDamage() { return type.getMaxDurability(); }

    /** The set fields only; equal metas give equal maps. */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (name != null) m.put("display-name", name);
        if (lore != null) m.put("lore", new ArrayList<>(lore));
        if (glint != null) m.put("enchantment-glint-override", glint);
        if (model != null) m.put("custom-model-data", model);
        if (damage != 0) m.put("Damage", damage);
        if (!flags.isEmpty()) m.put("ItemFlags", new ArrayList<>(flags.stream().map(Enum::name).sorted().toList()));
        return m;
    }
    protected void load(Map<?, ?> m) {
        if (m.get("display-name") != null) name = String.valueOf(m.get("display-name"));
        if (m.get("lore") instanceof List<?> l) lore = new ArrayList<>(l.stream().map(String::valueOf).toList());
        if (m.get("enchantment-glint-override") instanceof Boolean b) glint = b;
        if (m.get("custom-model-data") instanceof Number n) model = n.intValue();
        if (m.get("Damage") instanceof Number n) damage = n.intValue();
        if (m.get("ItemFlags") instanceof List<?> l) for (Object f : l) flags.add(ItemFlag.valueOf(String.valueOf(f)));
    }
    public boolean isEmpty() { return serialize().isEmpty(); }

    @Override public ItemMeta clone() {
        try { ItemMeta c = (ItemMeta) super.clone(); c.lore = getLore(); c.flags = EnumSet.copyOf(flags); return c; }
        catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemMeta m && m.getClass() == getClass() && serialize().equals(m.serialize()); }
    @Override public int hashCode() { return serialize().hashCode(); }
    @Override public String toString() { return serialize().toString(); }
}
