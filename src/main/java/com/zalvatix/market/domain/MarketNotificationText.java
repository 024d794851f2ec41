/*
 * Builds the player-facing text for an order-fill notification. It computes the value as quantity
 * times unit price and formats that value with a money formatter the caller supplies.
 */
package com.zalvatix.market.domain;

import java.util.Objects;
import java.util.function.LongFunction;

public final class MarketNotificationText {
    private MarketNotificationText() {
    }

    public static String filled(MarketNotification notification, LongFunction<String> moneyFormatter) {
        Objects.requireNonNull(notification, "notification");
        Objects.requireNonNull(moneyFormatter, "formatMoney");
        // Expiry notifications are rejected, so callers must check the type before calling.
        if (notification.type() != MarketNotification.Type.ORDER_FILLED) {
            throw new IllegalArgumentException("notification must be an order fill");
        }
        // multiplyExact throws ArithmeticException on overflow instead of printing a wrapped
        // value. For example, 3 items at 250 gives 750, which is passed to the formatter.
        long value = Math.multiplyExact(notification.quantity(), notification.unitPrice());
        // Only the sell side gets the earnings wording; any other side, including null, gets the
        // buy wording.
        if (notification.side() == OrderSide.SELL) {
            return "Someone bought " + notification.quantity() + " " + notification.displayName()
                    + ". You made " + moneyFormatter.apply(value) + ".";
        }
        return "Your buy order bought " + notification.quantity() + " " + notification.displayName()
                + " for " + moneyFormatter.apply(value) + ".";
    }
}
