// Stand-in for the Paper server API: lookup of keyed server values (here the armour trim registries).
package org.bukkit;

import java.util.List;
import java.util.function.Function;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

public final class Registry<T> {
    public static final Registry<TrimMaterial> TRIM_MATERIAL = new Registry<>(TrimMaterial.VALUES, TrimMaterial::getKey);
    public static final Registry<TrimPattern> TRIM_PATTERN = new Registry<>(TrimPattern.VALUES, TrimPattern::getKey);
    private final List<T> values;
    private final Function<T, NamespacedKey> key;

    private Registry(List<T> values, Function<T, NamespacedKey> key) { this.values = values; this.key = key; }
    /** Null when no value has this key. */
    public T get(NamespacedKey k) { for (T t : values) if (key.apply(t).equals(k)) return t; return null; }
}
