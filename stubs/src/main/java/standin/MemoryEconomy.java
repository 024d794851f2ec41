/*
 * Implements only four of the methods Vault's Economy declares, leaving out has, hasAccount,
 * fractionalDigits and the bank calls. Amounts are rounded half-even to two decimals, so
 * withdrawing 0.005 removes nothing yet reports 0.005.
 */
package standin;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's economy provider, in memory: balances by player id, kept to two decimals.
 * A withdrawal larger than the balance fails.
 */
public final class MemoryEconomy implements Economy {
    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();

    public void setBalance(UUID player, double amount) {
        balances.put(player, scaled(amount));
    }

    @Override
    public String format(double amount) {
        return "$" + scaled(amount).toPlainString();
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO.setScale(2)).doubleValue();
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        BigDecimal balance = balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO);
        BigDecimal taken = scaled(amount);
        if (amount < 0) return failure(amount, balance, "Cannot withdraw a negative amount");
        if (balance.compareTo(taken) < 0) return failure(amount, balance, "Insufficient funds");
        BigDecimal left = balance.subtract(taken);
        balances.put(player.getUniqueId(), left);
        return new EconomyResponse(amount, left.doubleValue(), EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        BigDecimal balance = balances.getOrDefault(player.getUniqueId(), BigDecimal.ZERO);
        if (amount < 0) return failure(amount, balance, "Cannot deposit a negative amount");
        BigDecimal total = balance.add(scaled(amount));
        balances.put(player.getUniqueId(), total);
        return new EconomyResponse(amount, total.doubleValue(), EconomyResponse.ResponseType.SUCCESS, null);
    }

    private static EconomyResponse failure(double amount, BigDecimal balance, String message) {
        return new EconomyResponse(amount, balance.doubleValue(), EconomyResponse.ResponseType.FAILURE, message);
    }

    private static BigDecimal scaled(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_EVEN);
    }
}
