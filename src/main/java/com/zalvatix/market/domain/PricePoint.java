package com.zalvatix.market.domain;

import java.time.Instant;
import java.util.Objects;

/**
 * One bucket of price history: start time, closing price and traded volume. All are required, and
 * price and volume must be strictly positive.
 */
public record PricePoint(Instant bucketStart, long closePrice, long volume) {
    public PricePoint {
        Objects.requireNonNull(bucketStart, "bucketStart");
        if (closePrice <= 0) throw new IllegalArgumentException("closePrice must be positive");
        if (volume <= 0) throw new IllegalArgumentException("volume must be positive");
    }
}
