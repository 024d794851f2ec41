/*
 * Exports every trade returned by the marketplace service as a CSV file named after the current
 * UTC second. The rows are written first to a hidden temporary file in the same directory, and
 * that file is then moved onto the final name. The move is atomic when the file system supports
 * it, so the final name only appears once every row has been written. The injectable clock fixes
 * the file name, and any I/O failure is rethrown as IllegalStateException.
 */
package com.zalvatix.market;

import com.zalvatix.market.domain.Trade;
import com.zalvatix.market.storage.MarketplaceService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/** Writes the complete trade history to a UTC-timestamped CSV file, via a temporary file. */
public final class MarketExporter {
    /**
     * The timestamp has one-second resolution, so two exports within the same second resolve to
     * the same target name.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter
            .ofPattern("uuuuMMdd-HHmmss").withZone(ZoneOffset.UTC);
    private final MarketplaceService market;
    private final Path directory;
    private final Clock clock;

    public MarketExporter(MarketplaceService market, Path directory) {
        this(market, directory, Clock.systemUTC());
    }

    /**
     * Package-private constructor that accepts a supplied clock, which alone decides the timestamp
     * in the file name.
     */
    MarketExporter(MarketplaceService market, Path directory, Clock clock) {
        this.market = Objects.requireNonNull(market);
        this.directory = Objects.requireNonNull(directory);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Writes all trades.
     *
     * @return the completed CSV file
     * @throws IllegalStateException when the file cannot be written
     */
    public Path exportTrades() {
        try {
            // Creates the export directory when it is absent, so the first export into a new
            // location does not fail.
            Files.createDirectories(directory);
            String name = "trades-" + FILE_TIME.format(clock.instant()) + ".csv";
            Path target = directory.resolve(name);
            // The temporary file sits in the target directory behind a leading dot, so the later
            // move stays on one file system.
            Path temporary = directory.resolve("." + name + ".tmp");
            try (BufferedWriter writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                writer.write("id,created_at,product_key,buy_order_id,sell_order_id,buyer_id,seller_id,"
                        + "quantity,unit_price,fee\n");
                for (Trade trade : market.allTrades()) {
                    // Only the product key goes through csv quoting; every other column is written
                    // in its plain string form without escaping.
                    writer.write(trade.id() + "," + trade.createdAt() + "," + csv(trade.productKey()) + ","
                            + trade.buyOrderId() + "," + trade.sellOrderId() + "," + trade.buyerId() + ","
                            + trade.sellerId() + "," + trade.quantity() + "," + trade.unitPrice() + ","
                            + trade.fee() + "\n");
                }
            }
            // The atomic move is tried first. A file system that refuses it gets a plain move
            // without REPLACE_EXISTING, which fails if the target name already exists.
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target);
            }
            return target;
        } catch (IOException failure) {
            throw new IllegalStateException("Could not write CSV export", failure);
        }
    }

    /**
     * Wraps the value in double quotes and doubles any inner quote, so a"b becomes "a""b" and
     * commas or quotes stay inside one field.
     */
    private static String csv(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
