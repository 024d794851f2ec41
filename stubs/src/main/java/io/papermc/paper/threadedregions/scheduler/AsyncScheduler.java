/*
 * Runs each task at once on daemon threads, logging runtime failures; isBusy, absent from Paper,
 * reports unfinished tasks.
 */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

/** Stand-in for Paper's AsyncScheduler: runs tasks at once on background threads and counts those still running. */
public final class AsyncScheduler {
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-async");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger running = new AtomicInteger();

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask();
        running.incrementAndGet();
        executor.execute(() -> {
            try {
                task.accept(scheduled);
            } catch (RuntimeException failure) {
                plugin.getLogger().log(Level.SEVERE, "Async task failed", failure);
            } finally {
                running.decrementAndGet();
            }
        });
        return scheduled;
    }

    public boolean isBusy() {
        return running.get() > 0;
    }
}
