/*
 * Market amounts in minor units are converted by MoneyScale to Vault doubles on the way out, and
 * balances come back through fromVaultAmount. Vault responses are reduced to a success flag and a
 * non-null error text. The economy provider is checked once at connect and looked up again on
 * every call.
 */
package com.zalvatix.market.paper;

import java.util.Objects;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Adapts Vault's user-unit economy API to Craft Market's minor units. */
public final class VaultGateway {

  private final Server server;
    private final MoneyScale money;

    private VaultGateway(Server server, MoneyScale money) {
        this.server = server;
        this.money = money;
    }

    /** Connects to Vault, failing if no economy provider is registered. */
    public static VaultGateway connect(Server server, MoneyScale money) {
        Objects.requireNonNull(server, "server");
        // A missing provider fails here at startup rather than on the first transaction.
        RegisteredServiceProvider<Economy> registration =
            server.getServicesManager().getRegistration(Economy.class);
        if (registration == null || registration.getProvider() == null) {
            throw new IllegalStateException("Vault is installed, but no economy provider is registered");
        }
        return new VaultGateway(server, money);
    }

  public Result withdraw(UUID playerId, long amountMinor) {
    // toVaultAmount applies the safe-minor-units check before Vault is called.
    EconomyResponse response =
        economy().withdrawPlayer(player(playerId), money.toVaultAmount(amountMinor));
    return new Result(response.transactionSuccess(), response.errorMessage);
    }

  public Result deposit(UUID playerId, long amountMinor) {
    EconomyResponse response =
        economy().depositPlayer(player(playerId), money.toVaultAmount(amountMinor));
    return new Result(response.transactionSuccess(), response.errorMessage);
    }

  public String format(long amountMinor) {
    return money.format(economy(), amountMinor);
    }

  public long balance(UUID playerId) {
    // At 2 decimals a balance of 12.349 reads as 1234, and a negative balance reads as 0.
    return money.fromVaultAmount(economy().getBalance(player(playerId)));
    }

  public Economy economy() {
    // Looking the provider up each time means a replaced provider is used, and a removed one
    // throws here instead of leaving a stale reference.
    RegisteredServiceProvider<Economy> registration =
        server.getServicesManager().getRegistration(Economy.class);
    if (registration == null || registration.getProvider() == null) {
      throw new IllegalStateException("Vault is installed, but no economy provider is registered");
      }
    return registration.getProvider();
    }

  private OfflinePlayer player(UUID playerId) {
    return server.getOfflinePlayer(playerId);
  }

    public record Result(boolean success, String error) {
        public Result {
            // Null messages from Vault become the empty string, so callers can read error without
            // a null check.
            error = error == null ? "" : error;
        }
    }
}
