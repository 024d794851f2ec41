package com.zalvatix.market.domain;

/**
 * Quote for selling, split into gross proceeds, fee and net proceeds. The constructor checks that
 * these amounts balance and that prices are present exactly when the quantity is above zero.
 */
public record SaleQuote(
        long quantity,
        long grossProceeds,
        long fee,
        long netProceeds,
        Long highestUnitPrice,
        Long limitUnitPrice
) {
    public SaleQuote {
        if (quantity < 0 || grossProceeds < 0 || fee < 0 || netProceeds < 0) {
            throw new IllegalArgumentException("quote values cannot be negative");
        }
        // The fee must fit within gross, and net must equal gross minus fee exactly; for example,
        // gross 1000 with fee 50 requires net 950.
        if (fee > grossProceeds || netProceeds != grossProceeds - fee) {
            throw new IllegalArgumentException("sale quote proceeds do not balance");
        }
        // An empty quote must have every amount at zero and no prices.
        if (quantity == 0 && (grossProceeds != 0 || fee != 0 || netProceeds != 0
                || highestUnitPrice != null || limitUnitPrice != null)) {
            throw new IllegalArgumentException("an empty quote cannot have prices or proceeds");
        }
        if (quantity > 0 && (highestUnitPrice == null || limitUnitPrice == null)) {
            throw new IllegalArgumentException("a non-empty quote must have prices");
        }
    }
}
