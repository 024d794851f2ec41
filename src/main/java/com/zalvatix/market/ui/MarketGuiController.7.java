package com.zalvatix.market.ui;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.paper.EncodedItem;
import com.zalvatix.market.paper.PaperItemCodec;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit listener behind the market chest screens. It keeps one session per player, keyed by UUID,
 * and schedules screen changes for the next tick.
 */
public final class MarketGuiController implements Listener {
    private static final int OWN_ORDERS = 51;
    private static final int INBOX = 52;
    private final Plugin plugin;
    private final MarketUiGateway gateway;
    private final PaperItemCodec itemCodec;
    private final ChatPromptManager prompts;
    /**
     * Removed on quit, and on close once no market view or chat prompt remains.
     */
    private final Map<UUID, MarketSession> sessions = new ConcurrentHashMap<>();
    /**
     * Cleared on quit along with the session.
     */
    private final Map<UUID, BrowseRequest> browseRequests = new ConcurrentHashMap<>();

    private static final class View
            extends ChestGui<ItemStack, GuiAction, MarketGuiScreen> {
        private final long generation;

        private View(MarketGuiScreen type, int rows, String name, long generation) {
            super(type, rows, name);
            this.generation = generation;
        }

        private long generation() {
            return generation;
        }
    }

    private void askPrice(
            Player player,
            MarketSession session,
            EncodedItem item,
            OrderSide side,
            long quantity
    ) {
        prompts.ask(player, Component.text("Enter your price per item:", NamedTextColor.YELLOW), input -> withSession(player, session, () -> {
            if (isCancel(input)) {
                openProduct(player, session, gateway.productSummary(item.key()));
                return;
            }

            try {
                long price = gateway.parsePrice(input);
                // A BUY with quantity 0 means the price was asked first: the unit price is kept in
                // the session and the quantity screen opens next. Every other case goes straight
                // to confirmation. Orders built from this prompt are always GTC.
                if (side == OrderSide.BUY && quantity == 0L) {
                    session.pendingUnitPrice(price);
                    openQuantity(player, session, side, TimeInForce.GTC, null);
                } else {
                    confirmOrder(
                            player,
                            session,
                            new PendingOrder(item, side, TimeInForce.GTC, quantity, price)
                    );
                }
            } catch (IllegalArgumentException ex) {
                player.sendMessage(Component.text(ex.getMessage(), NamedTextColor.RED));
                askPrice(player, session, item, side, quantity);
            }
        }));
    }

    private void confirmOrder(Player player, MarketSession session, PendingOrder order) {
        try {
            // Called only for its ArithmeticException on overflow; the value is discarded. It runs
            // before pendingOrder is stored, so an order whose total overflows is never kept in
            // the session.
            order.maximumValue();
        } catch (ArithmeticException invalid) {
            player.sendMessage(Component.text(
                    "That order value is too large.",
                    NamedTextColor.RED
            ));
            openProduct(player, session, gateway.productSummary(order.item().key()));
            return;
        }

        // Stored so the ConfirmOrder action and a later reopen of CONFIRM_ORDER both work from
        // this order.
        session.pendingOrder(order);
        View inventory = inventory(session, MarketGuiScreen.CONFIRM_ORDER,
                Component.text("Confirm Order", NamedTextColor.DARK_GREEN));
        ItemStack preview = itemCodec.decode(order.item().payload());
        // Slot 13 is row 1, column 4 (1 × 9 + 4), the middle of the second row; 30 and 32 sit
        // either side of the middle of the fourth row.
        inventory.setItem(13, appendLore(preview, orderLore(order)));
        control(inventory, session, 30, Material.LIME_CONCRETE,
                "Confirm", new GuiAction.ConfirmOrder());
        control(inventory, session, 32, Material.RED_CONCRETE,
                "Cancel", new GuiAction.OpenView(MarketGuiScreen.PRODUCT));
        show(player, inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        MarketViewHolder holder = holder(event.getView().getTopInventory());
        if (holder == null) {
            return;
        }
        // Cancelled before the session is validated, so even a stale or orphaned market view never
        // lets items be taken or placed.
        event.setCancelled(true);

        MarketSession session = validSession(player, holder);
        if (session == null) {
            return;
        }

        // A click in the player's own inventory opens the product page for that item. The stack is
        // cloned now because the slot may change before the next tick. Opening another inventory
        // from inside a click event is not supported by Bukkit, so the work is scheduled instead.
        if (event.getClickedInventory() == event.getView().getBottomInventory()) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && !clicked.isEmpty()) {
                ItemStack snapshot = clicked.clone();
                Bukkit.getScheduler().runTask(plugin, () -> withView(player, session, holder,
                        () -> openProductFromInventory(player, session, snapshot)));
            }
            return;
        }
        // Clicks that hit neither inventory, such as outside the window, do nothing.
        if (event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }

