package io.papermc.paper.threadedregions.scheduler;

/** Stand-in for Paper's ScheduledTask. */
public final class ScheduledTask {
}
