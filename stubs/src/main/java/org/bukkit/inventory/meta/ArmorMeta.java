// Stand-in for the Paper server API: the meta of armour pieces, with an optional trim.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.meta.trim.ArmorTrim;

public class ArmorMeta extends ItemMeta implements Damageable {
    private ArmorTrim trim;

    ArmorMeta(Material type) { super(type); }
    public boolean hasTrim() { return trim != null; }
    public ArmorTrim getTrim() { return trim; }
    public void setTrim(ArmorTrim trim) { this.trim = trim; }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> m = super.serialize();
        if (trim != null) { Map<String, Object> t = new LinkedHashMap<>(); t.put("material", trim.getMaterial().getKey().getKey()); t.put("pattern", trim.getPattern().getKey().getKey()); m.put("trim", t); }
        return m;
    }
    @Override protected void load(Map<?, ?> m) {
        super.load(m);
        // An unknown key yields a trim with null parts here; Bukkit's ArmorTrim constructor
        // rejects a null material or pattern.
        if (m.get("trim") instanceof Map<?, ?> t) trim = new ArmorTrim(Registry.TRIM_MATERIAL.get(NamespacedKey.minecraft(String.valueOf(t.get("material")))), Registry.TRIM_PATTERN.get(NamespacedKey.minecraft(String.valueOf(t.get("pattern")))));
    }
}
