// Stand-in for the Paper server API: registers listeners and calls their @EventHandler methods by priority,
// LOWEST to MONITOR, honouring ignoreCancelled.
package org.bukkit.plugin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {}
    private final List<Handler> handlers = new CopyOnWriteArrayList<>(); private final BukkitScheduler scheduler;
    public PluginManager(BukkitScheduler scheduler) { this.scheduler = scheduler; }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getDeclaredMethods())); methods.addAll(List.of(listener.getClass().getMethods()));
        for (Method m : methods) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            // Only the parameter count is checked here; the server also requires an Event subtype
            // and logs an invalid-signature error for a method that breaks either rule.
            if (info == null || m.isBridge() || m.getParameterCount() != 1) continue;
            m.setAccessible(true); handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], info));
        }
    }
    /** As on the server each event class has its own handler list, but EntityDamageByEntityEvent shares EntityDamageEvent's. */
    private static Class<?> list(Class<?> c) { return c == EntityDamageByEntityEvent.class ? c.getSuperclass() : c; }
    /**
     * Runs handlers on whatever thread calls it; the server throws IllegalStateException when a
     * synchronous event is fired off the main thread.
     */
    public void callEvent(Event event) {
        for (Handler h : handlers.stream().filter(h -> h.type.isInstance(event) && list(h.type) == list(event.getClass())).sorted(Comparator.comparing(h -> h.info.priority())).toList()) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { h.method.invoke(h.listener, event); }
            catch (InvocationTargetException e) { h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause()); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }
    /** onEnable; an error there is logged and the plug-in disabled. */
    public void enablePlugin(Plugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName());
        try { ((JavaPlugin) plugin).setEnabled(true); } catch (Throwable t) { plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t); disablePlugin(plugin); }
    }
    /** onDisable, then the plug-in's tasks are cancelled and its listeners dropped. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) plugin.getLogger().info("Disabling " + plugin.getName());
        try { ((JavaPlugin) plugin).setEnabled(false); } catch (Throwable t) { plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t); }
        scheduler.cancelTasks(plugin); handlers.removeIf(h -> h.plugin == plugin);
    }
}
