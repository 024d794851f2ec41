package com.zalvatix.market.domain;

/**
 * Quote for buying. Quantity and cost must not be negative; an empty quote has zero cost and no
 * prices, and a non-empty quote must name both the cheapest and the limit unit price.
 */
public record PurchaseQuote(long quantity, long totalCost, Long cheapestUnitPrice, Long limitUnitPrice) {
    public PurchaseQuote {
        if (quantity < 0 || totalCost < 0) throw new IllegalArgumentException("quote values cannot be negative");
        if (quantity == 0 && (totalCost != 0 || cheapestUnitPrice != null || limitUnitPrice != null)) {
            throw new IllegalArgumentException("an empty quote cannot have prices or cost");
        }
        if (quantity > 0 && (cheapestUnitPrice == null || limitUnitPrice == null)) {
            throw new IllegalArgumentException("a non-empty quote must have prices");
        }
    }
}
