/*
 * Opens one SQLite file through JDBC and brings its schema up to version 12 by running numbered
 * migrations in order from initialize. After that it serves plain reads on fresh connections,
 * reads queued on one daemon thread, and write transactions that are serialized on this instance.
 * The connection settings are shared by every path, so each connection gets the same synchronous
 * mode and busy timeout. initialize must run before the other methods, because the tables and the
 * currency_decimals column they query are created there. rekey is the one path that turns foreign
 * keys off, and it checks them again before it commits.
 */
package com.zalvatix.market.storage;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** SQLite owner. */
public final class MarketDatabase implements AutoCloseable {
    /**
     * Built from the absolute path at construction, so a later change of working directory cannot
     * point connections at a different file.
     */
    private final String jdbcUrl;
    private final int busyTimeoutMillis;
    private final SQLiteSynchronousMode synchronousMode;
    /**
     * A single thread runs submitted reads one at a time. It is a daemon so it cannot keep the JVM
     * alive; close shuts it down.
     */
    private final ExecutorService readExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "market-database-reader");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Defaults to a 5000 ms busy timeout and FULL synchronous mode.
     */
    public MarketDatabase(Path databaseFile) {
        this(databaseFile, 5000, SQLiteSynchronousMode.FULL);
    }

    public MarketDatabase(Path databaseFile, int busyTimeoutMillis) {
        this(databaseFile, busyTimeoutMillis, SQLiteSynchronousMode.FULL);
    }

    /**
     * Only validates and stores settings; no connection is opened until a method needs one, so a
     * bad path shows up later as a MarketException.
     */
    public MarketDatabase(Path databaseFile, int busyTimeoutMillis, SQLiteSynchronousMode synchronousMode) {
        Objects.requireNonNull(databaseFile, "databaseFile");
        if (busyTimeoutMillis < 0) throw new IllegalArgumentException("busyTimeoutMillis must not be negative");
        this.jdbcUrl = "jdbc:sqlite:" + databaseFile.toAbsolutePath();
        this.busyTimeoutMillis = busyTimeoutMillis;
        this.synchronousMode = Objects.requireNonNull(synchronousMode, "synchronousMode");
    }

    public void initialize() {
        try (Connection connection = rawConnection(); Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=" + synchronousMode.name());
            statement.execute("PRAGMA foreign_keys=ON");
            statement.execute("PRAGMA busy_timeout=" + busyTimeoutMillis);
            // A fresh database gets the version table here, and the single row is seeded with 0
            // only when the table is empty, so every migration runs on first start.
            statement.execute("CREATE TABLE IF NOT EXISTS schema_version (version INTEGER NOT NULL)");
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM schema_version")) {
                if (rs.next() && rs.getInt(1) == 0) statement.executeUpdate("INSERT INTO schema_version VALUES (0)");
            }
            int version;
            try (ResultSet rs = statement.executeQuery("SELECT version FROM schema_version")) {
                if (!rs.next()) throw new SQLException("missing schema version");
                version = rs.getInt(1);
            }
            // Can run before any migration because schema_version was just created above.
            // requireCurrencyDecimals later reads this column.
            ensureCurrencyDecimalsColumn(statement);
            // Each migration commits its own version bump, so a failure leaves the stored version
            // at the last step that committed and the next initialize resumes there. Example: a
            // stored 9 runs V10, V11 and V12 only.
            if (version < 1) migrateV1(connection);
            // Must come after migrateV1, which creates products. Run earlier on a fresh file,
            // table_info would return no rows and the ALTER would fail on the missing table.
            ensureProductDataVersionColumn(statement);
            if (version < 2) migrateV2(connection);
            if (version < 3) migrateV3(connection);
            if (version < 4) migrateV4(connection);
            if (version < 5) migrateV5(connection);
            if (version < 6) migrateV6(connection);
            if (version < 7) migrateV7(connection);
            if (version < 8) migrateV8(connection);
            if (version < 9) migrateV9(connection);
            if (version < 10) migrateV10(connection);
            if (version < 11) migrateV11(connection);
            if (version < 12) migrateV12(connection);
            // Uses the version read before migrating. For a value above 12 none of the branches
            // above ran, so nothing was changed before this rejection.
            if (version > 12) throw new SQLException("database schema is newer than this plugin: " + version);
        } catch (SQLException e) {
            throw new MarketException("Could not initialize marketplace database", e);
        }
    }

    /**
     * SQLite's ALTER TABLE cannot change a CHECK constraint or swap columns, so the table is
     * rebuilt: create the new shape, copy the rows, drop the old table, then rename. price_steps
     * is dropped, and every existing row gets price_function 'LINEAR'.
     */
    private void migrateV12(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            // IMMEDIATE takes the write lock before the first change, so the copy cannot
            // interleave with another writer.
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    CREATE TABLE server_shop_inventory_v12 (
                      offer_key TEXT PRIMARY KEY,
                      product_key TEXT NOT NULL REFERENCES products(product_key),
                      stock INTEGER NOT NULL CHECK(stock >= 0),
                      capacity INTEGER NOT NULL CHECK(capacity > 0 AND stock <= capacity),
                      price_function TEXT NOT NULL
                        CHECK(price_function IN ('LINEAR','EXPONENTIAL')),
                      player_sell_empty INTEGER NOT NULL CHECK(player_sell_empty > 0),
                      player_sell_full INTEGER NOT NULL CHECK(player_sell_full > 0),
                      player_buy_empty INTEGER NOT NULL CHECK(player_buy_empty > 0),
                      player_buy_full INTEGER NOT NULL CHECK(player_buy_full > 0),
                      updated_at INTEGER NOT NULL
                    )""");
                s.executeUpdate("""
                    INSERT INTO server_shop_inventory_v12(
                      offer_key,product_key,stock,capacity,price_function,
                      player_sell_empty,player_sell_full,
                      player_buy_empty,player_buy_full,updated_at)
                    SELECT offer_key,product_key,stock,capacity,'LINEAR',
                           player_sell_empty,player_sell_full,
                           player_buy_empty,player_buy_full,updated_at
                    FROM server_shop_inventory""");
                s.executeUpdate("DROP TABLE server_shop_inventory");
                s.executeUpdate("ALTER TABLE server_shop_inventory_v12 RENAME TO server_shop_inventory");
                s.executeUpdate("UPDATE schema_version SET version=12");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * Creates the statistics table, fills it from the existing data and installs the triggers that
     * keep it current, all in one IMMEDIATE transaction. No other connection can write orders or
     * trades between the rebuild and the trigger creation.
     */
    private void migrateV11(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    CREATE TABLE product_market_stats (
                      product_key TEXT PRIMARY KEY,
                      best_buy INTEGER,
                      buy_quantity INTEGER NOT NULL DEFAULT 0,
                      best_sell INTEGER,
                      sell_quantity INTEGER NOT NULL DEFAULT 0,
                      minimum_price INTEGER,
                      maximum_price INTEGER,
                      average_price INTEGER,
                      traded_volume INTEGER NOT NULL DEFAULT 0,
                      last_traded_at INTEGER
                    )""");
                rebuildProductMarketStats(s);
                createProductMarketStatsTriggers(s);
                s.executeUpdate("UPDATE schema_version SET version=11");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * Takes a Statement rather than a connection, so it joins whatever transaction the caller has
     * open. It deletes every row and writes one per product. The buy and sell columns cover open
     * orders on that side; minimum, maximum and average cover open orders on both sides; trade
     * totals count every trade. Example: open buys at 10 and 12 with 3 and 5 remaining, plus an
     * open sell at 15 with 2 remaining, give best_buy 12, buy_quantity 8, best_sell 15,
     * sell_quantity 2, minimum 10, maximum 15 and average round(37/3) = 12.
     */
    static void rebuildProductMarketStats(Statement s) throws SQLException {
        s.executeUpdate("DELETE FROM product_market_stats");
        // The LEFT JOINs keep products that have no orders or trades, giving them NULL prices,
        // zero quantities and zero volume.
        s.executeUpdate("""
            INSERT INTO product_market_stats(
              product_key,best_buy,buy_quantity,best_sell,sell_quantity,
              minimum_price,maximum_price,average_price,traded_volume,last_traded_at)
            WITH order_stats AS (
              SELECT product_key,
                max(CASE WHEN side='BUY' AND status='OPEN' THEN unit_price END) best_buy,
                coalesce(sum(CASE WHEN side='BUY' AND status='OPEN'
                                  THEN remaining_quantity ELSE 0 END),0) buy_quantity,
                min(CASE WHEN side='SELL' AND status='OPEN' THEN unit_price END) best_sell,
                coalesce(sum(CASE WHEN side='SELL' AND status='OPEN'
                                  THEN remaining_quantity ELSE 0 END),0) sell_quantity,
                min(CASE WHEN status='OPEN' THEN unit_price END) minimum_price,
                max(CASE WHEN status='OPEN' THEN unit_price END) maximum_price,
                cast(round(avg(CASE WHEN status='OPEN' THEN unit_price END)) AS INTEGER) average_price
              FROM orders GROUP BY product_key
            ), trade_stats AS (
              SELECT product_key,coalesce(sum(quantity),0) traded_volume,
                     max(created_at) last_traded_at
              FROM trades GROUP BY product_key
            )
            SELECT p.product_key,o.best_buy,coalesce(o.buy_quantity,0),
                   o.best_sell,coalesce(o.sell_quantity,0),o.minimum_price,
                   o.maximum_price,o.average_price,coalesce(t.traded_volume,0),
                   t.last_traded_at
            FROM products p
            LEFT JOIN order_stats o ON o.product_key=p.product_key
            LEFT JOIN trade_stats t ON t.product_key=p.product_key""");
    }

    /**
     * Product triggers create or remove the empty stats row. Order triggers recompute that
     * product's order figures after any insert, update or delete. The trade trigger adds to the
     * running totals instead of rescanning.
     */
    private static void createProductMarketStatsTriggers(Statement s) throws SQLException {
        // OR IGNORE lets the insert pass when a row for the key already exists.
        s.executeUpdate("""
            CREATE TRIGGER product_stats_product_insert AFTER INSERT ON products BEGIN
              INSERT OR IGNORE INTO product_market_stats(product_key) VALUES(NEW.product_key);
            END""");
        s.executeUpdate("""
            CREATE TRIGGER product_stats_product_delete AFTER DELETE ON products BEGIN
              DELETE FROM product_market_stats WHERE product_key=OLD.product_key;
            END""");
        s.executeUpdate(orderStatsTrigger("product_stats_order_insert", "INSERT", "NEW"));
        s.executeUpdate(orderStatsTrigger("product_stats_order_update", "UPDATE", "NEW"));
        s.executeUpdate(orderStatsTrigger("product_stats_order_delete", "DELETE", "OLD"));
        // The max/coalesce keeps the later of the stored and new times and takes the new one when
        // the stored value is NULL. Example: stored 100 and new 90 keep 100.
        s.executeUpdate("""
            CREATE TRIGGER product_stats_trade_insert AFTER INSERT ON trades BEGIN
              INSERT OR IGNORE INTO product_market_stats(product_key) VALUES(NEW.product_key);
              UPDATE product_market_stats
              SET traded_volume=traded_volume+NEW.quantity,
                  last_traded_at=max(coalesce(last_traded_at,NEW.created_at),NEW.created_at)
              WHERE product_key=NEW.product_key;
            END""");
    }

    /**
     * row must be NEW for insert and update and OLD for delete, because a delete trigger has no
     * NEW row. The aggregate query always yields one row, even when no orders remain, which gives
     * NULL prices and zero quantities. The upsert leaves traded_volume and last_traded_at alone,
     * so trade totals survive order changes.
     */
    private static String orderStatsTrigger(String name, String event, String row) {
        return """
            CREATE TRIGGER %s AFTER %s ON orders BEGIN
            INSERT INTO product_market_stats(product_key,best_buy,buy_quantity,best_sell,sell_quantity,minimum_price,maximum_price,average_price)
            SELECT %s.product_key,
            max(CASE WHEN side='BUY' AND status='OPEN' THEN unit_price END),
            coalesce(sum(CASE WHEN side='BUY' AND status='OPEN' THEN remaining_quantity ELSE 0 END),0),
            min(CASE WHEN side='SELL' AND status='OPEN' THEN unit_price END),
            coalesce(sum(CASE WHEN side='SELL' AND status='OPEN' THEN remaining_quantity ELSE 0 END),0),
            min(CASE WHEN status='OPEN' THEN unit_price END),
            max(CASE WHEN status='OPEN' THEN unit_price END),
            cast(round(avg(CASE WHEN status='OPEN' THEN unit_price END)) AS INTEGER)
            FROM orders WHERE product_key=%s.product_key
            ON CONFLICT(product_key) DO UPDATE SET
            best_buy=excluded.best_buy,buy_quantity=excluded.buy_quantity,
            best_sell=excluded.best_sell,sell_quantity=excluded.sell_quantity,
            minimum_price=excluded.minimum_price,maximum_price=excluded.maximum_price,
            average_price=excluded.average_price;
            END""".formatted(name, event, row, row);
    }

    /**
     * Adds indexes only. The partial ones hold just the rows matching their WHERE clauses, such as
     * open orders, pending or ambiguous operations, available deliveries, watched preferences and
     * undelivered notifications, which keeps them small.
     */
    private void migrateV10(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    CREATE INDEX orders_open_created
                    ON orders(created_at, id) WHERE status='OPEN'""");
                s.executeUpdate("""
                    CREATE INDEX operations_unresolved_created
                    ON operations(created_at)
                    WHERE state IN ('PENDING','AMBIGUOUS')""");
                s.executeUpdate("CREATE INDEX trades_buy_order ON trades(buy_order_id, id)");
                s.executeUpdate("CREATE INDEX trades_sell_order ON trades(sell_order_id, id)");
                s.executeUpdate("CREATE INDEX ledger_order_kind ON ledger_entries(order_id, kind)");
                s.executeUpdate("""
                    CREATE INDEX deliveries_available_product
                    ON deliveries(recipient_id, product_key, reason, id)
                    WHERE status='AVAILABLE'""");
                s.executeUpdate("""
                    CREATE INDEX product_preferences_watched
                    ON product_preferences(product_key, player_id) WHERE watched=1""");
                s.executeUpdate("""
                    CREATE INDEX watch_notifications_order_pending
                    ON watch_notifications(sell_order_id, id) WHERE delivered_at IS NULL""");
                s.executeUpdate("UPDATE schema_version SET version=10");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * Existing trades read a fee of 0 through the default. The two indexes order each buyer's and
     * seller's trades newest first.
     */
    private void migrateV8(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    ALTER TABLE trades
                    ADD COLUMN fee INTEGER NOT NULL DEFAULT 0 CHECK(fee >= 0)""");
                s.executeUpdate("CREATE INDEX trades_buyer_time ON trades(buyer_id, created_at DESC)");
                s.executeUpdate("CREATE INDEX trades_seller_time ON trades(seller_id, created_at DESC)");
                s.executeUpdate("UPDATE schema_version SET version=8");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * Runs on every initialize and adds the column only when table_info lists no column of that
     * name, so a second run changes nothing.
     */
    private static void ensureProductDataVersionColumn(Statement statement) throws SQLException {
        boolean found = false;
        try (ResultSet columns = statement.executeQuery("PRAGMA table_info('products')")) {
            while (columns.next()) if ("data_version".equals(columns.getString("name"))) {
                found = true; break;
            }
        }
        if (!found) statement.executeUpdate("""
            ALTER TABLE products
            ADD COLUMN data_version INTEGER NOT NULL DEFAULT 0""");
    }

    /**
     * The column is nullable; NULL means no money scale has been recorded yet, which
     * requireCurrencyDecimals treats as first run.
     */
    private static void ensureCurrencyDecimalsColumn(Statement statement) throws SQLException {
        boolean found = false;
        try (ResultSet columns = statement.executeQuery("PRAGMA table_info('schema_version')")) {
            while (columns.next()) if ("currency_decimals".equals(columns.getString("name"))) {
                found = true; break;
            }
        }
        if (!found) statement.executeUpdate(
                "ALTER TABLE schema_version ADD COLUMN currency_decimals INTEGER");
    }

    /** Persists the money scale on first run and refuses a later re-denomination. */
    public void requireCurrencyDecimals(int configuredDecimals) {
        // The range is checked before any database access, so an out-of-range value never opens a
        // transaction.
        if (configuredDecimals < 0 || configuredDecimals > 6)
            throw new IllegalArgumentException("currency decimals must be from 0 to 6");
        // The read, the compare and the first store happen inside one write transaction, so two
        // callers cannot both see NULL and store different scales.
        write(connection -> {
            Integer stored;
            try (PreparedStatement query =
                         connection.prepareStatement("SELECT currency_decimals FROM schema_version");
                 ResultSet result = query.executeQuery()) {
                // A MarketException thrown here passes through write unchanged.
                if (!result.next()) throw new MarketException("missing schema version");
                int value = result.getInt(1);
                // wasNull is needed because getInt returns 0 for SQL NULL, and 0 is a valid scale.
                // Example: NULL with 2 configured stores 2; a later start with 3 throws, and one
                // with 2 changes nothing.
                stored = result.wasNull() ? null : value;
            }
            if (stored == null) {
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE schema_version SET currency_decimals=?")) {
                    update.setInt(1, configuredDecimals);
                    update.executeUpdate();
                }
            } else if (stored != configuredDecimals) {
                throw new MarketException("market.currency-decimals is " + configuredDecimals
                        + ", but this database uses " + stored
                        + "; changing it would re-denominate stored money");
            }
            // SqlWork must return a value, so this transaction returns null.
            return null;
        });
    }

    /**
     * The UNIQUE key lets the same notification type, order and trade be recorded at most once.
     * The partial index lists a recipient's undelivered rows oldest first.
     */
    private void migrateV9(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    CREATE TABLE market_notifications (
                      id INTEGER PRIMARY KEY AUTOINCREMENT,
                      recipient_id TEXT NOT NULL,
                      order_id TEXT NOT NULL REFERENCES orders(id),
                      trade_id INTEGER REFERENCES trades(id),
                      notification_type TEXT NOT NULL
                        CHECK(notification_type IN ('ORDER_FILLED','ORDER_EXPIRED')),
                      side TEXT NOT NULL CHECK(side IN ('BUY','SELL')),
                      product_key TEXT NOT NULL REFERENCES products(product_key),
                      quantity INTEGER NOT NULL CHECK(quantity > 0),
                      unit_price INTEGER NOT NULL CHECK(unit_price > 0),
                      created_at INTEGER NOT NULL,
                      delivered_at INTEGER,
                      UNIQUE(notification_type, order_id, trade_id)
                    )""");
                s.executeUpdate("""
                    CREATE INDEX market_notifications_pending
                    ON market_notifications(recipient_id, created_at, id)
                    WHERE delivered_at IS NULL""");
                s.executeUpdate("UPDATE schema_version SET version=9");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * Existing shop orders get inventory_backed 0. The inventory table's CHECKs keep stock between
     * 0 and capacity. Its price_steps column is replaced in migrateV12.
     */
    private void migrateV7(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    ALTER TABLE server_shop_orders
                    ADD COLUMN inventory_backed INTEGER NOT NULL DEFAULT 0
                    CHECK(inventory_backed IN (0,1))""");
                s.executeUpdate("""
                    CREATE TABLE server_shop_inventory (
                      offer_key TEXT PRIMARY KEY,
                      product_key TEXT NOT NULL REFERENCES products(product_key),
                      stock INTEGER NOT NULL CHECK(stock >= 0),
                      capacity INTEGER NOT NULL CHECK(capacity > 0 AND stock <= capacity),
                      price_steps INTEGER NOT NULL CHECK(price_steps > 0),
                      player_sell_empty INTEGER NOT NULL CHECK(player_sell_empty > 0),
                      player_sell_full INTEGER NOT NULL CHECK(player_sell_full > 0),
                      player_buy_empty INTEGER NOT NULL CHECK(player_buy_empty > 0),
                      player_buy_full INTEGER NOT NULL CHECK(player_buy_full > 0),
                      updated_at INTEGER NOT NULL
                    )""");
                s.executeUpdate("UPDATE schema_version SET version=7");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * A partial index on open orders by product. It holds no closed orders.
     */
    private void migrateV6(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    CREATE INDEX orders_open_product
                    ON orders(product_key) WHERE status='OPEN'""");
                s.executeUpdate("UPDATE schema_version SET version=6");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * The primary key ties each shop row to exactly one order, and the UNIQUE key allows at most
     * one order per offer, tier, side and window start.
     */
    private void migrateV5(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    CREATE TABLE server_shop_orders (
                      order_id TEXT PRIMARY KEY REFERENCES orders(id),
                      offer_key TEXT NOT NULL,
                      tier_index INTEGER NOT NULL,
                      side TEXT NOT NULL CHECK(side IN ('BUY','SELL')),
                      window_start INTEGER NOT NULL,
                      unlimited INTEGER NOT NULL CHECK(unlimited IN (0,1)),
                      UNIQUE(offer_key, tier_index, side, window_start)
                    )""");
                s.executeUpdate("""
                    CREATE INDEX server_shop_orders_slot
                    ON server_shop_orders(offer_key, tier_index, side, window_start)""");
                s.executeUpdate("UPDATE schema_version SET version=5");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * The UNIQUE key allows one watch notification per recipient and sell order. The partial index
     * serves the undelivered ones per recipient, oldest first.
     */
    private void migrateV4(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    CREATE TABLE watch_notifications (
                      id INTEGER PRIMARY KEY AUTOINCREMENT,
                      recipient_id TEXT NOT NULL,
                      sell_order_id TEXT NOT NULL REFERENCES orders(id),
                      product_key TEXT NOT NULL REFERENCES products(product_key),
                      quantity INTEGER NOT NULL CHECK(quantity > 0),
                      unit_price INTEGER NOT NULL CHECK(unit_price > 0),
                      created_at INTEGER NOT NULL,
                      delivered_at INTEGER,
                      UNIQUE(recipient_id, sell_order_id)
                    )""");
                s.executeUpdate("""
                    CREATE INDEX watch_notifications_pending
                    ON watch_notifications(recipient_id, created_at, id)
                    WHERE delivered_at IS NULL""");
                s.executeUpdate("UPDATE schema_version SET version=4");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * The composite primary key makes a repeated discovery of the same type and key by one player
     * a conflict rather than a second row.
     */
    private void migrateV3(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate(
                        "CREATE TABLE item_discoveries (\n"
                                + "  player_id TEXT NOT NULL,\n"
                                + "  discovery_type TEXT NOT NULL CHECK(discovery_type IN ('PRODUCT','MATERIAL')),\n"
                                + "  discovery_key TEXT NOT NULL,\n"
                                + "  discovered_at INTEGER NOT NULL,\n"
                                + "  PRIMARY KEY(player_id, discovery_type, discovery_key)\n"
                                + ")");
                s.executeUpdate("CREATE INDEX item_discoveries_player ON item_discoveries(player_id)");
                s.executeUpdate("UPDATE schema_version SET version=3");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }


    private void migrateV2(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                // The '' default lets NOT NULL be added to a table that already has rows.
                s.executeUpdate("ALTER TABLE products ADD COLUMN material_name TEXT NOT NULL DEFAULT ''");
                s.executeUpdate("""
                    CREATE TABLE product_preferences (
                      player_id TEXT NOT NULL, product_key TEXT NOT NULL REFERENCES products(product_key),
                      favorite INTEGER NOT NULL DEFAULT 0 CHECK(favorite IN (0,1)),
                      watched INTEGER NOT NULL DEFAULT 0 CHECK(watched IN (0,1)),
                      viewed_at INTEGER,
                      PRIMARY KEY(player_id, product_key)
                    )""");
                s.executeUpdate("CREATE INDEX product_preferences_player ON product_preferences(player_id, viewed_at DESC)");
                s.executeUpdate("UPDATE schema_version SET version=2");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * Creates the base tables for products, orders, trades, ledger, balances, deliveries and
     * operations. Prices, quantities and balances are held non-negative, or positive, by CHECK
     * constraints.
     */
    private void migrateV1(Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            s.execute("BEGIN IMMEDIATE");
            try {
                s.executeUpdate("""
                    CREATE TABLE products (
                      product_key TEXT PRIMARY KEY, exemplar BLOB NOT NULL, display_name TEXT NOT NULL,
                      created_at INTEGER NOT NULL
                    )""");
                s.executeUpdate("""
                    CREATE TABLE orders (
                      id TEXT PRIMARY KEY, product_key TEXT NOT NULL REFERENCES products(product_key),
                      owner_id TEXT NOT NULL, side TEXT NOT NULL CHECK(side IN ('BUY','SELL')),
                      time_in_force TEXT NOT NULL CHECK(time_in_force IN ('GTC','IOC')),
                      unit_price INTEGER NOT NULL CHECK(unit_price > 0),
                      original_quantity INTEGER NOT NULL CHECK(original_quantity > 0),
                      remaining_quantity INTEGER NOT NULL CHECK(remaining_quantity >= 0),
                      reserved_cash INTEGER NOT NULL CHECK(reserved_cash >= 0),
                      escrow_quantity INTEGER NOT NULL CHECK(escrow_quantity >= 0),
                      status TEXT NOT NULL CHECK(status IN ('PREPARED','OPEN','FILLED','CANCELLED','FAILED')),
                      created_at INTEGER NOT NULL, version INTEGER NOT NULL DEFAULT 0
                    )""");
                // The two book indexes hold only open orders in matching order: buys by highest
                // price and sells by lowest price, each then by oldest created_at and then id.
                s.executeUpdate("CREATE INDEX order_book_buy ON orders(product_key, unit_price DESC, created_at, id) WHERE side='BUY' AND status='OPEN'");
                s.executeUpdate("CREATE INDEX order_book_sell ON orders(product_key, unit_price, created_at, id) WHERE side='SELL' AND status='OPEN'");
                s.executeUpdate("CREATE INDEX orders_owner ON orders(owner_id, created_at DESC)");
                s.executeUpdate("""
                    CREATE TABLE trades (
                      id INTEGER PRIMARY KEY AUTOINCREMENT, product_key TEXT NOT NULL REFERENCES products(product_key),
                      buy_order_id TEXT NOT NULL REFERENCES orders(id), sell_order_id TEXT NOT NULL REFERENCES orders(id),
                      buyer_id TEXT NOT NULL, seller_id TEXT NOT NULL,
                      quantity INTEGER NOT NULL CHECK(quantity > 0), unit_price INTEGER NOT NULL CHECK(unit_price > 0),
                      created_at INTEGER NOT NULL
                    )""");
                s.executeUpdate("CREATE INDEX trades_product_time ON trades(product_key, created_at DESC)");
                s.executeUpdate("""
                    CREATE TABLE ledger_entries (
                      id INTEGER PRIMARY KEY AUTOINCREMENT, player_id TEXT NOT NULL,
                      order_id TEXT REFERENCES orders(id), trade_id INTEGER REFERENCES trades(id),
                      kind TEXT NOT NULL, amount INTEGER NOT NULL, created_at INTEGER NOT NULL
                    )""");
                s.executeUpdate("CREATE TABLE credit_balances (player_id TEXT PRIMARY KEY, amount INTEGER NOT NULL CHECK(amount >= 0), version INTEGER NOT NULL DEFAULT 0)");
                s.executeUpdate("""
                    CREATE TABLE deliveries (
                      id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_id TEXT NOT NULL,
                      product_key TEXT NOT NULL REFERENCES products(product_key), quantity INTEGER NOT NULL CHECK(quantity > 0),
                      reason TEXT NOT NULL, status TEXT NOT NULL CHECK(status IN ('AVAILABLE','CLAIMING','DELIVERED','QUARANTINED')),
                      created_at INTEGER NOT NULL, version INTEGER NOT NULL DEFAULT 0
                    )""");
                s.executeUpdate("CREATE INDEX deliveries_recipient ON deliveries(recipient_id, status, created_at)");
                s.executeUpdate("""
                    CREATE TABLE operations (
                      id TEXT PRIMARY KEY, type TEXT NOT NULL, state TEXT NOT NULL,
                      actor_id TEXT NOT NULL, reference_id TEXT, detail TEXT NOT NULL DEFAULT '',
                      created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL
                    )""");
                // These four triggers abort any UPDATE or DELETE, so trades and ledger rows can
                // only be added.
                s.executeUpdate("CREATE TRIGGER trades_no_update BEFORE UPDATE ON trades BEGIN SELECT RAISE(ABORT, 'trades are append-only'); END");
                s.executeUpdate("CREATE TRIGGER trades_no_delete BEFORE DELETE ON trades BEGIN SELECT RAISE(ABORT, 'trades are append-only'); END");
                s.executeUpdate("CREATE TRIGGER ledger_no_update BEFORE UPDATE ON ledger_entries BEGIN SELECT RAISE(ABORT, 'ledger is append-only'); END");
                s.executeUpdate("CREATE TRIGGER ledger_no_delete BEFORE DELETE ON ledger_entries BEGIN SELECT RAISE(ABORT, 'ledger is append-only'); END");
                s.executeUpdate("UPDATE schema_version SET version=1");
                s.execute("COMMIT");
            } catch (SQLException e) {
                s.execute("ROLLBACK");
                throw e;
            }
        }
    }

    /**
     * Opens a new JDBC connection on every call with no pooling; the caller owns it and must close
     * it. Foreign keys are on for each connection it returns.
     */
    Connection openConnection() throws SQLException {
        Connection c = rawConnection();
        try (Statement s = c.createStatement()) {
            s.execute("PRAGMA foreign_keys=ON");
            // WAL is a database property, but these three are connection
            // properties, so every new connection sets them again.
            s.execute("PRAGMA synchronous=" + synchronousMode.name());
            s.execute("PRAGMA busy_timeout=" + busyTimeoutMillis);
        }
        return c;
    }

    private Connection rawConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl);
    }

    <T> T read(SqlWork<T> work) {
        // Runs the work in autocommit mode with no explicit transaction and closes the connection
        // afterwards. It is not synchronized, so reads can run alongside a write; WAL lets readers
        // proceed while one writer holds the lock.
        try (Connection c = openConnection()) { return work.run(c); }
        catch (SQLException e) { throw new MarketException("Database read failed: " + e.getMessage(), e); }
    }

    <T> CompletableFuture<T> submitRead(Supplier<T> work) {
        // A single reader thread with an unbounded queue; each read opens its own connection.
        return CompletableFuture.supplyAsync(Objects.requireNonNull(work, "work"), readExecutor);
    }

    /** IMMEDIATE acquires the SQLite write lock before the work runs. */
    synchronized <T> T write(SqlWork<T> work) {
        // Synchronized on this instance, so only one write or rekey runs at a time in this
        // process. Other processes are held off by the IMMEDIATE lock and wait out the busy
        // timeout.
        try (Connection c = openConnection(); Statement s = c.createStatement()) {
            // If the lock is not acquired within the busy timeout, this throws, and the outer
            // handler wraps it.
            s.execute("BEGIN IMMEDIATE");
            // Commits only after the work returns normally, and returns its result only after the
            // commit succeeds.
            try { T result = work.run(c); s.execute("COMMIT"); return result; }
            catch (Exception e) {
                // A failed rollback is attached as suppressed, so the original exception stays the
                // one reported.
                try { s.execute("ROLLBACK"); } catch (SQLException rollback) { e.addSuppressed(rollback); }
                if (e instanceof MarketException m) throw m;
                // A rethrown SQLException is caught by the outer handler and wrapped as a
                // transaction failure. A MarketException escapes unchanged, and any other
                // exception is wrapped here.
                if (e instanceof SQLException sql) throw sql;
                throw new MarketException("Marketplace transaction failed", e);
            }
        } catch (SQLException e) { throw new MarketException("Database transaction failed", e); }
    }

    /** Runs product re-keying with foreign keys disabled, then verifies them before commit. */
    synchronized <T> T rekey(SqlWork<T> work) {
        try (Connection c = rawConnection(); Statement s = c.createStatement()) {
            s.execute("PRAGMA foreign_keys=OFF");
            s.execute("PRAGMA synchronous=" + synchronousMode.name());
            s.execute("PRAGMA busy_timeout=" + busyTimeoutMillis);
            s.execute("BEGIN IMMEDIATE");
            try {
                T result = work.run(c);
                // foreign_key_check returns one row per dangling reference. Any row aborts, and
                // the whole re-key rolls back; the message names the first table reported.
                try (ResultSet violations = s.executeQuery("PRAGMA foreign_key_check")) {
                    if (violations.next()) throw new SQLException(
                            "product re-key left an invalid foreign key in "
                                    + violations.getString("table"));
                }
                s.execute("COMMIT"); return result;
            } catch (Exception e) {
                try { s.execute("ROLLBACK"); } catch (SQLException rollback) { e.addSuppressed(rollback); }
                if (e instanceof MarketException m) throw m;
                if (e instanceof SQLException sql) throw sql;
                throw new MarketException("Product re-key failed", e);
            }
        } catch (SQLException e) { throw new MarketException("Product re-key transaction failed", e); }
    }

    /**
     * Holds no connections, so only the reader thread is stopped. Queued reads get up to 5 seconds
     * to finish; after that, shutdownNow interrupts the running read and removes tasks not yet
     * started.
     */
    @Override public void close() {
        readExecutor.shutdown();
        try {
            if (!readExecutor.awaitTermination(5, TimeUnit.SECONDS))
                readExecutor.shutdownNow();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            readExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    /**
     * Lets lambdas throw SQLException. The connection passed in belongs to read, write or rekey,
     * which close it after run returns, so the work must not keep it.
     */
    @FunctionalInterface interface SqlWork<T> { T run(Connection connection) throws SQLException; }
}
