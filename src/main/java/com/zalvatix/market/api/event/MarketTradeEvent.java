package com.zalvatix.market.api.event;

import com.zalvatix.market.domain.Trade;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Bukkit event that carries one Trade. The static HANDLERS list is shared by every instance, and
 * the static getHandlerList is the accessor Bukkit looks up on event classes.
 */
public final class MarketTradeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Trade trade;

    public MarketTradeEvent(Trade trade) {
        // The trade is stored as given, with no null check.
        this.trade = trade;
    }

    public Trade trade() {
        return trade;
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
