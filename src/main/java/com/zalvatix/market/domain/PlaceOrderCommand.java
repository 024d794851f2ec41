package com.zalvatix.market.domain;

import java.util.Objects;
import java.util.UUID;

/**
 * Request to place an order, with all validation in the compact constructor. Any instance
 * therefore has non-null ids, side and time in force, a non-blank product key, a positive price
 * and quantity, and a total value within MoneyAmounts' safe range.
 */
public record PlaceOrderCommand(
        UUID orderId,
        String productKey,
        UUID ownerId,
        OrderSide side,
        long unitPrice,
        long quantity,
        TimeInForce timeInForce
) {
    public PlaceOrderCommand {
        Objects.requireNonNull(orderId, "orderId");
        if (productKey == null || productKey.isBlank()) throw new IllegalArgumentException("productKey is blank");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(side, "side");
        Objects.requireNonNull(timeInForce, "timeInForce");
        if (unitPrice <= 0) throw new IllegalArgumentException("unitPrice must be positive");
        if (quantity <= 0) throw new IllegalArgumentException("quantity must be positive");
        // multiplyExact throws ArithmeticException on long overflow before the range check can
        // run. For example, price 100 times quantity 5 gives 500, which passes.
        MoneyAmounts.requireSafeMinorUnits(Math.multiplyExact(unitPrice, quantity));
    }

    /**
     * Shorter form that defaults time in force to GTC.
     */
    public PlaceOrderCommand(UUID orderId, String productKey, UUID ownerId, OrderSide side, long unitPrice, long quantity) {
        this(orderId, productKey, ownerId, side, unitPrice, quantity, TimeInForce.GTC);
    }

    /**
     * This product was already checked at construction, so it cannot overflow for any built
     * instance.
     */
    public long maximumValue() {
        return Math.multiplyExact(unitPrice, quantity);
    }
}
