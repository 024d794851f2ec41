package com.zalvatix.market.domain;

import java.time.Instant;
import java.util.UUID;

/** A stored notification about a watched sell order. */
public record WatchNotification(
        long id,
        UUID recipientId,
        UUID sellOrderId,
        String productKey,
        String displayName,
        long quantity,
        long unitPrice,
        Instant createdAt
) {
}
