package com.zalvatix.market.domain;

import java.util.List;

/**
 * Shop offer for one product. It is priced either by fixed levels or by stock-based inventory,
 * never by both or by neither. Each of the two shorter constructors fills the other mode with its
 * empty value, so it supplies exactly one mode.
 */
public record ServerShopOffer(
        String key,
        ProductDefinition product,
        List<ServerShopLevel> levels,
        ServerShopInventory inventory
) {
    public ServerShopOffer(String key, ProductDefinition product, List<ServerShopLevel> levels) {
        this(key, product, levels, null);
    }

    public ServerShopOffer(String key, ProductDefinition product, ServerShopInventory inventory) {
        this(key, product, List.of(), inventory);
    }

    public ServerShopOffer {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("server shop offer key is blank");
        }
        if (product == null) {
            throw new IllegalArgumentException("server shop product is required");
        }
        // List.copyOf throws if levels or any level is null.
        levels = List.copyOf(levels);
        // The equality is true both when levels and inventory are both given and when neither is.
        // Those are the two rejected cases.
        if (levels.isEmpty() == (inventory == null)) {
            throw new IllegalArgumentException("server shop offer needs either price levels or inventory pricing");
        }
    }
}
