package com.zalvatix.market.ui;
import com.zalvatix.market.domain.MarketStatistics;
import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.OrderBookLevel;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.PurchaseQuote;
import com.zalvatix.market.domain.SaleQuote;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.gui.MarketGuiText;
import com.zalvatix.market.paper.EncodedItem;
import com.zalvatix.market.paper.PaperItemCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class MarketGuiController implements Listener {
    private final MarketUiGateway gateway;
    private final PaperItemCodec itemCodec;
    private final int pageSize;

    /**
     * This chest view carries the generation number it was created with, which can be read back
     * through generation().
     */
    private static final class View extends ChestGui<ItemStack, GuiAction, MarketGuiScreen> {
        private final long generation;

        private View(MarketGuiScreen type, int rows, String name, long generation) {
            super(type, rows, name);
            this.generation = generation;
        }

        private long generation() {
            return generation;
        }
    }

    /**
     * A null activeSummary Optional is not handled. Callers pass Optional.empty() when there is no
     * summary.
     */
    private void openProduct(Player player, MarketSession session, Optional<ProductSummary> activeSummary) {
        EncodedItem selected = session.selectedItem();
        // Without a selected item there is no product to show, so the browse screen opens instead.
        if (selected == null) {
            openBrowse(player, session);
            return;
        }
        ProductSummary summary = activeSummary.orElse(null);
        View inventory = inventory(session, MarketGuiScreen.PRODUCT,
            Component.text("Market > " + selected.displayName(), NamedTextColor.DARK_GREEN));
        ItemStack exemplar = itemCodec.decode(selected.payload());
        inventory.setItem(13, exemplar);
        inventory.setItem(22, marketInformation(summary));
        // The order-book link is only bound when a summary exists. Without one, the information
        // tile is shown but does nothing when clicked.
        if (summary != null) {
            session.action(22, new GuiAction.OpenView(MarketGuiScreen.ORDER_BOOK));
        }
        Long bestBid = summary == null ? null : summary.bestBuyPrice();
        Long bestAsk = summary == null ? null : summary.bestSellPrice();
        // Statistics are only requested for a known product. The three panels on row 4 are skipped
        // if the gateway returns null.
        MarketStatistics statistics = summary == null ? null : gateway.marketStatistics(summary.productKey());
        if (statistics != null) {
            inventory.setItem(9 * 4 + 3, statisticsPanel(statistics));
            inventory.setItem(9 * 4 + 4, priceChart(statistics));
            inventory.setItem(9 * 4 + 5, recentTrades(statistics));
        }
        inventory.setItem(9 * 3 + 2, button(Material.EMERALD, "Create Buy Order", List.of(
            Component.text("Choose your price and quantity", NamedTextColor.GRAY),
            Component.text("Wait for a seller to fill your order", NamedTextColor.GRAY),
            Component.text("Click to create a buy order!", NamedTextColor.YELLOW))));
        session.action(9 * 3 + 2, new GuiAction.StartOrder(OrderSide.BUY, TimeInForce.GTC));
        if (bestAsk != null) {
            MarketUiGateway.QuantityAvailability available =
                gateway.availableQuantity(player, selected, OrderSide.BUY, bestAsk);
            // Long.MAX_VALUE asks for the largest quantity the player could buy right now. The
            // availability fetched just above is only used to explain why the button is
            // unavailable.
            PurchaseQuote quote = gateway.immediateBuyQuote(player, selected, Long.MAX_VALUE);
            if (quote.quantity() > 0) {
                inventory.setItem(9 * 2 + 2, button(Material.LIME_DYE, "Buy Instantly", List.of(
                    Component.text("You can buy: " + formatQuantity(quote.quantity()), NamedTextColor.GRAY),
                    Component.text("Price each: " + gateway.formatMoney(quote.cheapestUnitPrice()), NamedTextColor.GOLD),
                    Component.text("Click to choose an amount!", NamedTextColor.YELLOW))));
                session.action(9 * 2 + 2, new GuiAction.StartOrder(OrderSide.BUY, TimeInForce.IOC));
            } else {
                inventory.setItem(9 * 2 + 2, unavailable("Buy Instantly",
                    unavailableReason(OrderSide.BUY, bestAsk, available)));
            }
        } else {
            inventory.setItem(9 * 2 + 2, unavailable("No items currently for sale",
                "Create a buy order to wait for a seller"));
        }
        if (bestBid != null) {
            long maximumSale = gateway.availableQuantity(player, selected, OrderSide.SELL, bestBid).maximum();
            // A quote is only requested when the player can sell something at the best bid.
            // Otherwise a zero quote stands in, so the check below treats both cases the same way.
            SaleQuote quote = maximumSale > 0
                ? gateway.immediateSellQuote(player, selected, maximumSale)
                : new SaleQuote(0, 0, 0, 0, null, null);
            if (quote.quantity() > 0) {
                inventory.setItem(9 * 2 + 6, button(Material.RED_DYE, "Sell Instantly", List.of(
                    Component.text("You can sell: " + formatQuantity(quote.quantity()), NamedTextColor.GRAY),
                    Component.text("Price each: " + gateway.formatMoney(quote.highestUnitPrice()), NamedTextColor.GOLD),
                    Component.text("You receive for all: " + gateway.formatMoney(quote.netProceeds()), NamedTextColor.GOLD),
                    Component.text("Click to choose an amount!", NamedTextColor.YELLOW))));
                session.action(9 * 2 + 6, new GuiAction.StartOrder(OrderSide.SELL, TimeInForce.IOC));
            } else {
                // A zero quote with a positive maximum is the case this text attributes to the
                // player's own buy orders.
                inventory.setItem(9 * 2 + 6, unavailable("Sell Instantly", maximumSale == 0
                    ? "You have no items available for the current buy orders"
                    : "The available buy orders belong to you"));
            }
        } else {
            inventory.setItem(9 * 2 + 6, unavailable("No open buy orders",
                "Create a sell offer to wait for a buyer"));
        }
        inventory.setItem(9 * 3 + 6, button(Material.GOLD_INGOT, "Create Sell Offer", List.of(
            Component.text("Choose your price and quantity", NamedTextColor.GRAY),
            Component.text("Wait for a buyer to fill your offer", NamedTextColor.GRAY),
            Component.text("Click to create a sell offer!", NamedTextColor.YELLOW))));
        session.action(9 * 3 + 6, new GuiAction.StartOrder(OrderSide.SELL, TimeInForce.GTC));
        control(inventory, session, 45, Material.ARROW, "Back", new GuiAction.OpenView(MarketGuiScreen.BROWSE));
        // Favorite and watchlist controls need a product key, so they are only drawn when a
        // summary exists.
        if (summary != null) {
            MarketUiGateway.ProductPreference preference =
                gateway.productPreference(player.getUniqueId(), summary.productKey());
            control(inventory, session, 47, preference.favorite() ? Material.NETHER_STAR : Material.GRAY_DYE,
                preference.favorite() ? "Remove Favorite" : "Add Favorite", new GuiAction.ToggleFavorite());
            control(inventory, session, 48, preference.watched() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                preference.watched() ? "Remove from Watchlist" : "Add to Watchlist", new GuiAction.ToggleWatchlist());
        }
        playerNavigation(inventory, session, 51, 52);
        control(inventory, session, 53, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
        show(player, inventory);
    }

    private void openOrderBook(Player player, MarketSession session) {
        EncodedItem selected = session.selectedItem();
        if (selected == null) {
            openBrowse(player, session);
            return;
        }
        // The summary is loaded fresh, not reused from the product screen, so a product removed in
        // the meantime is caught here.
        ProductSummary summary = gateway.productSummary(selected.key()).orElse(null);
        if (summary == null) {
            player.sendMessage(Component.text("That product is no longer available.", NamedTextColor.RED));
            // This falls back to the product screen without a summary, which leaves out the
            // summary-dependent controls.
            openProduct(player, session, Optional.empty());
            return;
        }
        // The limit of 16 keeps the levels in rows 1 to 4 at four per row. A 17th level would land
        // on row 5 and overwrite the bottom control row. The header text "up to 16" must change
        // along with this number.
        List<OrderBookLevel> buys = gateway.orderBook(selected.key(), OrderSide.BUY, 16);
        List<OrderBookLevel> sells = gateway.orderBook(selected.key(), OrderSide.SELL, 16);
        View inventory = inventory(session, MarketGuiScreen.ORDER_BOOK,
            Component.text("Order Book: " + selected.displayName(), NamedTextColor.DARK_GREEN));

        inventory.setItem(2, orderBookHeader(OrderSide.BUY,
            displayQuantity(summary, OrderSide.BUY, summary.buyQuantity()), buys.size()));
        inventory.setItem(4, itemCodec.decode(selected.payload()));
        inventory.setItem(6, orderBookHeader(OrderSide.SELL,
            displayQuantity(summary, OrderSide.SELL, summary.sellQuantity()), sells.size()));
        renderOrderBookLevels(inventory, buys, OrderSide.BUY);
        renderOrderBookLevels(inventory, sells, OrderSide.SELL);
        if (buys.isEmpty()) {
            // Slot 19 is row 2, column 1, inside the buy block. It is only used when no buy level
            // was drawn, so the placeholder cannot cover a real level.
            inventory.setItem(19, unavailable("No buy offers", "There are no open buy orders"));
        }
        if (sells.isEmpty()) {
            // Slot 25 is row 2, column 7, the matching placeholder inside the sell block.
            inventory.setItem(25, unavailable("No sell offers", "There are no open sell orders"));
        }
        control(inventory, session, 45, Material.ARROW, "Back to Product",
            new GuiAction.OpenView(MarketGuiScreen.PRODUCT));
        inventory.setItem(49, button(Material.PAPER, "How to read this", List.of(
            Component.text("Each tile is one price level", NamedTextColor.GRAY),
            Component.text("Stack size visualizes quantity (up to 64)", NamedTextColor.GRAY),
            Component.text("Running total starts at the best price", NamedTextColor.GRAY),
            Component.text("Trading term: order-book depth", NamedTextColor.DARK_GRAY))));
        control(inventory, session, 53, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
        show(player, inventory);
    }

    private void renderOrderBookLevels(View inventory, List<OrderBookLevel> levels, OrderSide side) {
        long cumulative = 0L;
        for (int index = 0; index < levels.size(); index++) {
            OrderBookLevel level = levels.get(index);
            // This is a running total from the best price outward. addExact throws
            // ArithmeticException if the sum overflows a long, rather than wrapping to a negative
            // total.
            cumulative = Math.addExact(cumulative, level.quantity());
            // Four levels per row from the second row on; buys on the left, sells on the right.
            int row = index / 4 + 1;
            // Buys fill columns 0 to 3 and sells fill columns 5 to 8, so column 4 stays empty
            // between them. For example, buy index 4 lands on row 2, column 0, which is slot 18,
            // and sell index 5 lands on row 2, column 6, which is slot 24.
            int column = index % 4 + (side == OrderSide.BUY ? 0 : 5);
            int slot = row * 9 + column;
            ItemStack icon = button(side == OrderSide.BUY
                    ? Material.LIME_STAINED_GLASS_PANE
                    : Material.RED_STAINED_GLASS_PANE,
                gateway.formatMoney(level.unitPrice()),
                List.of(
                    Component.text("Available: " + level.quantity(), NamedTextColor.WHITE),
                    Component.text((side == OrderSide.BUY ? "Buy orders: " : "Sell offers: ") + level.orderCount(),
                        NamedTextColor.GRAY),
                    Component.text("Cumulative: " + cumulative, NamedTextColor.AQUA)));
            // The stack size only visualises quantity, and it is capped at 64. The exact figure is
            // in the "Available" lore line.
            icon.setAmount((int) Math.min(64, level.quantity()));
            inventory.setItem(slot, icon);
        }
    }

    private ItemStack orderBookHeader(OrderSide side, String totalQuantity, int visibleLevels) {
        String label = side == OrderSide.BUY ? "Buy Orders" : "Sell Offers";
        Material material = side == OrderSide.BUY ? Material.EMERALD : Material.REDSTONE;
        return button(material, label,
            List.of(
                Component.text("Total quantity: " + totalQuantity, NamedTextColor.WHITE),
                Component.text("Showing " + visibleLevels + " of up to 16 best price levels",
                    NamedTextColor.GRAY)));
    }

    private void openOwnOrders(Player player, MarketSession session) {
        try {
            List<Order> orders = gateway.orders(player.getUniqueId(),
                session.ownOrderSideFilter(), session.ownOrderStatusFilter());
            // This is ceiling division with a floor of one page, so an empty list still shows
            // "1/1". For example, 11 orders with pageSize 5 gives (11 + 4) / 5 = 3 pages.
            int totalPages = Math.max(1, (orders.size() + pageSize - 1) / pageSize);
            // This clamps the stored page when a filter change or cancellation shrinks the list.
            // The title and the previous/next buttons then use the corrected page.
            if (session.page() >= totalPages) session.page(totalPages - 1);
            // Both bounds are clamped to the list size, so subList never goes past the end of the
            // list.
            int from = Math.min(session.page() * pageSize, orders.size());
            int to = Math.min(from + pageSize, orders.size());
            View inventory = inventory(session, MarketGuiScreen.OWN_ORDERS,
                Component.text("My Orders: " + (session.page() + 1) + "/" + totalPages, NamedTextColor.DARK_GREEN));
            List<Order> visibleOrders = orders.subList(from, to);
            // Summaries are fetched once for the distinct product keys on this page only, not once
            // per order.
            Map<String, ProductSummary> products = gateway.productSummaries(visibleOrders.stream()
                .map(Order::productKey).distinct().toList());
            List<Integer> contentSlots = centeredSlots(visibleOrders.size(), 5);
            int contentIndex = 0;
            for (Order order : visibleOrders) {
                int slot = contentSlots.get(contentIndex++);
                ProductSummary product = products.get(order.productKey());
                // An order whose product has no summary still gets a tile, shown as a barrier.
                ItemStack icon = product == null ? new ItemStack(Material.BARRIER) : productStack(product);
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text(MarketGuiText.playerSide(order.side()) + " @ "
                    + gateway.formatMoney(order.unitPrice()), sideColor(order.side())));
                lore.add(Component.text("Remaining: " + order.remainingQuantity() + "/" + order.originalQuantity(), NamedTextColor.GRAY));
                lore.add(Component.text("Status: " + order.status(), NamedTextColor.GRAY));
                // Only OPEN orders get the cancel hint and a bound cancel action. Orders in other
                // statuses are display-only.
                if (order.status() == OrderStatus.OPEN) {
                    lore.add(Component.text("Click to cancel", NamedTextColor.YELLOW));
                    session.action(slot, new GuiAction.CancelOrder(order.id()));
                }
                inventory.setItem(slot, decorate(icon, Component.text("Order " + shortId(order.id()), NamedTextColor.WHITE), lore));
            }
            control(inventory, session, 45, Material.ARROW, "Back", new GuiAction.OpenView(MarketGuiScreen.BROWSE));
            if (session.page() > 0) control(inventory, session, 46, Material.ARROW, "Previous page", new GuiAction.ChangeOwnOrdersPage(session.page() - 1));
            if (session.page() + 1 < totalPages) control(inventory, session, 50, Material.ARROW, "Next page", new GuiAction.ChangeOwnOrdersPage(session.page() + 1));
            inventory.setItem(47, orderFilterButton(session.ownOrderSideFilter()));
            session.action(47, new GuiAction.CycleOwnOrderSideFilter());
            inventory.setItem(48, orderStatusFilterButton(session.ownOrderStatusFilter()));
            session.action(48, new GuiAction.CycleOwnOrderStatusFilter());
            inventory.setItem(49, button(Material.PAPER, orders.size() + " orders", List.of()));
            playerNavigation(inventory, session, -1, 52);
            control(inventory, session, 53, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
            show(player, inventory);
        } catch (RuntimeException failure) {
            fail(player, "Could not load your orders", failure);
        }
    }

    private void openAdminDashboard(Player player, MarketSession session) {
        // The permission is checked again each time the screen is drawn, not only when it is first
        // opened. A player without it has the inventory closed and nothing is drawn.
        if (!player.hasPermission("market.admin")) {
            player.closeInventory();
            return;
        }
        View inventory = inventory(session, MarketGuiScreen.ADMIN,
            Component.text("Market Administration", NamedTextColor.DARK_RED));
        boolean frozen = gateway.marketFrozen();
        MarketUiGateway.AdminDashboardStats stats = gateway.adminDashboardStats();
        inventory.setItem(4, button(Material.WRITABLE_BOOK, "Administration Help", List.of(
            Component.text("Manage the whole market and item trading rules.", NamedTextColor.GRAY),
            Component.text("Freeze: pause all new buy and sell orders.", NamedTextColor.GRAY),
            Component.text("Player Orders: review or cancel open orders.", NamedTextColor.GRAY),
            Component.text("Held Item Rules: blacklist an item or limit its price.", NamedTextColor.GRAY))));
        inventory.setItem(9 * 2 + 2, button(frozen ? Material.ICE : Material.LIME_DYE,
            frozen ? "Current Status: Frozen" : "Current Status: Open",
            List.of(
                Component.text(frozen
                    ? "New buy and sell orders are currently blocked."
                    : "Players can currently place buy and sell orders.",
                    frozen ? NamedTextColor.RED : NamedTextColor.GREEN),
                Component.text(frozen && !gateway.marketFreezeReason().isBlank()
                        ? "Reason: " + gateway.marketFreezeReason() : "", NamedTextColor.YELLOW),
                Component.text(frozen ? "Click to OPEN the market" : "Click to FREEZE the market", NamedTextColor.YELLOW))));
        session.action(9 * 2 + 2, new GuiAction.ToggleMarketFrozen());
        inventory.setItem(9 * 2 + 4, button(Material.BOOK, "Player Orders", List.of(
            Component.text("View every player's open market orders.", NamedTextColor.GRAY),
            Component.text("You can cancel an order from the list.", NamedTextColor.GRAY),
            Component.text("Click to open", NamedTextColor.YELLOW))));
        session.action(9 * 2 + 4, new GuiAction.OpenView(MarketGuiScreen.ADMIN_ORDERS));
        inventory.setItem(9 * 3 + 3, button(Material.EMERALD, "Server Shop", List.of(
            Component.text("Inspect configured admin-backed items.", NamedTextColor.GRAY),
            Component.text("Shows live stock and active server orders.", NamedTextColor.GRAY))));
        session.action(9 * 3 + 3, new GuiAction.OpenView(MarketGuiScreen.ADMIN_SERVER_SHOP));
        inventory.setItem(10, button(Material.REDSTONE_TORCH, "Recovery Queue", List.of(
            Component.text(stats.unresolvedOperations() + " unresolved operation(s)",
                stats.unresolvedOperations() == 0 ? NamedTextColor.GREEN : NamedTextColor.RED),
            Component.text("Inspect, retry, restore, or mark successful", NamedTextColor.GRAY))));
        session.action(10, new GuiAction.OpenView(MarketGuiScreen.ADMIN_RECOVERY));
        inventory.setItem(12, button(Material.COMPARATOR, "Emergency Controls", List.of(
            Component.text("Pause buys, sells, withdrawals, or server shop", NamedTextColor.GRAY))));
        session.action(12, new GuiAction.OpenView(MarketGuiScreen.ADMIN_EMERGENCY));
        inventory.setItem(14, button(Material.KNOWLEDGE_BOOK, "Restricted Items", List.of(
            Component.text(stats.restrictedItems() + " item(s) have custom rules", NamedTextColor.GRAY),
            Component.text("Review every blacklist and price limit", NamedTextColor.GRAY))));
        session.action(14, new GuiAction.OpenView(MarketGuiScreen.ADMIN_RULES));
        inventory.setItem(16, button(Material.CLOCK, "Audit History", List.of(
            Component.text("See recent administrator actions", NamedTextColor.GRAY))));
        session.action(16, new GuiAction.OpenView(MarketGuiScreen.ADMIN_AUDIT));
        inventory.setItem(9 * 4 + 4, button(Material.GOLD_INGOT, "Market Statistics", List.of(
            Component.text("Open orders: " + stats.openOrders(), NamedTextColor.GOLD),
            Component.text("Buy orders: " + stats.buyOrders(), NamedTextColor.GREEN),
            Component.text("Sell orders: " + stats.sellOrders(), NamedTextColor.RED),
            Component.text("Unresolved operations: " + stats.unresolvedOperations(), NamedTextColor.YELLOW),
            Component.text("Restricted items: " + stats.restrictedItems(), NamedTextColor.AQUA))));
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!held.isEmpty()) {
            try {
                // A single-item copy is encoded, so the number of items in hand does not enter the
                // encoding. The player's own stack is not modified.
                EncodedItem item = itemCodec.encode(held.asOne());
                MarketUiGateway.AdminItemRules rules = gateway.adminItemRules(item.key());
                ItemStack heldItemRules = appendLore(held.asOne(), List.of(
                    Component.text("This is the item in your main hand.", NamedTextColor.GRAY),
                    Component.text("Use it to change this item's market rules.", NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Current status: " + (rules.blacklisted() ? "Blacklisted" : "Allowed"),
                        rules.blacklisted() ? NamedTextColor.RED : NamedTextColor.GREEN),
                    Component.text("Min: " + price(rules.minimumPrice()), NamedTextColor.GRAY),
                    Component.text("Max: " + price(rules.maximumPrice()), NamedTextColor.GRAY),
                    Component.empty(),
                    Component.text("Left click: allow / blacklist", NamedTextColor.YELLOW),
                    Component.text("Right click: set minimum price", NamedTextColor.YELLOW),
                    Component.text("Shift click: set maximum price", NamedTextColor.YELLOW)));
                ItemMeta heldItemMeta = heldItemRules.getItemMeta();
                heldItemMeta.displayName(Component.text("Held Item Rules", NamedTextColor.WHITE)
                    .decoration(TextDecoration.ITALIC, false));
                heldItemRules.setItemMeta(heldItemMeta);
                inventory.setItem(9 * 2 + 6, heldItemRules);
                // The blacklist toggle is only bound once encoding and the rule lookup have both
                // succeeded.
                session.action(9 * 2 + 6, new GuiAction.ToggleItemBlacklist(item.key()));
            } catch (RuntimeException ignored) {
                inventory.setItem(9 * 2 + 6, unavailable("Held Item Controls", "This item cannot be traded"));
            }
        } else {
            // With an empty hand no item action is bound. The player has to hold an item and then
            // refresh.
            inventory.setItem(9 * 2 + 6, button(Material.GRAY_DYE, "Held Item Rules", List.of(
                Component.text("Hold the item you want to manage in your main hand.", NamedTextColor.GRAY),
                Component.text("Then click Refresh below.", NamedTextColor.YELLOW))));
        }
        control(inventory, session, 53, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
        show(player, inventory);
    }

}
