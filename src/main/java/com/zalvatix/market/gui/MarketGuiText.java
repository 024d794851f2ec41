/*
 * Turns order sides, time-in-force values and page positions into short item labels, throwing on
 * null or out-of-range input instead of returning a fallback label.
 */
package com.zalvatix.market.gui;

import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.TimeInForce;

import java.util.Objects;

/** Plain labels for market GUI items. */
public final class MarketGuiText {
    private MarketGuiText() {
    }

    public static String playerSide(final OrderSide side) {
        return Objects.requireNonNull(side, "side") == OrderSide.BUY ? "Buy order" : "Sell offer";
    }

    public static String orderBehavior(final TimeInForce timeInForce) {
        // Any value other than GTC gets the immediate-or-cancel wording.
        return Objects.requireNonNull(timeInForce, "timeInForce") == TimeInForce.GTC
                ? "Stays open until filled or cancelled"
                : "Fill immediately; cancel any remainder";
    }

    /**
     * The zero-based index is shown one-based, so page 0 of 3 prints "Page 1/3"; a page count of
     * zero is rejected.
     */
    public static String page(final int zeroBasedPage, final int pageCount) {
        if (pageCount < 1 || zeroBasedPage < 0 || zeroBasedPage >= pageCount) {
            throw new IllegalArgumentException("page must be within pageCount");
        }
        return "Page " + (zeroBasedPage + 1) + '/' + pageCount;
    }
}
