package com.zalvatix.market.domain;

import java.time.Instant;
import java.util.UUID;

/**
 * Immutable record of a product quantity owed to one recipient, with a reason, a status, a
 * creation time and a version number.
 */
public record Delivery(
        long id,
        UUID recipientId,
        String productKey,
        long quantity,
        String reason,
        DeliveryStatus status,
        Instant createdAt,
        long version
) {
}
