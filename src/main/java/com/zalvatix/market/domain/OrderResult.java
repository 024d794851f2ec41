package com.zalvatix.market.domain;

import java.util.List;

/**
 * Outcome of placing an order: the order, an unmodifiable copy of its trades, and a credited
 * surplus.
 */
public record OrderResult(Order order, List<Trade> trades, long creditedSurplus) {
    public OrderResult {
        trades = List.copyOf(trades);
    }
}
