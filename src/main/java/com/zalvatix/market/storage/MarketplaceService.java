/*
 * Runs a product marketplace on SQL connections supplied by MarketDatabase: a price-time order
 * book with immediate matching, server-shop orders, marketplace credit, item deliveries and player
 * notifications. Orders, credit claims and delivery claims follow a two-step protocol stored in
 * the operations table. A prepare call writes a PENDING operation, and a later complete, fail or
 * ambiguous-resolution call finishes it; repeated calls are answered from stored rows. Every
 * change runs inside database.write and every query inside database.read. After a write that
 * affects products, the service bumps an in-memory catalog revision and pushes the changed product
 * keys to subscribed listeners.
 */
package com.zalvatix.market.storage;

import com.zalvatix.market.domain.CancelResult;
import com.zalvatix.market.domain.Delivery;
import com.zalvatix.market.domain.DeliveryStatus;
import com.zalvatix.market.domain.ExternalOperation;
import com.zalvatix.market.domain.MarketNotification;
import com.zalvatix.market.domain.MarketStatistics;
import com.zalvatix.market.domain.OperationState;
import com.zalvatix.market.domain.OperationType;
import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.OrderBookLevel;
import com.zalvatix.market.domain.OrderResult;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.PlaceOrderCommand;
import com.zalvatix.market.domain.PricePoint;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductDefinition;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.PurchaseQuote;
import com.zalvatix.market.domain.SaleQuote;
import com.zalvatix.market.domain.ServerShopInventory;
import com.zalvatix.market.domain.ServerShopLevel;
import com.zalvatix.market.domain.ServerShopOffer;
import com.zalvatix.market.domain.ServerShopPriceFunction;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.domain.Trade;
import com.zalvatix.market.domain.WatchNotification;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Apart from the database, all state lives in memory: the catalog change history and its revision,
 * and the item data version stamped on newly registered products. Each of these starts from zero
 * for a new instance.
 */
public final class MarketplaceService {
    /**
     * Number of catalog changes kept for incremental cursors. Past this size the oldest entries
     * are dropped, and a client whose revision predates the retained window gets a full refresh.
     */
    private static final int MAX_CATALOG_CHANGES = 1024;

    /**
     * Fixed owner id stamped on every order that insertServerOrder creates. Matching and quotes
     * skip the acting player's own orders, so a player holding this id would never trade with
     * server-shop orders.
     */
    private static final UUID SERVER_SHOP_OWNER = UUID.fromString("00000000-0000-0000-0000-000000000001");

    /**
     * Per side, the number of a server-shop offer's open orders and the sum of their remaining
     * quantities, as computed by serverShopActivity. All four values are zero for a blank key or
     * for an offer with no open orders.
     */
    public record ServerShopActivity(
            int openBuyOrders,
            long openBuyQuantity,
            int openSellOrders,
            long openSellQuantity) {
    }

    /**
     * A player's stored flags for one product. viewedAt is the epoch milliseconds of the last
     * recorded view, or null when there is none.
     */
    public record ProductPreference(
            boolean favorite,
            boolean watched,
            Long viewedAt) {
    }

    private final MarketDatabase database;
    private final Clock clock;
    /**
     * Age at which expireOrders cancels open player orders; Duration.ZERO turns expiry off.
     */
    private final Duration maximumOrderLifetime;
    /**
     * Cap on a player's GTC orders in PREPARED or OPEN state, checked by prepareExternalOrder.
     * With zero, every GTC order is rejected because any count is at least zero.
     */
    private final int maximumOpenOrdersPerPlayer;
    /**
     * Data version written into newly registered products. It starts at 0 and only
     * synchronizeItemDataVersion sets it. Products registered earlier therefore carry 0 and count
     * as outdated on the first synchronization, since the target version must be positive.
     */
    private int itemDataVersion;
    /**
     * Seller fee in basis points of trade value, from 0 to 10000. For example, 250 means 2.5
     * percent as computed by sellerFee.
     */
    private final int transactionFeeBasisPoints;
    /**
     * Bounded history of published catalog changes, oldest first. It is guarded by this object's
     * monitor together with catalogRevision.
     */
    private final ArrayDeque<CatalogChange> catalogChanges = new ArrayDeque<>();
    /**
     * A copy-on-write list, so listeners can subscribe or unsubscribe while publishCatalogChange
     * iterates over them without holding the monitor.
     */
    private final List<Consumer<CatalogChanges>> catalogChangeListeners = new CopyOnWriteArrayList<>();
    /**
     * Revision of the latest published change: 0 before any change, then one more per publish.
     */
    private long catalogRevision;

    /**
     * Defaults are the system UTC clock, no order expiry, a limit of 100 open GTC orders and no
     * seller fee.
     */
    public MarketplaceService(MarketDatabase database) {
        this(database, Clock.systemUTC());
    }

    public MarketplaceService(MarketDatabase database, Clock clock) {
        this(database, clock, Duration.ZERO, 100);
    }

    public MarketplaceService(MarketDatabase database, Clock clock, Duration maximumOrderLifetime) {
        this(database, clock, maximumOrderLifetime, 100);
    }

    public MarketplaceService(
            MarketDatabase database,
            Clock clock,
            Duration maximumOrderLifetime,
            int maximumOpenOrdersPerPlayer) {
        this(
                database,
                clock,
                maximumOrderLifetime,
                maximumOpenOrdersPerPlayer,
                0);
    }

    /**
     * Checks every limit before storing it. A negative lifetime, a negative open-order limit or a
     * fee outside 0 to 10000 fails construction with IllegalArgumentException.
     */
    public MarketplaceService(
            MarketDatabase database,
            Clock clock,
            Duration maximumOrderLifetime,
            int maximumOpenOrdersPerPlayer,
            int transactionFeeBasisPoints) {
        this.database = Objects.requireNonNull(database, "database");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.maximumOrderLifetime = Objects.requireNonNull(maximumOrderLifetime, "maximumOrderLifetime");
        if (maximumOrderLifetime.isNegative()) {
            throw new IllegalArgumentException("maximumOrderLifetime must not be negative");
        }
        if (maximumOpenOrdersPerPlayer < 0) {
            throw new IllegalArgumentException("maximumOpenOrdersPerPlayer must not be negative");
        }
        this.maximumOpenOrdersPerPlayer = maximumOpenOrdersPerPlayer;
        if (transactionFeeBasisPoints < 0 || transactionFeeBasisPoints > 10_000) {
            throw new IllegalArgumentException("transactionFeeBasisPoints must be from 0 to 10000");
        }
        this.transactionFeeBasisPoints = transactionFeeBasisPoints;
    }

