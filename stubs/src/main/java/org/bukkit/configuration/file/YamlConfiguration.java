// Stand-in for the Paper server API: a configuration in YAML (over snakeyaml); ConfigurationSerializable values are maps tagged "==" with their class name.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {}

    @Override public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setAllowUnicode(true);
        return new Yaml(options).dump(plain(this));
    }
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try { loaded = revive(new Yaml(new SafeConstructor(new LoaderOptions())).load(contents)); }
        catch (RuntimeException e) { throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e); }
        map.clear();
        if (loaded instanceof Map<?, ?> m) for (Map.Entry<?, ?> e : m.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> section) createSection(k, section); else set(k, e.getValue());
        } else if (loaded != null) throw new InvalidConfigurationException("Top level is not a map", null);
    }

    /** Sections and serializable objects as plain maps and lists for the dumper. */
    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection s) { Map<String, Object> m = new LinkedHashMap<>(); s.getKeys(false).forEach(k -> m.put(k, plain(s.get(k, null)))); return m; }
        if (v instanceof ConfigurationSerializable c) { Map<String, Object> m = new LinkedHashMap<>(); m.put("==", c.getClass().getName()); c.serialize().forEach((k, x) -> m.put(k, plain(x))); return m; }
        if (v instanceof Map<?, ?> map) { Map<Object, Object> m = new LinkedHashMap<>(); map.forEach((k, x) -> m.put(k, plain(x))); return m; }
        if (v instanceof Iterable<?> l) { List<Object> out = new ArrayList<>(); l.forEach(x -> out.add(plain(x))); return out; }
        if (v instanceof Object[] a) return plain(Arrays.asList(a));
        if (v instanceof Enum<?> e) return e.name();
        return v;
    }
    /** Maps tagged "==" become objects again through their class's static deserialize(Map). */
    private static Object revive(Object v) {
        if (v instanceof List<?> l) { List<Object> out = new ArrayList<>(); l.forEach(x -> out.add(revive(x))); return out; }
        if (!(v instanceof Map<?, ?> map)) return v;
        Map<String, Object> m = new LinkedHashMap<>();
        map.forEach((k, x) -> m.put(String.valueOf(k), revive(x)));
        if (!m.containsKey("==")) return m;
        try { return Class.forName(String.valueOf(m.get("==")), true, YamlConfiguration.class.getClassLoader()).getMethod("deserialize", Map.class).invoke(null, m); }
        catch (ReflectiveOperationException e) { throw new IllegalArgumentException("Cannot deserialize " + m.get("=="), e); }
    }

    /** An empty configuration when the file is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(file); }
        catch (FileNotFoundException | NoSuchFileException ignored) { }
        catch (Exception e) { Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(reader); } catch (Exception e) { Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e); }
        return c;
    }
}
