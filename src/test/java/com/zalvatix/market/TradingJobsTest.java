/*
 * Each test starts a MarketServer on a fresh JUnit temporary folder, drives players with scripted
 * steps and checks money, inventory counts, files on disk and the MarketApi service that api()
 * looks up. The money checks trace escrow and settlement. A buy order takes quantity × limit price
 * up front, trades settle at the resting order's price, and the difference comes back through the
 * inbox. Amounts read through the API, such as creditBalance and the exported price, are in
 * hundredths of the currency.
 */
package com.zalvatix.market;

import com.zalvatix.market.api.MarketApi;
import com.zalvatix.market.api.event.MarketOrderEvent;
import com.zalvatix.market.api.event.MarketTradeEvent;
import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.OrderStatus;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1, 4-7, 9, 10, 20-22: start and stop, orders, the inbox, own orders, export, API and discovery. */
class TradingJobsTest {
    @TempDir
    Path folder;

    /**
     * Looks the service up afresh on each call. aFailureAtStartDisablesThePlugin expects null here
     * when the plugin never enabled.
     */
    private static MarketApi api(MarketServer server) {
        return server.console.server().getServicesManager().load(MarketApi.class);
    }

    @Test
    void startsWithDefaultsAndStopsClosingMenusAndDatabase() throws Exception {
        MarketServer server = new MarketServer(folder);
        assertTrue(server.loaded().isEnabled());
        assertTrue(Files.exists(folder.resolve("Market/market.db")));
        assertNotNull(api(server));
        server.run("join alice", "alice /market");
        assertNotNull(server.player("alice").getOpenInventory().getTopInventory().title());
        // Shutting the server down must disable the plugin and close alice's menu, which the null
        // title of her top inventory then shows.
        server.console.server().shutdown();
        assertFalse(server.loaded().isEnabled());
        assertEquals(null, server.player("alice").getOpenInventory().getTopInventory().title());
    }

    @Test
    void aFailureAtStartDisablesThePlugin() {
        // With access-mode set to everywhere, the start is expected to fail, leaving the plugin
        // disabled and no MarketApi registered.
        MarketServer server = new MarketServer(folder, "access-mode: both", "access-mode: everywhere");
        assertFalse(server.loaded().isEnabled());
        assertNull(api(server));
    }

    @Test
    void aChangedCurrencyScaleIsRefusedAtTheNextStart() {
        // The first server is closed so its data stays in the folder. The config then changes
        // currency-decimals from 2 to 3, and the second start over the same data must refuse to
        // enable.
        new MarketServer(folder).close();
        MarketServer.writeConfig(folder, "currency-decimals: 2", "currency-decimals: 3");
        MarketServer again = new MarketServer(folder, "currency-decimals: 2", "currency-decimals: 3");
        assertFalse(again.loaded().isEnabled());
    }

    @Test
    void aBuyOrderTakesMoneyAndMatchesARestingSellOrder() {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        // bob's buy of 3 at $12 takes 3 × 12 = 36 up front, so his balance reads 964 even though
        // the fill happened at alice's lower price.
        String out = server.text("bob give DIAMOND 1", "bob /buy diamond 3 12", "bob click 30");
        assertTrue(out.contains("bob: Order accepted: 3 filled"), out);
        assertEquals(1000 - 36, server.console.economy().getBalance(server.player("bob")), 0.001);
        String inbox = server.text("alice /market inbox");
        // The asserted 1030 is a rise of $30 over 1000, which is 3 × $10. So alice was paid her
        // resting price, not bob's $12 limit, and it shows once she opens her inbox.
        assertEquals(1030, server.console.economy().getBalance(server.player("alice")), 0.001, inbox);
    }

    @Test
    void aSellOrderEscrowsItemsAndIsPaidByARestingBuyOrder() {
        MarketServer server = new MarketServer(folder);
        server.run("join alice", "join bob", "money bob 100", "bob give DIAMOND 1", "bob /buy diamond 4 5",
                "bob click 30", "alice give DIAMOND 10");
        // bob's 100 drops to 80 because the buy of 4 at $5 escrows 20 before any seller appears.
        assertEquals(80, server.console.economy().getBalance(server.player("bob")), 0.001);
        String out = server.text("alice /sell diamond 3 4", "alice click 30");
        // alice's sell of 3 at $4 fills against bob's resting $5 bid. She keeps 10 − 3 = 7
        // diamonds, and her credit of 3 × $5 = $15 reads as 1500 hundredths.
        assertTrue(out.contains("alice: Order accepted: 3 filled"), out);
        assertEquals(7, server.count("alice", Material.DIAMOND));
        assertEquals(1500, api(server).creditBalance(server.player("alice").getUniqueId()));
    }

