package com.zalvatix.market.domain;

import java.time.Instant;
import java.util.UUID;

/**
 * One executed trade between a buy order and a sell order. value() multiplies quantity by unit
 * price and throws on long overflow.
 */
public record Trade(long id, String productKey, UUID buyOrderId, UUID sellOrderId,
                    UUID buyerId, UUID sellerId, long quantity, long unitPrice, long fee, Instant createdAt) {
    public long value() {
        return Math.multiplyExact(quantity, unitPrice);
    }
}
