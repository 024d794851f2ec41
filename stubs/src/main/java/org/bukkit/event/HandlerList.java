package org.bukkit.event;

/** Stand-in for Paper's HandlerList; the stand-in plugin manager keeps the handlers itself. */
public final class HandlerList {
}
