/*
 * Player discoveries live in item_discoveries, keyed by the player UUID as text, a type tag of
 * PRODUCT or MATERIAL, and the key. Recording uses the database write path and lookups the read
 * path. The two tags keep products and materials apart, so a key recorded as a product is not
 * found as a material.
 */
package com.zalvatix.market.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Records which products and materials a player has discovered. */
public final class ItemDiscoveryStore {

  private final MarketDatabase database;

  public ItemDiscoveryStore(MarketDatabase database) {
    this.database = Objects.requireNonNull(database, "database");
  }

  public void recordProduct(UUID playerId, String productKey) {
    record(playerId, "PRODUCT", productKey);
  }

  public void recordMaterial(UUID playerId, String materialKey) {
    record(playerId, "MATERIAL", materialKey);
  }

  public boolean hasProduct(UUID playerId, String productKey) {
    return contains(playerId, "PRODUCT", productKey);
  }

  public boolean hasMaterial(UUID playerId, String materialKey) {
    return contains(playerId, "MATERIAL", materialKey);
  }

  private void record(UUID playerId, String type, String key) {
    Objects.requireNonNull(playerId, "playerId");
    Objects.requireNonNull(key, "key");
    database.write(connection -> {
      // INSERT OR IGNORE turns a constraint conflict, such as a repeated discovery where the table
      // enforces uniqueness, into a no-op instead of an error.
      try (PreparedStatement statement = connection.prepareStatement("""
          INSERT OR IGNORE INTO item_discoveries
            (player_id, discovery_type, discovery_key, discovered_at)
          VALUES (?, ?, ?, ?)""")) {
        statement.setString(1, playerId.toString());
        statement.setString(2, type);
        statement.setString(3, key);
        // The discovery time is stored as epoch milliseconds taken when the write runs.
        statement.setLong(4, Instant.now().toEpochMilli());
        statement.executeUpdate();
      }
      // The write callback has no result to hand back.
      return null;
    });
  }

  private boolean contains(UUID playerId, String type, String key) {
    Objects.requireNonNull(playerId, "playerId");
    Objects.requireNonNull(key, "key");
    return database.read(connection -> {
      try (PreparedStatement statement = connection.prepareStatement("""
          SELECT 1 FROM item_discoveries
          WHERE player_id = ? AND discovery_type = ? AND discovery_key = ?""")) {
        statement.setString(1, playerId.toString());
        statement.setString(2, type);
        statement.setString(3, key);
        try (ResultSet result = statement.executeQuery()) {
          // next() is true as soon as one row matches, so duplicate rows still just read as
          // discovered.
          return result.next();
        }
      }
    });
  }
}
