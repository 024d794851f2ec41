package com.zalvatix.market.domain;

/**
 * Range check for money amounts held as whole minor units.
 */
public final class MoneyAmounts {
    /**
     * Equals 2^53 - 1, the largest integer a double can hold exactly.
     */
    public static final long MAXIMUM_SAFE_MINOR_UNITS = 9_007_199_254_740_991L;

    private MoneyAmounts() {
    }

    public static long requireSafeMinorUnits(long value) {
        // Negative values and values above the limit are rejected; zero and the limit itself pass.
        if (value < 0 || value > MAXIMUM_SAFE_MINOR_UNITS) {
            throw new IllegalArgumentException("Money amount exceeds the supported numeric range");
        }
        return value;
    }
}
