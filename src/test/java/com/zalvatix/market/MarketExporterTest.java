package com.zalvatix.market;

import com.zalvatix.market.domain.OrderResult;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.PlaceOrderCommand;
import com.zalvatix.market.domain.ProductDefinition;
import com.zalvatix.market.storage.MarketDatabase;
import com.zalvatix.market.storage.MarketplaceService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarketExporterTest {
    @Test
    void exportsAMatchedTradeAsCsv(@TempDir Path folder) throws Exception {
        try (MarketDatabase database = new MarketDatabase(folder.resolve("market.db"))) {
            database.initialize();
            MarketplaceService market = new MarketplaceService(database);
            market.registerProduct(new ProductDefinition("stone-key", new byte[] {1}, "Stone", "STONE"));
            UUID seller = UUID.randomUUID();
            UUID buyer = UUID.randomUUID();
            place(market, new PlaceOrderCommand(UUID.randomUUID(), "stone-key", seller, OrderSide.SELL, 150, 4));
            OrderResult bought = place(market,
                    new PlaceOrderCommand(UUID.randomUUID(), "stone-key", buyer, OrderSide.BUY, 200, 3));
            assertEquals(1, bought.trades().size());

            Path csv = new MarketExporter(market, folder.resolve("exports")).exportTrades();

            List<String> lines = Files.readAllLines(csv);
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).startsWith("id,created_at,product_key"));
            String[] row = lines.get(1).split(",");
            assertEquals("\"stone-key\"", row[2]);
            assertEquals(buyer.toString(), row[5]);
            assertEquals(seller.toString(), row[6]);
            assertEquals("3", row[7]);
            assertEquals("150", row[8]);
        }
    }

    private static OrderResult place(MarketplaceService market, PlaceOrderCommand command) {
        UUID operation = UUID.randomUUID();
        market.prepareExternalOrder(operation, command);
        return market.completePreparedOrder(operation);
    }
}
