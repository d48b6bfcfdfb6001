// Stand-in for the Paper server API: the damage part of an item's meta (ItemMeta holds the methods; its subclasses implement this).
package org.bukkit.inventory.meta;

public interface Damageable {
    int getDamage();
    void setDamage(int damage);
}
