package com.zalvatix.market.domain;

import java.time.Instant;
import java.util.UUID;

/**
 * Immutable snapshot of an order: its price and quantities, the cash reserved and items held in
 * escrow, its status, its creation time and a version number.
 */
public record Order(
        UUID id,
        String productKey,
        UUID ownerId,
        OrderSide side,
        long unitPrice,
        long originalQuantity,
        long remainingQuantity,
        long reservedCash,
        long escrowQuantity,
        OrderStatus status,
        Instant createdAt,
        long version
) {
}
