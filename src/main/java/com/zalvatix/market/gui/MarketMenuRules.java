package com.zalvatix.market.gui;

/** Pure menu-navigation rules. */
public final class MarketMenuRules {
    /**
     * Presents a one-item result directly when single items are expanded.
     */
    public static boolean directlyDisplayProduct(final boolean expandSingleItems, final int productCount) {
        // Both conditions must hold; with expansion off, even a single product is shown in a list.
        return expandSingleItems && productCount == 1;
    }

    /** Whether a result set has a tile for all of its matching products. */
    public static boolean showAllEntry(final int productCount) {
        // An empty result set gets no All tile.
        return productCount > 0;
    }

    /** Collapses a navigation path whose only visible child holds the complete product set. */
    public static boolean promoteCategory(
            final boolean expandSingleItems,
            final int productCount,
            final int visibleChildCount,
            final int childProductCount) {
        // The one visible child must hold every product: 4 products with a child of 4 collapses,
        // but a child of 3 does not.
        return expandSingleItems && productCount > 0 && visibleChildCount == 1 && childProductCount == productCount;
    }

    private MarketMenuRules() {
    }
}
