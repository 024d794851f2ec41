package com.zalvatix.market.domain;

/**
 * Listing view of one product, holding best prices, quantities, statistics and times. The nullable
 * Long fields can be null when a figure is absent.
 */
public record ProductSummary(
        String productKey,
        byte[] exemplar,
        String displayName,
        Long bestBuyPrice,
        long buyQuantity,
        Long bestSellPrice,
        long sellQuantity,
        Long minimumPrice,
        Long maximumPrice,
        Long averagePrice,
        String materialName,
        long tradedVolume,
        Long lastTradedAt,
        long createdAt
) {
    public ProductSummary {
        // Copying the bytes here and in the accessor keeps the stored array out of callers' reach.
        exemplar = exemplar.clone();
    }

    @Override
    public byte[] exemplar() {
        return exemplar.clone();
    }
}
