/*
 * Each test starts a fresh MarketServer on its own JUnit temporary folder, scripts players through
 * run and text, and checks the outcome in the returned transcript, the economy, inventory counts
 * or the MarketApi service. Most tests first call sellerAndBuyer, which leaves alice with a
 * resting sell order for bob to trade against. Several tests pass the transcript as the assertion
 * message, so a failure prints what the players saw. The order of scripted steps matters:
 * quitting, joining and opping come exactly where a test needs a player offline or privileged.
 */
package com.zalvatix.market;

import com.zalvatix.market.api.MarketApi;
import com.zalvatix.market.domain.OrderStatus;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 11-19: notices, expiry, death, the server shop, admin tools and broker villagers. */
class OperationsJobsTest {
    @TempDir
    Path folder;

    /**
     * Loads the MarketApi service and returns the status of the first item of orders(id, 0, 10).
     * An empty result makes getFirst throw NoSuchElementException, so callers use it only after
     * the player has placed an order.
     */
    private static OrderStatus firstOrderStatus(MarketServer server, String name) {
        return server.console.server().getServicesManager().load(MarketApi.class)
                .orders(server.player(name).getUniqueId(), 0, 10).items().getFirst().status();
    }

    @Test
    void fillAndWatchNoticesReachOfflinePlayersOnJoin() {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        // alice is offline when bob's buy of 2 at $10 fills against her order, so the next check
        // proves no live message reached her. The join has to deliver the notice, and its $20.00
        // is 2 × $10.
        server.run("quit alice", "bob give DIAMOND 1", "bob /buy diamond 2 10", "bob click 30");
        assertTrue(server.player("alice").messages().stream().noneMatch(m -> m.toString().contains("bought")));
        String out = server.text("join alice");
        assertTrue(out.contains("alice: Market: Someone bought 2 Diamond. You made $20.00."), out);
        // bob quits before alice lists 2 at $8, so the watchlist line can only reach him with his
        // join.
        server.run("bob /market", "bob click 22", "bob click 48", "bob close", "quit bob",
                "alice /sell diamond 2 8", "alice click 30");
        assertTrue(server.text("join bob").contains("bob: Watchlist: 2 Diamond listed for $8.00 each."));
    }

    @Test
    void openOrdersExpireAfterTheConfiguredLifetime() {
        // The lifetime goes from P7D (seven days) to the ISO-8601 PT1S (one second), so the 2.5
        // second wait outlasts it by 1.5 seconds.
        MarketServer server = new MarketServer(folder, "order-lifetime: P7D", "order-lifetime: PT1S");
        server.sellerAndBuyer();
        String out = server.text("wait 2.5");
        assertEquals(OrderStatus.CANCELLED, firstOrderStatus(server, "alice"), out);
        // Expiry must also tell the owner, not only change the order's status.
        assertTrue(out.contains("alice: Market:"), out);
    }

    @Test
    void deathCancelsThePlayersOpenOrders() {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        // The die step alone has to cancel alice's order; no menu or command is involved.
        server.run("alice die");
        assertEquals(OrderStatus.CANCELLED, firstOrderStatus(server, "alice"));
    }

    @Test
    void serverShopTradesConfiguredOffersAsOrders() {
        MarketServer server = new MarketServer(folder, "  enabled: false", "  enabled: true");
        server.run("join alice", "alice give DIAMOND 5");
        String out = server.text("alice /sell diamond 5 50", "alice click 30", "alice /market inbox");
        // No player is buying, so filling all 5 at once shows the server shop taking the other
        // side once the changed enabled line turns it on.
        assertTrue(out.contains("alice: Order accepted: 5 filled"), out);
        assertEquals(400, server.console.economy().getBalance(server.player("alice")), 0.001);
        // The admin clicks are expected to pause server-shop products, so a second sale of a fresh
        // diamond at the same price is refused.
        String frozen = server.text("op alice", "alice /market admin", "alice click 12", "alice click 25",
                "alice click 29", "alice give DIAMOND 1", "alice /sell diamond 1 50", "alice click 30");
        assertTrue(frozen.contains("Trading in server-shop products is temporarily paused"), frozen);
    }

    @Test
    void adminConfiscatesAPlayerOrderFromThePlayerOrdersList() {
        // A page size of 1 puts one order on each admin list page. The first page shows bob's
        // resting buy of 1 at $5 (Remaining: 1), and alice's order of 5 appears only after click
        // 50.
        MarketServer server = new MarketServer(folder, "page-size: 36", "page-size: 1");
        server.sellerAndBuyer();
        server.run("join carol", "op carol", "bob give DIAMOND 1", "bob /buy diamond 1 5", "bob click 30");
        // bob is not an operator, so the admin command is refused before carol, who is one, opens
        // the list.
        assertTrue(server.text("bob /market admin").contains("bob: You do not have permission."));
        String list = server.text("carol /market admin", "carol click 22", "carol show");
        assertTrue(list.contains("'Cancel Filtered Orders'") && list.contains("Remaining: 1"), list);
        String next = server.text("carol click 50", "carol show");
        assertTrue(next.contains("Remaining: 5"), next);
        // Cancelling from the list sends alice's 5 escrowed diamonds to carol's inbox. Claiming it
        // gives carol exactly 5, while alice's order ends CANCELLED.
        server.run("carol click 22", "carol click 30", "carol /market inbox", "carol click 48");
        assertEquals(OrderStatus.CANCELLED, firstOrderStatus(server, "alice"));
        assertEquals(5, server.count("carol", Material.DIAMOND));
    }

