// Stand-in for the Paper server API: the damage part of an item's meta (ItemMeta has the methods; its subclasses implement this).
package org.bukkit.inventory.meta;

public interface Damageable {
    boolean hasDamage();
    int getDamage();
    void setDamage(int damage);
    boolean hasMaxDamage();
    int getMaxDamage();
}
