package com.zalvatix.market.api.event;

import com.zalvatix.market.domain.Order;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Bukkit event that carries one Order. The static HANDLERS list is shared by every instance, and
 * the static getHandlerList is the accessor Bukkit looks up on event classes.
 */
public final class MarketOrderEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Order order;

    public MarketOrderEvent(Order order) {
        // The order is stored as given, with no null check.
        this.order = order;
    }

    public Order order() {
        return order;
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