    /**
     * Inserts a product on first sight and confirms it on later calls. An existing key must carry
     * byte-identical exemplar bytes, or a collision is reported. With identical bytes, the only
     * allowed change is filling an empty stored material name from a non-blank one. The write
     * returns whether a row was inserted or updated, and a catalog change is published for the key
     * only in that case.
     */
    public void registerProduct(ProductDefinition product) {
        Objects.requireNonNull(product, "product");
        boolean changed = database.<Boolean>write(c -> {
            try (PreparedStatement q = c.prepareStatement("SELECT exemplar FROM products WHERE product_key=?")) {
                q.setString(1, product.productKey());
                try (ResultSet rs = q.executeQuery()) {
                    if (rs.next()) {
                        // Arrays.equals compares array contents, so two different byte encodings
                        // under the same key count as a collision even if they describe the same
                        // item.
                        if (!Arrays.equals(rs.getBytes(1), product.exemplar())) {
                            throw new MarketException("product key collision for " + product.productKey());
                        }
                        if (!product.materialName().isBlank()) {
                            try (PreparedStatement update = c.prepareStatement(
                                    "UPDATE products SET material_name=? WHERE product_key=? AND material_name=''")) {
                                update.setString(1, product.materialName());
                                update.setString(2, product.productKey());
                                return update.executeUpdate() > 0;
                            }
                        }
                        return false;
                    }
                }
            }
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO products(product_key,exemplar,display_name,created_at,material_name,data_version) VALUES(?,?,?,?,?,?)")) {
                p.setString(1, product.productKey());
                p.setBytes(2, product.exemplar());
                p.setString(3, product.displayName());
                p.setLong(4, now());
                p.setString(5, product.materialName());
                // Stamped with the last synchronized version, so a later synchronization to that
                // same version treats this row as current.
                p.setInt(6, itemDataVersion);
                p.executeUpdate();
            }
            return true;
        });
        if (changed) {
            catalogChanged(Set.of(product.productKey()));
        }
    }

    /**
     * Re-encodes every stored product exemplar for the current item data version in one
     * transaction. When a product's key changes, its references, preferences and discoveries
     * move to the new key.
     */
    public int synchronizeItemDataVersion(
            int currentDataVersion,
            Function<byte[], ProductDefinition> reencoder) {
        // A positive target guarantees that rows stamped with the initial version 0 count as
        // outdated.
        if (currentDataVersion <= 0) {
            throw new IllegalArgumentException("currentDataVersion must be positive");
        }
        Objects.requireNonNull(reencoder, "reencoder");
        // The callback returns the number of stored products examined when an upgrade happened. It
        // returns 0 when every product already carries currentDataVersion, and in that case the
        // reencoder is never called.
        int changed = database.rekey(c -> {
            List<StoredProduct> products = new ArrayList<>();
            boolean upgrade = false;
            // Sorting by creation time, then key, decides which old product wins when several
            // re-encode to the same new key. putIfAbsent below keeps the first, so the oldest
            // definition and its created_at survive.
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT product_key,exemplar,display_name,material_name,created_at,data_version
                    FROM products ORDER BY created_at,product_key""");
                    ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    StoredProduct stored = new StoredProduct(
                            rs.getString(1),
                            rs.getBytes(2),
                            rs.getString(3),
                            rs.getString(4),
                            rs.getLong(5),
                            rs.getInt(6));
                    products.add(stored);
                    // One outdated row is enough to re-encode every product, including rows
                    // already on the current version.
                    upgrade |= stored.dataVersion() != currentDataVersion;
                }
            }
            if (!upgrade) {
                return 0;
            }

            // targets maps each resulting key to its first re-encoded definition. replacements
            // maps every old key to its new key, which may be the same key.
            LinkedHashMap<String, ReencodedProduct> targets = new LinkedHashMap<>();
            LinkedHashMap<String, String> replacements = new LinkedHashMap<>();
            for (StoredProduct stored : products) {
                ProductDefinition encoded;
                // Any runtime failure, or a null result, aborts the whole upgrade with a
                // MarketException that names the stored key being re-encoded.
                try {
                    encoded = Objects.requireNonNull(reencoder.apply(stored.exemplar()), "reencoder result");
                } catch (RuntimeException failure) {
                    throw new MarketException("could not upgrade stored product " + stored.productKey(), failure);
                }
                replacements.put(stored.productKey(), encoded.productKey());
                targets.putIfAbsent(encoded.productKey(), new ReencodedProduct(encoded, stored.createdAt()));
            }

            // New keys are inserted before any reference is rewritten, so rows repointed to them
            // always find a product row. OR IGNORE leaves keys that already exist as they are; the
            // batch update further down refreshes them.
            try (PreparedStatement insert = c.prepareStatement("""
                    INSERT OR IGNORE INTO products(
                      product_key,exemplar,display_name,created_at,material_name,data_version)
                    VALUES(?,?,?,?,?,?)""")) {
                for (var target : targets.entrySet()) {
                    ProductDefinition product = target.getValue().product();
                    insert.setString(1, target.getKey());
                    insert.setBytes(2, product.exemplar());
                    insert.setString(3, product.displayName());
                    insert.setLong(4, target.getValue().createdAt());
                    insert.setString(5, product.materialName());
                    insert.setInt(6, currentDataVersion);
                    insert.addBatch();
                }
                insert.executeBatch();
            }

            // The append-only trigger on trades is dropped so product keys can be rewritten;
            // it is recreated below before the transaction ends.
            try (Statement statement = c.createStatement()) {
                statement.executeUpdate("DROP TRIGGER IF EXISTS trades_no_update");
            }
            // For each changed key, per-player preferences and discoveries are merged first,
            // because a plain key rewrite could collide with rows the player already has under the
            // new key. Then every table with a foreign key to products is repointed, and the old
            // product row is deleted last, once nothing references it.
            for (var replacement : replacements.entrySet()) {
                String oldKey = replacement.getKey();
                String newKey = replacement.getValue();
                // An unchanged key needs no rewrite; the batch update below still refreshes its
                // exemplar and version.
                if (oldKey.equals(newKey)) {
                    continue;
                }
                mergeProductPreferences(c, oldKey, newKey);
                mergeProductDiscoveries(c, oldKey, newKey);
                for (String table : productReferenceTables(c)) {
                    try (PreparedStatement update = c.prepareStatement(
                            "UPDATE \"" + table.replace("\"", "\"\"") + "\" SET product_key=? WHERE product_key=?")) {
                        update.setString(1, newKey);
                        update.setString(2, oldKey);
                        update.executeUpdate();
                    }
                }
                try (PreparedStatement delete = c.prepareStatement(
                        "DELETE FROM products WHERE product_key=?")) {
                    delete.setString(1, oldKey);
                    delete.executeUpdate();
                }
            }
            // Every target is refreshed with its re-encoded exemplar, display and material names
            // and the new version, including keys that existed before this run.
            try (PreparedStatement update = c.prepareStatement("""
                    UPDATE products SET exemplar=?,display_name=?,material_name=?,data_version=?
                    WHERE product_key=?""")) {
                for (var target : targets.entrySet()) {
                    ProductDefinition product = target.getValue().product();
                    update.setBytes(1, product.exemplar());
                    update.setString(2, product.displayName());
                    update.setString(3, product.materialName());
                    update.setInt(4, currentDataVersion);
                    update.setString(5, target.getKey());
                    update.addBatch();
                }
                update.executeBatch();
            }
            try (Statement statement = c.createStatement()) {
                statement.executeUpdate("""
                        CREATE TRIGGER trades_no_update BEFORE UPDATE ON trades
                        BEGIN SELECT RAISE(ABORT, 'trades are append-only'); END""");
                // Market statistics are rebuilt after the keys have moved, because rows from
                // several old keys may now belong to one product.
                MarketDatabase.rebuildProductMarketStats(statement);
            }
            return products.size();
        });
        // Set even when nothing changed, so later registerProduct calls stamp the current version.
        itemDataVersion = currentDataVersion;
        if (changed > 0) {
            // Publishes a full refresh rather than a key set, since product keys themselves may
            // have been renamed.
            catalogChangedAll();
        }
        return changed;
    }

    private static List<String> productReferenceTables(Connection c) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (PreparedStatement query = c.prepareStatement("""
                SELECT name FROM sqlite_schema
                WHERE type='table' AND name NOT LIKE 'sqlite_%'""");
                ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                tables.add(rows.getString(1));
            }
        }
        List<String> references = new ArrayList<>();
        for (String table : tables) {
            try (Statement statement = c.createStatement();
                    ResultSet foreignKeys =
                            statement.executeQuery("PRAGMA foreign_key_list(\""
                                    + table.replace("\"", "\"\"") + "\")")) {
                while (foreignKeys.next()) {
                    // Both the referenced table and the local column must match, so a table that
                    // references products through another column is not rewritten.
                    if ("products".equals(foreignKeys.getString("table"))
                            && "product_key".equals(foreignKeys.getString("from"))) {
                        references.add(table);
                        break;
                    }
                }
            }
        }
        return List.copyOf(references);
    }

    /**
     * Moves one player's preference rows from oldKey to newKey. When the player already has a row
     * for newKey, the flags are combined with max, so a favorite or a watch on either key
     * survives.
     */
    private static void mergeProductPreferences(
            Connection c,
            String oldKey,
            String newKey) throws SQLException {
        // Inside DO UPDATE, bare column names mean the existing newKey row and excluded means the
        // row copied from oldKey. SQLite's multi-argument max returns NULL if any argument is
        // NULL, so coalesce falls back to whichever viewed_at is present. For example, 100 and
        // NULL give 100, and 100 and 200 give 200.
        try (PreparedStatement merge = c.prepareStatement("""
                INSERT INTO product_preferences(
                  player_id,product_key,favorite,watched,viewed_at)
                SELECT player_id,?,favorite,watched,viewed_at
                FROM product_preferences WHERE product_key=?
                ON CONFLICT(player_id,product_key) DO UPDATE SET
                  favorite=max(favorite,excluded.favorite),
                  watched=max(watched,excluded.watched),
                  viewed_at=coalesce(max(viewed_at,excluded.viewed_at),viewed_at,excluded.viewed_at)""");
                PreparedStatement delete = c.prepareStatement(
                        "DELETE FROM product_preferences WHERE product_key=?")) {
            merge.setString(1, newKey);
            merge.setString(2, oldKey);
            merge.executeUpdate();
            // The oldKey rows are removed only after their content has been copied, leaving no
            // preference pointing at the product row that is deleted next.
            delete.setString(1, oldKey);
            delete.executeUpdate();
        }
    }

    /**
     * Copies a player's PRODUCT discoveries to newKey and then deletes the oldKey rows. OR IGNORE
     * keeps any existing row that blocks the insert, together with its discovered_at.
     */
    private static void mergeProductDiscoveries(
            Connection c,
            String oldKey,
            String newKey) throws SQLException {
        try (PreparedStatement merge = c.prepareStatement("""
                INSERT OR IGNORE INTO item_discoveries(
                  player_id,discovery_type,discovery_key,discovered_at)
                SELECT player_id,discovery_type,?,discovered_at
                FROM item_discoveries
                WHERE discovery_type='PRODUCT' AND discovery_key=?""");
                PreparedStatement delete = c.prepareStatement("""
                        DELETE FROM item_discoveries
                        WHERE discovery_type='PRODUCT' AND discovery_key=?""")) {
            merge.setString(1, newKey);
            merge.setString(2, oldKey);
            merge.executeUpdate();
            delete.setString(1, oldKey);
            delete.executeUpdate();
        }
    }

    /**
     * Registers every offer's product, then in one write builds the full set of server-shop orders
     * the offers call for and reconciles all linked server-shop orders against it. Orders that
     * match are kept, the rest are closed and unlinked, and missing ones are inserted, so offers
     * missing from the list lose their orders. The return value counts OPEN server-shop orders
     * across all offers afterwards.
     */
    public int synchronizeServerShop(
            List<ServerShopOffer> offers,
            long windowStart,
            long unlimitedQuantity) {
        Objects.requireNonNull(offers, "offers");
        // unlimitedQuantity becomes the original and remaining quantity of unlimited tiers.
        // reduceOrder never decreases those orders, so this is the quantity that the book and the
        // quotes show for them.
        if (unlimitedQuantity <= 0) {
            throw new IllegalArgumentException("unlimitedQuantity must be positive");
        }
        for (ServerShopOffer offer : offers) {
            // Runs before the write because registerProduct opens a write of its own. A key
            // collision here throws before any order changes.
            registerProduct(offer.product());
        }
        int activeLevels = database.write(c -> {
            Map<ServerShopSlot, DesiredServerOrder> desired = new LinkedHashMap<>();
            for (ServerShopOffer offer : offers) {
                // Inventory-backed offers derive their orders from stored stock instead of levels.
                // Their inventory row is upserted first, so that addInventoryOrders can read it.
                if (offer.inventory() != null) {
                    synchronizeInventoryState(c, offer);
                    addInventoryOrders(c, offer.key(), desired);
                    continue;
                }
                // Each level index becomes the tier of up to two slots, one per side, and a null
                // price leaves that side out. putDesired throws when a slot repeats, as it would
                // for two offers sharing a key.
                for (int tier = 0; tier < offer.levels().size(); tier++) {
                    ServerShopLevel level = offer.levels().get(tier);
                    long quantity = level.unlimited() ? unlimitedQuantity : level.quantity();
                    if (level.buyPrice() != null) {
                        putDesired(desired, new DesiredServerOrder(
                                new ServerShopSlot(offer.key(), tier, OrderSide.BUY),
                                offer.product().productKey(),
                                level.buyPrice(),
                                quantity,
                                level.unlimited(),
                                false,
                                windowStart));
                    }
                    if (level.sellPrice() != null) {
                        putDesired(desired, new DesiredServerOrder(
                                new ServerShopSlot(offer.key(), tier, OrderSide.SELL),
                                offer.product().productKey(),
                                level.sellPrice(),
                                quantity,
                                level.unlimited(),
                                false,
                                windowStart));
                    }
                }
            }
            // A null offer key makes reconciliation cover every linked server-shop order, not only
            // those of the listed offers.
            reconcileServerOrders(c, desired, null);
            try (PreparedStatement count = c.prepareStatement("""
                    SELECT count(*) FROM server_shop_orders s
                    JOIN orders o ON o.id=s.order_id
                    WHERE o.status='OPEN'""");
                    ResultSet rs = count.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        });
        // One change event covering the product keys of all listed offers.
        catalogChanged(offers.stream().map(offer -> offer.product().productKey()).collect(Collectors.toSet()));
        return activeLevels;
    }

    /**
     * Stock of an inventory-backed offer as stored in server_shop_inventory. The result is empty
     * for a blank key or for an offer with no inventory row.
     */
    public OptionalLong serverShopStock(String offerKey) {
        if (offerKey == null || offerKey.isBlank()) {
            return OptionalLong.empty();
        }
        return database.read(c -> {
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT stock FROM server_shop_inventory WHERE offer_key=?")) {
                p.setString(1, offerKey);
                try (ResultSet rs = p.executeQuery()) {
                    return rs.next() ? OptionalLong.of(rs.getLong(1)) : OptionalLong.empty();
                }
            }
        });
    }

    /**
     * Groups the offer's open linked orders by side. Any side value other than BUY is counted as
     * sell.
     */
    public ServerShopActivity serverShopActivity(String offerKey) {
        if (offerKey == null || offerKey.isBlank()) {
            return new ServerShopActivity(0, 0, 0, 0);
        }
        return database.read(c -> {
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT s.side, count(*) order_count,
                           coalesce(sum(o.remaining_quantity), 0) quantity
                    FROM server_shop_orders s
                    JOIN orders o ON o.id=s.order_id
                    WHERE s.offer_key=? AND o.status='OPEN'
                    GROUP BY s.side""")) {
                p.setString(1, offerKey);
                int buyOrders = 0;
                long buyQuantity = 0;
                int sellOrders = 0;
                long sellQuantity = 0;
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        if (OrderSide.BUY.name().equals(rs.getString("side"))) {
                            buyOrders = rs.getInt("order_count");
                            buyQuantity = rs.getLong("quantity");
                        } else {
                            sellOrders = rs.getInt("order_count");
                            sellQuantity = rs.getLong("quantity");
                        }
                    }
                }
                return new ServerShopActivity(buyOrders, buyQuantity, sellOrders, sellQuantity);
            }
        });
    }

    /**
     * Distinct prices of this product's open unlimited server-shop orders on one side. Trading
     * never shrinks such orders.
     */
    public Set<Long> unlimitedServerShopPrices(String productKey, OrderSide side) {
        Objects.requireNonNull(productKey, "productKey");
        Objects.requireNonNull(side, "side");
        return database.read(c -> {
            LinkedHashSet<Long> prices = new LinkedHashSet<>();
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT DISTINCT o.unit_price
                    FROM server_shop_orders s
                    JOIN orders o ON o.id=s.order_id
                    WHERE o.product_key=? AND o.side=? AND o.status='OPEN'
                      AND s.unlimited=1""")) {
                p.setString(1, productKey);
                p.setString(2, side.name());
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        prices.add(rs.getLong(1));
                    }
                }
            }
            return Set.copyOf(prices);
        });
    }

    /**
     * Returns empty for a null, blank or unregistered key instead of throwing.
     */
    public Optional<ProductDefinition> product(String productKey) {
        if (productKey == null || productKey.isBlank()) return Optional.empty();
        return database.read(c -> {
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT exemplar,display_name,material_name FROM products WHERE product_key=?")) {
                p.setString(1, productKey);
                try (ResultSet rs = p.executeQuery()) {
                    return rs.next()
                            ? Optional.of(new ProductDefinition(productKey, rs.getBytes(1), rs.getString(2), rs.getString(3)))
                            : Optional.empty();
                }
            }
        });
    }

    /**
     * Uses an inner join with product_market_stats, so a product without a statistics row is
     * reported as absent. Nullable price and time columns are read through nullableLong, so they
     * stay null instead of turning into 0.
     */
    public Optional<ProductSummary> productSummary(String productKey) {
        if (productKey == null || productKey.isBlank()) return Optional.empty();
        return database.read(c -> {
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT p.product_key,p.exemplar,p.display_name,
                           s.best_buy,s.buy_quantity,s.best_sell,s.sell_quantity,
                           s.minimum_price,s.maximum_price,s.average_price,p.material_name,
                           s.traded_volume,s.last_traded_at,p.created_at
                    FROM products p
                    JOIN product_market_stats s ON s.product_key=p.product_key
                    WHERE p.product_key=?""")) {
                p.setString(1, productKey);
                try (ResultSet rs = p.executeQuery()) {
                    return rs.next()
                            ? Optional.of(new ProductSummary(
                                    rs.getString(1),
                                    rs.getBytes(2),
                                    rs.getString(3),
                                    nullableLong(rs, 4),
                                    rs.getLong(5),
                                    nullableLong(rs, 6),
                                    rs.getLong(7),
                                    nullableLong(rs, 8),
                                    nullableLong(rs, 9),
                                    nullableLong(rs, 10),
                                    rs.getString(11),
                                    rs.getLong(12),
                                    nullableLong(rs, 13),
                                    rs.getLong(14)))
                            : Optional.empty();
                }
            }
        });
    }

    /** Reads the summaries of several products in one query. */
    public Map<String, ProductSummary> productSummaries(Collection<String> productKeys) {
        // Duplicate keys collapse in the LinkedHashSet. More than 5000 distinct keys, or any null
        // or blank key, is rejected before the database is touched, and an empty input returns an
        // empty map without a query.
        Objects.requireNonNull(productKeys, "productKeys");
        LinkedHashSet<String> keys = new LinkedHashSet<>(productKeys);
        if (keys.isEmpty()) {
            return Map.of();
        }
        if (keys.size() > 5_000) {
            throw new IllegalArgumentException("too many product keys");
        }
        if (keys.stream().anyMatch(key -> key == null || key.isBlank())) {
            throw new IllegalArgumentException("product keys must not be blank");
        }
        return database.read(c -> {
            // One placeholder per key builds the IN list; the keys themselves are still bound as
            // parameters.
            String placeholders = String.join(",", Collections.nCopies(keys.size(), "?"));
            String sql = """
                    SELECT p.product_key,p.exemplar,p.display_name,
                           s.best_buy,s.buy_quantity,s.best_sell,s.sell_quantity,
                           s.minimum_price,s.maximum_price,s.average_price,p.material_name,
                           s.traded_volume,s.last_traded_at,p.created_at
                    FROM products p
                    JOIN product_market_stats s ON s.product_key=p.product_key
                    WHERE p.product_key IN (""" + placeholders + ')';
            Map<String, ProductSummary> summaries = new LinkedHashMap<>();
            try (PreparedStatement p = c.prepareStatement(sql)) {
                int parameter = 1;
                for (String key : keys) {
                    p.setString(parameter++, key);
                }
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        ProductSummary summary = mapProductSummary(rs);
                        // Keys with no product or statistics row are simply absent from the map,
                        // and Map.copyOf does not keep the input order.
                        summaries.put(summary.productKey(), summary);
                    }
                }
            }
            return Map.copyOf(summaries);
        });
    }

    /** Returns price range, 24-hour volume and hourly history, plus the ten most recent trades. */
    public MarketStatistics marketStatistics(String productKey) {
        if (productKey == null || productKey.isBlank()) {
            throw new IllegalArgumentException("productKey is required");
        }
        // Two windows are used. Last price, low and high cover all trades of the product, while
        // volume, VWAP and the hourly history cover the 24 hours ending now.
        long hourMillis = Duration.ofHours(1).toMillis();
        long cutoff = Math.subtractExact(now(), Duration.ofHours(24).toMillis());
        return database.read(c -> {
            requireProduct(c, productKey);
            Long lastPrice;
            Long low;
            Long high;
            // With no trades, the scalar subquery, min and max all yield NULL, so all three values
            // stay null for a product that never traded.
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT
                      (SELECT unit_price FROM trades WHERE product_key=? ORDER BY created_at DESC,id DESC LIMIT 1),
                      min(unit_price), max(unit_price)
                    FROM trades WHERE product_key=?""")) {
                p.setString(1, productKey);
                p.setString(2, productKey);
                try (ResultSet rs = p.executeQuery()) {
                    rs.next();
                    lastPrice = nullableLong(rs, 1);
                    low = nullableLong(rs, 2);
                    high = nullableLong(rs, 3);
                }
            }

            long volume = 0;
            long tradedValue = 0;
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT quantity,unit_price FROM trades WHERE product_key=? AND created_at>=?")) {
                p.setString(1, productKey);
                p.setLong(2, cutoff);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        long quantity = rs.getLong(1);
                        // Exact arithmetic turns an overflow of volume or traded value into an
                        // exception instead of a wrapped number.
                        volume = Math.addExact(volume, quantity);
                        tradedValue = Math.addExact(tradedValue, checkedMultiply(quantity, rs.getLong(2)));
                    }
                }
            }
            // Volume-weighted average price, rounded to the nearest unit. For example, trades of 2
            // at 100 and 1 at 130 give 330 / 3 = 110. It is null when nothing traded in the
            // window.
            Long vwap = volume == 0 ? null : Math.round((double) tradedValue / volume);

            List<PricePoint> history = new ArrayList<>();
            // Buckets are whole hours counted from the cutoff, not clock hours. With integer
            // division, a trade 90 minutes after the cutoff falls in bucket 1. The close price is
            // the latest trade in the same bucket, found by repeating the bucket expression in a
            // correlated subquery.
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT ((created_at-?)/?) bucket,
                           (SELECT unit_price FROM trades closing
                            WHERE closing.product_key=?
                              AND ((closing.created_at-?)/?)=((trades.created_at-?)/?)
                              AND closing.created_at>=?
                            ORDER BY closing.created_at DESC,closing.id DESC LIMIT 1) close_price,
                           sum(quantity) volume
                    FROM trades
                    WHERE product_key=? AND created_at>=?
                    GROUP BY bucket ORDER BY bucket""")) {
                // Bindings follow the order of the placeholders: 1 and 2 are the bucket
                // expression, 3 is the subquery's product, 4 and 5 its bucket, and 6 and 7 the
                // outer row's bucket. Then 8 is the subquery's cutoff, and 9 and 10 are the outer
                // product and cutoff.
                p.setLong(1, cutoff);
                p.setLong(2, hourMillis);
                p.setString(3, productKey);
                p.setLong(4, cutoff);
                p.setLong(5, hourMillis);
                p.setLong(6, cutoff);
                p.setLong(7, hourMillis);
                p.setLong(8, cutoff);
                p.setString(9, productKey);
                p.setLong(10, cutoff);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        history.add(new PricePoint(
                                Instant.ofEpochMilli(Math.addExact(cutoff, Math.multiplyExact(rs.getLong(1), hourMillis))),
                                rs.getLong(2),
                                rs.getLong(3)));
                    }
                }
            }

            // The ten newest trades regardless of the 24-hour window, with equal times ordered by
            // descending id.
            List<Trade> recent = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT * FROM trades WHERE product_key=? ORDER BY created_at DESC,id DESC LIMIT 10")) {
                p.setString(1, productKey);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        recent.add(mapTrade(rs));
                    }
                }
            }
            return new MarketStatistics(lastPrice, volume, low, high, vwap, history, recent);
        });
    }

    /** Bounded public order-book read. Server-shop orders are included exactly like player orders. */
    public List<Order> openOrders(String productKey, OrderSide side, int limit) {
        Objects.requireNonNull(side, "side");
        // A limit outside 1 to 100 is rejected. A null or unknown productKey just matches no rows.
        if (limit < 1 || limit > 100) {
            throw new IllegalArgumentException("limit must be 1..100");
        }
        return database.read(c -> {
            List<Order> result = new ArrayList<>();
            // Price ties are ordered by arrival time only; server shops receive no priority.
            String direction = side == OrderSide.BUY ? "DESC" : "ASC";
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT * FROM orders WHERE product_key=? AND side=? AND status='OPEN' "
                            + "ORDER BY unit_price " + direction + ",created_at,id LIMIT ?")) {
                p.setString(1, productKey);
                p.setString(2, side.name());
                p.setInt(3, limit);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) result.add(mapOrder(rs));
                }
            }
            return List.copyOf(result);
        });
    }

    /** Bounded public aggregate read. Server-shop orders are included without any priority. */
    public List<OrderBookLevel> orderBook(String productKey, OrderSide side, int priceLevelLimit) {
        Objects.requireNonNull(side, "side");
        if (productKey == null || productKey.isBlank()) {
            throw new IllegalArgumentException("productKey is required");
        }
        if (priceLevelLimit < 1 || priceLevelLimit > 100) {
            throw new IllegalArgumentException("priceLevelLimit must be 1..100");
        }
        return database.read(c -> {
            // Unlike openOrders, an unknown product throws here instead of returning an empty
            // list.
            requireProduct(c, productKey);
            List<OrderBookLevel> result = new ArrayList<>();
            // Buy requests display highest-to-lowest. Sell offers display lowest-to-highest.
            String direction = side == OrderSide.BUY ? "DESC" : "ASC";
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT unit_price, sum(remaining_quantity), count(*)
                    FROM orders
                    WHERE product_key=? AND side=? AND status='OPEN'
                    GROUP BY unit_price
                    ORDER BY unit_price
                    """ + direction + " LIMIT ?")) {
                p.setString(1, productKey);
                p.setString(2, side.name());
                p.setInt(3, priceLevelLimit);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        result.add(new OrderBookLevel(
                                rs.getLong(1),
                                rs.getLong(2),
                                Math.toIntExact(rs.getLong(3))));
                    }
                }
            }
            return List.copyOf(result);
        });
    }

    /**
     * Returns the resting quantity executable at the given price, excluding the actor's own
     * orders because self-trades are prohibited.
     */
    public long executableQuantity(
            String productKey,
            OrderSide incomingSide,
            long unitPrice,
            UUID actorId) {
        Objects.requireNonNull(incomingSide, "incomingSide");
        Objects.requireNonNull(actorId, "actorId");
        // Invalid inputs answer 0 instead of throwing.
        if (productKey == null || productKey.isBlank() || unitPrice <= 0) {
            return 0;
        }
        return database.read(c -> {
            // An incoming buy can execute against sells at or below its price, and an incoming
            // sell against buys at or above it. Unlimited server-shop orders count with their
            // stored remaining quantity, which trading never reduces.
            String restingSide = incomingSide == OrderSide.BUY ? "SELL" : "BUY";
            String priceComparison = incomingSide == OrderSide.BUY
                    ? "unit_price<=?" : "unit_price>=?";
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT coalesce(sum(remaining_quantity), 0)
                    FROM orders
                    WHERE product_key=? AND side=? AND status='OPEN'
                      AND owner_id<>? AND\s""" + priceComparison)) {
                p.setString(1, productKey);
                p.setString(2, restingSide);
                p.setString(3, actorId.toString());
                p.setLong(4, unitPrice);
                try (ResultSet rs = p.executeQuery()) {
                    rs.next();
                    return rs.getLong(1);
                }
            }
        });
    }

    /**
     * Quotes a purchase from existing public offers without reserving funds or changing inventory.
     *
     * <p>The buyer's own offers are excluded because self-trade is prohibited.
     */
    public PurchaseQuote immediateBuyQuote(
            String productKey,
            UUID buyerId,
            long requestedQuantity,
            long budget) {
        Objects.requireNonNull(buyerId, "buyerId");
        if (productKey == null || productKey.isBlank()
                || requestedQuantity <= 0 || budget <= 0) {
            // An empty quote: nothing to buy, no cost and no prices.
            return new PurchaseQuote(0, 0, null, null);
        }
        return database.read(c -> {
            long quantity = 0;
            long totalCost = 0;
            Long cheapest = null;
            Long limit = null;
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT unit_price, remaining_quantity
                    FROM orders
                    WHERE product_key=? AND side='SELL' AND status='OPEN' AND owner_id<>?
                    ORDER BY unit_price ASC, created_at ASC, id ASC
                    """)) {
                p.setString(1, productKey);
                p.setString(2, buyerId.toString());
                try (ResultSet rs = p.executeQuery()) {
                    // Walks asks from the cheapest, then oldest. The walk stops at the requested
                    // quantity, when rows run out, or when the budget cannot pay for one more
                    // unit.
                    while (quantity < requestedQuantity && rs.next()) {
                        long unitPrice = rs.getLong(1);
                        long remaining = rs.getLong(2);
                        long quantityNeeded = requestedQuantity - quantity;
                        // Caps the cumulative quantity at budget divided by the current price.
                        // Earlier rows were no dearer, so the total cost never exceeds the budget.
                        // Example with budget 100: 3 units at 10 cost 30, then an ask at 20 allows
                        // 100 / 20 - 3 = 2 more, for a total of 70.
                        long affordableAdditional = Math.max(0, budget / unitPrice - quantity);
                        long taken = Math.min(remaining, Math.min(quantityNeeded, affordableAdditional));
                        // When taken is not positive, the budget cannot cover another unit at this
                        // price. Later rows are no cheaper, so the walk ends.
                        if (taken <= 0) {
                            break;
                        }
                        if (cheapest == null) {
                            cheapest = unitPrice;
                        }
                        totalCost = Math.addExact(totalCost, Math.multiplyExact(taken, unitPrice));
                        quantity = Math.addExact(quantity, taken);
                        // limit ends as the highest price used, which is the price a buy order
                        // would need to fill the quoted quantity.
                        limit = unitPrice;
                    }
                }
            }
            return new PurchaseQuote(quantity, totalCost, cheapest, limit);
        });
    }

    /**
     * Quotes a sale into existing public requests without changing credits, inventory or orders.
     *
     * <p>The seller's own requests are excluded. Gross proceeds are reported before the
     * configured seller fee is applied.
     */
    public SaleQuote immediateSellQuote(
            String productKey,
            UUID sellerId,
            long requestedQuantity) {
        Objects.requireNonNull(sellerId, "sellerId");
        if (productKey == null || productKey.isBlank() || requestedQuantity <= 0) {
            return new SaleQuote(0, 0, 0, 0, null, null);
        }
        return database.read(c -> {
            long quantity = 0;
            long grossProceeds = 0;
            long totalFee = 0;
            Long highest = null;
            Long limit = null;
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT unit_price, remaining_quantity
                    FROM orders
                    WHERE product_key=? AND side='BUY' AND status='OPEN' AND owner_id<>?
                    ORDER BY unit_price DESC, created_at ASC, id ASC
                    """)) {
                p.setString(1, productKey);
                p.setString(2, sellerId.toString());
                try (ResultSet rs = p.executeQuery()) {
                    // Bids are walked from the highest, then oldest. There is no budget, so the
                    // walk stops at the requested quantity or when bids run out.
                    while (quantity < requestedQuantity && rs.next()) {
                        long unitPrice = rs.getLong(1);
                        long remaining = rs.getLong(2);
                        long taken = Math.min(remaining, requestedQuantity - quantity);
                        long value = Math.multiplyExact(taken, unitPrice);
                        if (highest == null) {
                            highest = unitPrice;
                        }
                        grossProceeds = Math.addExact(grossProceeds, value);
                        // The fee is computed per resting order, as match charges it per trade, so
                        // rounding up happens once per row. At 250 basis points, three rows worth
                        // 10 each cost 1 apiece, 3 in total, while a single value of 30 would cost
                        // 1.
                        totalFee = Math.addExact(totalFee, sellerFee(value));
                        quantity = Math.addExact(quantity, taken);
                        limit = unitPrice;
                    }
                }
            }
            // Net equals gross minus the summed fees. With nothing to sell, every amount is 0 and
            // both prices are null.
            return new SaleQuote(
                    quantity,
                    grossProceeds,
                    totalFee,
                    Math.subtractExact(grossProceeds, totalFee),
                    highest,
                    limit);
        });
    }

    /**
     * First step of placing an order. It stores the order as PREPARED with no reserved cash or
     * escrow, and records a PENDING FUND_BUY or ESCROW_SELL operation under operationId. Nothing
     * is matched and no credit moves; completePreparedOrder or a failure call must follow.
     * Repeating the call with the same operation, order id and owner does nothing, and reusing the
     * operation id for anything else throws.
     */
    public void prepareExternalOrder(UUID operationId, PlaceOrderCommand command) {
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(command, "command");
        database.write(c -> {
            ExternalOperation existing = findOperation(c, operationId);
            if (existing != null) {
                if (existing.referenceId().equals(command.orderId().toString())
                        && existing.actorId().equals(command.ownerId().toString())) return null;
                throw new MarketException("operation id was already used for another request");
            }
            requireProduct(c, command.productKey());
            // Only GTC orders count against the limit, and PREPARED ones count too, so orders
            // awaiting confirmation cannot push a player past it. IOC orders are not limited.
            if (command.timeInForce() == TimeInForce.GTC) {
                try (PreparedStatement p = c.prepareStatement("""
                        SELECT count(*) FROM orders
                        WHERE owner_id=? AND time_in_force='GTC'
                          AND status IN ('PREPARED','OPEN')""")) {
                    p.setString(1, command.ownerId().toString());
                    try (ResultSet rs = p.executeQuery()) {
                        rs.next();
                        if (rs.getLong(1) >= maximumOpenOrdersPerPlayer) {
                            throw new MarketException(
                                    "maximum open order limit reached (" + maximumOpenOrdersPerPlayer + ")");
                        }
                    }
                }
            }
            long timestamp = now();
            // version starts at 0. Later changes increment it and check the previous value, so an
            // order changed in between makes the update fail.
            try (PreparedStatement p = c.prepareStatement("""
                    INSERT INTO orders(id,product_key,owner_id,side,time_in_force,unit_price,original_quantity,
                                       remaining_quantity,reserved_cash,escrow_quantity,status,created_at,version)
                    VALUES(?,?,?,?,?,?,?,?,0,0,'PREPARED',?,0)""")) {
                p.setString(1, command.orderId().toString());
                p.setString(2, command.productKey());
                p.setString(3, command.ownerId().toString());
                p.setString(4, command.side().name());
                p.setString(5, command.timeInForce().name());
                p.setLong(6, command.unitPrice());
                p.setLong(7, command.quantity());
                p.setLong(8, command.quantity());
                p.setLong(9, timestamp);
                p.executeUpdate();
            }
            insertOperation(c, operationId, command.side() == OrderSide.BUY
                    ? OperationType.FUND_BUY : OperationType.ESCROW_SELL,
                    OperationState.PENDING, command.ownerId().toString(),
                    command.orderId().toString(), "");
            return null;
        });
    }

    /**
     * Completes a PENDING order operation. An AMBIGUOUS one is refused here and needs
     * resolveAmbiguousOrderSuccess.
     */
    public OrderResult completePreparedOrder(UUID operationId) {
        return completePreparedOrder(operationId, false);
    }

    public OrderResult resolveAmbiguousOrderSuccess(UUID operationId) {
        return completePreparedOrder(operationId, true);
    }

    /**
     * Activates a prepared order and matches it in one write. An operation already APPLIED returns
     * the stored order and trades without matching again, with the surplus summed from the order's
     * BUYER_SURPLUS ledger entries.
     */
    private OrderResult completePreparedOrder(UUID operationId, boolean allowAmbiguous) {
        Objects.requireNonNull(operationId, "operationId");
        OrderResult result = database.write(c -> {
            ExternalOperation operation = requireOperation(c, operationId);
            if (operation.state() == OperationState.APPLIED) {
                return resultFor(c, UUID.fromString(operation.referenceId()));
            }
            if (operation.state() != OperationState.PENDING
                    && !(allowAmbiguous && operation.state() == OperationState.AMBIGUOUS)) {
                throw new MarketException("operation is not completable: " + operation.state());
            }
            Order incoming = requireOrder(c, UUID.fromString(operation.referenceId()));
            if (incoming.status() != OrderStatus.PREPARED) {
                throw new MarketException("prepared order has unexpected state");
            }
            // A buy records its full limit value, price times original quantity, as reserved cash
            // on the order; a sell records its whole quantity as escrow. For example, a buy of 5
            // at 40 reserves 200. No credit balance is debited here.
            long reserve = incoming.side() == OrderSide.BUY
                    ? checkedMultiply(incoming.unitPrice(), incoming.originalQuantity()) : 0;
            long escrow = incoming.side() == OrderSide.SELL ? incoming.originalQuantity() : 0;
            updateActivation(c, incoming, reserve, escrow);
            // Matching may fill the order partly or fully. The returned surplus is what the buyer
            // regains by executing below its limit.
            long surplus = match(c, incoming.id());
            // Time in force is not part of the Order record, so it is read from the row.
            TimeInForce tif = timeInForce(c, incoming.id());
            Order after = requireOrder(c, incoming.id());
            // An IOC order never rests. Its unfilled remainder is cancelled at once: reserved cash
            // is refunded as credit, and escrowed items return as an IOC_RETURN delivery.
            if (tif == TimeInForce.IOC && after.status() == OrderStatus.OPEN) {
                cancelRemainder(c, after, "IOC_RETURN");
            }
            // Read again because cancelRemainder may have changed the row.
            after = requireOrder(c, incoming.id());
            // Only a sell left resting with quantity notifies watchers. A filled sell or a
            // cancelled IOC remainder does not.
            if (after.side() == OrderSide.SELL
                    && after.status() == OrderStatus.OPEN
                    && after.remainingQuantity() > 0) {
                enqueueWatchNotifications(c, after);
            }
            updateOperation(c, operationId, OperationState.APPLIED, "external escrow confirmed");
            return new OrderResult(after, tradesForOrder(c, incoming.id()), surplus);
        });
        catalogChanged(Set.of(result.order().productKey()));
        return result;
    }

    /**
     * Marks a PENDING order and its operation FAILED without moving credit or items. The order row
     * holds no reserve or escrow while it is PREPARED.
     */
    public void failPreparedOrder(UUID operationId, String reason) {
        resolveOrderFailure(operationId, reason, false);
    }

    public void resolveAmbiguousOrderFailure(UUID operationId, String reason) {
        resolveOrderFailure(operationId, reason, true);
    }
    /**
     * Administrative path for a PENDING or AMBIGUOUS order operation. It gives the order's value
     * back inside the market, as credit for the full buy value or as a delivery of the full sell
     * quantity, both with reason ADMIN_ESCROW_RESTORED. It then fails the order and the operation.
     * A second call throws, because the operation is FAILED by then.
     */
    public void restoreUnresolvedOrder(UUID operationId, String reason) {
        database.write(c -> {
            ExternalOperation op=requireOperation(c,operationId);
            if(op.state()!=OperationState.PENDING&&op.state()!=OperationState.AMBIGUOUS) throw new MarketException("only unresolved orders can be restored");
            if(op.type()!=OperationType.FUND_BUY&&op.type()!=OperationType.ESCROW_SELL) throw new MarketException("operation is not an order");
            Order order=requireOrder(c,UUID.fromString(op.referenceId()));
            if(order.status()!=OrderStatus.PREPARED) throw new MarketException("prepared order has unexpected state");
            // The buy value is price times original quantity, the same amount
            // completePreparedOrder would have reserved.
            if(op.type()==OperationType.FUND_BUY){long amount=checkedMultiply(order.unitPrice(),order.originalQuantity());addCredit(c,order.ownerId(),amount,order.id(),null,"ADMIN_ESCROW_RESTORED");}
            else insertDelivery(c,order.ownerId(),order.productKey(),order.originalQuantity(),"ADMIN_ESCROW_RESTORED");
            // The PREPARED guard makes this update fail if another call has already activated or
            // failed the order.
            try(PreparedStatement p=c.prepareStatement("UPDATE orders SET status='FAILED',version=version+1 WHERE id=? AND status='PREPARED'")){p.setString(1,order.id().toString());if(p.executeUpdate()!=1) throw new MarketException("prepared order changed");}
            updateOperation(c,operationId,OperationState.FAILED,reason);
            return null;
        });
    }
    /**
     * Does nothing once the operation is FAILED. From PENDING, or from AMBIGUOUS when allowed, it
     * fails the still-PREPARED order; any other order state throws.
     */
    private void resolveOrderFailure(UUID operationId, String reason, boolean allowAmbiguous) {
        database.write(c -> {
            ExternalOperation op = requireOperation(c, operationId);
            if (op.state() == OperationState.FAILED) return null;
            if (op.state() != OperationState.PENDING
                    && !(allowAmbiguous && op.state() == OperationState.AMBIGUOUS)) {
                throw new MarketException("operation cannot be failed from " + op.state());
            }
            try (PreparedStatement p = c.prepareStatement(
                    "UPDATE orders SET status='FAILED',version=version+1 WHERE id=? AND status='PREPARED'")) {
                p.setString(1, op.referenceId());
                if (p.executeUpdate() != 1) throw new MarketException("prepared order changed");
            }
            updateOperation(c, operationId, OperationState.FAILED, reason);
            return null;
        });
    }

    /**
     * Flags a PENDING operation whose external outcome is unknown. For a delivery claim, the
     * delivery moves from CLAIMING to QUARANTINED, which blocks new claims while deliveries still
     * lists it. Calling again on an AMBIGUOUS operation does nothing.
     */
    public void markOperationAmbiguous(UUID operationId, String reason) {
        database.write(c -> {
            ExternalOperation op = requireOperation(c, operationId);
            if (op.state() == OperationState.AMBIGUOUS) return null;
            if (op.state() != OperationState.PENDING) {
                throw new MarketException("only pending operations can become ambiguous");
            }
            if (op.type() == OperationType.CLAIM_DELIVERY) {
                try (PreparedStatement p = c.prepareStatement(
                        "UPDATE deliveries SET status='QUARANTINED',version=version+1 WHERE id=? AND status='CLAIMING'")) {
                    p.setLong(1, Long.parseLong(op.referenceId()));
                    if (p.executeUpdate() != 1) throw new MarketException("delivery is not being claimed");
                }
            }
            // The quantity=N prefix stays in front of the reason so claimedQuantity can still read
            // it. For example, quantity=5 with reason timeout becomes "quantity=5; timeout", which
            // parses back as 5.
            String detail = op.type() == OperationType.CLAIM_DELIVERY
                    && op.detail().startsWith("quantity=")
                    ? op.detail() + "; " + reason : reason;
            updateOperation(c, operationId, OperationState.AMBIGUOUS, detail);
            return null;
        });
    }

    /**
     * Player cancellation: unsold items go back to the owner with reason ORDER_CANCELLED.
     */
    public CancelResult cancelOrder(UUID operationId, UUID orderId, UUID ownerId) {
        return cancelOrder(operationId, orderId, ownerId, ownerId, "ORDER_CANCELLED", "");
    }

    /** Cancels a sell order and delivers the unsold items to the selected player. */
    public CancelResult cancelOrderAndConfiscate(
            UUID operationId,
            UUID orderId,
            UUID ownerId,
            UUID recipientId) {
        // Confiscation is limited to sell orders below, so only escrowed items move, and they go
        // to recipientId.
        Objects.requireNonNull(recipientId);
        return cancelOrder(
                operationId,
                orderId,
                ownerId,
                recipientId,
                "ADMIN_CONFISCATED",
                "recipient=" + recipientId);
    }

    /**
     * Idempotent per operation id. A known id for the same order rebuilds the result from stored
     * rows instead of cancelling again, and a known id for another order throws. A new cancel
     * checks ownership and OPEN status, releases the remainder, and records an APPLIED
     * CANCEL_ORDER operation in the same write.
     */
    private CancelResult cancelOrder(
            UUID operationId,
            UUID orderId,
            UUID ownerId,
            UUID itemRecipientId,
            String returnReason,
            String operationDetail) {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(orderId);
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(itemRecipientId);
        CancelResult result = database.write(c -> {
            ExternalOperation old = findOperation(c, operationId);
            if (old != null) {
                if (!old.referenceId().equals(orderId.toString())) {
                    throw new MarketException("operation id conflict");
                }
                Order existingOrder = requireOrder(c, orderId);
                // The rebuilt result takes the newest delivery for this recipient, product and
                // reason, and the sum of the order's ORDER_REFUND ledger entries.
                return cancellationResult(c, existingOrder, itemRecipientId, returnReason);
            }
            Order order = requireOrder(c, orderId);
            if (!order.ownerId().equals(ownerId)) {
                throw new MarketException("order is not owned by player");
            }
            if (order.status() != OrderStatus.OPEN) {
                throw new MarketException("order is not open");
            }
            if (returnReason.equals("ADMIN_CONFISCATED")
                    && order.side() != OrderSide.SELL) {
                throw new MarketException("only sell orders can be confiscated");
            }
            CancelResult cancelled = cancelRemainder(
                    c, order, itemRecipientId, returnReason);
            insertOperation(c, operationId, OperationType.CANCEL_ORDER, OperationState.APPLIED,
                    ownerId.toString(), orderId.toString(), operationDetail);
            return cancelled;
        });
        catalogChanged(Set.of(result.order().productKey()));
        return result;
    }

    /**
     * Cancels every OPEN player order created at or before now minus the lifetime. Reserved cash
     * and escrowed items go back to the owners with reason ORDER_EXPIRED, and an ORDER_EXPIRED
     * notification is queued for each order. Returns the number cancelled.
     */
    public int expireOrders() {
        if (maximumOrderLifetime.isZero()) {
            return 0;
        }
        long cutoff;
        // If subtracting the lifetime overflows, the cutoff becomes Long.MIN_VALUE, so in effect
        // no order qualifies.
        try {
            cutoff = Math.subtractExact(now(), maximumOrderLifetime.toMillis());
        } catch (ArithmeticException overflow) {
            cutoff = Long.MIN_VALUE;
        }
        long expirationCutoff = cutoff;
        ExpirationResult result = database.write(c -> {
            List<Order> expired = new ArrayList<>();
            // Server-shop orders are left out; synchronization manages them, not age.
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT * FROM orders
                    WHERE status='OPEN' AND created_at<=?
                      AND NOT EXISTS (
                        SELECT 1 FROM server_shop_orders s WHERE s.order_id=orders.id)
                    ORDER BY created_at,id""")) {
                p.setLong(1, expirationCutoff);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        expired.add(mapOrder(rs));
                    }
                }
            }
            for (Order order : expired) {
                cancelRemainder(c, order, "ORDER_EXPIRED");
                // The notification carries the remaining quantity and price from the row read
                // before cancelling, not the zeroed values.
                enqueueMarketNotification(
                        c,
                        order.ownerId(),
                        order,
                        null,
                        MarketNotification.Type.ORDER_EXPIRED,
                        order.remainingQuantity(),
                        order.unitPrice());
            }
            return new ExpirationResult(
                    expired.size(),
                    expired.stream().map(Order::productKey).collect(Collectors.toSet()));
        });
        catalogChanged(result.productKeys());
        return result.count();
    }

    /**
     * Incremental catalog cursor. Returns a full refresh when the requested revision is unknown or
     * no longer covered by the retained change history.
     */
    public synchronized CatalogChanges catalogChangesSince(long revision) {
        // The client is current, so there is nothing new to report.
        if (revision == catalogRevision) {
            return new CatalogChanges(catalogRevision, false, Set.of());
        }
        // A full refresh is returned for a negative revision, or one ahead of this instance, whose
        // revisions restart at 0. It is also returned when the oldest kept change is newer than
        // revision + 1. With 1030 published changes and 1024 kept, the first kept revision is 7,
        // so a client at 6 gets an incremental answer and a client at 5 a full refresh.
        if (revision < 0 || revision > catalogRevision
                || catalogChanges.isEmpty()
                || revision < catalogChanges.getFirst().revision() - 1) {
            return new CatalogChanges(catalogRevision, true, Set.of());
        }
        Set<String> productKeys = new LinkedHashSet<>();
        for (CatalogChange change : catalogChanges) {
            if (change.revision() <= revision) {
                continue;
            }
            // A retained full-refresh entry after the client's revision outweighs any collected
            // keys.
            if (change.fullRefresh()) {
                return new CatalogChanges(catalogRevision, true, Set.of());
            }
            productKeys.addAll(change.productKeys());
        }
        return new CatalogChanges(catalogRevision, false, Set.copyOf(productKeys));
    }

    /**
     * Listeners run on the publishing thread, after the database write and outside the monitor.
     * Closing the returned handle removes the listener.
     */
    public AutoCloseable subscribeCatalogChanges(Consumer<CatalogChanges> listener) {
        Objects.requireNonNull(listener, "listener");
        catalogChangeListeners.add(listener);
        return () -> catalogChangeListeners.remove(listener);
    }

    private void catalogChangedAll() {
        publishCatalogChange(true, Set.of());
    }

    /**
     * An empty key set publishes nothing and uses up no revision.
     */
    private void catalogChanged(Set<String> productKeys) {
        if (!productKeys.isEmpty()) {
            publishCatalogChange(false, Set.copyOf(productKeys));
        }
    }

    private void publishCatalogChange(boolean fullRefresh, Set<String> productKeys) {
        CatalogChanges published;
        // Incrementing, appending and trimming happen together under the monitor, so
        // catalogChangesSince never sees a revision without its entry.
        synchronized (this) {
            long revision = ++catalogRevision;
            catalogChanges.addLast(new CatalogChange(revision, fullRefresh, productKeys));
            while (catalogChanges.size() > MAX_CATALOG_CHANGES) {
                catalogChanges.removeFirst();
            }
            published = new CatalogChanges(revision, fullRefresh, productKeys);
        }
        // Listeners are called after the lock is released, so a listener may call
        // catalogChangesSince. A RuntimeException from one listener is swallowed, so the others
        // still run.
        for (Consumer<CatalogChanges> listener : catalogChangeListeners) {
            try {
                listener.accept(published);
            } catch (RuntimeException ignored) {
                // Listener failures are ignored.
            }
        }
    }

    /**
     * Set.copyOf in the compact constructor makes the key set immutable and rejects null keys.
     */
    public record CatalogChanges(long revision, boolean fullRefresh, Set<String> productKeys) {
        public CatalogChanges {
            productKeys = Set.copyOf(productKeys);
        }
    }

    /**
     * A player without a balance row has 0.
     */
    public long creditBalance(UUID playerId) { return database.read(c -> balance(c, playerId)); }

    /** Reserves credit for an external payout; the claim stays PENDING until it is resolved. */
    public void prepareCreditClaim(UUID operationId, UUID playerId, long amount) {
        // The debit happens now: the balance drops by amount, and a CREDIT_CLAIM_RESERVED ledger
        // entry of -amount is written. The amount is kept as the operation's reference id, so a
        // failed claim can restore it.
        if (amount <= 0) throw new IllegalArgumentException("amount must be positive");
        database.write(c -> {
            ExternalOperation old = findOperation(c, operationId);
            // A retry must repeat the type, player and amount exactly; it then returns without
            // debiting a second time.
            if (old != null) {
                if (old.type() != OperationType.CLAIM_CREDIT
                        || !old.actorId().equals(playerId.toString())
                        || !old.referenceId().equals(Long.toString(amount))) {
                    throw new MarketException("operation id conflict");
                }
                return null;
            }
            long current = balance(c, playerId);
            if (current < amount) throw new MarketException("insufficient marketplace credit");
            setBalance(c, playerId, Math.subtractExact(current, amount));
            appendLedger(c, playerId, null, null, "CREDIT_CLAIM_RESERVED", -amount);
            insertOperation(c, operationId, OperationType.CLAIM_CREDIT, OperationState.PENDING,
                    playerId.toString(), Long.toString(amount), "");
            return null;
        });
    }

    /**
     * Success only marks the operation APPLIED, because prepareCreditClaim already reduced the
     * balance.
     */
    public void completeCreditClaim(UUID operationId) { finishCreditClaim(operationId, true, false); }

    public void failCreditClaim(UUID operationId, String reason) {
        finishCreditClaim(operationId, false, false, reason);
    }

    public void resolveAmbiguousCreditClaimSuccess(UUID operationId) {
        finishCreditClaim(operationId, true, true);
    }

    public void resolveAmbiguousCreditClaimFailure(UUID operationId, String reason) {
        finishCreditClaim(operationId, false, true, reason);
    }

    private void finishCreditClaim(UUID id, boolean success, boolean ambiguous) {
        finishCreditClaim(id, success, ambiguous, "");
    }

    /**
     * Repeating the outcome already recorded returns quietly. Switching to the other outcome after
     * resolution throws, and so does resolving an AMBIGUOUS claim through the non-ambiguous entry
     * points. Failure puts the amount back and logs CREDIT_CLAIM_RESTORED.
     */
    private void finishCreditClaim(UUID id, boolean success, boolean ambiguous, String reason) {
        database.write(c -> {
            ExternalOperation op = requireOperation(c, id);
            if (op.type() != OperationType.CLAIM_CREDIT) throw new MarketException("not a credit claim");
            if (op.state() == (success ? OperationState.APPLIED : OperationState.FAILED)) return null;
            if (op.state() != OperationState.PENDING
                    && !(ambiguous && op.state() == OperationState.AMBIGUOUS)) {
                throw new MarketException("credit claim cannot be resolved from " + op.state());
            }
            if (!success) {
                UUID player = UUID.fromString(op.actorId());
                // The amount comes back from the reference id written by prepareCreditClaim.
                long amount = Long.parseLong(op.referenceId());
                setBalance(c, player, Math.addExact(balance(c, player), amount));
                appendLedger(c, player, null, null, "CREDIT_CLAIM_RESTORED", amount);
            }
            updateOperation(c, id, success ? OperationState.APPLIED : OperationState.FAILED, reason);
            return null;
        });
    }

    /**
     * Claims the whole delivery, using a quantity read before the claiming write. That write's
     * quantity>=? guard rejects the claim if the delivery has shrunk since.
     */
    public void prepareDeliveryClaim(UUID operationId, long deliveryId, UUID playerId) {
        Delivery delivery = delivery(deliveryId).orElseThrow(() -> new MarketException("delivery does not exist"));
        prepareDeliveryClaim(operationId, deliveryId, playerId, delivery.quantity());
    }

    /**
     * Moves an AVAILABLE delivery owned by playerId to CLAIMING when it holds at least quantity
     * items. It records a PENDING CLAIM_DELIVERY operation whose detail, quantity=N, remembers the
     * requested part.
     */
    public void prepareDeliveryClaim(UUID operationId, long deliveryId, UUID playerId, long quantity) {
        if (quantity <= 0) throw new IllegalArgumentException("quantity must be positive");
        database.write(c -> {
            ExternalOperation old = findOperation(c, operationId);
            if (old != null) {
                // Long.MAX_VALUE marks an operation without a quantity prefix, which matches any
                // quantity on a retry.
                long oldQuantity = claimedQuantity(old);
                if (old.type() != OperationType.CLAIM_DELIVERY
                        || !old.actorId().equals(playerId.toString())
                        || !old.referenceId().equals(Long.toString(deliveryId))
                        || (oldQuantity != Long.MAX_VALUE && oldQuantity != quantity)) {
                    throw new MarketException("operation id conflict");
                }
                return null;
            }
            try (PreparedStatement p = c.prepareStatement("""
                    UPDATE deliveries SET status='CLAIMING',version=version+1
                    WHERE id=? AND recipient_id=? AND status='AVAILABLE' AND quantity>=?""")) {
                p.setLong(1, deliveryId);
                p.setString(2, playerId.toString());
                p.setLong(3, quantity);
                // Fails for another recipient, for a delivery that is not AVAILABLE (being
                // claimed, quarantined or delivered) or for too few items.
                if (p.executeUpdate() != 1) throw new MarketException("delivery is not available");
            }
            insertOperation(c, operationId, OperationType.CLAIM_DELIVERY, OperationState.PENDING,
                    playerId.toString(), Long.toString(deliveryId), "quantity=" + quantity);
            return null;
        });
    }

    public void completeDeliveryClaim(UUID operationId) {
        finishDeliveryClaim(operationId, true, false, "");
    }

    public void failDeliveryClaim(UUID operationId, String reason) {
        finishDeliveryClaim(operationId, false, false, reason);
    }

    /** Completes a quarantined delivery claim as delivered. */
    public void resolveAmbiguousDeliveryClaimSuccess(UUID operationId) {
        finishDeliveryClaim(operationId, true, true, "");
    }

    public void resolveAmbiguousDeliveryClaimFailure(UUID operationId, String reason) {
        finishDeliveryClaim(operationId, false, true, reason);
    }

    /**
     * Resolves a delivery claim in the same way finishCreditClaim resolves credit claims. Success
     * removes the claimed items from the delivery, and failure releases the delivery back to
     * AVAILABLE.
     */
    private void finishDeliveryClaim(
            UUID id, boolean success, boolean ambiguous, String reason) {
        database.write(c -> {
            ExternalOperation op = requireOperation(c, id);
            if (op.type() != OperationType.CLAIM_DELIVERY) throw new MarketException("not a delivery claim");
            if (op.state() == (success ? OperationState.APPLIED : OperationState.FAILED)) return null;
            if (op.state() != OperationState.PENDING
                    && !(ambiguous && op.state() == OperationState.AMBIGUOUS)) {
                throw new MarketException("delivery claim cannot be resolved from " + op.state());
            }
            // An AMBIGUOUS operation's delivery was quarantined by markOperationAmbiguous, so that
            // is the status the update expects.
            String from = op.state() == OperationState.AMBIGUOUS ? "QUARANTINED" : "CLAIMING";
            long quantity = claimedQuantity(op);
            // With no stored quantity, the claim covers the delivery's current quantity, which
            // always takes the whole-delivery branch below.
            if (quantity == Long.MAX_VALUE) {
                try (PreparedStatement q = c.prepareStatement("SELECT quantity FROM deliveries WHERE id=?")) {
                    q.setLong(1, Long.parseLong(op.referenceId()));
                    try (ResultSet rs = q.executeQuery()) {
                        if (!rs.next()) throw new MarketException("delivery does not exist");
                        quantity = rs.getLong(1);
                    }
                }
            }
            // Claiming all 10 of 10 leaves quantity 10 with status DELIVERED, while claiming 4 of
            // 10 leaves 6 AVAILABLE. Both CASE expressions see the pre-update quantity, because
            // SQL evaluates every SET expression against the old row. Failure returns the delivery
            // to AVAILABLE with its quantity unchanged.
            String sql = success
                    ? """
                            UPDATE deliveries SET quantity=CASE WHEN quantity=? THEN quantity ELSE quantity-? END,
                                   status=CASE WHEN quantity=? THEN 'DELIVERED' ELSE 'AVAILABLE' END,
                                   version=version+1
                            WHERE id=? AND status=? AND quantity>=?"""
                    : "UPDATE deliveries SET status='AVAILABLE',version=version+1 "
                            + "WHERE id=? AND status=?";
            try (PreparedStatement p = c.prepareStatement(sql)) {
                if (success) {
                    p.setLong(1, quantity);
                    p.setLong(2, quantity);
                    p.setLong(3, quantity);
                    p.setLong(4, Long.parseLong(op.referenceId()));
                    p.setString(5, from);
                    p.setLong(6, quantity);
                } else {
                    p.setLong(1, Long.parseLong(op.referenceId()));
                    p.setString(2, from);
                }
                // Another status, or fewer items than claimed, means the delivery has changed
                // state, and the resolution is refused.
                if (p.executeUpdate() != 1) {
                    throw new MarketException("delivery claim state changed");
                }
            }
            updateOperation(c, id, success ? OperationState.APPLIED : OperationState.FAILED, reason);
            return null;
        });
    }

    /**
     * Parses N from a detail that starts with quantity=N, stopping at the first ';' if there is
     * one. For example, "quantity=7; timeout" gives 7.
     */
    private static long claimedQuantity(ExternalOperation operation) {
        String detail = operation.detail();
        if (detail != null && detail.startsWith("quantity=")) {
            int end = detail.indexOf(';');
            return Long.parseLong(detail.substring("quantity=".length(), end < 0 ? detail.length() : end));
        }
        return Long.MAX_VALUE;
    }

    /**
     * AVAILABLE and QUARANTINED deliveries, oldest first; deliveries being claimed or already
     * delivered are left out.
     */
    public List<Delivery> deliveries(UUID playerId) {
        return database.read(c -> {
            List<Delivery> values = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT * FROM deliveries WHERE recipient_id=? AND status IN ('AVAILABLE','QUARANTINED') "
                            + "ORDER BY created_at,id")) {
                p.setString(1, playerId.toString());
                try (ResultSet rs = p.executeQuery()) { while (rs.next()) values.add(mapDelivery(rs)); }
            }
            return List.copyOf(values);
        });
    }

    public List<Order> orders(UUID ownerId) {
        return orders(ownerId, null, null);
    }

    /** Returns one page of a player's history plus exact total for stable descending pagination. */
    public Page<Order> playerOrders(UUID ownerId, int page, int pageSize) {
        // page is zero-based, and pageSize must be 1 to 200.
        requirePage(page, pageSize);
        return database.read(c -> {
            long count;
            // The total counts every order the player has, whatever the page. The count and the
            // page come from two queries in the same read.
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT count(*) FROM orders WHERE owner_id=?")) {
                p.setString(1, ownerId.toString());
                try (ResultSet rs = p.executeQuery()) {
                    rs.next();
                    count = rs.getLong(1);
                }
            }
            List<Order> values = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT * FROM orders WHERE owner_id=?
                    ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?""")) {
                p.setString(1, ownerId.toString());
                p.setInt(2, pageSize);
                // The offset uses exact long multiplication; page 3 of size 50 skips 150 rows.
                p.setLong(3, Math.multiplyExact((long) page, pageSize));
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) values.add(mapOrder(rs));
                }
            }
            return new Page<>(values, page, pageSize, count);
        });
    }

    /**
     * Pages the trades where the player is buyer or seller, newest first, with the same page rules
     * and total as playerOrders.
     */
    public Page<Trade> playerTradeHistory(UUID playerId, int page, int pageSize) {
        requirePage(page, pageSize);
        return database.read(c -> {
            long count;
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT count(*) FROM trades WHERE buyer_id=? OR seller_id=?")) {
                p.setString(1, playerId.toString());
                p.setString(2, playerId.toString());
                try (ResultSet rs = p.executeQuery()) {
                    rs.next();
                    count = rs.getLong(1);
                }
            }
            List<Trade> values = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT * FROM trades WHERE buyer_id=? OR seller_id=?
                    ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?""")) {
                p.setString(1, playerId.toString());
                p.setString(2, playerId.toString());
                p.setInt(3, pageSize);
                p.setLong(4, Math.multiplyExact((long) page, pageSize));
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) values.add(mapTrade(rs));
                }
            }
            return new Page<>(values, page, pageSize, count);
        });
    }

    /**
     * Every trade in insertion order, with no bound on size.
     */
    public List<Trade> allTrades() {
        return database.read(c -> {
            List<Trade> values = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("SELECT * FROM trades ORDER BY id");
                    ResultSet rs = p.executeQuery()) {
                while (rs.next()) values.add(mapTrade(rs));
            }
            return List.copyOf(values);
        });
    }

    private static void requirePage(int page, int pageSize) {
        if (page < 0 || pageSize < 1 || pageSize > 200) {
            throw new IllegalArgumentException("invalid page");
        }
    }

    /**
     * The side and status filters add conditions only when non-null, and the parameters are bound
     * in the order the conditions were appended.
     */
    public List<Order> orders(UUID ownerId, OrderSide sideFilter, OrderStatus statusFilter) {
        return database.read(c -> {
            List<Order> values = new ArrayList<>();
            String sql = "SELECT * FROM orders WHERE owner_id=?"
                    + (sideFilter == null ? "" : " AND side=?")
                    + (statusFilter == null ? "" : " AND status=?")
                    + " ORDER BY created_at DESC,id";
            try (PreparedStatement p = c.prepareStatement(sql)) {
                int parameter = 1;
                p.setString(parameter++, ownerId.toString());
                if (sideFilter != null) p.setString(parameter++, sideFilter.name());
                if (statusFilter != null) p.setString(parameter, statusFilter.name());
                try (ResultSet rs = p.executeQuery()) { while (rs.next()) values.add(mapOrder(rs)); }
            }
            return List.copyOf(values);
        });
    }

    /**
     * All resting player orders across products, newest first, without server-shop orders.
     */
    public List<Order> openOrders() {
        return database.read(c -> {
            List<Order> values = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT * FROM orders WHERE status='OPEN'
                    AND NOT EXISTS (SELECT 1 FROM server_shop_orders s WHERE s.order_id=orders.id)
                    ORDER BY created_at DESC,id""");
                    ResultSet rs = p.executeQuery()) { while (rs.next()) values.add(mapOrder(rs)); }
            return List.copyOf(values);
        });
    }

    public Optional<Order> order(UUID id) { return database.read(c -> Optional.ofNullable(findOrder(c, id))); }

    public Optional<Delivery> delivery(long id) {
        return database.read(c -> {
            try (PreparedStatement p = c.prepareStatement("SELECT * FROM deliveries WHERE id=?")) {
                p.setLong(1, id);
                try (ResultSet rs = p.executeQuery()) { return rs.next()
                        ? Optional.of(mapDelivery(rs)) : Optional.empty(); }
            }
        });
    }

    public Optional<ExternalOperation> operation(UUID id) {
        Objects.requireNonNull(id, "id");
        return database.read(c -> Optional.ofNullable(findOperation(c, id)));
    }

    /**
     * Defaults are no side filter, name order, all products, no player, and inactive products left
     * out.
     */
    public Page<ProductSummary> activeProducts(String query, int page, int pageSize) {
        return activeProducts(query, null, ProductSort.NAME, ProductCollection.ALL, null, page, pageSize);
    }

    public Page<ProductSummary> activeProducts(
            String query,
            OrderSide orderFilter,
            int page,
            int pageSize) {
        return activeProducts(query, orderFilter, ProductSort.NAME,
                ProductCollection.ALL, null, page, pageSize);
    }

    public Page<ProductSummary> activeProducts(
            String query,
            OrderSide orderFilter,
            ProductSort sort,
            ProductCollection collection,
            UUID playerId,
            int page,
            int pageSize) {
        return activeProducts(query, orderFilter, sort, collection, playerId, false, page, pageSize);
    }

    /** Submits the browse query as an asynchronous database read. */
    public CompletableFuture<Page<ProductSummary>> activeProductsAsync(
            String query,
            OrderSide orderFilter,
            ProductSort sort,
            ProductCollection collection,
            UUID playerId,
            boolean includeInactiveProducts,
            int page,
            int pageSize) {
        // The whole browse, including argument checks, runs inside the task given to
        // database.submitRead.
        return database.submitRead(() -> activeProducts(
                query, orderFilter, sort, collection, playerId,
                includeInactiveProducts, page, pageSize));
    }

    public CompletableFuture<Page<ProductSummary>> activeProductsAsync(
            String query,
            OrderSide orderFilter,
            ProductSort sort,
            ProductCollection collection,
            UUID playerId,
            boolean includeInactiveProducts,
            boolean otherOrdersOnly,
            int page,
            int pageSize) {
        return database.submitRead(() -> activeProducts(
                query, orderFilter, sort, collection, playerId,
                includeInactiveProducts, otherOrdersOnly, page, pageSize));
    }

    /**
     * Browses products using the product_market_stats table, optionally limited to products with
     * open orders on one side.
     */
    public Page<ProductSummary> activeProducts(
            String query,
            OrderSide orderFilter,
            ProductSort sort,
            ProductCollection collection,
            UUID playerId,
            boolean includeInactiveProducts,
            int page,
            int pageSize) {
        return activeProducts(query, orderFilter, sort, collection, playerId,
                includeInactiveProducts, false, page, pageSize);
    }

    /** With otherOrdersOnly, only products with open orders from other players are returned. */
    public Page<ProductSummary> activeProducts(
            String query,
            OrderSide orderFilter,
            ProductSort sort,
            ProductCollection collection,
            UUID playerId,
            boolean includeInactiveProducts,
            boolean otherOrdersOnly,
            int page,
            int pageSize) {
        // pageSize may go up to 5000 here, against 200 for player history. otherOrdersOnly, and
        // any collection other than ALL, require a player.
        if (page < 0 || pageSize < 1 || pageSize > 5_000) {
            throw new IllegalArgumentException("invalid page");
        }
        Objects.requireNonNull(sort, "sort");
        Objects.requireNonNull(collection, "collection");
        if (otherOrdersOnly) {
            Objects.requireNonNull(playerId, "playerId");
        }
        if (collection != ProductCollection.ALL) {
            Objects.requireNonNull(playerId, "playerId");
        }
        // The search text is trimmed and lower-cased with the root locale. Empty text gives the
        // pattern %%, which matches every non-null name.
        String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        return database.read(c -> {
            // Chooses one order-presence condition. With otherOrdersOnly it is an EXISTS over open
            // orders of other owners, optionally limited to one side whose enum name is written in
            // as a literal. Otherwise it is a positive statistics quantity for the filtered side.
            // Without a side filter, either side must be positive unless inactive products were
            // requested.
            String orderPresence = otherOrdersOnly
                    ? "EXISTS(SELECT 1 FROM orders o WHERE o.product_key=p.product_key "
                            + "AND o.status='OPEN' AND o.owner_id<>?"
                            + (orderFilter == null ? "" : " AND o.side='" + orderFilter.name() + "'")
                            + ") AND "
                    : orderFilter != null ? orderFilter == OrderSide.BUY
                            ? "s.buy_quantity>0 AND " : "s.sell_quantity>0 AND "
                            : includeInactiveProducts
                                    ? "" : "(s.buy_quantity>0 OR s.sell_quantity>0) AND ";
            // Display name and material name are both searched; bindBrowseFilters supplies a
            // second pattern for the material name.
            String filter = orderPresence + "(lower(p.display_name) LIKE ? OR lower(p.material_name) LIKE ?)";
            if (collection != ProductCollection.ALL) {
                String condition = switch (collection) {
                    case FAVORITES -> "favorite=1";
                    case WATCHLIST -> "watched=1";
                    case RECENTLY_VIEWED -> "viewed_at IS NOT NULL";
                    case ALL -> throw new IllegalStateException();
                };
                // A collection requires a preference row of this player with the chosen flag set.
                filter += " AND EXISTS(SELECT 1 FROM product_preferences pref "
                        + "WHERE pref.product_key=p.product_key AND pref.player_id=? AND "
                        + condition + ")";
            }
            long total;
            // The count and the page share the filter text and its bindings, so the total agrees
            // with what paging can reach.
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT count(*) FROM products p\n"
                            + "JOIN product_market_stats s ON s.product_key=p.product_key\n"
                            + "WHERE " + filter)) {
                int parameter = 1;
                if (otherOrdersOnly) {
                    p.setString(parameter++, playerId.toString());
                }
                bindBrowseFilters(p, parameter, needle, collection, playerId);
                try (ResultSet rs = p.executeQuery()) {
                    rs.next();
                    total = rs.getLong(1);
                }
            }
            List<ProductSummary> items = new ArrayList<>();
            // For RECENTLY_VIEWED, the ORDER BY contains another player placeholder. It is bound
            // after the filter parameters and before LIMIT and OFFSET; the count query has no
            // ORDER BY, so it binds one fewer.
            String sql = """
                    SELECT p.product_key,p.exemplar,p.display_name,
                           s.best_buy,s.buy_quantity,s.best_sell,s.sell_quantity,
                           s.minimum_price,s.maximum_price,s.average_price,
                           p.material_name,s.traded_volume,s.last_traded_at,p.created_at
                    FROM products p
                    JOIN product_market_stats s ON s.product_key=p.product_key
                    WHERE\s""" + filter
                    + " ORDER BY " + browseOrder(sort, collection) + " LIMIT ? OFFSET ?";
            try (PreparedStatement p = c.prepareStatement(sql)) {
                int parameter = 1;
                if (otherOrdersOnly) {
                    p.setString(parameter++, playerId.toString());
                }
                parameter = bindBrowseFilters(p, parameter, needle, collection, playerId);
                if (collection == ProductCollection.RECENTLY_VIEWED) {
                    p.setString(parameter++, playerId.toString());
                }
                p.setInt(parameter++, pageSize);
                p.setLong(parameter, (long) page * pageSize);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        items.add(new ProductSummary(
                                rs.getString(1),
                                rs.getBytes(2),
                                rs.getString(3),
                                nullableLong(rs, 4),
                                rs.getLong(5),
                                nullableLong(rs, 6),
                                rs.getLong(7),
                                nullableLong(rs, 8),
                                nullableLong(rs, 9),
                                nullableLong(rs, 10),
                                rs.getString(11),
                                rs.getLong(12),
                                nullableLong(rs, 13),
                                rs.getLong(14)));
                    }
                }
            }
            return new Page<>(items, page, pageSize, total);
        });
    }

    /**
     * Inserts or refreshes the view time to now without touching the favorite or watched flags.
     * The product must exist.
     */
    public void recordProductView(UUID playerId, String productKey) {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(productKey);
        database.write(c -> {
            requireProduct(c, productKey);
            try (PreparedStatement p = c.prepareStatement("""
                    INSERT INTO product_preferences(player_id,product_key,viewed_at) VALUES(?,?,?)
                    ON CONFLICT(player_id,product_key) DO UPDATE SET viewed_at=excluded.viewed_at""")) {
                p.setString(1, playerId.toString());
                p.setString(2, productKey);
                p.setLong(3, now());
                p.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Flips the favorite flag and returns its new value.
     */
    public boolean toggleFavorite(UUID playerId, String productKey) {
        return togglePreference(playerId, productKey, "favorite");
    }

    public boolean toggleWatchlist(UUID playerId, String productKey) {
        return togglePreference(playerId, productKey, "watched");
    }

    public List<WatchNotification> pendingWatchNotifications(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return watchNotifications("n.recipient_id=? AND n.delivered_at IS NULL",
                playerId.toString());
    }

    /**
     * Same as pendingWatchNotifications(UUID), limited to notifications raised by one sell order.
     */
    public List<WatchNotification> pendingWatchNotifications(UUID playerId, UUID sellOrderId) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(sellOrderId, "sellOrderId");
        return watchNotifications("n.recipient_id=? AND n.sell_order_id=? "
                        + "AND n.delivered_at IS NULL",
                playerId.toString(), sellOrderId.toString());
    }

    /** Returns the players with undelivered watch notifications for one sell order. */
    public List<UUID> pendingWatchNotificationRecipients(UUID sellOrderId) {
        // Recipients are listed in notification id order and may repeat if several rows exist for
        // a player.
        Objects.requireNonNull(sellOrderId, "sellOrderId");
        return database.read(c -> {
            List<UUID> recipients = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT recipient_id FROM watch_notifications
                    WHERE sell_order_id=? AND delivered_at IS NULL
                    ORDER BY id""")) {
                p.setString(1, sellOrderId.toString());
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) recipients.add(UUID.fromString(rs.getString(1)));
                }
            }
            return List.copyOf(recipients);
        });
    }

    public void markWatchNotificationDelivered(long notificationId, UUID playerId) {
        markWatchNotificationsDelivered(List.of(notificationId), playerId);
    }

    public void markWatchNotificationsDelivered(
            Collection<Long> notificationIds,
            UUID playerId) {
        markNotificationsDelivered("watch_notifications", notificationIds, playerId);
    }

    /**
     * Stamps delivered_at on each listed notification that belongs to playerId and is still
     * undelivered. Ids of other players, or already delivered ones, are left unchanged without an
     * error. An empty collection skips the write, and a null or non-positive id throws before the
     * batch executes.
     */
    private void markNotificationsDelivered(
            String table,
            Collection<Long> notificationIds,
            UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(notificationIds, "notificationIds");
        if (notificationIds.isEmpty()) return;
        // Only the two notification tables may be named in the SQL below.
        if (!table.equals("watch_notifications") && !table.equals("market_notifications")) {
            throw new IllegalArgumentException("unknown notification table");
        }
        database.write(c -> {
            // The table name is concatenated into the SQL; the check above limits it to two fixed
            // names.
            String sql = "UPDATE " + table + " SET delivered_at=? "
                    + "WHERE id=? AND recipient_id=? AND delivered_at IS NULL";
            try (PreparedStatement p = c.prepareStatement(sql)) {
                // One timestamp is used for the whole batch.
                long deliveredAt = now();
                String recipientId = playerId.toString();
                for (Long notificationId : notificationIds) {
                    if (notificationId == null || notificationId <= 0) {
                        throw new IllegalArgumentException("notification ids must be positive");
                    }
                    p.setLong(1, deliveredAt);
                    p.setLong(2, notificationId);
                    p.setString(3, recipientId);
                    p.addBatch();
                }
                p.executeBatch();
            }
            return null;
        });
    }

    /**
     * Undelivered market notifications, oldest first, with the product display name joined in. The
     * trade id is null for notifications raised without a trade, such as expiries.
     */
    public List<MarketNotification> pendingMarketNotifications(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        return database.read(c -> {
            List<MarketNotification> notifications = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT n.id,n.recipient_id,n.order_id,n.trade_id,n.notification_type,
                           n.side,n.product_key,p.display_name,n.quantity,n.unit_price,n.created_at
                    FROM market_notifications n
                    JOIN products p ON p.product_key=n.product_key
                    WHERE n.recipient_id=? AND n.delivered_at IS NULL
                    ORDER BY n.created_at,n.id""")) {
                p.setString(1, playerId.toString());
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        Long tradeId = nullableLong(rs, 4);
                        notifications.add(new MarketNotification(
                                rs.getLong(1),
                                UUID.fromString(rs.getString(2)),
                                UUID.fromString(rs.getString(3)),
                                tradeId,
                                MarketNotification.Type.valueOf(rs.getString(5)),
                                OrderSide.valueOf(rs.getString(6)),
                                rs.getString(7),
                                rs.getString(8),
                                rs.getLong(9),
                                rs.getLong(10),
                                Instant.ofEpochMilli(rs.getLong(11))));
                    }
                }
            }
            return List.copyOf(notifications);
        });
    }

    /**
     * Distinct recipients with anything undelivered, returned as an unordered immutable set.
     */
    public Set<UUID> pendingMarketNotificationRecipients() {
        return database.read(c -> {
            Set<UUID> recipients = new LinkedHashSet<>();
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT DISTINCT recipient_id FROM market_notifications
                    WHERE delivered_at IS NULL ORDER BY recipient_id""");
                    ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    recipients.add(UUID.fromString(rs.getString(1)));
                }
            }
            return Set.copyOf(recipients);
        });
    }

    public void markMarketNotificationDelivered(long notificationId, UUID playerId) {
        markMarketNotificationsDelivered(List.of(notificationId), playerId);
    }

    public void markMarketNotificationsDelivered(
            Collection<Long> notificationIds,
            UUID playerId) {
        markNotificationsDelivered(
                "market_notifications", notificationIds, playerId);
    }

    /**
     * Returns false, false and null when the player has no row for the product.
     */
    public ProductPreference productPreference(UUID playerId, String productKey) {
        return database.read(c -> {
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT favorite,watched,viewed_at FROM product_preferences WHERE player_id=? AND product_key=?")) {
                p.setString(1, playerId.toString());
                p.setString(2, productKey);
                try (ResultSet rs = p.executeQuery()) {
                    return rs.next()
                            ? new ProductPreference(rs.getBoolean(1), rs.getBoolean(2), nullableLong(rs, 3))
                            : new ProductPreference(false, false, null);
                }
            }
        });
    }

    /**
     * filter is concatenated into WHERE, so callers pass fixed text containing only ?
     * placeholders. The parameters are bound as strings in order.
     */
    private List<WatchNotification> watchNotifications(
            String filter, String... parameters) {
        return database.read(c -> {
            List<WatchNotification> notifications = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement("""
                    SELECT n.id,n.recipient_id,n.sell_order_id,n.product_key,p.display_name,
                           n.quantity,n.unit_price,n.created_at
                    FROM watch_notifications n
                    JOIN products p ON p.product_key=n.product_key
                     WHERE\s""" + filter + " ORDER BY n.created_at,n.id")) {
                for (int i = 0; i < parameters.length; i++) {
                    p.setString(i + 1, parameters[i]);
                }
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        notifications.add(new WatchNotification(
                                rs.getLong(1),
                                UUID.fromString(rs.getString(2)),
                                UUID.fromString(rs.getString(3)),
                                rs.getString(4),
                                rs.getString(5),
                                rs.getLong(6),
                                rs.getLong(7),
                                Instant.ofEpochMilli(rs.getLong(8))));
                    }
                }
            }
            return List.copyOf(notifications);
        });
    }

    /**
     * Queues one notification for each player watching the product, except the seller, carrying
     * the sell order's remaining quantity and price at this moment. Rows rejected by the table's
     * constraints are skipped instead of failing the order.
     */
    private void enqueueWatchNotifications(Connection c, Order sellOrder)
            throws SQLException {
        try (PreparedStatement p = c.prepareStatement("""
                INSERT OR IGNORE INTO watch_notifications(
                  recipient_id,sell_order_id,product_key,quantity,unit_price,created_at)
                SELECT player_id,?,?,?,?,?
                FROM product_preferences
                WHERE product_key=? AND watched=1 AND player_id<>?""")) {
            p.setString(1, sellOrder.id().toString());
            p.setString(2, sellOrder.productKey());
            p.setLong(3, sellOrder.remainingQuantity());
            p.setLong(4, sellOrder.unitPrice());
            p.setLong(5, now());
            p.setString(6, sellOrder.productKey());
            p.setString(7, sellOrder.ownerId().toString());
            p.executeUpdate();
        }
    }

    /**
     * Only two fixed column names may be concatenated. A missing row is created with the flag set,
     * so the call returns true. An existing flag is flipped with 1-column, turning 1 into 0 and 0
     * into 1, and RETURNING reports the stored value.
     */
    private boolean togglePreference(UUID playerId, String productKey, String column) {
        Objects.requireNonNull(playerId); Objects.requireNonNull(productKey);
        if (!column.equals("favorite") && !column.equals("watched")) throw new IllegalArgumentException();
        return database.write(c -> {
            requireProduct(c, productKey);
            try (PreparedStatement p = c.prepareStatement("""
                    INSERT INTO product_preferences(player_id,product_key,""" + column + """
                    ) VALUES(?,?,1)
                    ON CONFLICT(player_id,product_key) DO UPDATE SET\s""" + column + "=1-" + column
                    + " RETURNING " + column)) {
                p.setString(1, playerId.toString());
                p.setString(2, productKey);
                try (ResultSet rs = p.executeQuery()) { rs.next(); return rs.getBoolean(1); }
            }
        });
    }

    private static int bindBrowseFilters(
            PreparedStatement p,
            String needle,
            ProductCollection collection,
            UUID playerId) throws SQLException {
        return bindBrowseFilters(p, 1, needle, collection, playerId);
    }

    /**
     * Binds the two search patterns and, for a collection, the player id, starting at parameter,
     * and returns the next free index. For the needle "oak log" the patterns are %oak log% and
     * %oak_log%; in LIKE the underscore also matches any single character.
     */
    private static int bindBrowseFilters(
            PreparedStatement p,
            int parameter,
            String needle,
            ProductCollection collection,
            UUID playerId) throws SQLException {
        p.setString(parameter++, "%" + needle + "%");
        p.setString(parameter++, "%" + needle.replace(' ', '_') + "%");
        if (collection != ProductCollection.ALL) p.setString(parameter++, playerId.toString());
        return parameter;
    }

    /**
     * Builds ORDER BY text from enum values only. Recently viewed sorts by this player's view
     * time, newest first, and needs one more bound player id. Every ordering ends with
     * product_key, so pages stay stable when the other keys are equal.
     */
    private static String browseOrder(ProductSort sort, ProductCollection collection) {
        if (collection == ProductCollection.RECENTLY_VIEWED) {
            return "(SELECT viewed_at FROM product_preferences pref "
                    + "WHERE pref.player_id=? AND pref.product_key=p.product_key) DESC,p.product_key";
        }
        return switch (sort) {
            case NAME -> "lower(p.display_name),p.product_key";
            // "IS NULL" sorts false before true, which puts unpriced products last. The price used
            // is the best ask, or the best bid when there is no ask.
            case PRICE_LOW -> "coalesce(best_sell,best_buy) IS NULL,coalesce(best_sell,best_buy),p.product_key";
            case PRICE_HIGH -> "coalesce(best_sell,best_buy) IS NULL,coalesce(best_sell,best_buy) DESC,p.product_key";
            case VOLUME -> "traded_volume DESC,p.product_key";
            // The spread is ask minus bid, which is null unless both exist; the narrowest spread
            // comes first and null spreads come last.
            case SPREAD -> "(best_sell-best_buy) IS NULL,(best_sell-best_buy),p.product_key";
            case RECENTLY_TRADED -> "last_traded_at IS NULL,last_traded_at DESC,p.product_key";
            case MATERIAL -> "lower(p.material_name),lower(p.display_name),p.product_key";
            case NEWEST -> "p.created_at DESC,p.product_key";
        };
    }

    /**
     * Operations still in PENDING or AMBIGUOUS state, oldest first.
     */
    public List<ExternalOperation> unresolvedOperations() {
        return database.read(c -> {
            List<ExternalOperation> result = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT * FROM operations WHERE state IN ('PENDING','AMBIGUOUS') ORDER BY created_at");
                    ResultSet rs = p.executeQuery()) {
                while (rs.next()) result.add(mapOperation(rs));
            }
            return List.copyOf(result);
        });
    }

    /**
     * Matches the incoming order repeatedly against the best crossing resting order until it is no
     * longer OPEN or nothing crosses. Each round reloads the incoming order, because reduceOrder
     * bumps its version and the next update checks it. Returns the total buyer surplus over all
     * fills, which is always 0 for an incoming sell.
     */
    private long match(Connection c, UUID incomingId) throws SQLException {
        long totalSurplus = 0;
        while (true) {
            Order incoming = requireOrder(c, incomingId);
            if (incoming.status() != OrderStatus.OPEN) break;
            Order resting = bestMatch(c, incoming);
            if (resting == null) break;
            // The fill size is the smaller remainder, and the price is the resting order's. For
            // example, an incoming buy of 10 at 50 against an ask of 4 at 45 trades 4 at 45.
            long qty = Math.min(incoming.remainingQuantity(), resting.remainingQuantity());
            long executionPrice = resting.unitPrice();
            Order buy = incoming.side() == OrderSide.BUY ? incoming : resting;
            Order sell = incoming.side() == OrderSide.SELL ? incoming : resting;
            if (buy.ownerId().equals(sell.ownerId())) throw new MarketException("self trade escaped candidate filter");
            ServerOrderMarker serverBuyer = serverOrder(c, buy.id());
            ServerOrderMarker serverSeller = serverOrder(c, sell.id());
            // The buyer reserved its own price per unit, so its reserve falls by the buy price
            // times the quantity. The gap to the trade value is surplus: 4 times 50 minus 4 times
            // 45 gives 20, credited as BUYER_SURPLUS.
            long value = checkedMultiply(executionPrice, qty);
            long reserveReduction = checkedMultiply(buy.unitPrice(), qty);
            long surplus = Math.subtractExact(reserveReduction, value);
            long timestamp = now();
            long fee = sellerFee(value);
            long tradeId;
            try (PreparedStatement p = c.prepareStatement(
                    "INSERT INTO trades(product_key,buy_order_id,sell_order_id,buyer_id,seller_id,"
                            + "quantity,unit_price,fee,created_at) VALUES(?,?,?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                p.setString(1, buy.productKey());
                p.setString(2, buy.id().toString());
                p.setString(3, sell.id().toString());
                p.setString(4, buy.ownerId().toString());
                p.setString(5, sell.ownerId().toString());
                p.setLong(6, qty);
                p.setLong(7, executionPrice);
                p.setLong(8, fee);
                p.setLong(9, timestamp);
                p.executeUpdate();
                try (ResultSet rs = p.getGeneratedKeys()) { if (!rs.next()) throw new SQLException("no trade id"); tradeId = rs.getLong(1); }
            }
            // The buy side releases reserved cash and the sell side releases escrowed items.
            // Server-shop orders only lose quantity, and unlimited ones not even that.
            reduceOrder(c, buy, qty, reserveReduction, 0);
            reduceOrder(c, sell, qty, 0, qty);
            // A server-shop seller collects no proceeds; only a player seller is credited the
            // value minus the fee, when the fee leaves anything.
            if (serverSeller == null && value > fee) {
                addCredit(c, sell.ownerId(), Math.subtractExact(value, fee), sell.id(), tradeId, "SALE_PROCEEDS");
            }
            // Only a player buyer receives surplus credit and a PURCHASE delivery; a server-shop
            // buyer gets neither.
            if (surplus > 0 && serverBuyer == null) addCredit(c, buy.ownerId(), surplus, buy.id(), tradeId, "BUYER_SURPLUS");
            if (serverBuyer == null) insertDelivery(c, buy.ownerId(), buy.productKey(), qty, "PURCHASE");
            // Player participants are notified of the fill; server-shop participants are not.
            if (serverBuyer == null) {
                enqueueMarketNotification(c, buy.ownerId(), buy, tradeId,
                        MarketNotification.Type.ORDER_FILLED, qty, executionPrice);
            }
            if (serverSeller == null) {
                enqueueMarketNotification(c, sell.ownerId(), sell, tradeId,
                        MarketNotification.Type.ORDER_FILLED, qty, executionPrice);
            }
            // When either side is inventory-backed, its stock moves by the fill: up by qty when
            // the shop bought, down when it sold. Its orders are then rebuilt for the new stock.
            // This can cancel the order just traded and insert replacements, which the next round
            // may match.
            ServerOrderMarker inventoryOrder = serverBuyer != null && serverBuyer.inventoryBacked()
                    ? serverBuyer
                    : serverSeller != null && serverSeller.inventoryBacked() ? serverSeller : null;
            if (inventoryOrder != null) {
                adjustServerInventory(c, inventoryOrder.offerKey(),
                        serverBuyer == inventoryOrder ? qty : -qty);
                refreshInventoryOrders(c, inventoryOrder.offerKey());
            }
            totalSurplus = Math.addExact(totalSurplus, surplus);
        }
        return totalSurplus;
    }

    /**
     * Rounds the fee up to a whole unit without multiplying the full value by the basis points.
     * Whole multiples of 10000 are scaled exactly, and only the remainder is rounded up. For 12345
     * at 250 points: 1 times 250 plus ceil(2345 times 250 / 10000), which is 250 + 59 = 309, that
     * is ceil(308.625). The min keeps the fee at most the value.
     */
    private long sellerFee(long value) {
        return Math.min(value, Math.addExact(
                Math.multiplyExact(value / 10_000L, transactionFeeBasisPoints),
                Math.floorDiv(
                        Math.multiplyExact(value % 10_000L, transactionFeeBasisPoints) + 9_999L,
                        10_000L)));
    }

    /**
     * Copies side and product from the order and stores a null tradeId as SQL NULL.
     */
    private void enqueueMarketNotification(
            Connection c,
            UUID recipientId,
            Order order,
            Long tradeId,
            MarketNotification.Type type,
            long quantity,
            long unitPrice) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("""
                INSERT INTO market_notifications(
                  recipient_id,order_id,trade_id,notification_type,side,product_key,
                  quantity,unit_price,created_at)
                VALUES(?,?,?,?,?,?,?,?,?)""")) {
            p.setString(1, recipientId.toString());
            p.setString(2, order.id().toString());
            if (tradeId == null) {
                p.setNull(3, Types.BIGINT);
            } else {
                p.setLong(3, tradeId);
            }
            p.setString(4, type.name());
            p.setString(5, order.side().name());
            p.setString(6, order.productKey());
            p.setLong(7, quantity);
            p.setLong(8, unitPrice);
            p.setLong(9, now());
            p.executeUpdate();
        }
    }

    /**
     * Returns the single best opposite order that the incoming price crosses, skipping the
     * incoming owner's orders. On equal prices, player orders come before server-shop orders,
     * because the EXISTS flag sorts 0 before 1. After that, the oldest order and then the lowest
     * id win.
     */
    private Order bestMatch(Connection c, Order incoming) throws SQLException {
        String comparator = incoming.side() == OrderSide.BUY
                ? "side='SELL' AND unit_price<=? ORDER BY unit_price ASC,"
                        + "EXISTS(SELECT 1 FROM server_shop_orders s WHERE s.order_id=orders.id),"
                        + "created_at ASC,id ASC"
                : "side='BUY' AND unit_price>=? ORDER BY unit_price DESC,"
                        + "EXISTS(SELECT 1 FROM server_shop_orders s WHERE s.order_id=orders.id),"
                        + "created_at ASC,id ASC";
        String sql = "SELECT * FROM orders WHERE product_key=? AND status='OPEN' AND owner_id<>? AND "
                + comparator + " LIMIT 1";
        try (PreparedStatement p = c.prepareStatement(sql)) {
            p.setString(1, incoming.productKey()); p.setString(2, incoming.ownerId().toString()); p.setLong(3, incoming.unitPrice());
            try (ResultSet rs = p.executeQuery()) { return rs.next() ? mapOrder(rs) : null; }
        }
    }

    /**
     * Server-shop orders carry no reserve or escrow. Unlimited ones stay unchanged, and the others
     * only lose quantity, becoming FILLED at zero. Player orders also lose reserved cash and
     * escrowed items. Each update requires the version read earlier and status OPEN, so an order
     * changed in between makes the fill throw.
     */
    private void reduceOrder(Connection c, Order order, long qty, long cash, long items) throws SQLException {
        ServerOrderMarker serverOrder = serverOrder(c, order.id());
        if (serverOrder != null) {
            if (serverOrder.unlimited()) {
                return;
            }
            long remaining = Math.subtractExact(order.remainingQuantity(), qty);
            String status = remaining == 0 ? OrderStatus.FILLED.name() : OrderStatus.OPEN.name();
            try (PreparedStatement p = c.prepareStatement("""
                    UPDATE orders
                    SET remaining_quantity=?,status=?,version=version+1
                    WHERE id=? AND version=? AND status='OPEN'""")) {
                p.setLong(1, remaining);
                p.setString(2, status);
                p.setString(3, order.id().toString());
                p.setLong(4, order.version());
                if (p.executeUpdate() != 1) {
                    throw new MarketException("concurrent server-shop order modification: " + order.id());
                }
            }
            return;
        }
        long remaining = Math.subtractExact(order.remainingQuantity(), qty);
        long reserve = Math.subtractExact(order.reservedCash(), cash);
        long escrow = Math.subtractExact(order.escrowQuantity(), items);
        String status = remaining == 0 ? OrderStatus.FILLED.name() : OrderStatus.OPEN.name();
        try (PreparedStatement p = c.prepareStatement(
                "UPDATE orders SET remaining_quantity=?,reserved_cash=?,escrow_quantity=?,status=?,"
                        + "version=version+1 WHERE id=? AND version=? AND status='OPEN'")) {
            p.setLong(1, remaining); p.setLong(2, reserve); p.setLong(3, escrow); p.setString(4, status);
            p.setString(5, order.id().toString()); p.setLong(6, order.version());
            if (p.executeUpdate() != 1) throw new MarketException("concurrent order modification: " + order.id());
        }
    }

    private CancelResult cancelRemainder(Connection c, Order order, String reason) throws SQLException {
        return cancelRemainder(c, order, order.ownerId(), reason);
    }

    /**
     * Refunds all remaining reserved cash to the owner as credit and returns all escrowed items to
     * itemRecipient as a delivery with the given reason. It then zeroes the order and marks it
     * CANCELLED. A buy yields no delivery and a sell no cash. The version check aborts the cancel
     * if the order changed.
     */
    private CancelResult cancelRemainder(
            Connection c,
            Order order,
            UUID itemRecipient,
            String reason) throws SQLException {
        long cash = order.reservedCash();
        Delivery delivery = null;
        if (cash > 0) {
            addCredit(c, order.ownerId(), cash, order.id(), null, "ORDER_REFUND");
        }
        if (order.escrowQuantity() > 0) {
            delivery = insertDelivery(c, itemRecipient, order.productKey(), order.escrowQuantity(), reason);
        }
        try (PreparedStatement p = c.prepareStatement("""
                UPDATE orders SET status='CANCELLED',remaining_quantity=0,reserved_cash=0,
                                  escrow_quantity=0,version=version+1
                WHERE id=? AND version=? AND status='OPEN'""")) {
            p.setString(1, order.id().toString()); p.setLong(2, order.version());
            if (p.executeUpdate() != 1) throw new MarketException("order changed while cancelling");
        }
        // The row is read again so the result shows the cancelled state and the new version.
        return new CancelResult(requireOrder(c, order.id()), cash, delivery);
    }

    /**
     * Moves PREPARED to OPEN with the computed reserve and escrow, checking the version the caller
     * read.
     */
    private void updateActivation(Connection c, Order o, long reserve, long escrow) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("UPDATE orders SET status='OPEN',reserved_cash=?,"
                + "escrow_quantity=?,version=version+1 WHERE id=? AND version=? AND status='PREPARED'")) {
            p.setLong(1, reserve); p.setLong(2, escrow); p.setString(3, o.id().toString()); p.setLong(4, o.version());
            if (p.executeUpdate() != 1) throw new MarketException("prepared order changed");
        }
    }

    /**
     * Upserts an offer's inventory configuration. Stock carries over only when the stored row is
     * for the same product; a new offer, or a changed product, starts at initialStock.
     * Carried-over stock above a lowered capacity aborts synchronization instead of dropping
     * items.
     */
    private void synchronizeInventoryState(Connection c, ServerShopOffer offer)
            throws SQLException {
        ServerShopInventory configured = offer.inventory();
        InventoryState existing = inventoryState(c, offer.key());
        long stock = configured.initialStock();
        if (existing != null && existing.productKey().equals(offer.product().productKey())) {
            stock = existing.stock();
            if (stock > configured.capacity()) {
                throw new MarketException("server-shop inventory '" + offer.key()
                        + "' contains " + stock + " item(s), above its configured capacity of "
                        + configured.capacity());
            }
        }
        try (PreparedStatement p = c.prepareStatement("""
                INSERT INTO server_shop_inventory(
                  offer_key,product_key,stock,capacity,price_function,
                  player_sell_empty,player_sell_full,player_buy_empty,player_buy_full,updated_at)
                VALUES(?,?,?,?,?,?,?,?,?,?)
                ON CONFLICT(offer_key) DO UPDATE SET
                  product_key=excluded.product_key,stock=excluded.stock,
                  capacity=excluded.capacity,price_function=excluded.price_function,
                  player_sell_empty=excluded.player_sell_empty,
                  player_sell_full=excluded.player_sell_full,
                  player_buy_empty=excluded.player_buy_empty,
                  player_buy_full=excluded.player_buy_full,updated_at=excluded.updated_at""")) {
            p.setString(1, offer.key());
            p.setString(2, offer.product().productKey());
            p.setLong(3, stock);
            p.setLong(4, configured.capacity());
            p.setString(5, configured.priceFunction().name());
            p.setLong(6, configured.playerSellPriceAtEmpty());
            p.setLong(7, configured.playerSellPriceAtFull());
            p.setLong(8, configured.playerBuyPriceAtEmpty());
            p.setLong(9, configured.playerBuyPriceAtFull());
            p.setLong(10, now());
            p.executeUpdate();
        }
    }

    /**
     * Builds the desired inventory-backed orders for an offer: buy groups covering the free
     * capacity (or one unlimited buy order when capacity is unbounded) and sell groups covering
     * the current stock.
     */
    private static void addInventoryOrders(
            Connection c,
            String offerKey,
            Map<ServerShopSlot, DesiredServerOrder> desired) throws SQLException {
        InventoryState state = inventoryState(c, offerKey);
        // synchronizeInventoryState must have written the row first, otherwise there is nothing to
        // build from.
        if (state == null) {
            throw new MarketException("missing server-shop inventory state for " + offerKey);
        }

        // Long.MAX_VALUE capacity means unbounded. Instead of interpolated groups, a single
        // unlimited buy order is created at the empty-inventory player-sell price, with a fixed
        // quantity of 1000000.
        if (state.capacity() == Long.MAX_VALUE) {
            putDesired(desired, new DesiredServerOrder(
                    new ServerShopSlot(offerKey, 0, OrderSide.BUY),
                    state.productKey(), state.playerSellEmpty(),
                    1_000_000L,
                    true, true, 0));
        } else {
            // The shop buys into free space, positions stock up to capacity, at the prices players
            // receive for selling. It sells positions 0 up to stock at the prices players pay.
            // With stock 7 and capacity 20, buy groups cover 7 to 20 and sell groups cover 0 to 7.
            addInterpolatedOrders(desired, state, offerKey, OrderSide.BUY,
                    state.stock(), state.capacity(),
                    state.playerSellEmpty(), state.playerSellFull());
        }
        addInterpolatedOrders(desired, state, offerKey, OrderSide.SELL,
                0, state.stock(),
                state.playerBuyEmpty(), state.playerBuyFull());
    }

    /** Groups adjacent stock positions sharing the same price into one order, found by binary search. */
    private static void addInterpolatedOrders(
            Map<ServerShopSlot, DesiredServerOrder> desired,
            InventoryState state,
            String offerKey,
            OrderSide side,
            long fromInclusive,
            long toExclusive,
            long atEmpty,
            long atFull) {
        // Each round takes the price at groupStart, then binary-searches for the first later
        // position with a different price. The search therefore assumes that equal prices form one
        // contiguous run.
        for (long groupStart = fromInclusive; groupStart < toExclusive;) {
            long price = state.priceFunction().price(
                    atEmpty, atFull, groupStart, state.capacity());
            long low = groupStart + 1;
            long high = toExclusive;
            // Example with prices 10, 10, 10, 12, 12 at positions 0 to 4 and range 0 to 5. Middle
            // 3 has price 12, so high becomes 3; middle 2 has price 10, so low becomes 3. The
            // group is 3 units at 10, and the next group starts at 3.
            while (low < high) {
                long middle = low + ((high - low) / 2);
                long middlePrice = state.priceFunction().price(
                        atEmpty, atFull, middle, state.capacity());
                if (middlePrice == price) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            long groupEnd = low;
            // A group's start position becomes its tier index, so the slots change whenever stock
            // shifts the range boundaries.
            putDesired(desired, new DesiredServerOrder(
                    new ServerShopSlot(offerKey, groupStart, side), state.productKey(),
                    price, groupEnd - groupStart, false, true, 0));
            groupStart = groupEnd;
        }
    }

    /**
     * Returns null when the offer has no inventory row.
     */
    private static InventoryState inventoryState(Connection c, String offerKey)
            throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "SELECT * FROM server_shop_inventory WHERE offer_key=?")) {
            p.setString(1, offerKey);
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? new InventoryState(
                        rs.getString("product_key"),
                        rs.getLong("stock"),
                        rs.getLong("capacity"),
                        ServerShopPriceFunction.valueOf(rs.getString("price_function")),
                        rs.getLong("player_sell_empty"),
                        rs.getLong("player_sell_full"),
                        rs.getLong("player_buy_empty"),
                        rs.getLong("player_buy_full")) : null;
            }
        }
    }

    /**
     * The BETWEEN guard rejects a change that would take stock below 0 or above capacity. With no
     * row updated it throws, which aborts the trade in progress.
     */
    private void adjustServerInventory(Connection c, String offerKey, long delta)
            throws SQLException {
        try (PreparedStatement p = c.prepareStatement("""
                UPDATE server_shop_inventory
                SET stock=stock+?,updated_at=?
                WHERE offer_key=? AND stock+? BETWEEN 0 AND capacity""")) {
            p.setLong(1, delta);
            p.setLong(2, now());
            p.setString(3, offerKey);
            p.setLong(4, delta);
            if (p.executeUpdate() != 1) {
                throw new MarketException("server-shop inventory changed beyond its configured bounds");
            }
        }
    }

    /**
     * Rebuilds this offer's orders only, leaving other offers' orders alone.
     */
    private void refreshInventoryOrders(Connection c, String offerKey) throws SQLException {
        Map<ServerShopSlot, DesiredServerOrder> desired = new LinkedHashMap<>();
        addInventoryOrders(c, offerKey, desired);
        reconcileServerOrders(c, desired, offerKey);
    }

    /**
     * Keeps existing server-shop orders that exactly match the desired set, closes and unlinks the
     * rest, and inserts orders for desired slots that are still missing.
     */
    private void reconcileServerOrders(
            Connection c,
            Map<ServerShopSlot, DesiredServerOrder> desired,
            String offerKey) throws SQLException {
        // Slots whose existing order matches exactly are collected here so the insert pass skips
        // them.
        Set<ServerShopSlot> satisfied = new HashSet<>();
        // With an offer key, only that offer's link rows are examined. With null, every link row
        // is, and any row without a desired slot gets closed.
        String filter = offerKey == null ? "" : " WHERE s.offer_key=?";
        try (PreparedStatement p = c.prepareStatement("""
                SELECT o.*,s.offer_key,s.tier_index,s.side shop_side,
                       s.window_start,s.unlimited,s.inventory_backed
                FROM server_shop_orders s JOIN orders o ON o.id=s.order_id""" + filter)) {
            if (offerKey != null) {
                p.setString(1, offerKey);
            }
            try (ResultSet rs = p.executeQuery()) {
                while (rs.next()) {
                    UUID orderId = UUID.fromString(rs.getString("id"));
                    ServerShopSlot slot = new ServerShopSlot(
                            rs.getString("offer_key"),
                            rs.getLong("tier_index"),
                            OrderSide.valueOf(rs.getString("shop_side")));
                    DesiredServerOrder wanted = desired.get(slot);
                    // A match needs the same window, product, price, original quantity and flags.
                    // Fixed-tier orders still count when partly or fully filled, so they are
                    // refilled only when the window or the level changes. Inventory-backed orders
                    // must also be OPEN with their full quantity, so any fill replaces them.
                    boolean exact = wanted != null
                            && rs.getLong("window_start") == wanted.windowStart()
                            && wanted.productKey().equals(rs.getString("product_key"))
                            && wanted.price() == rs.getLong("unit_price")
                            && wanted.quantity() == rs.getLong("original_quantity")
                            && wanted.unlimited() == rs.getBoolean("unlimited")
                            && wanted.inventoryBacked() == rs.getBoolean("inventory_backed")
                            && (!wanted.inventoryBacked()
                                    || OrderStatus.valueOf(rs.getString("status")) == OrderStatus.OPEN
                                    && rs.getLong("remaining_quantity") == wanted.quantity());
                    if (exact) {
                        satisfied.add(slot);
                    } else {
                        // Only OPEN orders are cancelled, and filled ones keep their status.
                        // Either way the link row is deleted, so the old order is no longer
                        // treated as a server-shop order.
                        if (OrderStatus.valueOf(rs.getString("status")) == OrderStatus.OPEN) {
                            closeServerOrder(c, orderId);
                        }
                        try (PreparedStatement delete = c.prepareStatement(
                                "DELETE FROM server_shop_orders WHERE order_id=?")) {
                            delete.setString(1, orderId.toString());
                            delete.executeUpdate();
                        }
                    }
                }
            }
        }
        // Missing slots get new orders. Satisfied orders are left alone and keep their place in
        // time priority.
        for (DesiredServerOrder order : desired.values()) {
            if (!satisfied.contains(order.slot())) {
                insertServerOrder(c, order);
            }
        }
    }

    /**
     * Throws on a second order for the same slot instead of overwriting the first.
     */
    private static void putDesired(
            Map<ServerShopSlot, DesiredServerOrder> desired,
            DesiredServerOrder order) {
        if (desired.putIfAbsent(order.slot(), order) != null) {
            throw new IllegalArgumentException("duplicate server-shop slot: " + order.slot());
        }
    }

    /**
     * Creates an OPEN GTC order with the shop owner id and no reserve or escrow, followed by its
     * link row holding slot, window and flags. It is not matched on insertion; it rests until an
     * incoming player order crosses it.
     */
    private void insertServerOrder(Connection c, DesiredServerOrder desired)
            throws SQLException {
        UUID orderId = UUID.randomUUID();
        long timestamp = now();
        try (PreparedStatement p = c.prepareStatement("""
                INSERT INTO orders(id,product_key,owner_id,side,time_in_force,unit_price,
                                   original_quantity,remaining_quantity,reserved_cash,escrow_quantity,
                                   status,created_at,version)
                VALUES(?,?,?,?,'GTC',?,?,?,0,0,'OPEN',?,0)""")) {
            p.setString(1, orderId.toString());
            p.setString(2, desired.productKey());
            p.setString(3, SERVER_SHOP_OWNER.toString());
            p.setString(4, desired.slot().side().name());
            p.setLong(5, desired.price());
            p.setLong(6, desired.quantity());
            p.setLong(7, desired.quantity());
            p.setLong(8, timestamp);
            p.executeUpdate();
        }
        try (PreparedStatement p = c.prepareStatement("""
                INSERT INTO server_shop_orders(
                  order_id,offer_key,tier_index,side,window_start,unlimited,inventory_backed)
                VALUES(?,?,?,?,?,?,?)""")) {
            p.setString(1, orderId.toString());
            p.setString(2, desired.slot().offerKey());
            p.setLong(3, desired.slot().tierIndex());
            p.setString(4, desired.slot().side().name());
            p.setLong(5, desired.windowStart());
            p.setBoolean(6, desired.unlimited());
            p.setBoolean(7, desired.inventoryBacked());
            p.executeUpdate();
        }
    }

    /**
     * Cancels without refunds or deliveries, since server-shop orders hold neither. An order that
     * is no longer OPEN is left as it is.
     */
    private static void closeServerOrder(Connection c, UUID orderId) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("""
                UPDATE orders
                SET status='CANCELLED',remaining_quantity=0,version=version+1
                WHERE id=? AND status='OPEN'""")) {
            p.setString(1, orderId.toString());
            p.executeUpdate();
        }
    }

    /**
     * Returns null for a player order.
     */
    private static ServerOrderMarker serverOrder(Connection c, UUID orderId) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "SELECT offer_key,unlimited,inventory_backed FROM server_shop_orders WHERE order_id=?")) {
            p.setString(1, orderId.toString());
            try (ResultSet rs = p.executeQuery()) {
                return rs.next()
                        ? new ServerOrderMarker(
                                rs.getString(1), rs.getBoolean(2), rs.getBoolean(3))
                        : null;
            }
        }
    }

    /**
     * The amount must be positive. It is added to the balance with exact overflow checks, and a
     * matching ledger row is written, linked to the order and, when given, the trade.
     */
    private void addCredit(Connection c, UUID player, long amount, UUID order, Long trade, String kind) throws SQLException {
        if (amount <= 0) throw new IllegalArgumentException("credit must be positive");
        long current = balance(c, player); long updated = Math.addExact(current, amount);
        setBalance(c, player, updated); appendLedger(c, player, order, trade, kind, amount);
    }

    /**
     * Rejects negative results, guarding every debit, then upserts the balance row and bumps its
     * version.
     */
    private void setBalance(Connection c, UUID player, long amount) throws SQLException {
        if (amount < 0) throw new MarketException("negative credit balance");
        try (PreparedStatement p = c.prepareStatement("""
                INSERT INTO credit_balances(player_id,amount,version) VALUES(?,?,0)
                ON CONFLICT(player_id) DO UPDATE SET amount=excluded.amount,version=credit_balances.version+1""")) {
            p.setString(1, player.toString()); p.setLong(2, amount); p.executeUpdate();
        }
    }

    /**
     * Ledger amounts are signed: credits are positive and reservations negative.
     */
    private void appendLedger(Connection c, UUID player, UUID order, Long trade, String kind, long amount) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO ledger_entries(player_id,order_id,trade_id,kind,amount,created_at) VALUES(?,?,?,?,?,?)")) {
            p.setString(1, player.toString());
            if (order == null) p.setNull(2, Types.VARCHAR); else p.setString(2, order.toString());
            if (trade == null) p.setNull(3, Types.BIGINT); else p.setLong(3, trade);
            p.setString(4, kind); p.setLong(5, amount); p.setLong(6, now()); p.executeUpdate();
        }
    }

    /**
     * A missing balance row reads as 0.
     */
    private long balance(Connection c, UUID player) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT amount FROM credit_balances WHERE player_id=?")) {
            p.setString(1, player.toString());
            try (ResultSet rs = p.executeQuery()) { return rs.next() ? rs.getLong(1) : 0; }
        }
    }

    /**
     * Merges into the oldest AVAILABLE delivery with the same recipient, product and reason, so
     * repeated returns or purchases stack into one claimable row; otherwise a new row is inserted.
     * The merge update is guarded by that delivery's version and AVAILABLE status.
     */
    private Delivery insertDelivery(Connection c, UUID recipient, String product, long qty, String reason) throws SQLException {
        try (PreparedStatement p = c.prepareStatement(
                "SELECT * FROM deliveries WHERE recipient_id=? AND product_key=? AND reason=? "
                        + "AND status='AVAILABLE' ORDER BY id LIMIT 1")) {
            p.setString(1, recipient.toString());
            p.setString(2, product);
            p.setString(3, reason);
            try (ResultSet rs = p.executeQuery()) {
                if (rs.next()) {
                    Delivery existing = mapDelivery(rs);
                    long combined = Math.addExact(existing.quantity(), qty);
                    try (PreparedStatement update = c.prepareStatement(
                            "UPDATE deliveries SET quantity=?,version=version+1 "
                                    + "WHERE id=? AND status='AVAILABLE' AND version=?")) {
                        update.setLong(1, combined);
                        update.setLong(2, existing.id());
                        update.setLong(3, existing.version());
                        if (update.executeUpdate() != 1) throw new MarketException("compatible delivery changed");
                    }
                    // The returned delivery reflects the merged quantity and the incremented
                    // version.
                    return new Delivery(
                            existing.id(), recipient, product, combined, reason,
                            DeliveryStatus.AVAILABLE, existing.createdAt(),
                            existing.version() + 1);
                }
            }
        }
        long timestamp = now(); long id;
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO deliveries(recipient_id,product_key,quantity,reason,status,created_at,version) "
                        + "VALUES(?,?,?,?,'AVAILABLE',?,0)", Statement.RETURN_GENERATED_KEYS)) {
            p.setString(1, recipient.toString()); p.setString(2, product); p.setLong(3, qty);
            p.setString(4, reason); p.setLong(5, timestamp); p.executeUpdate();
            try (ResultSet rs = p.getGeneratedKeys()) { rs.next(); id = rs.getLong(1); }
        }
        return new Delivery(id, recipient, product, qty, reason, DeliveryStatus.AVAILABLE, Instant.ofEpochMilli(timestamp), 0);
    }

    /**
     * created_at and updated_at start out equal, and a null detail is stored as an empty string.
     */
    private void insertOperation(Connection c, UUID id, OperationType type, OperationState state, String actor, String ref, String detail) throws SQLException {
        long timestamp = now();
        try (PreparedStatement p = c.prepareStatement(
                "INSERT INTO operations(id,type,state,actor_id,reference_id,detail,created_at,updated_at) VALUES(?,?,?,?,?,?,?,?)")) {
            p.setString(1, id.toString()); p.setString(2, type.name()); p.setString(3, state.name());
            p.setString(4, actor); p.setString(5, ref); p.setString(6, detail == null ? "" : detail);
            p.setLong(7, timestamp); p.setLong(8, timestamp); p.executeUpdate();
        }
    }

    /**
     * Throws when no operation has this id.
     */
    private void updateOperation(Connection c, UUID id, OperationState state, String detail) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("UPDATE operations SET state=?,detail=?,updated_at=? WHERE id=?")) {
            p.setString(1, state.name()); p.setString(2, detail == null ? "" : detail); p.setLong(3, now()); p.setString(4, id.toString());
            if (p.executeUpdate() != 1) throw new MarketException("operation missing");
        }
    }

    private ExternalOperation requireOperation(Connection c, UUID id) throws SQLException {
        ExternalOperation o = findOperation(c, id);
        if (o == null) throw new MarketException("unknown operation: " + id);
        return o;
    }

    private ExternalOperation findOperation(Connection c, UUID id) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT * FROM operations WHERE id=?")) {
            p.setString(1, id.toString());
            try (ResultSet rs = p.executeQuery()) { return rs.next() ? mapOperation(rs) : null; }
        }
    }

    private Order requireOrder(Connection c, UUID id) throws SQLException {
        Order order = findOrder(c, id); if (order == null) throw new MarketException("unknown order: " + id); return order;
    }

    private Order findOrder(Connection c, UUID id) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT * FROM orders WHERE id=?")) {
            p.setString(1, id.toString());
            try (ResultSet rs = p.executeQuery()) { return rs.next() ? mapOrder(rs) : null; }
        }
    }

    private void requireProduct(Connection c, String key) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT 1 FROM products WHERE product_key=?")) {
            p.setString(1, key); try (ResultSet rs = p.executeQuery()) { if (!rs.next()) throw new MarketException("unknown product: " + key); }
        }
    }

    /**
     * Throws if the order row has disappeared.
     */
    private TimeInForce timeInForce(Connection c, UUID id) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("SELECT time_in_force FROM orders WHERE id=?")) {
            p.setString(1, id.toString());
            try (ResultSet rs = p.executeQuery()) {
                if (!rs.next()) throw new MarketException("order missing");
                return TimeInForce.valueOf(rs.getString(1));
            }
        }
    }

    /**
     * Rebuilds an order result from stored rows, for operations that were already applied.
     */
    private OrderResult resultFor(Connection c, UUID id) throws SQLException {
        Order order = requireOrder(c, id); long surplus = 0;
        try (PreparedStatement p = c.prepareStatement(
                "SELECT coalesce(sum(amount),0) FROM ledger_entries WHERE order_id=? AND kind='BUYER_SURPLUS'")) {
            p.setString(1, id.toString());
            try (ResultSet rs = p.executeQuery()) { rs.next(); surplus = rs.getLong(1); }
        }
        return new OrderResult(order, tradesForOrder(c, id), surplus);
    }

    private List<Trade> tradesForOrder(Connection c, UUID id) throws SQLException {
        List<Trade> trades = new ArrayList<>();
        try (PreparedStatement p = c.prepareStatement(
                "SELECT * FROM trades WHERE buy_order_id=? OR sell_order_id=? ORDER BY id")) {
            p.setString(1, id.toString()); p.setString(2, id.toString());
            try (ResultSet rs = p.executeQuery()) { while (rs.next()) trades.add(mapTrade(rs)); }
        }
        return List.copyOf(trades);
    }

    private CancelResult cancellationResult(Connection c, Order order) throws SQLException {
        return cancellationResult(c, order, order.ownerId(), "ORDER_CANCELLED");
    }

    /**
     * Reconstructs a cancellation result without changing anything; delivery is null when no
     * matching delivery exists.
     */
    private CancelResult cancellationResult(
            Connection c,
            Order order,
            UUID itemRecipient,
            String reason) throws SQLException {
        Delivery delivery = null;
        try (PreparedStatement p = c.prepareStatement(
                "SELECT * FROM deliveries WHERE recipient_id=? AND product_key=? AND reason=? ORDER BY id DESC LIMIT 1")) {
            p.setString(1, itemRecipient.toString());
            p.setString(2, order.productKey());
            p.setString(3, reason);
            try (ResultSet rs = p.executeQuery()) { if (rs.next()) delivery = mapDelivery(rs); }
        }
        long cash = 0;
        try (PreparedStatement p = c.prepareStatement(
                "SELECT coalesce(sum(amount),0) FROM ledger_entries WHERE order_id=? AND kind='ORDER_REFUND'")) {
            p.setString(1, order.id().toString());
            try (ResultSet rs = p.executeQuery()) { rs.next(); cash = rs.getLong(1); }
        }
        return new CancelResult(order, cash, delivery);
    }

    /**
     * Time in force is not mapped; timeInForce reads it separately.
     */
    private static Order mapOrder(ResultSet rs) throws SQLException {
        return new Order(UUID.fromString(rs.getString("id")), rs.getString("product_key"),
                UUID.fromString(rs.getString("owner_id")), OrderSide.valueOf(rs.getString("side")),
                rs.getLong("unit_price"), rs.getLong("original_quantity"), rs.getLong("remaining_quantity"),
                rs.getLong("reserved_cash"), rs.getLong("escrow_quantity"),
                OrderStatus.valueOf(rs.getString("status")), Instant.ofEpochMilli(rs.getLong("created_at")),
                rs.getLong("version"));
    }

    private static Trade mapTrade(ResultSet rs) throws SQLException {
        return new Trade(rs.getLong("id"), rs.getString("product_key"),
                UUID.fromString(rs.getString("buy_order_id")), UUID.fromString(rs.getString("sell_order_id")),
                UUID.fromString(rs.getString("buyer_id")), UUID.fromString(rs.getString("seller_id")),
                rs.getLong("quantity"), rs.getLong("unit_price"), rs.getLong("fee"),
                Instant.ofEpochMilli(rs.getLong("created_at")));
    }

    private static Delivery mapDelivery(ResultSet rs) throws SQLException {
        return new Delivery(rs.getLong("id"), UUID.fromString(rs.getString("recipient_id")),
                rs.getString("product_key"), rs.getLong("quantity"), rs.getString("reason"),
                DeliveryStatus.valueOf(rs.getString("status")), Instant.ofEpochMilli(rs.getLong("created_at")),
                rs.getLong("version"));
    }

    private static ProductSummary mapProductSummary(ResultSet rs) throws SQLException {
        return new ProductSummary(rs.getString(1), rs.getBytes(2), rs.getString(3),
                nullableLong(rs, 4), rs.getLong(5), nullableLong(rs, 6), rs.getLong(7),
                nullableLong(rs, 8), nullableLong(rs, 9), nullableLong(rs, 10),
                rs.getString(11), rs.getLong(12), nullableLong(rs, 13), rs.getLong(14));
    }

    private static ExternalOperation mapOperation(ResultSet rs) throws SQLException {
        return new ExternalOperation(UUID.fromString(rs.getString("id")),
                OperationType.valueOf(rs.getString("type")), OperationState.valueOf(rs.getString("state")),
                rs.getString("actor_id"), rs.getString("reference_id"), rs.getString("detail"),
                Instant.ofEpochMilli(rs.getLong("created_at")), Instant.ofEpochMilli(rs.getLong("updated_at")));
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull tells a stored 0 apart from a missing value.
     */
    private static Long nullableLong(ResultSet rs, int column) throws SQLException {
        long value = rs.getLong(column); return rs.wasNull() ? null : value;
    }

    /**
     * Every stored timestamp is epoch milliseconds from the injected clock.
     */
    private long now() { return clock.millis(); }

    /**
     * Turns long overflow of price times quantity into a MarketException.
     */
    private static long checkedMultiply(long a, long b) {
        try { return Math.multiplyExact(a, b); }
        catch (ArithmeticException e) { throw new MarketException("price times quantity overflows", e); }
    }

    /**
     * Identifies one server-shop order position: the offer, the tier or stock position, and the
     * side.
     */
    private record ServerShopSlot(
            String offerKey, long tierIndex, OrderSide side) {
    }

    /**
     * windowStart is the value passed to synchronizeServerShop for fixed tiers and 0 for inventory
     * orders. A different value forces replacement in reconcileServerOrders.
     */
    private record DesiredServerOrder(
            ServerShopSlot slot,
            String productKey,
            long price,
            long quantity,
            boolean unlimited,
            boolean inventoryBacked,
            long windowStart) {
    }

    /**
     * Link-row flags, looked up per order during matching and order reduction.
     */
    private record ServerOrderMarker(
            String offerKey,
            boolean unlimited,
            boolean inventoryBacked) {
    }

    /**
     * A snapshot of one server_shop_inventory row; the prices at empty and at full are the
     * endpoints handed to the price function.
     */
    private record InventoryState(
            String productKey,
            long stock,
            long capacity,
            ServerShopPriceFunction priceFunction,
            long playerSellEmpty,
            long playerSellFull,
            long playerBuyEmpty,
            long playerBuyFull) {
    }

    /**
     * One entry in the catalog history; full-refresh entries carry no keys.
     */
    private record CatalogChange(
            long revision,
            boolean fullRefresh,
            Set<String> productKeys) {
    }

    /**
     * One products row as read before re-encoding.
     */
    private record StoredProduct(
            String productKey,
            byte[] exemplar,
            String displayName,
            String materialName,
            long createdAt,
            int dataVersion) {
    }

    /**
     * A re-encoded definition paired with the creation time of the first old product mapped to its
     * key.
     */
    private record ReencodedProduct(ProductDefinition product, long createdAt) {
    }

    /**
     * Count of expired orders plus the product keys to publish as changed.
     */
    private record ExpirationResult(int count, Set<String> productKeys) {
    }
}
