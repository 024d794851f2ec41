package org.bukkit.event;

/** Stand-in for Paper's Event. Handlers are found by the plugin manager, so the handler list is informational. */
public abstract class Event {
    private static final HandlerList HANDLERS = new HandlerList();

    protected Event() {
    }

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