    /** An economy whose deposits fail with an exception, so the payout's outcome is unknown. */
    static final class BrokenEconomy implements Economy {
        @Override
        public String format(double amount) {
            return "$" + amount;
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return 0;
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            // Throwing, rather than returning a FAILURE response, is what the test relies on to
            // leave the operation AMBIGUOUS instead of plainly failed.
            throw new IllegalStateException("economy offline");
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            throw new IllegalStateException("economy offline");
        }
    }

    @Test
    void adminRecoveryResolvesAnUnresolvedOperation() {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        server.run("bob give DIAMOND 1", "bob /buy diamond 2 10", "bob click 30", "op bob");
        // Highest priority makes the ServicesManager hand out this economy ahead of any registered
        // earlier, so alice's inbox claim below pays through the throwing deposit.
        server.console.server().getServicesManager().register(Economy.class, new BrokenEconomy(), null,
                ServicePriority.Highest);
        server.run("alice /market inbox");
        String queue = server.text("bob /market admin", "bob click 10", "bob show");
        assertTrue(queue.contains("State: AMBIGUOUS"), queue);
        String options = server.text("bob click 22", "bob show");
        assertTrue(options.contains("'Mark Successful'") && options.contains("'Restore to Player'"), options);
        server.run("bob click 33", "bob click 29");
        String after = server.text("bob /market admin", "bob show");
        // After the option menu resolves the operation, the admin overview must count none left.
        assertTrue(after.contains("0 unresolved operation(s)"), after);
    }

    @Test
    void heldItemRulesBlacklistAndBoundPricesWhenOrdersArePlaced() {
        MarketServer server = new MarketServer(folder);
        // These steps set rules for the held stack of 3 diamonds through click 24 and chat
        // amounts. The checks below prove only that the final bounds reject $10 and $31 and accept
        // $25.
        server.run("join alice", "op alice", "alice hold DIAMOND 3", "alice /market admin", "alice click 24 right",
                "alice chat 20", "alice click 24 shift", "alice chat 30", "alice click 24 right", "alice chat 40");
        assertTrue(server.text("alice /sell hand 1 10", "alice click 30")
                .contains("That price is below the administrator minimum."));
        assertTrue(server.text("alice /sell hand 1 31", "alice click 30")
                .contains("That price is above the administrator maximum."));
        // Both refusals happen before escrow, so alice still holds all 3 diamonds.
        assertEquals(3, server.player("alice").getInventory().getItemInMainHand().getAmount());
        assertTrue(server.text("alice /sell hand 1 25", "alice click 30").contains("Order accepted"));
        // A plain click on the same entry blacklists the item, so the $25 order that passed before
        // is now refused.
        server.run("alice /market admin", "alice click 24");
        assertTrue(server.text("alice /sell hand 1 25", "alice click 30")
                .contains("That item has been blacklisted from the market."));
    }

    @Test
    void emergencyFreezeWithReasonIsKeptInModerationYml() throws Exception {
        MarketServer server = new MarketServer(folder);
        server.sellerAndBuyer();
        server.run("op alice", "alice /market admin", "alice click 20");
        // The chat line typed after click 20 becomes the freeze reason, and bob receives it.
        String out = server.text("alice chat Maintenance now");
        assertTrue(out.contains("bob: The market has been frozen: Maintenance now"), out);
        String refused = server.text("bob give DIAMOND 1", "bob /buy diamond 1 10", "bob click 30");
        assertTrue(refused.contains("The market is temporarily frozen by an administrator"), refused);
        String audit = server.text("alice /market admin", "alice click 16", "alice show");
        assertTrue(audit.contains("'FREEZE_MARKET' | By: alice"), audit);
        // Reading the file shows that the freeze flag and its reason are stored on disk, not only
        // held in memory.
        String stored = Files.readString(folder.resolve("Market/moderation.yml"));
        assertTrue(stored.contains("frozen: true") && stored.contains("freeze-reason: Maintenance now"), stored);
    }

    @Test
    void brokersSpawnOpenTheMarketCannotBeHurtAndAreRemoved() {
        // With access-mode npc, /sell points bob to a Market Broker and /market opens only a
        // read-only view, as the checks below expect.
        MarketServer server = new MarketServer(folder, "access-mode: both", "access-mode: npc");
        server.run("join alice", "op alice", "join bob");
        String spawned = server.text("alice /market broker spawn");
        // The spawn reply ends with the villager's UUID. Taking the text after the last space and
        // stripping trailing whitespace leaves just that id.
        UUID id = UUID.fromString(spawned.substring(spawned.lastIndexOf(' ') + 1).strip());
        Villager broker = (Villager) server.console.server().getEntity(id);
        assertTrue(broker.isInvulnerable());
        // The damage event is fired by hand, so the check proves that a listener cancels it, apart
        // from the invulnerable flag checked above.
        EntityDamageEvent hit = new EntityDamageEvent(broker);
        server.console.server().getPluginManager().callEvent(hit);
        assertTrue(hit.isCancelled());
        String opened = server.text("bob interact " + id, "bob show");
        assertTrue(opened.contains("bob sees"), opened);
        assertTrue(server.text("bob close", "bob /sell diamond 1 10").contains("Visit a Market Broker"));
        String readOnly = server.text("bob /market", "bob click 53", "bob click 15");
        assertTrue(readOnly.contains("This market view is read-only."), readOnly);
        assertTrue(server.text("alice /market broker list").contains(id.toString()));
        server.run("alice /market broker remove " + id);
        // Removal must take the villager out of the world's entities, not only out of the broker
        // list.
        assertTrue(server.console.server().getWorld().getEntities().stream().map(Entity::getUniqueId)
                .noneMatch(id::equals));
    }
}
