/*
 * Bukkit declares BukkitTask as an interface; here cancel only sets a flag and never calls
 * cancelTask.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's BukkitTask: a task queued on the main thread. */
public final class BukkitTask {
    private final int taskId;
    private final Plugin owner;
    final Runnable task;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(int taskId, Plugin owner, Runnable task, long nextTick, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
