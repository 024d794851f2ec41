/*
 * Tests browsing, the product page and the buy catalog through a whole server driven by console
 * lines. Players join, receive items, list them with /sell and a click on slot 30, then open menus
 * by slot and check the printed text. Each test uses the temporary folder as the plug-in's data
 * folder.
 */
package com.zalvatix.market;

import com.zalvatix.market.api.MarketApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 2, 3 and 8: browsing, the product page and the buy catalog. */
class BrowsingJobsTest {
    @TempDir
    Path folder;

    /**
     * Switches the category display mode from threshold-rollup to expand-single-items, then alice
     * lists 5 diamonds at 10, 5 emeralds at 20 and 5 bread at 1, with each /sell followed by a
     * click on slot 30; bob gets 1000 to spend.
     */
    private static MarketServer market(Path folder) {
        MarketServer server = new MarketServer(folder,
                "category-display-mode: threshold-rollup", "category-display-mode: expand-single-items");
        server.run("join alice", "join bob", "money bob 1000", "alice give DIAMOND 10", "alice give EMERALD 10",
                "alice give BREAD 10", "alice /sell diamond 5 10", "alice click 30", "alice /sell emerald 5 20",
                "alice click 30", "alice /sell bread 5 1", "alice click 30");
        return server;
    }

    @Test
    void browseShowsConfiguredCategoriesSearchAndCollections() {
        // The first server uses the shipped config in its own subfolder, so its database is
        // separate from the one used by the second half of the test.
        try (MarketServer shipped = new MarketServer(folder.resolve("shipped"))) {
            // Bob opens a product from slot 21 and clicks 47, then one from slot 22 and clicks 48;
            // the asserted collections show these as favouriting bread and watching diamond.
            shipped.run("join alice", "join bob", "alice give DIAMOND 10", "alice give BREAD 10",
                    "alice /sell diamond 5 10", "alice click 30", "alice /sell bread 5 1", "alice click 30",
                    "bob /market", "bob click 21", "bob click 47", "bob /market", "bob click 22", "bob click 48",
                    "bob /market", "bob click 45");
            // Each further click on slot 45 moves to another collection view; the texts checked
            // show Favorites holding only Food, Watchlist only Ores and Minerals, Recently viewed
            // both, and finally both products listed.
            String favourites = shipped.text("bob click 45", "bob show");
            assertTrue(favourites.contains("'Favorites' |") && favourites.contains("'Food' | 1 product"), favourites);
            assertFalse(favourites.contains("'Ores and Minerals'"), favourites);
            String watched = shipped.text("bob click 45", "bob show");
            assertTrue(watched.contains("'Watchlist' |") && watched.contains("'Ores and Minerals' | 1 product"), watched);
            assertFalse(watched.contains("'Food'"), watched);
            String recent = shipped.text("bob click 45", "bob show");
            assertTrue(recent.contains("'Recently viewed' |") && recent.contains("'Food' | 1 product")
                    && recent.contains("'Ores and Minerals' | 1 product"), recent);
            String all = shipped.text("bob click 45", "bob show");
            assertTrue(all.contains("BREAD x1 | Buy now") && all.contains("DIAMOND x1 | Buy now"), all);
        }
        MarketServer server = market(folder);
        String root = server.text("bob /market", "bob show");
        // Under expand-single-items, Ores and Minerals stays a category because it holds two
        // products, while Food, which holds only bread, is shown as the bread item itself.
        assertTrue(root.contains("'Ores and Minerals' | 2 products"), root);
        assertTrue(root.contains("BREAD x1 | Buy now: $1.00"), root);
        String ores = server.text("bob click 30", "bob show");
        assertTrue(ores.contains("DIAMOND x1 | Buy now") && ores.contains("EMERALD x1 | Buy now"), ores);
        assertFalse(ores.contains("BREAD x1 | Buy now"), ores);
        // Slot 48 starts a search that reads bob's next chat line; "emer" matches the emerald and
        // not the diamond.
        String found = server.text("bob /market", "bob click 48", "bob chat emer", "bob show");
        assertTrue(found.contains("'Search: emer'") && found.contains("EMERALD x1 | Buy now"), found);
        assertFalse(found.contains("DIAMOND x1 | Buy now"), found);
        String favourites = server.text("bob /market", "bob click 45", "bob show");
        // The second server's database is new and bob has favourited nothing, so the Favorites
        // view is active but empty.
        assertTrue(favourites.contains("Favorites (ACTIVE)") && favourites.contains("The market is empty"), favourites);
    }

    @Test
    void productPageShowsStatisticsAndTogglesFavouriteAndWatch() {
        MarketServer server = market(folder);
        // Finds alice's emerald order through the MarketApi service: the price 20.00 is stored
        // with two decimals as 2000.
        String key = server.console.server().getServicesManager().load(MarketApi.class)
                .orders(server.player("alice").getUniqueId(), 0, 10).items().stream()
                .filter(order -> order.unitPrice() == 2000).findFirst().orElseThrow().productKey();
        String page = server.text("bob /market product " + key, "bob show");
        assertTrue(page.contains("'Trade statistics'") && page.contains("'Recent trades'"), page);
        // The page shows the lowest sell price and the 5 units alice listed.
        assertTrue(page.contains("Buy now: $20.00  •  5 available"), page);
        // On the product page, slot 47 toggles the favourite and slot 48 the watch; both labels
        // turn to their remove form.
        String toggled = server.text("bob click 47", "bob click 48", "bob show");
        assertTrue(toggled.contains("'Remove Favorite'") && toggled.contains("'Remove from Watchlist'"), toggled);
        String book = server.text("bob click 22", "bob show");
        assertTrue(book.contains("$20.00"), book);
        // Only the emerald was favourited, so the diamond does not appear among the favourites.
        String favourites = server.text("bob /market", "bob click 45", "bob show");
        assertTrue(favourites.contains("EMERALD x1 | Buy now"), favourites);
        assertFalse(favourites.contains("DIAMOND x1 | Buy now"), favourites);
    }

    @Test
    void buyCatalogPicksAnyItemWithTheEnchantmentEditor() {
        MarketServer server = market(folder);
        // Gives bob a sword with sharpness 2, which the catalog's enchantment editor then lists.
        server.run("bob give DIAMOND_SWORD 1 sharpness=2");
        // Slot 53 opens the buy catalog, and a right click on slot 26 opens the enchantment
        // editor, where Sharpness starts out not selected.
        String editor = server.text("bob /market", "bob click 53", "bob click 26 right", "bob show");
        assertTrue(editor.contains("'Sharpness' | Not selected"), editor);
        // Two clicks on slot 22 raise the selected level from none to 2.
        String chosen = server.text("bob click 22", "bob click 22", "bob show");
        assertTrue(chosen.contains("Selected level: 2") && chosen.contains("1 enchantment(s) selected"), chosen);
        // Slot 53 then opens the order, which carries the chosen enchantment.
        String order = server.text("bob click 53", "bob show");
        assertTrue(order.contains("DIAMOND_SWORD x1 {sharpness=2}"), order);
    }
}
