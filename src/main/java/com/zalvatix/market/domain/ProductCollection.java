package com.zalvatix.market.domain;

/**
 * Named product groupings, each with a display label returned by label().
 */
public enum ProductCollection {
    ALL("All markets"),
    FAVORITES("Favorites"),
    WATCHLIST("Watchlist"),
    RECENTLY_VIEWED("Recently viewed");

    private final String label;

    ProductCollection(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
