// Stand-in for the Paper server API: a namespaced key such as minecraft:gold.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
    }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
}
