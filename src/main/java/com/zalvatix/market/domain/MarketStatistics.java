package com.zalvatix.market.domain;

import java.util.List;

/**
 * Snapshot of price and volume figures for one product. The boxed Long fields may be null, volume
 * must not be negative, and both lists are stored as unmodifiable copies.
 */
public record MarketStatistics(
        Long lastTradedPrice,
        long volume24Hours,
        Long historicalLow,
        Long historicalHigh,
        Long vwap24Hours,
        List<PricePoint> priceHistory,
        List<Trade> recentTrades
) {
    public MarketStatistics {
        if (volume24Hours < 0) throw new IllegalArgumentException("volume24Hours must not be negative");
        // List.copyOf also throws if either list, or any element in it, is null.
        priceHistory = List.copyOf(priceHistory);
        recentTrades = List.copyOf(recentTrades);
    }
}
