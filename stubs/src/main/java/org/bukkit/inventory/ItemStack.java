// Stand-in for the Paper server API: a stack of items (type, amount, meta).
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public ItemStack(ItemStack other) { this(other.type, other.amount); meta = other.meta == null ? null : other.meta.clone(); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : ItemMeta.of(type); }
    /**
     * Always returns true and applies any meta; the server returns false when the meta does not
     * fit the stack's type.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null || m.isEmpty() ? null : m.clone(); return true; }

    public boolean isSimilar(ItemStack o) { return o != null && type == o.type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null); }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }
    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public ItemStack clone() { return new ItemStack(this); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.valueOf(String.valueOf(map.get("type")));
        ItemStack item = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> m) item.setItemMeta(ItemMeta.read(type, m));
        return item;
    }
    /**
     * Writes YAML of serialize()'s map; Paper writes its own binary item format, so bytes from
     * this stub and from a server cannot be read by the other.
     */
    public byte[] serializeAsBytes() { return new Yaml().dump(serialize()).getBytes(StandardCharsets.UTF_8); }
    @SuppressWarnings("unchecked")
    public static ItemStack deserializeBytes(byte[] bytes) {
        return deserialize((Map<String, Object>) new Yaml(new SafeConstructor(new LoaderOptions())).load(new String(bytes, StandardCharsets.UTF_8)));
    }
}
