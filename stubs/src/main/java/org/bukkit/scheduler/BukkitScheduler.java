// Stand-in for the Paper server API: runs tasks on ticks on the main thread; any thread may queue them.
package org.bukkit.scheduler;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import org.bukkit.plugin.*;

public class BukkitScheduler {
    private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>(); private final List<BukkitTask> tasks = new ArrayList<>(); private int ids; private volatile long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }
    /** First run after delay ticks (at least the next tick), then every period ticks; a disabled plug-in is refused. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        BukkitTask t; synchronized (this) { t = new BukkitTask(++ids, plugin, task, tick + Math.max(1, delay), period); } added.add(t); return t;
    }
    public synchronized void cancelTasks(Plugin plugin) { tasks.addAll(added); added.clear(); tasks.forEach(t -> t.cancelled |= t.owner == plugin); }

    /** Host hook: one tick; runs the due tasks in order on the calling thread. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) { tick++; for (BukkitTask t; (t = added.poll()) != null; ) tasks.add(t); due = tasks.stream().filter(t -> t.next <= tick).sorted(Comparator.comparingLong((BukkitTask t) -> t.next).thenComparingInt(t -> t.id)).toList(); }
        for (BukkitTask t : due) {
            if (!t.cancelled) try { t.runnable.run(); } catch (Throwable e) { t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e); }
            if (t.period < 0) t.cancel(); else t.next = tick + Math.max(1, t.period);
        }
        synchronized (this) { tasks.removeIf(t -> t.cancelled); }
    }
}
