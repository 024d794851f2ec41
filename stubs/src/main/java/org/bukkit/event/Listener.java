package org.bukkit.event;

/** Stand-in for Paper's Listener marker. */
public interface Listener {
}
