package com.zalvatix.market.domain;

/**
 * Settings for stock-based shop pricing: a starting stock, a capacity, a curve, and player sell
 * and buy prices at empty and full stock. The constructor checks that stock fits the capacity and
 * that every price is positive. It also checks that neither price rises as stock grows and that
 * buy prices never fall below sell prices.
 */
public record ServerShopInventory(
        long initialStock,
        long capacity,
        ServerShopPriceFunction priceFunction,
        long playerSellPriceAtEmpty,
        long playerSellPriceAtFull,
        long playerBuyPriceAtEmpty,
        long playerBuyPriceAtFull
) {
    public ServerShopInventory {
        // Stock may equal capacity, but capacity must be at least 1.
        if (initialStock < 0 || capacity <= 0 || initialStock > capacity) {
            throw new IllegalArgumentException("initial stock must be from zero to capacity");
        }
        if (priceFunction == null) {
            throw new IllegalArgumentException("price function is required");
        }
        // With one slot there is only one stock position, so the empty and full prices must agree.
        if (capacity == 1 && (playerSellPriceAtEmpty != playerSellPriceAtFull
                || playerBuyPriceAtEmpty != playerBuyPriceAtFull)) {
            throw new IllegalArgumentException("capacity one requires matching empty and full prices");
        }
        if (playerSellPriceAtEmpty <= 0 || playerSellPriceAtFull <= 0
                || playerBuyPriceAtEmpty <= 0 || playerBuyPriceAtFull <= 0) {
            throw new IllegalArgumentException("inventory-backed prices must be positive");
        }
        if (playerSellPriceAtEmpty < playerSellPriceAtFull) {
            throw new IllegalArgumentException("player sell price must not rise as server stock increases");
        }
        if (playerBuyPriceAtEmpty < playerBuyPriceAtFull) {
            throw new IllegalArgumentException("player buy price must not rise as server stock increases");
        }
        // Because both prices only fall as stock grows, the highest sell price and the lowest buy
        // price are the extremes. Requiring highestSell <= lowestBuy therefore covers every pair.
        // For example, sell 10 to 6 with buy 12 to 10 passes, while buy 12 to 9 fails because 10 >
        // 9.
        long highestSell = Math.max(playerSellPriceAtEmpty, playerSellPriceAtFull);
        long lowestBuy = Math.min(playerBuyPriceAtEmpty, playerBuyPriceAtFull);
        if (highestSell > lowestBuy) {
            throw new IllegalArgumentException("every player buy price must be at least every player sell price");
        }
    }
}
