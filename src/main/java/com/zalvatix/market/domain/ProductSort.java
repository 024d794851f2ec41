package com.zalvatix.market.domain;

/**
 * Sort orders for product listings, each with a display label returned by label().
 */
public enum ProductSort {
    NAME("Name"),
    PRICE_LOW("Lowest price"),
    PRICE_HIGH("Highest price"),
    VOLUME("Trade volume"),
    SPREAD("Smallest spread"),
    RECENTLY_TRADED("Recently traded"),
    MATERIAL("Material"),
    NEWEST("Newest market");

    private final String label;

    ProductSort(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
