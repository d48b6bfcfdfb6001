// Stand-in for the Paper server API: a section of a configuration, a tree of values addressed by paths with '.'.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Only on the root: the values get() falls back to. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() { root = this; path = ""; }
    protected ConfigurationSection(ConfigurationSection parent, String name) { root = parent.root; path = parent.path.isEmpty() ? name : parent.path + "." + name; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
        }
        return keys;
    }

    private ConfigurationSection parentOf(String path, boolean create) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = s.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) { if (!create) return null; next = new ConfigurationSection(s, parts[i]); s.map.put(parts[i], next); }
            s = (ConfigurationSection) next;
        }
        return s;
    }
    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }
    private Object raw(String path) { if (path.isEmpty()) return this; ConfigurationSection s = parentOf(path, false); return s == null ? null : s.map.get(last(path)); }
    private Object getDefault(String path) { ConfigurationSection d = root.defaults; return d == null ? null : d.get(this.path.isEmpty() ? path : this.path + "." + path); }

    public Object get(String path) { return get(path, getDefault(path)); }
    public Object get(String path, Object def) { Object v = raw(path); return v == null ? def : v; }
    /** A null value removes the path. */
    public void set(String path, Object value) {
        if (value == null) { ConfigurationSection s = parentOf(path, false); if (s != null) s.map.remove(last(path)); }
        else parentOf(path, true).map.put(last(path), value);
    }
    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return raw(path) != null; }
    public ConfigurationSection createSection(String path) {
        ConfigurationSection parent = parentOf(path, true), s = new ConfigurationSection(parent, last(path));
        parent.map.put(last(path), s); return s;
    }
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) s.createSection(k, m); else s.set(k, e.getValue());
        }
        return s;
    }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }

    public String getString(String path) { Object v = get(path); return v == null ? null : v.toString(); }
    public String getString(String path, String def) { Object v = get(path, def); return v == null ? def : v.toString(); }
    private Number number(String path) { return get(path) instanceof Number n ? n : 0; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return number(path).doubleValue(); }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    public boolean isList(String path) { return get(path) instanceof List; }
    private <T> List<T> list(String path, Function<Object, T> convert) {
        List<T> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) { T t = o == null ? null : convert.apply(o); if (t != null) out.add(t); }
        return out;
    }
    public List<String> getStringList(String path) { return list(path, o -> o instanceof Map || o instanceof List ? null : String.valueOf(o)); }
    public List<Integer> getIntegerList(String path) { return list(path, o -> o instanceof Number n ? Integer.valueOf(n.intValue()) : parse(o) == null ? null : parse(o).intValue()); }
    public List<Long> getLongList(String path) { return list(path, o -> o instanceof Number n ? Long.valueOf(n.longValue()) : parse(o)); }
    private static Long parse(Object o) { try { return Long.valueOf(String.valueOf(o).trim()); } catch (NumberFormatException e) { return null; } }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
