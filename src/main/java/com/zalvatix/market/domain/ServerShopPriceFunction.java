package com.zalvatix.market.domain;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Turns a stock position into a unit price by interpolating between the empty-stock and full-stock
 * prices. The two curves supply the interpolation, while price() validates its inputs, computes
 * the position fraction, and rounds half-up to a whole long. parse() maps configuration text to a
 * curve.
 */
public enum ServerShopPriceFunction {
    LINEAR {
        @Override
        BigDecimal interpolate(BigDecimal emptyPrice, BigDecimal fullPrice, BigDecimal fraction) {
            // Straight line: empty + (full - empty) * fraction.
            return fullPrice.subtract(emptyPrice).multiply(fraction).add(emptyPrice);
        }
    },
    EXPONENTIAL {
        @Override
        BigDecimal interpolate(BigDecimal emptyPrice, BigDecimal fullPrice, BigDecimal fraction) {
            // Interpolates in log space in double precision, so the price changes by a constant
            // ratio per step. For example, empty 100 and full 25 at fraction 0.5 gives 50.
            double empty = emptyPrice.doubleValue();
            double full = fullPrice.doubleValue();
            double value = fraction.doubleValue();
            double power = Math.log(empty) + value * (Math.log(full) - Math.log(empty));
            return BigDecimal.valueOf(Math.exp(power));
        }
    };

    private static final MathContext POSITION_CONTEXT = new MathContext(16, RoundingMode.HALF_UP);

    abstract BigDecimal interpolate(BigDecimal emptyPrice, BigDecimal fullPrice, BigDecimal fraction);

    public long price(long emptyPrice, long fullPrice, long stockIndex, long capacity) {
        if (emptyPrice <= 0 || fullPrice <= 0) {
            throw new IllegalArgumentException("prices must be positive");
        }
        if (capacity <= 0 || stockIndex < 0 || stockIndex >= capacity) {
            throw new IllegalArgumentException("stock index must be within capacity");
        }
        // Returning the endpoints directly gives exact prices and avoids dividing by zero when
        // capacity is 1.
        if (capacity == 1 || stockIndex == 0) return emptyPrice;
        if (stockIndex == capacity - 1) return fullPrice;
        // The fraction is index / (capacity - 1) at 16 significant digits. For example, index 2
        // with capacity 5 gives 0.5, so a linear curve from 100 to 60 gives 80.
        BigDecimal fraction = BigDecimal.valueOf(stockIndex).divide(BigDecimal.valueOf(capacity - 1), POSITION_CONTEXT);
        BigDecimal price = interpolate(BigDecimal.valueOf(emptyPrice), BigDecimal.valueOf(fullPrice), fraction);
        // longValueExact throws if the rounded price does not fit a long.
        return price.setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    public static ServerShopPriceFunction parse(String value) {
        try {
            // Matching ignores case and surrounding spaces. A null value or an unknown name
            // becomes the same IllegalArgumentException.
            return valueOf(value.strip().toUpperCase(Locale.ROOT));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("server-shop inventory price-function must be linear or exponential");
        }
    }
}
