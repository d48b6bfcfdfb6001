// Stand-in for the Paper server API: the meta of potions, with a base potion type.
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.Material;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta implements Damageable {
    private PotionType base;

    PotionMeta(Material type) { super(type); }
    public void setBasePotionType(PotionType base) { this.base = base; }

    @Override public Map<String, Object> serialize() { Map<String, Object> m = super.serialize(); if (base != null) m.put("potion-type", base.name()); return m; }
    @Override protected void load(Map<?, ?> m) { super.load(m); if (m.get("potion-type") != null) base = PotionType.valueOf(String.valueOf(m.get("potion-type"))); }
}
