package com.zalvatix.market.domain;

/**
 * The five statuses an Order record can carry.
 */
public enum OrderStatus {
    PREPARED,
    OPEN,
    FILLED,
    CANCELLED,
    FAILED
}
