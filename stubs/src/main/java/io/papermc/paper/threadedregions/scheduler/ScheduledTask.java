package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's ScheduledTask. */
public final class ScheduledTask {
    private final Plugin owningPlugin;

    public ScheduledTask(Plugin owningPlugin) {
        this.owningPlugin = owningPlugin;
    }

    public Plugin getOwningPlugin() {
        return owningPlugin;
    }
}
