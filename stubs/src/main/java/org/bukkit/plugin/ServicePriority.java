package org.bukkit.plugin;

/** Stand-in for Paper's ServicePriority, lowest first. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