        // Top-inventory raw slots start at 0, so the raw slot equals the slot index used when the
        // view's controls were registered.
        GuiAction action = session.action(event.getRawSlot());
        if (action != null) {
            playButtonSound(player);
            // The click sound has already played, so a refused action still gives click feedback.
            if (session.readOnly() && changesMarketState(action)) {
                player.sendMessage(Component.text(
                        "This market view is read-only. Visit a Market Broker to trade or claim items.",
                        NamedTextColor.YELLOW
                ));
                return;
            }
            ClickType click = event.getClick();
            // ClickType is read now, since the event is not used once the handler returns; the
            // rest runs one tick later inside withView for the same holder.
            Bukkit.getScheduler().runTask(plugin, () -> withView(player, session, holder,
                    () -> execute(player, session, holder.type(), action, click)));
        }
    }

    private static void playButtonSound(Player player) {
        player.playSound(
                player.getLocation(),
                Sound.UI_BUTTON_CLICK,
                SoundCategory.MASTER,
                0.55f,
                1.0f
        );
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Any drag is cancelled while a market view is on top, even one that touches only the
        // player's inventory.
        if (holder(event.getView().getTopInventory()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        MarketViewHolder closed = holder(event.getView().getTopInventory());
        if (closed == null) {
            return;
        }
        // The check waits one tick because switching from one market view to another fires this
        // close event before the new view is open. The session is dropped only if no market view
        // is open by then and no chat prompt is pending. computeIfPresent removes it only when its
        // id matches the closed view's session, so a newer session opened in between survives.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Inventory top = player.getOpenInventory().getTopInventory();
            MarketViewHolder current = holder(top);
            if (current == null && !prompts.hasPrompt(player.getUniqueId())) {
                sessions.computeIfPresent(player.getUniqueId(), (id, session) ->
                        session.id().equals(closed.sessionId()) ? null : session);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Quitting drops all per-player state and any open chat prompt at once.
        sessions.remove(id);
        browseRequests.remove(id);
        prompts.cancel(id);
    }

    private void execute(
            Player player,
            MarketSession session,
            MarketGuiScreen source,
            GuiAction action,
            ClickType click
    ) {
        try {
            switch (action) {
                case GuiAction.OpenProduct open -> openProductByKey(player, session, open.productKey());
                case GuiAction.OpenCategory open -> {
                    session.openCategory(open.categoryKey());
                    openBrowse(player, session);
                }
                case GuiAction.BackCategory ignored -> {
                    session.backCategory();
                    openBrowse(player, session);
                }
                // All paged screens share the single page value in the session.
                case GuiAction.ChangePage page -> {
                    session.page(page.page());
                    openBrowse(player, session);
                }
                case GuiAction.ChangeCatalogPage page -> {
                    session.page(page.page());
                    openBuyCatalog(player, session);
                }
                case GuiAction.SelectVanillaItem select ->
                        selectVanillaItem(player, session, select.material(), click);
                case GuiAction.ChangeEnchantmentPage page -> {
                    session.page(page.page());
                    openEnchantmentEditor(player, session);
                }
                case GuiAction.AdjustEnchantment adjust ->
                        adjustEnchantment(player, session, adjust.enchantmentKey(), click);
                case GuiAction.ConfirmEnchantments ignored ->
                        confirmEnchantments(player, session);
                case GuiAction.ChangeInboxPage page -> {
                    session.page(page.page());
                    openInbox(player, session);
                }
                case GuiAction.ChangeOwnOrdersPage page -> {
                    session.page(page.page());
                    openOwnOrders(player, session);
                }
                case GuiAction.ChangeAdminOrdersPage page -> {
                    session.page(page.page());
                    openAdminOrders(player, session);
                }
                // Admin pages reopen whichever admin screen sent the click.
                case GuiAction.ChangeAdminPage page -> {
                    session.page(page.page());
                    openView(player, session, source);
                }
                case GuiAction.ChangeAdminServerShopPage page -> {
                    session.page(page.page());
                    openAdminServerShop(player, session);
                }
                case GuiAction.ChangeAdminTransactionsPage page -> {
                    session.page(page.page());
                    openAdminRecovery(player, session);
                }
                case GuiAction.StartOrder start ->
                        startOrder(player, session, start.side(), start.timeInForce());
                case GuiAction.ChooseQuantity choice -> chooseQuantity(
                        player,
                        session,
                        choice.side(),
                        choice.timeInForce(),
                        choice.quantity(),
                        choice.immediateLimit()
                );
                case GuiAction.CustomQuantity custom -> askCustomQuantity(
                        player,
                        session,
                        custom.side(),
                        custom.timeInForce(),
                        custom.immediateLimit()
                );
                case GuiAction.ChoosePrice choice -> {
                    // Same rule as in askPrice: a BUY with quantity 0 stores the unit price and
                    // asks for quantity next.
                    if (choice.side() == OrderSide.BUY && choice.quantity() == 0L) {
                        session.pendingUnitPrice(choice.unitPrice());
                        openQuantity(player, session, choice.side(), TimeInForce.GTC, null);
                        break;
                    }
                    confirmOrder(player, session, new PendingOrder(
                            session.selectedItem(),
                            choice.side(),
                            TimeInForce.GTC,
                            choice.quantity(),
                            choice.unitPrice()
                    ));
                }
                case GuiAction.CustomPrice custom ->
                        askPrice(player, session, session.selectedItem(), custom.side(), custom.quantity());
                case GuiAction.CancelOrder cancel ->
                        result(player, gateway.cancelOrder(player, cancel.orderId()),
                                () -> openOwnOrders(player, session));
                case GuiAction.AdminCancelOrder cancel ->
                        openAdminConfirmation(player, session, source, "cancel-order",
                                cancel.orderId().toString());
                // Reopening a frozen market goes through a confirmation screen; freezing first
                // asks for a reason.
                case GuiAction.ToggleMarketFrozen ignored -> {
                    if (gateway.marketFrozen()) {
                        openAdminConfirmation(player, session, MarketGuiScreen.ADMIN,
                                "open-market", "");
                    } else {
                        askFreezeReason(player, session);
                    }
                }
                case GuiAction.SearchAdminOrders ignored -> askAdminOrderSearch(player, session);
                case GuiAction.CycleAdminOrderSide ignored -> {
                    session.adminOrderSideFilter(switch (session.adminOrderSideFilter()) {
                        case null -> OrderSide.BUY;
                        case BUY -> OrderSide.SELL;
                        case SELL -> null;
                    });
                    openAdminOrders(player, session);
                }
                case GuiAction.OpenAdminOperation operation ->
                        openAdminOperation(player, session, operation.operationId());
                case GuiAction.ToggleEmergencyControl emergency -> {
                    gateway.toggleEmergencyControl(emergency.control(), player.getName());
                    openAdminEmergency(player, session);
                }
                case GuiAction.RequestAdminConfirmation request ->
                        openAdminConfirmation(player, session, source, request.action(), request.target());
                case GuiAction.ExecuteAdminConfirmation confirm ->
                        executeAdminConfirmation(player, session, confirm.action(), confirm.target());
                case GuiAction.CancelAdminConfirmation cancel ->
                        openView(player, session, cancel.returnView());
                case GuiAction.ToggleItemBlacklist item -> {
                    // Shift-click edits the maximum price bound (minimum = false), right-click
                    // edits the minimum, and any other click toggles the blacklist.
                    if (click.isShiftClick()) {
                        askAdminPriceBound(player, session, item.productKey(), false);
                    } else if (click.isRightClick()) {
                        askAdminPriceBound(player, session, item.productKey(), true);
                    } else {
                        gateway.toggleItemBlacklist(item.productKey());
                        openAdminDashboard(player, session);
                    }
                }
                case GuiAction.SetItemPriceBound bound ->
                        askAdminPriceBound(player, session, bound.productKey(), bound.minimum());
                case GuiAction.ConfirmOrder ignored -> {
                    // A null pending order means nothing is left to place, so the player returns
                    // to browsing. The pending order is cleared only inside the callback passed to
                    // result.
                    PendingOrder pending = session.pendingOrder();
                    if (pending == null) {
                        openBrowse(player, session);
                    } else {
                        result(player, gateway.placeOrder(player, pending),
                                () -> {
                                    session.pendingOrder(null);
                                    openProduct(player, session,
                                            gateway.productSummary(pending.item().key()));
                                });
                    }
                }
                case GuiAction.OpenView open -> openView(player, session, open.type());
                case GuiAction.ClaimDelivery claim -> openClaimQuantity(player, session, claim.deliveryId());
                case GuiAction.ChooseClaimQuantity claim ->
                        result(player, gateway.claimDelivery(player, claim.deliveryId(), claim.quantity()),
                                () -> openInbox(player, session));
                case GuiAction.CustomClaimQuantity claim ->
                        askClaimQuantity(player, session, claim.deliveryId());
                case GuiAction.ClaimCredit ignored ->
                        result(player, gateway.claimCredit(player), () -> openInbox(player, session));
                case GuiAction.ClaimAll ignored ->
                        result(player, gateway.claimAll(player), () -> openInbox(player, session));
                case GuiAction.Search ignored -> askSearch(player, session);
                case GuiAction.SearchCatalog ignored -> askCatalogSearch(player, session);
                case GuiAction.CycleOrderFilter ignored -> {
                    // Shift-click toggles the "other players' orders only" flag; any other click
                    // cycles the side filter null → BUY → SELL → null.
                    if (click.isShiftClick()) {
                        session.otherOrdersOnly(!session.otherOrdersOnly());
                    } else {
                        session.orderFilter(switch (session.orderFilter()) {
                            case null -> OrderSide.BUY;
                            case BUY -> OrderSide.SELL;
                            case SELL -> null;
                        });
                    }
                    refreshBrowseView(player, session, source);
                }
                case GuiAction.CycleProductSort ignored -> {
                    ProductSort[] sorts = ProductSort.values();
                    // Wraps around by ordinal: with three sorts, ordinal 2 gives (2 + 1) % 3 = 0,
                    // the first sort.
                    session.productSort(sorts[(session.productSort().ordinal() + 1) % sorts.length]);
                    openBrowse(player, session);
                }
                case GuiAction.CycleCollection ignored -> {
                    ProductCollection[] collections = ProductCollection.values();
                    session.collection(collections[
                            (session.collection().ordinal() + 1) % collections.length
                            ]);
                    openBrowse(player, session);
                }
                case GuiAction.ToggleFavorite ignored -> {
                    // With no selected item nothing is toggled, but the product view still
                    // reopens.
                    if (session.selectedItem() != null) {
                        boolean enabled = gateway.toggleFavorite(
                                player.getUniqueId(), session.selectedItem().key());
                        player.sendMessage(Component.text(
                                enabled ? "Added to favorites." : "Removed from favorites.",
                                NamedTextColor.YELLOW
                        ));
                    }
                    openView(player, session, MarketGuiScreen.PRODUCT);
                }
                case GuiAction.ToggleWatchlist ignored -> {
                    if (session.selectedItem() != null) {
                        boolean enabled = gateway.toggleWatchlist(
                                player.getUniqueId(), session.selectedItem().key());
                        player.sendMessage(Component.text(
                                enabled ? "Added to watchlist." : "Removed from watchlist.",
                                NamedTextColor.YELLOW
                        ));
                    }
                    openView(player, session, MarketGuiScreen.PRODUCT);
                }
                case GuiAction.CycleOwnOrderSideFilter ignored -> {
                    session.ownOrderSideFilter(switch (session.ownOrderSideFilter()) {
                        case null -> OrderSide.BUY;
                        case BUY -> OrderSide.SELL;
                        case SELL -> null;
                    });
                    openOwnOrders(player, session);
                }
                case GuiAction.CycleOwnOrderStatusFilter ignored -> {
                    // Cycles OPEN → FILLED → CANCELLED → FAILED → PREPARED → OPEN; this filter is
                    // never null here.
                    OrderStatus next = switch (session.ownOrderStatusFilter()) {
                        case OPEN -> OrderStatus.FILLED;
                        case FILLED -> OrderStatus.CANCELLED;
                        case CANCELLED -> OrderStatus.FAILED;
                        case FAILED -> OrderStatus.PREPARED;
                        case PREPARED -> OrderStatus.OPEN;
                    };
                    session.ownOrderStatusFilter(next);
                    openOwnOrders(player, session);
                }
                case GuiAction.Refresh ignored -> refresh(player, session, source);
            }
        } catch (RuntimeException ex) {
            fail(player, "That market action failed", ex);
            refresh(player, session, source);
        }
    }

    /**
     * Actions listed here are refused in read-only views; every other action still runs there. A
     * new action that trades, claims or writes per-player lists must be added here, or read-only
     * views will allow it.
     */
    private static boolean changesMarketState(GuiAction action) {
        return action instanceof GuiAction.SelectVanillaItem
                || action instanceof GuiAction.AdjustEnchantment
                || action instanceof GuiAction.ConfirmEnchantments
                || action instanceof GuiAction.StartOrder
                || action instanceof GuiAction.ChooseQuantity
                || action instanceof GuiAction.CustomQuantity
                || action instanceof GuiAction.ChoosePrice
                || action instanceof GuiAction.CustomPrice
                || action instanceof GuiAction.CancelOrder
                || action instanceof GuiAction.ConfirmOrder
                || action instanceof GuiAction.ClaimDelivery
                || action instanceof GuiAction.ChooseClaimQuantity
                || action instanceof GuiAction.CustomClaimQuantity
                || action instanceof GuiAction.ClaimCredit
                || action instanceof GuiAction.ClaimAll
                || action instanceof GuiAction.ToggleFavorite
                || action instanceof GuiAction.ToggleWatchlist;
    }

    private void openView(Player player, MarketSession session, MarketGuiScreen target) {
        // QUANTITY and PRICE need a side and quantity that a bare screen type does not carry, so
        // they fall back to the product page. ADMIN_OPERATION falls back to recovery, and
        // ADMIN_CONFIRM reopens the view stored as its return target.
        switch (target) {
            case BROWSE -> openBrowse(player, session);
            case CATEGORIES -> {
                session.returnToCategories();
                openCategories(player, session);
            }
            case BUY_CATALOG -> openBuyCatalog(player, session);
            case ENCHANTMENTS -> openEnchantmentEditor(player, session);
            case PRODUCT -> openProduct(player, session,
                    session.selectedItem() == null
                            ? Optional.empty()
                            : gateway.productSummary(session.selectedItem().key()));
            case ORDER_BOOK -> openOrderBook(player, session);
            case OWN_ORDERS -> openOwnOrders(player, session);
            case INBOX -> {
                // The inbox always opens at its first page when reached through a view change.
                session.page(0);
                openInbox(player, session);
            }
            case QUANTITY -> openView(player, session, MarketGuiScreen.PRODUCT);
            case PRICE -> openView(player, session, MarketGuiScreen.PRODUCT);
            case CONFIRM_ORDER -> {
                if (session.pendingOrder() == null) {
                    openBrowse(player, session);
                } else {
                    confirmOrder(player, session, session.pendingOrder());
                }
            }
            case ADMIN -> openAdminDashboard(player, session);
            case ADMIN_ORDERS -> openAdminOrders(player, session);
            case ADMIN_RECOVERY -> openAdminRecovery(player, session);
            case ADMIN_OPERATION -> openAdminRecovery(player, session);
            case ADMIN_RULES -> openAdminRules(player, session);
            case ADMIN_EMERGENCY -> openAdminEmergency(player, session);
            case ADMIN_AUDIT -> openAdminAudit(player, session);
            case ADMIN_CONFIRM -> openView(player, session, session.adminConfirmReturn());
            case ADMIN_SERVER_SHOP -> openAdminServerShop(player, session);
            default -> {
            }
        }
    }

    // Inside an open category the category menu is rebuilt with the new filter; otherwise the source view reopens.
    private void refreshBrowseView(Player player, MarketSession session, MarketGuiScreen source) {
        if (source == MarketGuiScreen.CATEGORIES && session.category() != null) {
            // A category key that no longer resolves falls back to the browse view.
            MarketCategory category = findCategory(session.category()).orElse(null);
            if (category == null) {
                openBrowse(player, session);
                return;
            }
            // An empty query means no text filter; only the session's side filter and sort apply.
            loadVisibleProducts(player, session, "", session.orderFilter(), session.productSort(),
                    products -> categoryMenuData(category, matchingProducts(products, category)),
                    menu -> renderCategoryMenu(player, session, menu));
            return;
        }
        if (source == MarketGuiScreen.CATEGORIES) {
            openCategories(player, session);
        } else {
            openBrowse(player, session);
        }
    }

}
