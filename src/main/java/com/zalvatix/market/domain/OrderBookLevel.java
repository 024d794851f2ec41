package com.zalvatix.market.domain;

/**
 * One price level of an order book, with its total quantity and number of orders. The compact
 * constructor rejects a zero or negative value in any field.
 */
public record OrderBookLevel(long unitPrice, long quantity, int orderCount) {
    public OrderBookLevel {
        if (unitPrice <= 0) throw new IllegalArgumentException("unitPrice must be positive");
        if (quantity <= 0) throw new IllegalArgumentException("quantity must be positive");
        if (orderCount <= 0) throw new IllegalArgumentException("orderCount must be positive");
    }
}
