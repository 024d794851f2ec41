package org.bukkit.event;

/** Stand-in for Paper's EventPriority, in calling order. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
