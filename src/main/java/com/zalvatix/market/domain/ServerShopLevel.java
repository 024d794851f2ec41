package com.zalvatix.market.domain;

/**
 * One fixed-price tier of a server shop offer with a positive quantity. Either price may be
 * absent, but not both.
 */
public record ServerShopLevel(Long buyPrice, Long sellPrice, long quantity, boolean unlimited) {
    public ServerShopLevel {
        // A null price leaves that side out, so a level can be buy-only or sell-only.
        if (buyPrice == null && sellPrice == null) {
            throw new IllegalArgumentException("a server shop level needs a buy or sell price");
        }
        if (buyPrice != null && buyPrice <= 0) {
            throw new IllegalArgumentException("buyPrice must be positive");
        }
        if (sellPrice != null && sellPrice <= 0) {
            throw new IllegalArgumentException("sellPrice must be positive");
        }
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive");
        }
        // Rejects levels whose total value would overflow a long.
        if (buyPrice != null) {
            Math.multiplyExact(buyPrice, quantity);
        }
        if (sellPrice != null) {
            Math.multiplyExact(sellPrice, quantity);
        }
    }
}
