/*
 * Tests the rules under the menus: order-argument parsing, price-time matching with surplus
 * refunds, fees, order checks and refunds on a running server, and server-shop pricing and
 * settings. Matching tests call MarketplaceService directly on a database in the temporary folder
 * with a single product "gem"; the checks and refunds test drives a full server with the shipped
 * config.
 */
package com.zalvatix.market;

import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.OrderResult;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.PlaceOrderCommand;
import com.zalvatix.market.domain.ProductDefinition;
import com.zalvatix.market.domain.ServerShopPriceFunction;
import com.zalvatix.market.paper.MoneyScale;
import com.zalvatix.market.paper.PaperItemCodec;
import com.zalvatix.market.storage.MarketDatabase;
import com.zalvatix.market.storage.MarketplaceService;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringReader;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on: argument parsing, matching, refunds, order checks and server-shop pricing. */
class MarketRulesTest {
    @TempDir
    Path folder;

    @Test
    void orderArgumentsAcceptTheDocumentedFormsAndRejectTheRest() {
        // Two tokens give an item and a quantity with no price.
        OrderCommandArguments plain = OrderCommandArguments.parse(new String[] {"diamond", "3"});
        assertEquals(3, plain.quantity());
        assertNull(plain.price());
        assertEquals("2.50", OrderCommandArguments.parse(new String[] {"hand", "1", "2.50"}).price());
        OrderCommandArguments enchanted = OrderCommandArguments.parse(new String[] {"bow", "1", "power=5"});
        assertNull(enchanted.price());
        assertEquals("power=5", enchanted.enchantments());
        // A third token containing "=" is read as the enchantment list, and a price may come only
        // before it.
        assertEquals("power=5", OrderCommandArguments.parse(new String[] {"bow", "1", "9", "power=5"}).enchantments());
        assertEquals("Put the optional price before the enchantment list.", assertThrows(IllegalArgumentException.class,
                () -> OrderCommandArguments.parse(new String[] {"bow", "1", "power=5", "9"})).getMessage());
        assertEquals("Quantity must be a positive whole number.", assertThrows(IllegalArgumentException.class,
                () -> OrderCommandArguments.parse(new String[] {"bow", "0"})).getMessage());
        assertThrows(IllegalArgumentException.class, () -> OrderCommandArguments.parse(new String[] {"bow", "x"}));
        // Five tokens are more than the form allows and are rejected.
        assertThrows(IllegalArgumentException.class, () -> OrderCommandArguments.parse(new String[] {"a", "1", "2", "b=1", "c"}));
    }

    /**
     * Places an order in two steps, prepare and then complete, under one random operation id; each
     * order gets a fresh random UUID and uses the product "gem".
     */
    private static OrderResult place(MarketplaceService market, UUID owner, OrderSide side, long price, long quantity) {
        UUID operation = UUID.randomUUID();
        market.prepareExternalOrder(operation, new PlaceOrderCommand(UUID.randomUUID(), "gem", owner, side, price, quantity));
        return market.completePreparedOrder(operation);
    }

    @Test
    void buyOrdersFillCheapestFirstAtRestingPricesAndLeaveRemaindersOpen() {
        try (MarketDatabase database = new MarketDatabase(folder.resolve("market.db"))) {
            database.initialize();
            MarketplaceService market = new MarketplaceService(database);
            market.registerProduct(new ProductDefinition("gem", new byte[] {1}, "Gem", "EMERALD"));
            UUID seller = UUID.randomUUID();
            // Two resting sells from one seller: 5 at 1200 and 5 at 1000.
            Order dearer = place(market, seller, OrderSide.SELL, 1200, 5).order();
            place(market, seller, OrderSide.SELL, 1000, 5);
            // A buy of 7 at 1200 first takes all 5 at 1000, then 2 at 1200. Each trade uses the
            // resting price, so the buyer gets back 5 × (1200 − 1000) = 1000, and the dearer order
            // keeps 7 − 5 − 2 = 3.
            OrderResult bought = place(market, UUID.randomUUID(), OrderSide.BUY, 1200, 7);
            assertEquals(2, bought.trades().size());
            assertEquals(1000, bought.trades().get(0).unitPrice());
            assertEquals(5, bought.trades().get(0).quantity());
            assertEquals(1200, bought.trades().get(1).unitPrice());
            assertEquals(5 * 200, bought.creditedSurplus());
            assertEquals(3, market.order(dearer.id()).orElseThrow().remainingQuantity());
            // A bid of 900 is below the cheapest remaining ask of 1200, so nothing trades and all
            // 4 units rest.
            OrderResult resting = place(market, UUID.randomUUID(), OrderSide.BUY, 900, 4);
            assertTrue(resting.trades().isEmpty());
            assertEquals(4, resting.order().remainingQuantity());
        }
    }

