/*
 * Minor units are the user amount multiplied by factor, which is 10 raised to the decimals
 * setting. Player input must fit that precision exactly or it is refused. Amounts sent to Vault
 * pass the safe-range check before they become doubles, and non-positive or non-finite balances
 * read back as zero.
 */
package com.zalvatix.market.paper;

import com.zalvatix.market.domain.MoneyAmounts;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import net.milkbowl.vault.economy.Economy;

/** Converts between Vault's user-unit values and the market's integer money. */
public final class MoneyScale {
  public static final long MAXIMUM_SAFE_MINOR_UNITS = MoneyAmounts.MAXIMUM_SAFE_MINOR_UNITS;

    private final int decimals;
    private final long factor;

    public MoneyScale(int decimals) {
        // The 0–6 range keeps factor inside a long; at 6 decimals it is 1,000,000.
        if (decimals < 0 || decimals > 6) {
            throw new IllegalArgumentException("currency decimals must be between 0 and 6");
        }
        this.decimals = decimals;
        factor = BigDecimal.TEN.pow(decimals).longValueExact();
    }

    /** Parses a player-supplied price using exact currency precision. */
    public long parsePositive(String input) {
        Objects.requireNonNull(input, "input");
        try {
            // With 2 decimals, "12.5" becomes 12.50 and then 1250, while "12.345" cannot be
            // rescaled without rounding, so UNNECESSARY throws and the caller gets the decimals
            // message.
            BigDecimal parsed = new BigDecimal(input.trim())
                .setScale(decimals, RoundingMode.UNNECESSARY);
            long minor = parsed.movePointRight(decimals).longValueExact();
            // This exception is not one of the caught types, so "0" or "-1" keeps the
            // greater-than-zero message.
            if (minor <= 0L) {
                throw new IllegalArgumentException("Price must be greater than zero");
            }
            return minor;
        } catch (ArithmeticException | NumberFormatException ex) {
            throw new IllegalArgumentException(
                "Enter a positive price with at most " + decimals + " decimals");
        }
    }

    public double toVaultAmount(long minor) {
        requireSafeMinorUnits(minor);
        return BigDecimal.valueOf(minor, decimals).doubleValue();
    }

    /** Truncates Vault-returned precision rather than rounding upward. */
    public long fromVaultAmount(double amount) {
        // NaN, infinities, zero and negative balances all read as 0.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            return 0L;
        }
        try {
            // With 2 decimals, 12.349 becomes 1234.9 and is cut to 1234; a result too large for a
            // long reaches the catch and is capped at Long.MAX_VALUE.
            return BigDecimal.valueOf(amount)
                .movePointRight(decimals)
                .setScale(0, RoundingMode.DOWN)
                .longValueExact();
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    public String format(Economy economy, long minor) {
        return economy.format(toVaultAmount(minor));
    }

    public int decimals() {
        return decimals;
    }

    public long factor() {
        return factor;
    }

  public static long requireSafeMinorUnits(long minor) {
    return MoneyAmounts.requireSafeMinorUnits(minor);
  }
}
