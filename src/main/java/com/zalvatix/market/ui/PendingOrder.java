/*
 * Immutable order draft; the five-argument constructor derives expectedValue as quantity times
 * unitPrice and throws ArithmeticException on long overflow.
 */
package com.zalvatix.market.ui;

import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.paper.EncodedItem;

public record PendingOrder(EncodedItem item, OrderSide side, TimeInForce timeInForce, long quantity, long unitPrice,
                           long expectedValue) {

    public PendingOrder(EncodedItem item, OrderSide side, TimeInForce timeInForce, long quantity, long unitPrice) {
        this(item, side, timeInForce, quantity, unitPrice, Math.multiplyExact(quantity, unitPrice));
    }

    /** Returns quantity times unit price, failing on overflow. */
    public long maximumValue() {
        // Recomputed from the fields rather than read from expectedValue, which the canonical
        // constructor accepts as given.
        return Math.multiplyExact(quantity, unitPrice);
    }
}
