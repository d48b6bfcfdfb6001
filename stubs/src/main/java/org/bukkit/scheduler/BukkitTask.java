// Stand-in for the Paper server API: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's BukkitTask is an interface with getTaskId, getOwner and isCancelled, but this class
 * exposes only cancel.
 */
public class BukkitTask {
    final int id; final Plugin owner; final Runnable runnable; final long period; long next; volatile boolean cancelled;
    BukkitTask(int id, Plugin owner, Runnable runnable, long next, long period) { this.id = id; this.owner = owner; this.runnable = runnable; this.next = next; this.period = period; }
    public void cancel() { cancelled = true; }
}
