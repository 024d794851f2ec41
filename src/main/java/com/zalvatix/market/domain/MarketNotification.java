package com.zalvatix.market.domain;

import java.time.Instant;
import java.util.UUID;

/**
 * Message to a player about one order. tradeId is a boxed Long so it can be null, and Type
 * separates fills from expiries.
 */
public record MarketNotification(
        long id,
        UUID recipientId,
        UUID orderId,
        Long tradeId,
        Type type,
        OrderSide side,
        String productKey,
        String displayName,
        long quantity,
        long unitPrice,
        Instant createdAt
) {
    public enum Type { ORDER_FILLED, ORDER_EXPIRED }
}
