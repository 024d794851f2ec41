package com.zalvatix.market.ui;

import com.zalvatix.market.domain.Delivery;
import com.zalvatix.market.domain.ExternalOperation;
import com.zalvatix.market.domain.MarketStatistics;
import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.OrderBookLevel;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.PurchaseQuote;
import com.zalvatix.market.domain.SaleQuote;
import com.zalvatix.market.paper.EncodedItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Service boundary used by the market UI. */
public interface MarketUiGateway {
    Page<ProductSummary> activeProducts(String query, OrderSide filter, ProductSort sort, ProductCollection collection,
            UUID playerId, int page, int pageSize);

    /** Synchronous fallback that completes immediately with {@link #activeProducts}. */
    default CompletableFuture<Page<ProductSummary>> activeProductsAsync(String query, OrderSide orderFilter,
            ProductSort sort, ProductCollection collection, UUID playerId, int zeroBasedPage, int pageSize) {
        // The synchronous query runs on the calling thread before the future is returned, so it is
        // already complete. An implementation backed by slow storage needs to override this to
        // avoid blocking the caller.
        return CompletableFuture.completedFuture(activeProducts(query, orderFilter, sort, collection, playerId,
                zeroBasedPage, pageSize));
    }

    /** Overload with an other-orders-only flag; the default ignores the flag. */
    default CompletableFuture<Page<ProductSummary>> activeProductsAsync(String query, OrderSide orderFilter,
            ProductSort sort, ProductCollection collection, UUID playerId, boolean otherOrdersOnly, int zeroBasedPage,
            int pageSize) {
        // Unless an implementation overrides this overload, otherOrdersOnly has no effect on the
        // results.
        return activeProductsAsync(query, orderFilter, sort, collection, playerId, zeroBasedPage, pageSize);
    }

    /** Convenience overload using name sort, all collections and no player. */
    default Page<ProductSummary> activeProducts(String query, OrderSide orderFilter, int zeroBasedPage, int pageSize) {
        // Passes a null player id, so any player-specific filtering depends on how the
        // implementation treats null.
        return activeProducts(query, orderFilter, ProductSort.NAME, ProductCollection.ALL, null, zeroBasedPage,
                pageSize);
    }

    Optional<ProductSummary> productSummary(String productKey);

    /** Returns summaries for those supplied keys that have one. */
    default Map<String, ProductSummary> productSummaries(List<String> productKeys) {
        // LinkedHashMap keeps input order only while building. Map.copyOf returns a map with
        // unspecified iteration order, so callers must not expect the order of productKeys. With
        // duplicate keys, the key appears once.
        LinkedHashMap<String, ProductSummary> summaries = new LinkedHashMap<>();
        for (String key : productKeys) {
            productSummary(key).ifPresent(summary -> summaries.put(key, summary));
        }
        return Map.copyOf(summaries);
    }

    /** Returns only summaries with a positive buy or sell quantity. */
    default Map<String, ProductSummary> catalogProductSummaries(List<String> productKeys) {
        LinkedHashMap<String, ProductSummary> active = new LinkedHashMap<>();
        productSummaries(productKeys).forEach((key, summary) -> {
            // Products with zero on both sides are dropped. Keys without any summary are already
            // absent from productSummaries.
            if (summary.buyQuantity() > 0L || summary.sellQuantity() > 0L) {
                active.put(key, summary);
            }
        });
        return Map.copyOf(active);
    }

    /** Returns catalogue changes after the given revision; the default reports none. */
    default CatalogChanges catalogChangesSince(long revision) {
        // Echoes the same revision with no keys and no full refresh, so a poller treats the
        // catalogue as unchanged.
        return new CatalogChanges(revision, false, Set.of());
    }

    /** Subscribes to catalogue changes; the default never notifies. */
    default AutoCloseable subscribeCatalogChanges(Consumer<CatalogChanges> listener) {
        // The returned handle's close() does nothing.
        return () -> {};
    }

    /** Records that a player viewed a product. */
    void recordProductView(UUID playerId, String productKey);

    /** Toggles a player's favourite state for a product. */
    boolean toggleFavorite(UUID playerId, String productKey);

    /** Toggles a player's watchlist state for a product. */
    boolean toggleWatchlist(UUID playerId, String productKey);

    /** Returns a player's preferences for a product. */
    ProductPreference productPreference(UUID playerId, String productKey);

    /** Returns market statistics for a product. */
    MarketStatistics marketStatistics(String productKey);

    List<OrderBookLevel> orderBook(String productKey, OrderSide side, int limit);

    List<Order> orders(UUID playerId, OrderSide filter, OrderStatus status);

    List<Order> openOrders();

    /** Server shop listings; none by default. */
    default List<ServerShopItem> serverShopItems() {
        return List.of();
    }

    /** Returns whether server liquidity for a product and side is unlimited. */
    default boolean unlimitedServerLiquidity(String productKey, OrderSide side) {
        return false;
    }

