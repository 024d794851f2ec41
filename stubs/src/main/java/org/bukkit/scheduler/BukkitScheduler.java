package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for Paper's main-thread scheduler. Tasks may be queued from any thread; a task queued
 * during tick N runs at tick N + 1 at the earliest. Only the server's tick loop runs them.
 */
public final class BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(ids.incrementAndGet(), plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.getOwner() == plugin) task.cancel();
            return task.getOwner() == plugin;
        });
    }

    /** Advances one tick and runs the tasks due by then, in the order they were queued. */
    public void tick(Logger logger) {
        List<BukkitTask> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.nextTick <= currentTick)
                    .sorted(Comparator.comparingLong((BukkitTask task) -> task.nextTick)
                            .thenComparingInt(BukkitTask::getTaskId))
                    .toList();
            tasks.removeAll(due);
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.task.run();
            } catch (RuntimeException failure) {
                logger.log(Level.SEVERE, "Task " + task.getTaskId() + " failed", failure);
            }
            if (task.period > 0 && !task.isCancelled()) {
                synchronized (this) {
                    task.nextTick = currentTick + task.period;
                    tasks.add(task);
                }
            }
        }
    }

    /** True when some task is due at the next tick. */
    public synchronized boolean hasDueTask() {
        return tasks.stream().anyMatch(task -> task.nextTick <= currentTick + 1 && !task.isCancelled());
    }
}