    @Test
    void aSaleWhoseFeeTakesItsWholeValueStillTrades() {
        try (MarketDatabase database = new MarketDatabase(folder.resolve("market.db"))) {
            database.initialize();
            // The last two constructor arguments set the fee, so selling 1 at a price of 1 gives a
            // fee of 1, the whole value of the sale, and the trade still happens.
            MarketplaceService market = new MarketplaceService(database, Clock.systemUTC(), Duration.ZERO, 100, 250);
            market.registerProduct(new ProductDefinition("gem", new byte[] {1}, "Gem", "EMERALD"));
            place(market, UUID.randomUUID(), OrderSide.SELL, 1, 1);
            OrderResult bought = place(market, UUID.randomUUID(), OrderSide.BUY, 1, 1);
            assertEquals(1, bought.trades().getFirst().fee());
        }
    }

    @Test
    void ordersAreCheckedAndACancelledBuyOrderIsRefunded() {
        MarketServer server = new MarketServer(folder);
        server.run("join bob", "money bob 100", "bob give DIAMOND 1");
        // With bob holding 100, an order for 200000 exceeds the shipped limit of 100000, a price
        // of 0 is refused, and 20 at 10 costs 200, which fails at the confirming click.
        assertTrue(server.text("bob /buy diamond 200000 10").contains("Quantity must be from 1 to 100000."));
        assertTrue(server.text("bob /buy diamond 2 0").contains("Price must be greater than zero"));
        assertTrue(server.text("bob /buy diamond 20 10", "bob click 30").contains("Insufficient funds"));
        assertTrue(server.text("bob /buy nothing 2 1").contains("Unknown item: nothing"));
        assertTrue(server.text("bob /buy diamond_sword 1 1 sharpness=9").contains("sharpness level 9 is not obtainable"));
        // Buying 4 at 5 holds back 20 from 100, leaving 80.
        server.run("bob /buy diamond 4 5", "bob click 30");
        assertEquals(80, server.console.economy().getBalance(server.player("bob")), 0.001);
        // Cancelling puts the refund in the inbox rather than the balance, which goes back to 100
        // only after bob opens the inbox.
        String cancelled = server.text("bob /market", "bob click 51", "bob click 22");
        assertTrue(cancelled.contains("Your $20.00 refund is in your inbox."), cancelled);
        server.run("bob /market inbox");
        assertEquals(100, server.console.economy().getBalance(server.player("bob")), 0.001);
    }

    @Test
    void serverShopPricesFollowLevelsAndStock() throws Exception {
        // LINEAR returns 80 and EXPONENTIAL 50 for these inputs, and at a level of 0 EXPONENTIAL
        // returns the base price of 100 unchanged.
        assertEquals(80, ServerShopPriceFunction.LINEAR.price(100, 50, 4, 11));
        assertEquals(50, ServerShopPriceFunction.EXPONENTIAL.price(100, 25, 1, 3));
        assertEquals(100, ServerShopPriceFunction.EXPONENTIAL.price(100, 25, 0, 3));
        YamlConfiguration config = new YamlConfiguration();
        config.load(new StringReader("""
                enabled: true
                items:
                  gold:
                    item: GOLD_INGOT
                    levels:
                      - {buy-price: '5', sell-price: '6', quantity: 10}
                      - {buy-price: '4', sell-price: '7', quantity: 20}
                  iron:
                    item: IRON_INGOT
                    inventory:
                      initial-stock: 5
                      capacity: 10
                      player-sell-price: {at-empty: '3', at-full: '1'}
                      player-buy-price: {at-empty: '6', at-full: '4'}
                """));
        MoneyScale money = new MoneyScale(2);
        PaperItemCodec codec = new PaperItemCodec(8192, true, false, true);
        // The gold entry has two fixed price levels and the iron entry has stock-based prices with
        // capacity 10, both within the maximum quantity of 1000 passed here.
        ServerShopSettings settings = ServerShopSettings.load(config, money, codec, 1000);
        assertEquals(2, settings.offers().size());
        assertEquals(2, settings.offers().getFirst().levels().size());
        assertEquals(10, settings.offers().get(1).inventory().capacity());
        // Compared with the accepted levels, these buy prices rise instead of fall and both
        // quantities are 10; loading them is rejected.
        config.set("items.gold.levels", java.util.List.of(
                java.util.Map.of("buy-price", "5", "sell-price", "6", "quantity", 10),
                java.util.Map.of("buy-price", "6", "sell-price", "7", "quantity", 10)));
        assertThrows(IllegalArgumentException.class, () -> ServerShopSettings.load(config, money, codec, 1000));
        // With gold's levels removed and iron's capacity raised to 5000, above the 1000 maximum,
        // loading fails again.
        config.set("items.gold.levels", null);
        config.set("items.iron.inventory.capacity", 5000);
        assertThrows(IllegalArgumentException.class, () -> ServerShopSettings.load(config, money, codec, 1000));
    }
}