    List<Delivery> deliveries(UUID playerId);

    /** Returns a player's market credit balance. */
    long creditBalance(UUID playerId);

    String formatMoney(long amount);

    long parsePrice(String text);

    QuantityAvailability availableQuantity(Player player, EncodedItem item, OrderSide side, Long priceCeiling);

    PurchaseQuote immediateBuyQuote(Player player, EncodedItem item, long quantity);

    SaleQuote immediateSellQuote(Player player, EncodedItem item, long quantity);

    UiResult placeOrder(Player player, PendingOrder order);

    UiResult cancelOrder(Player player, UUID orderId);

    UiResult adminCancelOrder(UUID orderId);

    /** Cancels an order as an administrator and confiscates it, with a reason. */
    UiResult adminCancelAndConfiscate(UUID actorId, UUID orderId, String reason);

    boolean marketFrozen();

    void toggleMarketFrozen();

    String marketFreezeReason();

    void setMarketFrozen(boolean frozen, String reason, String actorName);

    EmergencyControls emergencyControls();

    void toggleEmergencyControl(String control, String actorName);

    List<AdminRule> adminRules();

    List<AdminAuditEntry> adminAudit();

    List<ExternalOperation> unresolvedOperations();

    UiResult resolveOperation(UUID operationId, String resolution, String actorName);

    AdminDashboardStats adminDashboardStats();

    /** Cancels several orders at once with a reason. */
    UiResult adminCancelOrders(List<UUID> orderIds, String reason);

    /** Returns the admin rules for one product. */
    AdminItemRules adminItemRules(String productKey);

    /** Admin restrictions for one product. */
    record AdminItemRules(boolean blacklisted, Long minimumPrice, Long maximumPrice) {}

    /** Toggles whether a product is blacklisted. */
    void toggleItemBlacklist(String productKey);

    /** Sets the minimum unit price for a product. */
    void setMinimumPrice(String productKey, Long price);

    /** Sets the maximum unit price for a product. */
    void setMaximumPrice(String productKey, Long price);

    /** Returns how much of the requested quantity the player can receive. */
    long claimCapacity(Player player, long requestedQuantity);

    /** Claims a quantity from one delivery. */
    UiResult claimDelivery(Player player, long deliveryId, long quantity);

    /** Claims the player's credit. */
    UiResult claimCredit(Player player);

    /** Claims all deliveries and credit. */
    UiResult claimAll(Player player);

    /** Admin rule for one product. */
    record AdminRule(String productKey, boolean blacklisted, Long minimumPrice, Long maximumPrice) {}

    /** One admin audit log entry. */
    record AdminAuditEntry(String actor, String action, String detail, long at) {}

    /** Counts shown on the admin dashboard. */
    record AdminDashboardStats(
            int openOrders,
            int buyOrders,
            int sellOrders,
            int unresolvedOperations,
            int restrictedItems
    ) {}

    /** Quantity limits for an order. */
    record QuantityAvailability(long inventory, long stackTopUp, long affordable, long stock, long listedStock,
                                long maximum) {}

    /** Player-specific discovery intent for a single product. */
    record ProductPreference(boolean favorite, boolean watched) {}

    /** Product keys changed after a revision, or a full refresh flag. */
    record CatalogChanges(long revision, boolean fullRefresh, Set<String> productKeys) {

        public CatalogChanges {
            // Set.copyOf makes the record independent of the caller's set. It throws on a null set
            // or null elements.
            productKeys = Set.copyOf(productKeys);
        }
    }

    /** Emergency freeze switches. */
    record EmergencyControls(boolean buysFrozen, boolean sellsFrozen, boolean withdrawalsFrozen,
                             boolean serverShopFrozen) {}

    /** Server shop item listing. */
    record ServerShopItem(String key, byte[] itemPayload, String displayName, List<String> configuration, Long stock,
                          Long capacity, int openBuyOrders, long openBuyQuantity, int openSellOrders,
                          long openSellQuantity) {

        public ServerShopItem {
            // Arrays are mutable, so the payload is cloned on the way in and again in the
            // accessor. The caller and the record never share the array.
            itemPayload = itemPayload.clone();
            // List.copyOf detaches the list and rejects null elements.
            configuration = List.copyOf(configuration);
        }

        /** Returns a defensive copy of the listed item payload. */
        @Override
        public byte[] itemPayload() {
            return itemPayload.clone();
        }
    }

    /** Text result that can be sent to a player or rendered in a status icon. */
    record UiResult(boolean success, Component message) {
        public UiResult {
            // A null message becomes Component.empty(), so senders and status icons never receive
            // null.
            if (message == null) {
                message = Component.empty();
            }
        }

        public static UiResult success(Component message) {
            return new UiResult(true, message);
        }

        public static UiResult failure(Component message) {
            return new UiResult(false, message);
        }
    }
}
