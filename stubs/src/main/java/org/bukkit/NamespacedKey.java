// Stand-in for the Paper server API: a namespaced key such as minecraft:gold.
package org.bukkit;

import java.util.Locale;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
    }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    public static NamespacedKey fromString(String s) { int i = s.indexOf(':'); return i < 0 ? minecraft(s.toLowerCase(Locale.ROOT)) : new NamespacedKey(s.substring(0, i), s.substring(i + 1)); }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
}