    @Test
    void instantBuyTakesTheBestPriceAndDeliversAtOnce() {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        server.run("bob give DIAMOND 1", "bob /market", "bob click 22", "bob click 20", "bob click 31");
        // After sign 2 the confirm view must quote 2 × $10 = $20.00 with fill-or-cancel handling,
        // before anything is spent.
        String out = server.text("bob sign 2", "bob show");
        assertTrue(out.contains("Fill immediately; cancel any remainder"), out);
        assertTrue(out.contains("You will spend: $20.00"), out);
        out = server.text("bob click 30");
        assertTrue(out.contains("2 added to your inventory"), out);
        // Instant delivery skips the inbox: the 1 given diamond plus the 2 bought make 3.
        assertEquals(3, server.count("bob", Material.DIAMOND));
    }

    @Test
    void sellCommandWithNoArgumentsSellsTheHeldItem() {
        MarketServer server = new MarketServer(folder);
        server.run("join alice", "alice hold DIAMOND 4");
        // With no arguments, both /sell and /buy open a menu for the held stack, while a single
        // argument gets the usage message.
        String out = server.text("alice /sell", "alice show");
        assertTrue(out.contains("alice sees"), out);
        assertTrue(server.text("alice close", "alice /buy", "alice show").contains("alice sees"));
        String usage = server.text("alice /sell diamond");
        assertTrue(usage.contains("expected 2 to 4 arguments"), usage);
    }

    @Test
    void inboxClaimsBoughtItemsAndCredit() {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        server.run("bob give DIAMOND 1", "bob /buy diamond 3 12", "bob click 30");
        String out = server.text("bob /market inbox", "bob show");
        assertTrue(out.contains("Quantity: 3"), out);
        // Claiming delivers the 3 diamonds (1 + 3 = 4) and refunds the escrow difference. bob paid
        // 36, but the fill cost 3 × $10, so his balance ends at 970.
        server.run("bob click 48");
        assertEquals(4, server.count("bob", Material.DIAMOND));
        assertEquals(1000 - 30, server.console.economy().getBalance(server.player("bob")), 0.001);
    }

    @Test
    void cancellingAnOwnSellOrderReturnsItsItems() {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        // sellerAndBuyer leaves alice 5 diamonds in her inventory and 5 in her order (Remaining:
        // 5/5). Cancelling and claiming the inbox brings her back to 10.
        assertEquals(5, server.count("alice", Material.DIAMOND));
        String list = server.text("alice /market", "alice click 51", "alice show");
        assertTrue(list.contains("Remaining: 5/5"), list);
        server.run("alice click 22", "alice /market inbox", "alice click 48");
        assertEquals(10, server.count("alice", Material.DIAMOND));
        Order order = api(server).orders(server.player("alice").getUniqueId(), 0, 10).items().getFirst();
        assertEquals(OrderStatus.CANCELLED, order.status());
    }

    @Test
    void exportWritesEveryTrade() throws Exception {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        // alice is made an operator before exporting, while bob, who is not one, gets the
        // permission message.
        server.run("bob give DIAMOND 1", "bob /buy diamond 2 10", "bob click 30", "op alice");
        String out = server.text("alice /market export");
        // The file path is whatever follows "exported to " in the reply, stripped of trailing
        // whitespace.
        Path csv = Path.of(out.substring(out.indexOf("exported to ") + "exported to ".length()).strip());
        List<String> lines = Files.readAllLines(csv);
        // The two lines are a first line and the single trade row. The row ends with quantity 2
        // and price 1000, which is $10.00 in hundredths.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).endsWith(",2,1000,0"), lines.get(1));
        assertTrue(server.text("bob /market export").contains("You do not have permission."));
    }

    /**
     * Collects the order and trade objects its two handlers receive, in arrival order, so the test
     * can count what another plugin would hear.
     */
    public static final class Heard implements Listener {
        final List<Object> events = new ArrayList<>();

        @EventHandler
        public void onOrder(MarketOrderEvent event) {
            events.add(event.order());
        }

        @EventHandler
        public void onTrade(MarketTradeEvent event) {
            events.add(event.trade());
        }
    }

    @Test
    void otherPluginsReadTheApiAndHearOrderAndTradeEvents() {
        MarketServer server = new MarketServer(folder);
        Heard heard = new Heard();
        server.console.server().getPluginManager().registerEvents(heard, server.loaded());
        server.sellerAndBuyer();
        server.run("bob give DIAMOND 1", "bob /buy diamond 2 10", "bob click 30");
        // All three events come from bob's buy of 2 matching alice's order. The API then shows one
        // trade for bob, and alice's order down from 5 to 3.
        assertEquals(3, heard.events.size());
        MarketApi api = api(server);
        assertEquals(1, api.tradeHistory(server.player("bob").getUniqueId(), 0, 10).items().size());
        assertEquals(3, api.orders(server.player("alice").getUniqueId(), 0, 10).items().getFirst().remainingQuantity());
    }

    @Test
    void buyingNeedsTheItemToHaveBeenHeld() {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        // bob, who has never held a diamond, is refused outright. After give DIAMOND 1, the same
        // command reaches Confirm Order.
        assertTrue(server.text("bob /buy diamond 1 10")
                .contains("You must have held this exact item before you can buy it."));
        server.run("bob give DIAMOND 1");
        assertTrue(server.text("bob /buy diamond 1 10", "bob show").contains("bob sees Confirm Order"));
    }
}
