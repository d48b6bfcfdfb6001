// Stand-in for the Paper server API: the plug-in's base class: data folder, config.yml, bundled resources, logger.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server; private File dataFolder; private String name; private Logger logger; private FileConfiguration config; private volatile boolean enabled;

    /** Host hook, called once before onEnable; log lines print as "[Name] LEVEL: message". */
    public final void init(Server server, File dataFolder, String name) {
        this.server = server; this.dataFolder = dataFolder; this.name = name;
        logger = Logger.getAnonymousLogger(); logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                StringWriter w = new StringWriter(); w.write(new SimpleFormatter().formatMessage(r));
                if (r.getThrown() != null) { w.write("\n"); r.getThrown().printStackTrace(new PrintWriter(w)); }
                for (String line : w.toString().stripTrailing().split("\n")) server.print("[" + name + "] " + r.getLevel() + ": " + line);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }
    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    /** The flag is set first: onDisable runs with the plug-in already disabled. */
    public final void setEnabled(boolean on) { if (enabled != on) { enabled = on; if (on) onEnable(); else onDisable(); } }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    @Override public final Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }
    public final Server getServer() { return server; }

    /** config.yml of the data folder, the bundled one as defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            InputStream in = getResource("config.yml");
            if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        return config;
    }
    public void saveConfig() { try { getConfig().save(new File(dataFolder, "config.yml")); } catch (IOException e) { logger.log(Level.SEVERE, "Could not save config.yml", e); } }
    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }
    /** Copies a bundled resource into the data folder; an existing file is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (target.exists() && !replace) { logger.warning("Could not save " + path + " because it already exists."); return; }
            target.getParentFile().mkdirs(); Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save " + path, e); }
    }
    /** A resource of the plug-in's own class loader, or null. */
    public InputStream getResource(String path) {
        try { var url = getClass().getClassLoader().getResource(path); if (url == null) return null; URLConnection c = url.openConnection(); c.setUseCaches(false); return c.getInputStream(); }
        catch (IOException e) { return null; }
    }
}
