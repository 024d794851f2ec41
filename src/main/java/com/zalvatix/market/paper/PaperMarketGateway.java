/*
 * Connects the market interface to the storage service, the Vault economy and Paper player
 * inventories. Catalog, preference and statistics queries mostly go straight to
 * MarketplaceService. The player paths that move money or items run in three steps: the service
 * records an operation, the Vault call or inventory change runs, and the operation is then
 * completed, failed, or marked ambiguous (quarantined) when the outcome is unknown. Administrator
 * methods settle quarantined operations by marking them successful, restoring them, or repeating
 * the external step. Pending market and watchlist messages go to online players, and only the
 * messages actually sent are acknowledged.
 */
package com.zalvatix.market.paper;

import com.zalvatix.market.MarketModeration;
import com.zalvatix.market.api.event.MarketOrderEvent;
import com.zalvatix.market.api.event.MarketTradeEvent;
import com.zalvatix.market.domain.CancelResult;
import com.zalvatix.market.domain.Delivery;
import com.zalvatix.market.domain.DeliveryStatus;
import com.zalvatix.market.domain.ExternalOperation;
import com.zalvatix.market.domain.MarketNotification;
import com.zalvatix.market.domain.MarketNotificationText;
import com.zalvatix.market.domain.MarketStatistics;
import com.zalvatix.market.domain.OperationState;
import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.OrderBookLevel;
import com.zalvatix.market.domain.OrderResult;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.PlaceOrderCommand;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductDefinition;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.PurchaseQuote;
import com.zalvatix.market.domain.SaleQuote;
import com.zalvatix.market.domain.ServerShopInventory;
import com.zalvatix.market.domain.ServerShopLevel;
import com.zalvatix.market.domain.ServerShopOffer;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.domain.Trade;
import com.zalvatix.market.domain.WatchNotification;
import com.zalvatix.market.storage.MarketException;
import com.zalvatix.market.storage.MarketplaceService;
import com.zalvatix.market.ui.MarketUiGateway;
import com.zalvatix.market.ui.PendingOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class PaperMarketGateway implements MarketUiGateway {
    private final MarketplaceService market;
    private final PaperItemCodec items;
    private final VaultGateway vault;
    private final MoneyScale money;
    private final Logger logger;
    /**
     * Upper bound for order quantities and quote requests. availableQuantity also uses it as the
     * starting value for every limit it computes.
     */
    private final long maximumQuantity;
    /**
     * Passed into each catalog query. When it is false, catalogProductSummaries also drops
     * products that have no open quantity on either side.
     */
    private final boolean showInactiveProducts;
    /**
     * Null when the seven-argument constructor is used. placeOrder, claimDelivery, claimCredit,
     * claimAll and autoDeliverCancellation test for null before reading it. The administrator
     * methods use it directly.
     */
    private final MarketModeration moderation;
    /**
     * Holds an unmodifiable copy made at construction, so later changes to the caller's list have
     * no effect here. List.copyOf also rejects null elements.
     */
    private final List<ServerShopOffer> serverShopOffers;

    /**
     * Builds a gateway with no moderation object and an empty server-shop offer list.
     */
    public PaperMarketGateway(
            final MarketplaceService market,
            final PaperItemCodec items,
            final VaultGateway vault,
            final MoneyScale money,
            final Logger logger,
            final long maximumQuantity,
            final boolean showInactiveProducts) {
        this(market, items, vault, money, logger, maximumQuantity, showInactiveProducts, null, List.of());
    }

    /**
     * Builds a gateway with moderation but without server-shop offers.
     */
    public PaperMarketGateway(
            final MarketplaceService market,
            final PaperItemCodec items,
            final VaultGateway vault,
            final MoneyScale money,
            final Logger logger,
            final long maximumQuantity,
            final boolean showInactiveProducts,
            final MarketModeration moderation) {
        this(market, items, vault, money, logger, maximumQuantity, showInactiveProducts, moderation, List.of());
    }

    public PaperMarketGateway(
            final MarketplaceService market,
            final PaperItemCodec items,
            final VaultGateway vault,
            final MoneyScale money,
            final Logger logger,
            final long maximumQuantity,
            final boolean showInactiveProducts,
            final MarketModeration moderation,
            final List<ServerShopOffer> serverShopOffers) {
        this.market = market;
        this.items = items;
        this.vault = vault;
        this.money = money;
        this.logger = logger;
        this.maximumQuantity = maximumQuantity;
        this.showInactiveProducts = showInactiveProducts;
        this.moderation = moderation;
        this.serverShopOffers = List.copyOf(serverShopOffers);
    }
    /**
     * Adds the configured showInactiveProducts flag to the caller's filters. The page index counts
     * from zero.
     */
    @Override public Page<ProductSummary> activeProducts(final String query, final OrderSide orderFilter, final ProductSort sort, final ProductCollection collection, final UUID playerId, final int zeroBasedPage, final int pageSize) { return market.activeProducts(query, orderFilter, sort, collection, playerId, showInactiveProducts, zeroBasedPage, pageSize); }
    @Override public CompletableFuture<Page<ProductSummary>> activeProductsAsync(final String query, final OrderSide orderFilter, final ProductSort sort, final ProductCollection collection, final UUID playerId, final int page, final int pageSize) {
        return market.activeProductsAsync(query, orderFilter, sort, collection, playerId, showInactiveProducts, page, pageSize);
    }
    /**
     * The extra otherOrdersOnly flag is passed through unchanged, next to showInactiveProducts.
     */
    @Override public CompletableFuture<Page<ProductSummary>> activeProductsAsync(final String query, final OrderSide orderFilter, final ProductSort sort, final ProductCollection collection, final UUID playerId, final boolean otherOrdersOnly, final int page, final int pageSize) {
        return market.activeProductsAsync(query, orderFilter, sort, collection, playerId, showInactiveProducts, otherOrdersOnly, page, pageSize);
    }
    @Override public Optional<ProductSummary> productSummary(final String productKey) { return market.productSummary(productKey); }
    @Override public Map<String, ProductSummary> productSummaries(final List<String> productKeys) { return market.productSummaries(productKeys); }
    /**
     * Fetches the summaries once, then filters them only when inactive products are hidden. A
     * product is kept when either side has open quantity. For example, buy 0 and sell 3 is kept,
     * while buy 0 and sell 0 is dropped. The result is an unmodifiable map.
     */
    @Override public Map<String, ProductSummary> catalogProductSummaries(final List<String> productKeys) {
        final Map<String, ProductSummary> summaries = market.productSummaries(productKeys);
        if (showInactiveProducts) {
            return summaries;
        }
        final var active = new LinkedHashMap<String, ProductSummary>();
        summaries.forEach((productKey, summary) -> {
            if (summary.buyQuantity() > 0 || summary.sellQuantity() > 0) {
                active.put(productKey, summary);
            }
        });
        return Map.copyOf(active);
    }
    /**
     * Copies the service's change record into the interface's record field by field, so the UI
     * layer never sees the storage type.
     */
    @Override public MarketUiGateway.CatalogChanges catalogChangesSince(final long revision) {
        final MarketplaceService.CatalogChanges changes = market.catalogChangesSince(revision);
        return new MarketUiGateway.CatalogChanges(changes.revision(), changes.fullRefresh(), changes.productKeys());
    }
    @Override public AutoCloseable subscribeCatalogChanges(final Consumer<MarketUiGateway.CatalogChanges> listener) {
        // Wraps the caller's listener so that each service change is translated before delivery.
        // The returned handle is the service's own subscription handle.
        return market.subscribeCatalogChanges(changes -> listener.accept(new MarketUiGateway.CatalogChanges(changes.revision(), changes.fullRefresh(), changes.productKeys())));
    }
    @Override public void recordProductView(final UUID playerId, final String productKey) { market.recordProductView(playerId, productKey); }
    @Override public boolean toggleFavorite(final UUID playerId, final String productKey) { return market.toggleFavorite(playerId, productKey); }
    @Override public boolean toggleWatchlist(final UUID playerId, final String productKey) { return market.toggleWatchlist(playerId, productKey); }
    /**
     * Converts the service preference into the UI record, keeping the favorite and watched flags.
     */
    @Override public MarketUiGateway.ProductPreference productPreference(final UUID playerId, final String productKey) {
        final MarketplaceService.ProductPreference preference = market.productPreference(playerId, productKey);
        return new MarketUiGateway.ProductPreference(preference.favorite(), preference.watched());
    }
    @Override public MarketStatistics marketStatistics(final String productKey) { return market.marketStatistics(productKey); }
    @Override public List<OrderBookLevel> orderBook(final String productKey, final OrderSide side, final int priceLevelLimit) { return market.orderBook(productKey, side, priceLevelLimit); }
    @Override public List<Order> orders(final UUID ownerId, final OrderSide sideFilter, final OrderStatus statusFilter) { return market.orders(ownerId, sideFilter, statusFilter); }
    @Override public List<Order> openOrders() { return market.openOrders(); }
    /**
     * Returns true when any offer for this product gives endless supply on the requested side. For
     * BUY, that means an inventory-backed offer whose capacity is Long.MAX_VALUE. For either side,
     * it also means a level marked unlimited that quotes a price on that side: buyPrice for BUY,
     * sellPrice for SELL. Example: a single unlimited level with buyPrice 100 and a null sellPrice
     * yields true for BUY and false for SELL.
     */
    @Override public boolean unlimitedServerLiquidity(final String productKey, final OrderSide side) {
        return serverShopOffers.stream()
                .filter(offer -> offer.product().productKey().equals(productKey))
                .anyMatch(offer -> (side == OrderSide.BUY
                        && offer.inventory() != null
                        && offer.inventory().capacity() == Long.MAX_VALUE)
                        || offer.levels().stream().anyMatch(level -> level.unlimited()
                        && (side == OrderSide.BUY ? level.buyPrice() != null : level.sellPrice() != null)));
    }
    /**
     * Builds one description per offer. Inventory-backed offers get four text lines, the live
     * stock and the capacity. Level-based offers get one line per level, and their stock and
     * capacity are null. Open buy and sell order counts and quantities come from the service for
     * every offer.
     */
    @Override public List<MarketUiGateway.ServerShopItem> serverShopItems() {
        return serverShopOffers.stream().map(offer -> {
            final List<String> configuration = new ArrayList<>();
            final Long stock;
            final Long capacity;
            if (offer.inventory() != null) {
                final ServerShopInventory inventory = offer.inventory();
                configuration.add("Inventory-backed, " + inventory.priceFunction().name().toLowerCase(Locale.ROOT) + " pricing");
                configuration.add("Initial stock: " + inventory.initialStock()
                        + " / capacity: " + (inventory.capacity() == Long.MAX_VALUE ? "∞" : inventory.capacity()));
                configuration.add("Player sells: " + formatMoney(inventory.playerSellPriceAtEmpty())
                        + " empty -> " + formatMoney(inventory.playerSellPriceAtFull()) + " full");
                configuration.add("Player buys: " + formatMoney(inventory.playerBuyPriceAtEmpty())
                        + " empty -> " + formatMoney(inventory.playerBuyPriceAtFull()) + " full");
                // An empty OptionalLong from the service becomes a null stock, so the item can
                // show an unknown stock instead of zero.
                final OptionalLong currentStock = market.serverShopStock(offer.key());
                stock = currentStock.isPresent() ? currentStock.getAsLong() : null;
                capacity = inventory.capacity();
            } else {
                // Levels are numbered from 1 in the text. A null price is shown as off, and an
                // unlimited level shows unlimited instead of its quantity.
                for (int index = 0; index < offer.levels().size(); index++) {
                    final ServerShopLevel level = offer.levels().get(index);
                    final String quantity = level.unlimited() ? "unlimited" : Long.toString(level.quantity());
                    configuration.add("Level " + (index + 1)
                            + ": buys " + (level.buyPrice() == null ? "off" : formatMoney(level.buyPrice()))
                            + ", sells " + (level.sellPrice() == null ? "off" : formatMoney(level.sellPrice()))
                            + " (" + quantity + ")");
                }
                stock = null;
                capacity = null;
            }
            final MarketplaceService.ServerShopActivity activity = market.serverShopActivity(offer.key());
            return new MarketUiGateway.ServerShopItem(
                    offer.key(),
                    offer.product().exemplar(),
                    offer.product().displayName(),
                    configuration,
                    stock,
                    capacity,
                    activity.openBuyOrders(),
                    activity.openBuyQuantity(),
                    activity.openSellOrders(),
                    activity.openSellQuantity());
        }).toList();
    }
    @Override public boolean marketFrozen() { return moderation.frozen(); }
    @Override public void toggleMarketFrozen() { moderation.toggleFrozen(); }
    @Override public String marketFreezeReason() { return moderation.freezeReason(); }
    /**
     * Stores the new frozen state with its actor first, then broadcasts a notice to every player.
     * The reason is appended only when freezing and only if it is not blank. Reopening the market
     * shows no reason.
     */
    @Override public void setMarketFrozen(final boolean frozen, final String reason, final String actor) {
        moderation.setGlobalFrozen(frozen, reason, actor);
        Component notice = Component.text(frozen ? "The market has been frozen" : "The market is now open",
                frozen ? NamedTextColor.RED : NamedTextColor.GREEN);
        if (frozen && reason != null && !reason.isBlank()) {
            notice = notice.append(Component.text(": " + reason, NamedTextColor.YELLOW));
        }
        Bukkit.broadcast(notice);
    }
    @Override public MarketUiGateway.EmergencyControls emergencyControls() {
        return new MarketUiGateway.EmergencyControls(
                moderation.buysFrozen(),
                moderation.sellsFrozen(),
                moderation.withdrawalsFrozen(),
                moderation.serverShopFrozen());
    }
    /**
     * Changes the named control in moderation, then broadcasts the control name exactly as the
     * caller passed it.
     */
    @Override public void toggleEmergencyControl(final String control, final String actor) {
        moderation.toggleEmergency(control, actor);
        Bukkit.broadcast(Component.text("Market emergency control changed: " + control, NamedTextColor.YELLOW));
    }
    /**
     * Flattens each moderation rule into its product key, blacklist flag and price bounds.
     */
    @Override public List<MarketUiGateway.AdminRule> adminRules() {
        return moderation.rules().stream().map(rule -> new MarketUiGateway.AdminRule(
                rule.productKey(),
                rule.bounds().blacklisted(),
                rule.bounds().minimumPrice(),
                rule.bounds().maximumPrice())).toList();
    }
    @Override public List<MarketUiGateway.AdminAuditEntry> adminAudit() {
        return moderation.auditEntries().stream().map(entry -> new MarketUiGateway.AdminAuditEntry(
                entry.actor(),
                entry.action(),
                entry.detail(),
                entry.at())).toList();
    }
    @Override public List<ExternalOperation> unresolvedOperations() { return market.unresolvedOperations(); }
    /**
     * Maps the resolution word to one of the three administrator actions. Any other word yields a
     * failure result, and the audit entry is still written for it. Each helper looks up the
     * operation before its own try block, so a missing or already resolved operation throws out of
     * this method before the audit entry is recorded.
     */
    @Override public MarketUiGateway.UiResult resolveOperation(final UUID operationId, final String resolution, final String actor) {
        final AdminResult result = switch (resolution) {
            case "success" -> resolveOperationSuccess(operationId);
            case "restore" -> restoreOperation(operationId, "restored by " + actor);
            case "retry" -> retryOperation(operationId);
            default -> AdminResult.failure("Unknown resolution.");
        };
        // The audit action name uses the upper-cased resolution word, and the detail is the
        // operation id.
        moderation.record(actor, "RESOLVE_OPERATION_" + resolution.toUpperCase(), operationId.toString());
        return new MarketUiGateway.UiResult(result.success(), Component.text(
                result.message(), result.success() ? NamedTextColor.GREEN
                        : NamedTextColor.RED));
    }
    /**
     * Side counts come from a single snapshot of open orders, so buy plus sell equals the total.
     * Unresolved operations and rule counts are read separately.
     */
    @Override public MarketUiGateway.AdminDashboardStats adminDashboardStats() {
        final var orders = market.openOrders();
        return new MarketUiGateway.AdminDashboardStats(
                orders.size(),
                (int) orders.stream().filter(order -> order.side() == OrderSide.BUY).count(),
                (int) orders.stream().filter(order -> order.side() == OrderSide.SELL).count(),
                market.unresolvedOperations().size(),
                moderation.rules().size());
    }
    /**
     * Cancels each order on its own, and counts only those whose result reports success. The audit
     * detail has the form "2 of 3", meaning two of three ids were cancelled. The returned result
     * reports success even when none were cancelled.
     */
    @Override public MarketUiGateway.UiResult adminCancelOrders(final List<UUID> orderIds, final String actor) {
        int cancelled = 0;
        for (final UUID orderId : orderIds) {
            if (adminCancelOrder(orderId).success()) {
                cancelled++;
            }
        }
        moderation.record(actor, "BULK_CANCEL_ORDERS", cancelled + " of " + orderIds.size());
        return MarketUiGateway.UiResult.success(Component.text(
                "Cancelled " + cancelled + " order(s).", NamedTextColor.GREEN));
    }
    @Override public MarketUiGateway.AdminItemRules adminItemRules(final String productKey) {
        final MarketModeration.Bounds bounds = moderation.bounds(productKey);
        return new MarketUiGateway.AdminItemRules(bounds.blacklisted(), bounds.minimumPrice(), bounds.maximumPrice());
    }
    @Override public void toggleItemBlacklist(final String productKey) {
        moderation.toggleBlacklist(productKey);
        // The audit actor is the fixed word administrator, because this method takes no actor
        // parameter.
        moderation.record("administrator", "TOGGLE_ITEM_BLACKLIST", productKey);
    }
    @Override public void setMinimumPrice(final String productKey, final Long price) {
        // A null price is passed on to moderation unchanged, and the audit detail then reads
        // key=null.
        moderation.setMinimum(productKey, price);
        moderation.record("administrator", "SET_ITEM_MINIMUM", productKey + "=" + price);
    }
    @Override public void setMaximumPrice(final String productKey, final Long price) {
        moderation.setMaximum(productKey, price);
        moderation.record("administrator", "SET_ITEM_MAXIMUM", productKey + "=" + price);
    }
    @Override public List<Delivery> deliveries(final UUID recipientId) { return market.deliveries(recipientId); }
    @Override public long creditBalance(final UUID playerId) { return market.creditBalance(playerId); }
    /**
     * Amounts throughout this class are whole minor units, and Vault produces the display text.
     */
    @Override public String formatMoney(final long minorUnits) { return vault.format(minorUnits); }

    /**
     * Finishes an unresolved operation as if its external step had worked. AMBIGUOUS operations go
     * through the resolveAmbiguous method for their type. PENDING ones use the same complete
     * method that the normal player flow would have called. Cancel operations throw inside the try
     * and come back as a failure result. After a successful resolution, online players receive any
     * market notifications that completing the order or claim created.
     */
    public AdminResult resolveOperationSuccess(final UUID operationId) {
        requireMainThread();
        final ExternalOperation operation = unresolved(operationId);
        try {
            switch (operation.type()) {
                case FUND_BUY, ESCROW_SELL -> {
                    if (operation.state() == OperationState.AMBIGUOUS) {
                        market.resolveAmbiguousOrderSuccess(operationId);
                    } else {
                        market.completePreparedOrder(operationId);
                    }
                }
                case CLAIM_CREDIT -> {
                    if (operation.state() == OperationState.AMBIGUOUS) {
                        market.resolveAmbiguousCreditClaimSuccess(operationId);
                    } else {
                        market.completeCreditClaim(operationId);
                    }
                }
                case CLAIM_DELIVERY -> {
                    if (operation.state() == OperationState.AMBIGUOUS) {
                        market.resolveAmbiguousDeliveryClaimSuccess(operationId);
                    } else {
                        market.completeDeliveryClaim(operationId);
                    }
                }
                case CANCEL_ORDER -> throw new MarketException("cancel operations cannot be ambiguous");
            }
            sendPendingMarketNotificationsToOnlinePlayers();
            return AdminResult.success("Marked " + operationId + " successful.");
        } catch (final RuntimeException failure) {
            return AdminResult.failure("Could not resolve operation: " + failure.getMessage());
        }
    }

    /**
     * Undoes an unresolved operation so the player gets the value back through the market inbox.
     * Order operations go to restoreUnresolvedOrder whatever their state. Claim operations use the
     * ambiguous or plain failure method according to their state. A null or blank reason is
     * replaced with a default text before it is stored.
     */
    public AdminResult restoreOperation(final UUID operationId, final String reason) {
        requireMainThread();
        final ExternalOperation operation = unresolved(operationId);
        final String detail = reason == null || reason.isBlank() ? "restored by administrator" : reason;
        try {
            switch (operation.type()) {
                case FUND_BUY, ESCROW_SELL -> market.restoreUnresolvedOrder(operationId, detail);
                case CLAIM_CREDIT -> {
                    if (operation.state() == OperationState.AMBIGUOUS) {
                        market.resolveAmbiguousCreditClaimFailure(operationId, detail);
                    } else {
                        market.failCreditClaim(operationId, detail);
                    }
                }
                case CLAIM_DELIVERY -> {
                    if (operation.state() == OperationState.AMBIGUOUS) {
                        market.resolveAmbiguousDeliveryClaimFailure(operationId, detail);
                    } else {
                        market.failDeliveryClaim(operationId, detail);
                    }
                }
                case CANCEL_ORDER -> throw new MarketException("cancel operations cannot be ambiguous");
            }
            return AdminResult.success("Restored " + operationId + " to the player's market inbox.");
        } catch (final RuntimeException failure) {
            return AdminResult.failure("Could not restore operation: " + failure.getMessage());
        }
    }

    /**
     * Repeats the external step of an operation, then applies it in the service. A refusal from
     * Vault or the inventory returns a failure and leaves the operation as it was. Any exception,
     * including a parse error or an arithmetic overflow in a helper, is logged at SEVERE and
     * reported as uncertain. The catch block does not change the operation.
     */
    public AdminResult retryOperation(final UUID operationId) {
        requireMainThread();
        final ExternalOperation operation = unresolved(operationId);
        try {
            return switch (operation.type()) {
                case FUND_BUY -> retryBuy(operation);
                case ESCROW_SELL -> retrySell(operation);
                case CLAIM_CREDIT -> retryCredit(operation);
                case CLAIM_DELIVERY -> retryDelivery(operation);
                case CANCEL_ORDER -> AdminResult.failure("Cancel operations cannot be retried.");
            };
        } catch (final RuntimeException failure) {
            logger.log(Level.SEVERE, "Administrator retry failed for operation " + operationId, failure);
            return AdminResult.failure("Retry result is uncertain; operation remains quarantined: " + failure.getMessage());
        }
    }

    /**
     * Withdraws the order's unit price times its original quantity. For example, 250 minor units
     * times 12 items means a withdrawal of 3000. multiplyExact throws on overflow instead of
     * wrapping, and retryOperation reports that exception.
     */
    private AdminResult retryBuy(final ExternalOperation operation) {
        final Order order = requiredOrder(operation);
        final VaultGateway.Result withdrawal = vault.withdraw(
                order.ownerId(),
                Math.multiplyExact(order.unitPrice(), order.originalQuantity()));
        if (!withdrawal.success()) {
            return AdminResult.failure("Vault rejected the retry; operation remains quarantined: " + withdrawal.error());
        }
        completeOrderRetry(operation);
        return AdminResult.success("Retried Vault withdrawal and applied operation " + operation.id() + '.');
    }

    /**
     * Item removal needs the owner online. The stored product exemplar is decoded, and the order's
     * original quantity of matching items is taken. Math.toIntExact throws when that quantity does
     * not fit in an int.
     */
    private AdminResult retrySell(final ExternalOperation operation) {
        final Order order = requiredOrder(operation);
        final Player player = Bukkit.getPlayer(order.ownerId());
        if (player == null) {
            return AdminResult.failure("The player must be online to retry item removal.");
        }
        final ProductDefinition product = market.product(order.productKey())
                .orElseThrow(() -> new MarketException("stored product is missing"));
        final ItemStack exemplar = items.decode(product.exemplar());
        if (!InventoryEscrow.removeSimilar(player, exemplar, Math.toIntExact(order.originalQuantity()), items)) {
            return AdminResult.failure("The player does not have enough matching items; operation remains quarantined.");
        }
        completeOrderRetry(operation);
        return AdminResult.success("Retried inventory escrow and applied operation " + operation.id() + '.');
    }

    private AdminResult retryCredit(final ExternalOperation operation) {
        // For credit claims, referenceId holds the amount as a decimal string and actorId holds
        // the player's UUID. Parse errors throw, and retryOperation catches them.
        final long amount = Long.parseLong(operation.referenceId());
        final VaultGateway.Result deposit = vault.deposit(UUID.fromString(operation.actorId()), amount);
        if (!deposit.success()) {
            return AdminResult.failure("Vault rejected the retry; operation remains quarantined: " + deposit.error());
        }
        // The deposit has already succeeded at this point, so the operation is recorded as
        // successful through the path that matches its current state.
        if (operation.state() == OperationState.AMBIGUOUS) {
            market.resolveAmbiguousCreditClaimSuccess(operation.id());
        } else {
            market.completeCreditClaim(operation.id());
        }
        return AdminResult.success("Retried Vault deposit and applied operation " + operation.id() + '.');
    }

    private AdminResult retryDelivery(final ExternalOperation operation) {
        // For delivery claims, referenceId holds the numeric delivery id.
        final Delivery delivery = market.delivery(Long.parseLong(operation.referenceId()))
                .orElseThrow(() -> new MarketException("delivery is missing"));
        final Player player = Bukkit.getPlayer(delivery.recipientId());
        if (player == null) {
            return AdminResult.failure("The player must be online to retry delivery.");
        }
        final ProductDefinition product = market.product(delivery.productKey())
                .orElseThrow(() -> new MarketException("stored product is missing"));
        // The int-range check comes first, so toIntExact cannot throw. An oversized delivery skips
        // the give call and falls through to the inventory-space failure. This method gives the
        // delivery's stored quantity.
        if (delivery.quantity() <= Integer.MAX_VALUE && InventoryEscrow.give(
                player,
                items.decode(product.exemplar()),
                Math.toIntExact(delivery.quantity()))) {
            if (operation.state() == OperationState.AMBIGUOUS) {
                market.resolveAmbiguousDeliveryClaimSuccess(operation.id());
            } else {
                market.completeDeliveryClaim(operation.id());
            }
            return AdminResult.success("Retried item delivery and applied operation " + operation.id() + '.');
        }
        return AdminResult.failure("The player needs enough inventory space; operation remains quarantined.");
    }

    /**
     * Uses the same state-based choice as resolveOperationSuccess, then pushes watchlist messages
     * linked to the completed order, followed by any pending market messages.
     */
    private void completeOrderRetry(final ExternalOperation operation) {
        final OrderResult result = operation.state() == OperationState.AMBIGUOUS
                ? market.resolveAmbiguousOrderSuccess(operation.id())
                : market.completePreparedOrder(operation.id());
        deliverWatchNotificationsForOrder(result.order().id());
        sendPendingMarketNotificationsToOnlinePlayers();
    }

    /**
     * Accepts only PENDING or AMBIGUOUS operations. A missing operation or any other state throws
     * MarketException, which propagates to the caller of the public administrator methods.
     */
    private ExternalOperation unresolved(final UUID operationId) {
        final ExternalOperation operation = market.operation(operationId)
                .orElseThrow(() -> new MarketException("operation not found"));
        if (operation.state() != OperationState.PENDING && operation.state() != OperationState.AMBIGUOUS) {
            throw new MarketException("operation is already resolved: " + operation.state());
        }
        return operation;
    }

    private Order requiredOrder(final ExternalOperation operation) {
        // For order operations, referenceId is the order UUID as a string. UUID.fromString throws
        // on malformed text.
        return market.order(UUID.fromString(operation.referenceId()))
                .orElseThrow(() -> new MarketException("prepared order is missing"));
    }
    @Override public long parsePrice(final String input) { return money.parsePositive(input); }
    /**
     * Tells the UI how many units the player could trade. Before any limits are worked out, the
     * stored item is decoded to a single unit and re-encoded. If the new key differs, the item no
     * longer belongs to this market and the method throws.
     */
    @Override public MarketUiGateway.QuantityAvailability availableQuantity(final Player player, final EncodedItem item, final OrderSide side, final Long immediateUnitPrice) {
        requireMainThread(); final ItemStack exemplar = items.decode(item.payload()).asOne();
        final EncodedItem current = items.encode(exemplar);
        if (!current.key().equals(item.key())) throw new IllegalArgumentException("The selected item no longer matches its market.");
        // For SELL this counts matching items the player holds. For BUY it is the free room for
        // this item in the player's inventory.
        final long inventory = side == OrderSide.SELL
                ? InventoryEscrow.countSimilar(player, exemplar, items)
                : InventoryEscrow.capacity(player, exemplar);
        // The stack top-up quantity is computed only for buys. Sells report zero.
        final long stackTopUp = side == OrderSide.BUY
                ? InventoryEscrow.stackTopUpQuantity(player, exemplar, items)
                : 0L;
        // Without an immediate price, these three limits stay at maximumQuantity, so only the
        // inventory limit and maximumQuantity apply.
        long affordable = maximumQuantity;
        long immediate = maximumQuantity;
        long matchingOffers = maximumQuantity;
        if (immediateUnitPrice != null) {
            if (side == OrderSide.BUY) {
                // Only buys are limited by affordability. The quote is asked for maximumQuantity
                // against the player's current Vault balance, and its quantity becomes the
                // affordable limit.
                final PurchaseQuote quote = market.immediateBuyQuote(item.key(), player.getUniqueId(), maximumQuantity, vault.balance(player.getUniqueId()));
                affordable = quote.quantity();
            }
            immediate = market.executableQuantity(item.key(), side, side == OrderSide.BUY ? Long.MAX_VALUE : 1L, player.getUniqueId());
            // The quantity resting on the opposite side of the book: sell quantity for a buy, buy
            // quantity for a sell. It is zero when the product has no summary.
            matchingOffers = market.productSummary(item.key())
                    .map(summary -> side == OrderSide.BUY ? summary.sellQuantity() : summary.buyQuantity())
                    .orElse(0L);
        }
        // Only sells are capped by inventory contents. For buys, the free-space figure is reported
        // but does not limit the maximum. Example: with a limit of 2304, a sell with 40 items held
        // and 25 immediately executable gives a maximum of 25.
        final long inventoryCapacity = side == OrderSide.SELL ? inventory : maximumQuantity;
        final long maximum = Math.min(maximumQuantity, Math.min(inventoryCapacity, Math.min(affordable, immediate)));
        return new MarketUiGateway.QuantityAvailability(inventory, stackTopUp, affordable, immediate, matchingOffers, maximum);
    }
    /**
     * Rejects quantities below 1 and re-checks that the item still encodes to the same key. The
     * request is clamped to maximumQuantity, so asking for 5000 with a limit of 2304 quotes 2304
     * against the player's current Vault balance.
     */
    @Override public PurchaseQuote immediateBuyQuote(final Player player, final EncodedItem item, final long requestedQuantity) {
        requireMainThread();
        if (requestedQuantity < 1) throw new IllegalArgumentException("Quantity must be positive.");
        final ItemStack exemplar = items.decode(item.payload()).asOne();
        final EncodedItem current = items.encode(exemplar);
        if (!current.key().equals(item.key())) throw new IllegalArgumentException("The selected item no longer matches its market.");
        return market.immediateBuyQuote(item.key(), player.getUniqueId(), Math.min(requestedQuantity, maximumQuantity), vault.balance(player.getUniqueId()));
    }
    /**
     * Same validation and clamping as the buy quote. The sell quote takes no balance.
     */
    @Override public SaleQuote immediateSellQuote(final Player player, final EncodedItem item, final long requestedQuantity) {
        requireMainThread();
        if (requestedQuantity < 1) throw new IllegalArgumentException("Quantity must be positive.");
        final ItemStack exemplar = items.decode(item.payload()).asOne();
        final EncodedItem current = items.encode(exemplar);
        if (!current.key().equals(item.key())) throw new IllegalArgumentException("The selected item no longer matches its market.");
        return market.immediateSellQuote(item.key(), player.getUniqueId(), Math.min(requestedQuantity, maximumQuantity));
    }

    @Override
    public MarketUiGateway.UiResult placeOrder(final Player player, final PendingOrder pending) {
        requireMainThread();
        final String tradePermission = pending.side() == OrderSide.BUY
                ? "market.trade.buy"
                : "market.trade.sell";
        if (!player.hasPermission(tradePermission)) return failure("You do not have permission.");
        // A null rejection means moderation allows the order, or no moderation object was
        // configured.
        final String moderationRejection = moderation == null ? null : moderation.rejection(
                pending.item().key(),
                pending.side(),
                pending.unitPrice());
        if (moderationRejection != null) return failure(moderationRejection);
        // The server-shop freeze applies only to products that have a configured server-shop
        // offer.
        if (moderation != null && moderation.serverShopFrozen()
                && serverShopOffers.stream().anyMatch(offer -> offer.product().productKey().equals(pending.item().key()))) {
            return failure("Trading in server-shop products is temporarily paused by an administrator.");
        }
        if (pending.quantity() < 1 || pending.quantity() > maximumQuantity) return failure("Quantity must be from 1 to " + maximumQuantity + '.');
        ItemStack exemplar;
        try {
            // The pending item is decoded, reduced to one unit and re-encoded, so that a changed
            // item encoding is caught before anything is recorded. The product is then registered
            // so the service knows its definition before the order is prepared. Any decode or
            // registration exception becomes a "cannot be traded" failure.
            exemplar = items.decode(pending.item().payload()).asOne();
            final EncodedItem current = items.encode(exemplar);
            if (!current.key().equals(pending.item().key())) return failure("The selected item no longer matches its market.");
            market.registerProduct(new ProductDefinition(current.key(), current.payload(), current.displayName(), exemplar.getType().name()));
        } catch (final RuntimeException invalid) {
            return failure("That item cannot be traded: " + invalid.getMessage());
        }

        // A fresh operation id and order id are used for each call, so a retried request never
        // collides with an earlier operation.
        final UUID operationId = UUID.randomUUID();
        final UUID orderId = UUID.randomUUID();
        PlaceOrderCommand command;
        try {
            command = new PlaceOrderCommand(orderId, pending.item().key(), player.getUniqueId(), pending.side(),
                    pending.unitPrice(), pending.quantity(), pending.timeInForce());
            // Records the operation before any money or items move. Every later outcome can then
            // be attached to this operation id as a completion, a failure or a quarantine.
            market.prepareExternalOrder(operationId, command);
        } catch (final RuntimeException failure) {
            return failure("Could not prepare the order: " + failure.getMessage());
        }

        if (pending.side() == OrderSide.BUY) {
            final VaultGateway.Result paid;
            try {
                // Withdraws the command's maximum value. If Vault throws, it is unknown whether
                // money left the account, so the operation is quarantined. A clean refusal instead
                // marks the prepared order failed.
                paid = vault.withdraw(player.getUniqueId(), command.maximumValue());
            } catch (final RuntimeException uncertain) {
                quarantine(operationId, "Vault withdrawal result was uncertain", uncertain);
                return failure("The payment result is uncertain; the order is quarantined for administrator review.");
            }
            if (!paid.success()) {
                failPrepared(operationId, paid.error());
                // A blank Vault error is replaced by a generic message, so the player never sees
                // empty text.
                return failure(paid.error().isBlank() ? "The economy rejected that payment." : paid.error());
            }
        } else if (!InventoryEscrow.removeSimilar(player, exemplar, Math.toIntExact(pending.quantity()), items)) {
            failPrepared(operationId, "inventory no longer contains enough exact items");
            return failure("You no longer have enough matching items.");
        }

        try {
            // Escrow is already taken, so completing the order commits the match. The order event
            // and one event per trade are fired only after this call returns.
            final OrderResult result = market.completePreparedOrder(operationId);
            Bukkit.getPluginManager().callEvent(new MarketOrderEvent(
                    result.order()));
            result.trades().forEach(trade -> Bukkit.getPluginManager()
                    .callEvent(new MarketTradeEvent(trade)));
            // Watchers of this order's product and the counterparties of its trades are messaged
            // now if they are online.
            deliverWatchNotificationsForOrder(result.order().id());
            sendPendingMarketNotificationsToOnlinePlayers();
            // Filled is the sum of trade quantities from this placement. The status name is
            // lowercased for the message, for example open or filled.
            final long filled = result.trades().stream().mapToLong(Trade::quantity).sum();
            final String state = result.order().status().name().toLowerCase();

            // Immediate-or-cancel buys move filled items straight into the
            // inventory as far as space allows; the rest stays in the inbox.
            final long autoDelivered = pending.side() == OrderSide.BUY
                    && pending.timeInForce() == TimeInForce.IOC
                    ? autoDeliverPurchases(player, pending.item().key(), filled)
                    : 0L;
            // The part of the fill left in the inbox. For example, 64 filled with 40
            // auto-delivered leaves 24 to claim. For orders other than IOC buys, the whole fill is
            // reported as sent to the inbox.
            final long delivered = filled - autoDelivered;
            return MarketUiGateway.UiResult.success(Component.text(
                    "Order accepted: " + filled + " filled, " + state + '.'
                            + (autoDelivered > 0 ? " " + autoDelivered + " added to your inventory." : "")
                            + (delivered > 0 ? " " + delivered + " sent to your inbox." : ""),
                    NamedTextColor.GREEN));
        } catch (final RuntimeException uncertain) {
            // At this point payment or items were already taken, so a failure cannot simply be
            // rolled back. The operation is quarantined for an administrator instead.
            quarantine(operationId, "External escrow succeeded; database completion was uncertain", uncertain);
            return failure("The order is safely quarantined for administrator review; it will not be retried automatically.");
        }
    }

    /**
     * Loads every pending watchlist message for the player and delivers it. Load failures are only
     * logged, and the messages stay pending.
     */
    public void sendPendingWatchNotifications(final Player player) {
        requireMainThread();
        try {
            deliverWatchNotifications(player, market.pendingWatchNotifications(player.getUniqueId()));
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING, "Could not load watchlist notifications for "
                    + player.getUniqueId(), failure);
        }
    }

    /**
     * Loads and delivers every pending market message for one player. Load failures are only
     * logged.
     */
    public void sendPendingMarketNotifications(final Player player) {
        requireMainThread();
        try {
            deliverMarketNotifications(player, market.pendingMarketNotifications(player.getUniqueId()));
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING, "Could not load market notifications for "
                    + player.getUniqueId(), failure);
        }
    }

    /**
     * Players who are offline are skipped, so their messages stay pending. Each player's delivery
     * catches its own errors. This outer catch covers only the lookup of recipients.
     */
    public void sendPendingMarketNotificationsToOnlinePlayers() {
        requireMainThread();
        try {
            for (final UUID recipientId : market.pendingMarketNotificationRecipients()) {
                final Player recipient = Bukkit.getPlayer(recipientId);
                if (recipient != null) {
                    sendPendingMarketNotifications(recipient);
                }
            }
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING,
                    "Could not load pending market notification recipients", failure);
        }
    }

    /**
     * Sends each message separately and acknowledges only those whose send did not throw, in one
     * batch after the loop. A message that failed to send or could not be acknowledged stays
     * unacknowledged in the service. The batch call still happens when the list is empty.
     */
    private void deliverMarketNotifications(final Player player, final List<MarketNotification> notifications) {
        final List<Long> delivered = new ArrayList<>(notifications.size());
        for (final MarketNotification notification : notifications) {
            try {
                final Component message;
                // Expiry messages name what went back to the inbox: credit for an expired buy,
                // items for an expired sell. Fill messages use the same split: a sell leaves
                // credit, a buy leaves items.
                if (notification.type() == MarketNotification.Type.ORDER_EXPIRED) {
                    final String destination = notification.side() == OrderSide.BUY
                            ? "credit"
                            : "items";
                    message = Component.text("Market: ", NamedTextColor.GOLD).append(Component.text(
                            "Your order for " + notification.quantity() + ' ' + notification.displayName()
                                    + " expired; remaining " + destination + " are waiting in your inbox.",
                            NamedTextColor.YELLOW));
                } else if (notification.side() == OrderSide.SELL) {
                    message = Component.text("Market: ", NamedTextColor.GOLD).append(Component.text(
                            MarketNotificationText.filled(notification, this::formatMoney)
                                    + " Credit is waiting in your inbox.", NamedTextColor.YELLOW));
                } else {
                    message = Component.text("Market: ", NamedTextColor.GOLD).append(Component.text(
                            MarketNotificationText.filled(notification, this::formatMoney)
                                    + " Items are waiting in your inbox.", NamedTextColor.YELLOW));
                }
                // Every market message opens the inbox command when clicked.
                player.sendMessage(message
                        .clickEvent(ClickEvent.runCommand("/market inbox"))
                        .hoverEvent(HoverEvent.showText(Component.text("Click to open your inbox", NamedTextColor.YELLOW))));
                delivered.add(notification.id());
            } catch (final RuntimeException failure) {
                logger.log(Level.WARNING, "Could not deliver market notification "
                        + notification.id() + " to " + player.getUniqueId(), failure);
            }
        }
        try {
            market.markMarketNotificationsDelivered(delivered, player.getUniqueId());
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING, "Could not acknowledge " + delivered.size()
                    + " market notification(s) for " + player.getUniqueId(), failure);
        }
    }

    /**
     * Delivers watchlist messages linked to one order to each online recipient. placeOrder and
     * completeOrderRetry pass the completed order's id here whatever its side. Errors are logged
     * and not rethrown, so a completed order still returns its result.
     */
    private void deliverWatchNotificationsForOrder(final UUID sellOrderId) {
        try {
            for (final UUID recipientId : market.pendingWatchNotificationRecipients(sellOrderId)) {
                final Player recipient = Bukkit.getPlayer(recipientId);
                if (recipient != null) {
                    deliverWatchNotifications(recipient, market.pendingWatchNotifications(recipientId, sellOrderId));
                }
            }
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING,
                    "Could not load watchlist notifications for sell order " + sellOrderId, failure);
        }
    }

    /**
     * Each message shows the quantity, the item name and the unit price, and opens that product
     * when clicked. The send and acknowledge scheme is the same as for market messages.
     */
    private void deliverWatchNotifications(final Player player, final List<WatchNotification> notifications) {
        final List<Long> delivered = new ArrayList<>(notifications.size());
        for (final WatchNotification notification : notifications) {
            try {
                player.sendMessage(Component.text("Watchlist: ", NamedTextColor.GOLD)
                        .append(Component.text(notification.quantity() + " " + notification.displayName(),
                                NamedTextColor.YELLOW))
                        .append(Component.text(" listed for " + formatMoney(notification.unitPrice()) + " each.",
                                NamedTextColor.GOLD))
                        .clickEvent(ClickEvent.runCommand("/market product " + notification.productKey()))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Click to open " + notification.displayName(), NamedTextColor.YELLOW))));
                delivered.add(notification.id());
            } catch (final RuntimeException failure) {
                logger.log(Level.WARNING, "Could not deliver watchlist notification "
                        + notification.id() + " to " + player.getUniqueId(), failure);
            }
        }
        try {
            market.markWatchNotificationsDelivered(delivered, player.getUniqueId());
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING, "Could not acknowledge " + delivered.size()
                    + " watchlist notification(s) for " + player.getUniqueId(), failure);
        }
    }

    @Override
    public MarketUiGateway.UiResult cancelOrder(final Player player, final UUID orderId) {
        requireMainThread();
        try {
            final CancelResult result = market.cancelOrder(UUID.randomUUID(), orderId, player.getUniqueId());
            final long autoDelivered = autoDeliverCancellation(player, result.itemReturn());
            final long delivered = result.itemReturn() == null
                    ? 0
                    : result.itemReturn().quantity() - autoDelivered;
            final String message = "Order cancelled."
                    + (autoDelivered > 0 ? " " + autoDelivered + " item(s) returned to your inventory." : "")
                    + (delivered > 0 ? " " + delivered + " item(s) remain in your inbox." : "")
                    + (result.cashCredit() > 0 ? " Your " + formatMoney(result.cashCredit()) + " refund is in your inbox." : "");
            return MarketUiGateway.UiResult.success(Component.text(
                    message,
                    NamedTextColor.GREEN));
        } catch (final RuntimeException failure) {
            return failure("Could not cancel that order: " + failure.getMessage());
        }
    }

    @Override
    public MarketUiGateway.UiResult adminCancelOrder(final UUID orderId) {
        requireMainThread();
        try {
            final Order order = market.order(orderId).orElseThrow(() -> new MarketException("order does not exist"));
            market.cancelOrder(UUID.randomUUID(), orderId, order.ownerId());
            return MarketUiGateway.UiResult.success(Component.text(
                    "Player order cancelled; returns were sent to their inbox.",
                    NamedTextColor.GREEN));
        } catch (final RuntimeException failure) {
            return failure("Could not cancel that order: " + failure.getMessage());
        }
    }

    @Override
    public MarketUiGateway.UiResult adminCancelAndConfiscate(final UUID orderId, final UUID recipientId, final String actor) {
        requireMainThread();
        try {
            final Order order = market.order(orderId).orElseThrow(() -> new MarketException("order does not exist"));
            market.cancelOrderAndConfiscate(UUID.randomUUID(), orderId, order.ownerId(), recipientId);
            moderation.record(actor, "ADMIN_CONFISCATE_ORDER", orderId + " items=" + order.escrowQuantity());
            return MarketUiGateway.UiResult.success(Component.text(
                    "Player order cancelled; " + order.escrowQuantity() + " item(s) were sent to your inbox.",
                    NamedTextColor.GREEN));
        } catch (final RuntimeException failure) {
            return failure("Could not cancel and confiscate that order: " + failure.getMessage());
        }
    }

    /**
     * Cancels a player's open orders after death. Cash refunds become market
     * credit and returned items are dropped at the player's location; items
     * that cannot be dropped remain in the market inbox.
     */
    public void cancelOpenOrdersOnDeath(final Player player) {
        // Each open order is cancelled separately, and a failure is logged at SEVERE so the loop
        // can continue with the next order. Drops are counted only for deliveries that
        // dropDeliveryAtPlayer reports as fully done. The summary is logged only when at least one
        // cancellation succeeded.
        requireMainThread();
        int cancelled = 0;
        long drops = 0L;
        long credits = 0L;
        for (final Order order : market.orders(player.getUniqueId(), null, OrderStatus.OPEN)) {
            try {
                final CancelResult result = market.cancelOrder(UUID.randomUUID(), order.id(), player.getUniqueId());
                cancelled++;
                // Credit totals use addExact, so an overflow throws instead of producing a wrong
                // sum in the log.
                credits = Math.addExact(credits, result.cashCredit());
                final Delivery escrowedItems = result.itemReturn();
                if (escrowedItems != null
                        && dropDeliveryAtPlayer(player, escrowedItems)) {
                    drops = Math.addExact(drops, escrowedItems.quantity());
                }
            } catch (final RuntimeException failure) {
                logger.log(Level.SEVERE,
                        "Could not cancel order " + order.id() + " after the death of " + player.getUniqueId(), failure);
            }
        }
        if (cancelled > 0) {
            logger.info("Cancelled " + cancelled + " open order(s) after the death of " + player.getUniqueId()
                    + "; dropped " + drops + " item(s) and returned " + formatMoney(credits) + " as market credit.");
        }
    }

    /**
     * Turns one returned delivery into item drops at the player's location, using the same
     * reserve, external step, complete sequence as inbox claims. It returns false, leaving the
     * delivery in the inbox, when the product is missing, the quantity exceeds int range, decoding
     * fails or the reservation fails.
     */
    private boolean dropDeliveryAtPlayer(final Player player, final Delivery delivery) {
        final ProductDefinition product = market.product(delivery.productKey()).orElse(null);
        if (product == null || delivery.quantity() > Integer.MAX_VALUE) {
            logger.severe("Could not drop death return delivery " + delivery.id()
                    + "; it remains in the player's market inbox.");
            return false;
        }
        final List<ItemStack> stacks;
        try {
            // Stacks are built before the claim is reserved, so a decode failure leaves nothing
            // reserved.
            stacks = InventoryEscrow.stacks(items.decode(product.exemplar()), Math.toIntExact(delivery.quantity()));
        } catch (final RuntimeException failure) {
            logger.log(Level.SEVERE,
                    "Could not decode death return delivery " + delivery.id() + "; it remains in the player's market inbox.",
                    failure);
            return false;
        }
        final UUID operationId = UUID.randomUUID();
        try {
            market.prepareDeliveryClaim(operationId, delivery.id(), player.getUniqueId(), delivery.quantity());
        } catch (final RuntimeException failure) {
            logger.log(Level.SEVERE,
                    "Could not reserve death return delivery " + delivery.id() + "; it remains in the player's market inbox.",
                    failure);
            return false;
        }
        try {
            for (final ItemStack stack : stacks) {
                player.getWorld().dropItem(player.getLocation(), stack);
            }
        } catch (final RuntimeException uncertain) {
            // After the reservation, an exception while dropping means some items may already be
            // in the world. The claim is quarantined instead of being released.
            quarantine(operationId, "Death return item drop result was uncertain", uncertain);
            return false;
        }
        try {
            market.completeDeliveryClaim(operationId);
            return true;
        } catch (final RuntimeException uncertain) {
            quarantine(operationId, "Death return items were dropped; database completion was uncertain", uncertain);
            return false;
        }
    }

    @Override
    public long claimCapacity(final Player player, final long deliveryId) {
        requireMainThread();
        final Delivery delivery = market.delivery(deliveryId).orElse(null);
        if (delivery == null || delivery.status() != DeliveryStatus.AVAILABLE
                || !delivery.recipientId().equals(player.getUniqueId())) return 0;
        final ProductDefinition product = market.product(delivery.productKey()).orElse(null);
        if (product == null) return 0;
        final var exemplar = items.decode(product.exemplar());
        return Math.min(delivery.quantity(), InventoryEscrow.capacity(player, exemplar));
    }

    @Override
    public MarketUiGateway.UiResult claimDelivery(final Player player, final long deliveryId, final long requestedQuantity) {
        requireMainThread();
        if (moderation != null && moderation.withdrawalsFrozen()) {
            return failure("Market inbox withdrawals are temporarily paused by an administrator.");
        }
        final Delivery delivery = market.delivery(deliveryId).orElse(null);
        if (delivery == null || delivery.status() != DeliveryStatus.AVAILABLE) {
            return failure("That delivery is not available.");
        }
        if (!delivery.recipientId().equals(player.getUniqueId())) return failure("That delivery does not belong to you.");
        final ProductDefinition product = market.product(delivery.productKey()).orElse(null);
        if (product == null) return failure("The stored product for that delivery is missing.");
        // The quantity must be between 1 and the stored quantity and must also fit in an int, so
        // toIntExact below cannot throw.
        if (requestedQuantity < 1 || requestedQuantity > delivery.quantity() || requestedQuantity > Integer.MAX_VALUE) {
            return failure("Choose a quantity from 1 to " + delivery.quantity() + '.');
        }

        final var exemplar = items.decode(product.exemplar());
        final int quantity = Math.toIntExact(requestedQuantity);
        // The capacity check runs before reserving so the player gets a precise message. It is
        // checked again by the give call after reserving, because the inventory may have changed
        // between the two.
        final int capacity = InventoryEscrow.capacity(player, exemplar);
        if (quantity > capacity) return failure(
                capacity <= 0
                        ? "Make enough inventory space before claiming this delivery."
                        : "Only " + capacity + " item(s) currently fit in your inventory.");

        final UUID operationId = UUID.randomUUID();
        try {
            market.prepareDeliveryClaim(operationId, delivery.id(), player.getUniqueId(), quantity);
        } catch (final RuntimeException failure) {
            return failure("Could not reserve that delivery: " + failure.getMessage());
        }
        try {
            if (!InventoryEscrow.give(player, exemplar, quantity)) {
                // give returned false without throwing, so nothing was added and the reservation
                // is released.
                market.failDeliveryClaim(operationId, "inventory capacity changed");
                return failure("Make enough inventory space before claiming this delivery.");
            }
        } catch (final RuntimeException uncertain) {
            quarantine(operationId, "Inventory delivery result was uncertain", uncertain);
            return failure("That delivery is quarantined for administrator review.");
        }
        try {
            market.completeDeliveryClaim(operationId);
            // The remainder comes from the delivery as loaded before the claim. For example,
            // claiming 64 of 100 reports 36 remaining.
            final long remaining = delivery.quantity() - quantity;
            return MarketUiGateway.UiResult.success(Component.text(
                    "Claimed " + quantity + " item(s)."
                            + (remaining > 0 ? " " + remaining + " remain in your inbox." : ""),
                    NamedTextColor.GREEN));
        } catch (final RuntimeException uncertain) {
            quarantine(operationId, "Items were delivered; database completion was uncertain", uncertain);
            return failure("Items were delivered, but the receipt is quarantined for administrator review.");
        }
    }

    /**
     * Moves purchased items from the inbox directly into the buyer's inventory
     * as space allows. Remaining deliveries stay claimable in the inbox.
     */
    private long autoDeliverPurchases(final Player player, final String productKey, final long purchasedQuantity) {
        // Walks the player's inbox in the service's order and moves only AVAILABLE deliveries with
        // reason PURCHASE for this product. Deliveries are matched by product, not by order, so an
        // older unclaimed purchase of the same item can be moved first. The walk stops once the
        // purchased quantity is covered, or at the first delivery that cannot be moved.
        long remaining = purchasedQuantity;
        long delivered = 0L;
        for (final Delivery delivery : market.deliveries(player.getUniqueId())) {
            if (remaining <= 0) break;
            if (delivery.status() != DeliveryStatus.AVAILABLE
                    || !delivery.productKey().equals(productKey)
                    || !delivery.reason().equals("PURCHASE")) {
                continue;
            }
            final ProductDefinition product = market.product(productKey).orElse(null);
            if (product == null) break;
            final var exemplar = items.decode(product.exemplar());
            // The int cast is within range because the smallest of the three values is at most the
            // int capacity. For example, a delivery of 64 with 40 still owed and room for 30 moves
            // 30.
            final int desired = (int) Math.min(Math.min(delivery.quantity(), remaining),
                    InventoryEscrow.capacity(player, exemplar));
            if (desired <= 0 || !deliverFromInbox(player, delivery, exemplar, desired)) break;
            delivered = Math.addExact(delivered, desired);
            remaining -= desired;
        }
        return delivered;
    }

    /** Immediately returns cancelled-order items while inventory space allows. */
    private long autoDeliverCancellation(final Player player, final Delivery cancellationDelivery) {
        // Nothing is auto-returned while inbox withdrawals are frozen. The return then stays
        // claimable in the inbox.
        if (cancellationDelivery == null || (moderation != null && moderation.withdrawalsFrozen())) {
            return 0L;
        }
        // Auto-delivery is a convenience after cancellation has committed. A
        // missing product or an unreadable historical exemplar must not mask
        // that successful result; the durable delivery remains claimable.
        final ProductDefinition product;
        try {
            product = market.product(cancellationDelivery.productKey()).orElse(null);
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING,
                    "Could not load cancelled-order return " + cancellationDelivery.id()
                            + "; items remain in the inbox.", failure);
            return 0L;
        }
        if (product == null) {
            logger.warning("Could not automatically deliver cancelled-order return "
                    + cancellationDelivery.id() + ": product is missing; items remain in the inbox.");
            return 0L;
        }
        final ItemStack exemplar;
        try {
            exemplar = items.decode(product.exemplar());
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING,
                    "Could not decode cancelled-order return " + cancellationDelivery.id()
                            + "; items remain in the inbox.", failure);
            return 0L;
        }
        final int desired;
        try {
            // The quantity is first clamped to int range, then to free room. For example, 200
            // returned items with room for 128 moves 128, and zero room moves nothing.
            desired = (int) Math.min(
                    Math.min(cancellationDelivery.quantity(), Integer.MAX_VALUE),
                    InventoryEscrow.capacity(player, exemplar));
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING,
                    "Could not calculate inventory capacity for return "
                            + cancellationDelivery.id() + "; items remain in the inbox.", failure);
            return 0L;
        }
        return desired > 0 && deliverFromInbox(player, cancellationDelivery, exemplar, desired)
                ? desired : 0L;
    }

    /**
     * Shared by both automatic delivery paths. It reserves the claim, gives the items, then
     * completes the claim, and returns true only when all three steps succeed. If give refuses,
     * the reservation is released. If give or the completion throws, the claim is quarantined,
     * because items may have reached the inventory.
     */
    private boolean deliverFromInbox(final Player player, final Delivery delivery,
                                     final ItemStack exemplar, final int quantity) {
        final UUID operationId = UUID.randomUUID();
        try {
            market.prepareDeliveryClaim(operationId, delivery.id(), player.getUniqueId(), quantity);
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING,
                    "Could not reserve automatic delivery " + delivery.id(), failure);
            return false;
        }
        try {
            if (!InventoryEscrow.give(player, exemplar, quantity)) {
                market.failDeliveryClaim(operationId, "inventory capacity changed");
                return false;
            }
        } catch (final RuntimeException uncertain) {
            quarantine(operationId, "Automatic inventory delivery result was uncertain", uncertain);
            return false;
        }
        try {
            market.completeDeliveryClaim(operationId);
            return true;
        } catch (final RuntimeException uncertain) {
            quarantine(operationId, "Items were automatically delivered; database completion was uncertain", uncertain);
            return false;
        }
    }

    @Override
    public MarketUiGateway.UiResult claimCredit(final Player player) {
        requireMainThread();
        if (moderation != null && moderation.withdrawalsFrozen()) {
            return failure("Market inbox withdrawals are temporarily paused by an administrator.");
        }
        final long amount = market.creditBalance(player.getUniqueId());
        if (amount <= 0) return failure("You have no market credit to claim.");
        final UUID operationId = UUID.randomUUID();
        try {
            // Reserving first stops the same credit from being claimed twice by calls that
            // overlap.
            market.prepareCreditClaim(operationId, player.getUniqueId(), amount);
        } catch (final RuntimeException failure) {
            return failure("Could not reserve that credit: " + failure.getMessage());
        }
        final VaultGateway.Result deposited;
        try {
            deposited = vault.deposit(player.getUniqueId(), amount);
        } catch (final RuntimeException uncertain) {
            quarantine(operationId, "Vault deposit result was uncertain", uncertain);
            return failure("The deposit result is uncertain; the claim is quarantined for administrator review.");
        }
        if (!deposited.success()) {
            try {
                market.failCreditClaim(operationId, deposited.error());
            } catch (final RuntimeException restoreFailure) {
                quarantine(operationId, "Vault rejected deposit and restoring credit failed", restoreFailure);
            }
            return failure(deposited.error().isBlank() ? "The economy rejected that deposit." : deposited.error());
        }
        try {
            market.completeCreditClaim(operationId);
            return MarketUiGateway.UiResult.success(Component.text(
                    "Claimed " + vault.format(amount) + '.', NamedTextColor.GREEN));
        } catch (final RuntimeException uncertain) {
            quarantine(operationId, "Vault deposit succeeded; database completion was uncertain", uncertain);
            return failure("The deposit succeeded, but its receipt is quarantined for administrator review.");
        }
    }

    @Override
    public MarketUiGateway.UiResult claimAll(final Player player) {
        requireMainThread();
        if (moderation != null && moderation.withdrawalsFrozen()) {
            return failure("Market inbox withdrawals are temporarily paused by an administrator.");
        }
        long claimedItems = 0L;
        int claimedDeliveries = 0;
        int blockedDeliveries = 0;

        for (final Delivery delivery : market.deliveries(player.getUniqueId())) {
            if (delivery.status() != DeliveryStatus.AVAILABLE) {
                continue;
            }
            final long before = delivery.quantity();
            final long claimed = claimCapacity(player, delivery.id());
            final UiResult result = claimed > 0
                    ? claimDelivery(player, delivery.id(), claimed)
                    : failure("Make enough inventory space before claiming this delivery.");
            // The amount claimed is read back from storage. A delivery that is gone or no longer
            // available counts as zero remaining. For example, 100 before and 36 left counts 64.
            final long remaining = market.delivery(delivery.id())
                    .filter(current -> current.status() == DeliveryStatus.AVAILABLE)
                    .map(Delivery::quantity)
                    .orElse(0L);
            if (result.success()) {
                claimedItems = Math.addExact(claimedItems, before - remaining);
                claimedDeliveries++;
            } else {
                blockedDeliveries++;
            }
        }

        // The credit balance is read after the item claims. The same amount is then claimed and
        // shown in the message.
        final long credit = market.creditBalance(player.getUniqueId());
        final UiResult creditResult = credit > 0 ? claimCredit(player) : null;
        final boolean claimedCredit = creditResult != null && creditResult.success();
        // When nothing was claimed, the credit attempt's own result is returned if there was one.
        // Otherwise the message depends on whether any delivery was blocked for lack of space.
        if (claimedItems == 0L && !claimedCredit) {
            return creditResult != null
                    ? creditResult
                    : failure(blockedDeliveries > 0
                            ? "Nothing fit in your inventory. Free some space and try again."
                            : "Your inbox has nothing available to claim.");
        }

        String message = "Claimed " + claimedItems + " item(s) from " + claimedDeliveries
                + (claimedDeliveries == 1 ? " delivery" : " deliveries");
        if (claimedCredit) {
            message += " and " + vault.format(credit);
        }
        // Partial outcomes are still reported as success, with notes about blocked deliveries or
        // unclaimed credit added to the message.
        if (blockedDeliveries > 0) {
            message += ". Some deliveries still need inventory space";
        }
        if (creditResult != null && !claimedCredit) {
            message += ". Your cash credit could not be claimed";
        }
        return MarketUiGateway.UiResult.success(Component.text(
                message + '.', NamedTextColor.GREEN));
    }

    /**
     * Marks a prepared order failed after a clean refusal. A null reason gets default text. If
     * marking fails, it is only logged, and the operation stays in the prepared state.
     */
    private void failPrepared(final UUID operationId, final String reason) {
        try {
            market.failPreparedOrder(operationId, reason == null ? "external operation failed" : reason);
        } catch (final RuntimeException failure) {
            logger.log(Level.SEVERE,
                    "Could not mark prepared market operation as failed: " + operationId, failure);
        }
    }

    /**
     * Logs before marking the operation, so the reason is recorded even if storage is unavailable.
     * A failure to mark is attached to the original exception as a suppressed exception and also
     * logged on its own.
     */
    private void quarantine(final UUID operationId, final String reason, final RuntimeException cause) {
        logger.log(Level.SEVERE, reason + " (operation " + operationId + ')', cause);
        try {
            market.markOperationAmbiguous(operationId, reason + ": " + cause.getMessage());
        } catch (final RuntimeException markFailure) {
            cause.addSuppressed(markFailure);
            logger.log(Level.SEVERE, "Could not quarantine operation " + operationId, markFailure);
        }
    }

    /**
     * Blank or null messages become a generic failure text, so every failure result shows
     * something to the player.
     */
    private static MarketUiGateway.UiResult failure(final String message) {
        return MarketUiGateway.UiResult.failure(Component.text(
                message == null || message.isBlank() ? "The market action failed." : message,
                NamedTextColor.RED));
    }

    /**
     * Plain outcome of an administrator action. resolveOperation converts it into a coloured
     * UiResult.
     */
    public record AdminResult(boolean success, String message) {
        public static AdminResult success(final String message) { return new AdminResult(true, message); }
        public static AdminResult failure(final String message) { return new AdminResult(false, message); }
    }

    /**
     * Bukkit player, inventory and world calls, and the ordered steps that depend on them, are
     * meant for the server's primary thread. Any other thread throws IllegalStateException before
     * any state changes.
     */
    private static void requireMainThread() {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Marketplace mutations must run on the server thread");
    }
}
