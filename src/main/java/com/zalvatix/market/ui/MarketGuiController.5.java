package com.zalvatix.market.ui;

import com.zalvatix.market.domain.Delivery;
import com.zalvatix.market.domain.DeliveryStatus;
import com.zalvatix.market.domain.ExternalOperation;
import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.gui.MarketGuiText;
import com.zalvatix.market.paper.PaperItemCodec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class MarketGuiController implements Listener {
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

    private final MarketUiGateway gateway;
    private final PaperItemCodec itemCodec;
    private final int pageSize;

    private void openAdminOrders(Player player, MarketSession session) {
        if (!player.hasPermission("market.admin")) {
            player.closeInventory();
            return;
        }
        var query = session.adminQuery().toLowerCase(Locale.ROOT);
        var orders = gateway.openOrders().stream()
                .filter(order -> session.adminOrderSideFilter() == null
                        || order.side() == session.adminOrderSideFilter())
                .filter(order -> matchesAdminQuery(order, query))
                .toList();
        var totalPages = Math.max(1, (orders.size() + pageSize - 1) / pageSize);
        if (session.page() >= totalPages) session.page(totalPages - 1);
        var from = Math.min(session.page() * pageSize, orders.size());
        var to = Math.min(from + pageSize, orders.size());
        var inventory = inventory(session, MarketGuiScreen.ADMIN_ORDERS,
                Component.text("Player Orders: " + (session.page() + 1) + "/" + totalPages,
                        NamedTextColor.DARK_RED));
        var slots = centeredSlots(to - from, 5);
        var products = gateway.productSummaries(orders.subList(from, to).stream()
                .map(Order::productKey).distinct().toList());
        for (var index = from; index < to; index++) {
            var order = orders.get(index);
            var slot = slots.get(index - from);
            var product = products.get(order.productKey());
            var icon = product == null ? new ItemStack(Material.BARRIER) : productStack(product);
            inventory.setItem(slot, decorate(icon,
                    Component.text("Order " + shortId(order.id()), NamedTextColor.WHITE),
                    List.of(
                            Component.text("Owner: " + order.ownerId(), NamedTextColor.GRAY),
                            Component.text(MarketGuiText.playerSide(order.side()) + " @ "
                                    + gateway.formatMoney(order.unitPrice()), sideColor(order.side())),
                            Component.text("Remaining: " + order.remainingQuantity(), NamedTextColor.GRAY),
                            Component.text("Click to review cancellation", NamedTextColor.RED))));
            session.action(slot, new GuiAction.RequestAdminConfirmation(
                    "cancel-order", order.id().toString()));
        }
        control(inventory, session, 45, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN));
        if (session.page() > 0) {
            control(inventory, session, 46, Material.ARROW, "Previous page",
                    new GuiAction.ChangeAdminOrdersPage(session.page() - 1));
        }
        if (session.page() + 1 < totalPages) {
            control(inventory, session, 50, Material.ARROW, "Next page",
                    new GuiAction.ChangeAdminOrdersPage(session.page() + 1));
        }
        inventory.setItem(47, button(Material.OAK_SIGN, "Search Orders", List.of(
                Component.text(query.isBlank() ? "All players and items"
                                : "Search: " + session.adminQuery(), NamedTextColor.GRAY),
                Component.text("Click to search", NamedTextColor.YELLOW))));
        session.action(47, new GuiAction.SearchAdminOrders());
        inventory.setItem(48, button(Material.HOPPER, "Side: "
                        + (session.adminOrderSideFilter() == null ? "All"
                        : MarketGuiText.playerSide(session.adminOrderSideFilter())),
                List.of(Component.text("Click to cycle", NamedTextColor.YELLOW))));
        session.action(48, new GuiAction.CycleAdminOrderSide());
        if (!orders.isEmpty()) {
            inventory.setItem(50, button(Material.TNT, "Cancel Filtered Orders", List.of(
                    Component.text("Affected orders: " + orders.size(), NamedTextColor.RED),
                    Component.text("Requires confirmation", NamedTextColor.YELLOW))));
            session.action(50, new GuiAction.RequestAdminConfirmation("cancel-filtered", ""));
        }
        show(player, inventory);
    }

    private void openAdminServerShop(Player player, MarketSession session) {
        if (!player.hasPermission("market.admin")) {
            player.closeInventory();
            return;
        }
        var items = gateway.serverShopItems();
        var totalPages = Math.max(1, (items.size() + pageSize - 1) / pageSize);
        if (session.page() >= totalPages) session.page(totalPages - 1);
        var from = Math.min(session.page() * pageSize, items.size());
        var to = Math.min(from + pageSize, items.size());
        var inventory = inventory(session, MarketGuiScreen.ADMIN_SERVER_SHOP,
                Component.text("Server Shop: " + (session.page() + 1) + "/" + totalPages,
                        NamedTextColor.DARK_GREEN));
        var slots = centeredSlots(to - from, 5);
        for (var index = from; index < to; index++) {
            var item = items.get(index);
            ItemStack icon;
            try {
                icon = itemCodec.decode(item.itemPayload());
            } catch (RuntimeException invalid) {
                icon = new ItemStack(Material.BARRIER);
            }
            var lore = new ArrayList<Component>();
            lore.add(Component.text("Config key: " + item.key(), NamedTextColor.DARK_GRAY));
            lore.add(Component.empty());
            for (var line : item.configuration())
                lore.add(Component.text(line, NamedTextColor.GRAY));
            lore.add(Component.empty());
            if (item.stock() != null) {
                var capacity = item.capacity() == Long.MAX_VALUE ? "∞" : item.capacity().toString();
                lore.add(Component.text("Live stock: " + item.stock() + " / " + capacity,
                        NamedTextColor.AQUA));
            }
            lore.add(Component.text("Buying from players: " + item.openBuyQuantity()
                    + " across " + item.openBuyOrders() + " active level(s)", NamedTextColor.GREEN));
            lore.add(Component.text("Selling to players: " + item.openSellQuantity()
                    + " across " + item.openSellOrders() + " active level(s)", NamedTextColor.GOLD));
            inventory.setItem(slots.get(index - from),
                    decorate(icon, Component.text(item.displayName(), NamedTextColor.WHITE), lore));
        }
        if (items.isEmpty()) {
            inventory.setItem(22, unavailable("Server Shop Disabled",
                    "No admin-backed items are configured"));
        }
        control(inventory, session, 45, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN));
        if (session.page() > 0) {
            control(inventory, session, 46, Material.ARROW, "Previous page",
                    new GuiAction.ChangeAdminServerShopPage(session.page() - 1));
        }
        if (session.page() + 1 < totalPages) {
            control(inventory, session, 50, Material.ARROW, "Next page",
                    new GuiAction.ChangeAdminServerShopPage(session.page() + 1));
        }
        control(inventory, session, 53, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
        show(player, inventory);
    }

    private void openAdminRecovery(Player player, MarketSession session) {
        var operations = gateway.unresolvedOperations();
        var totalPages = Math.max(1, (operations.size() + pageSize - 1) / pageSize);
        if (session.page() >= totalPages) session.page(totalPages - 1);
        var from = Math.min(session.page() * pageSize, operations.size());
        var to = Math.min(from + pageSize, operations.size());
        var inventory = inventory(session, MarketGuiScreen.ADMIN_RECOVERY,
                Component.text("Recovery Queue: " + (session.page() + 1) + "/" + totalPages,
                        NamedTextColor.DARK_RED));
        var slots = centeredSlots(to - from, 5);
        for (var i = from; i < to; i++) {
            var operation = operations.get(i);
            var slot = slots.get(i - from);
            inventory.setItem(slot, button(Material.REDSTONE,
                    operation.type() + " " + shortId(operation.id()), List.of(
                            Component.text("State: " + operation.state(), NamedTextColor.RED),
                            Component.text("Actor: " + operation.actorId(), NamedTextColor.GRAY),
                            Component.text(operation.detail().isBlank() ? "No detail"
                                    : operation.detail(), NamedTextColor.GRAY),
                            Component.text("Click to inspect recovery options", NamedTextColor.YELLOW))));
            session.action(slot, new GuiAction.OpenAdminOperation(operation.id()));
        }
        control(inventory, session, 45, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN));
        if (session.page() > 0) {
            control(inventory, session, 46, Material.ARROW, "Previous page",
                    new GuiAction.ChangeAdminTransactionsPage(session.page() - 1));
        } else inventory.setItem(46, unavailable("Previous page", "Already on the first page"));
        inventory.setItem(49, button(Material.PAPER, "Page " + (session.page() + 1)
                + " of " + totalPages, List.of(Component.text(
                operations.size() + " transaction(s)", NamedTextColor.GRAY))));
        if (session.page() + 1 < totalPages) {
            control(inventory, session, 50, Material.ARROW, "Next page",
                    new GuiAction.ChangeAdminTransactionsPage(session.page() + 1));
        } else inventory.setItem(50, unavailable("Next page", "Already on the last page"));
        show(player, inventory);
    }

    private void openAdminOperation(Player player, MarketSession session, UUID operationId) {
        var operation = gateway.unresolvedOperations().stream()
                .filter(candidate -> candidate.id().equals(operationId))
                .findFirst().orElse(null);
        if (operation == null) {
            openAdminRecovery(player, session);
            return;
        }
        var inventory = inventory(session, MarketGuiScreen.ADMIN_OPERATION,
                Component.text("Recover " + shortId(operation.id()), NamedTextColor.DARK_RED));
        inventory.setItem(13, button(Material.PAPER, operation.type().toString(), List.of(
                Component.text("State: " + operation.state(), NamedTextColor.RED),
                Component.text("Actor: " + operation.actorId(), NamedTextColor.GRAY),
                Component.text("Reference: " + operation.referenceId(), NamedTextColor.GRAY),
                Component.text("Created: " + operation.createdAt(), NamedTextColor.GRAY),
                Component.text(operation.detail().isBlank() ? "No detail" : operation.detail(),
                        NamedTextColor.YELLOW))));
        recoveryButton(inventory, session, 29, Material.LIME_CONCRETE, "Mark Successful",
                "success", operation.id());
        recoveryButton(inventory, session, 31, Material.ORANGE_CONCRETE, "Retry External Action",
                "retry", operation.id());
        recoveryButton(inventory, session, 33, Material.CHEST, "Restore to Player",
                "restore", operation.id());
        control(inventory, session, 45, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN_RECOVERY));
        show(player, inventory);
    }

    private void recoveryButton(View inventory, MarketSession session, int slot,
                                Material material, String name, String action, UUID operationId) {
        inventory.setItem(slot, button(material, name, List.of(Component.text(
                "Consequential action — confirmation required", NamedTextColor.RED))));
        session.action(slot, new GuiAction.RequestAdminConfirmation(
                "operation-" + action, operationId.toString()));
    }

    private void openAdminRules(Player player, MarketSession session) {
        var rules = gateway.adminRules();
        var totalPages = Math.max(1, (rules.size() + pageSize - 1) / pageSize);
        if (session.page() >= totalPages) session.page(totalPages - 1);
        var from = Math.min(session.page() * pageSize, rules.size());
        var to = Math.min(from + pageSize, rules.size());
        var inventory = inventory(session, MarketGuiScreen.ADMIN_RULES,
                Component.text("Restricted Items: " + (session.page() + 1) + "/" + totalPages,
                        NamedTextColor.DARK_RED));
        var slots = centeredSlots(to - from, 5);
        for (var i = from; i < to; i++) {
            var rule = rules.get(i);
            var icon = gateway.productSummary(rule.productKey()).map(this::productStack)
                    .orElseGet(() -> new ItemStack(Material.BARRIER));
            inventory.setItem(slots.get(i - from), appendLore(icon, List.of(
                    Component.text("Product: " + rule.productKey(), NamedTextColor.GRAY),
                    Component.text(rule.blacklisted() ? "Blacklisted" : "Price limited",
                            rule.blacklisted() ? NamedTextColor.RED : NamedTextColor.YELLOW),
                    Component.text("Min: " + price(rule.minimumPrice()), NamedTextColor.GRAY),
                    Component.text("Max: " + price(rule.maximumPrice()), NamedTextColor.GRAY))));
        }
        adminPagedControls(inventory, session, totalPages, MarketGuiScreen.ADMIN);
        show(player, inventory);
    }

    private void openAdminEmergency(Player player, MarketSession session) {
        var controls = gateway.emergencyControls();
        var inventory = inventory(session, MarketGuiScreen.ADMIN_EMERGENCY,
                Component.text("Emergency Controls", NamedTextColor.DARK_RED));
        emergencyButton(inventory, session, 19, "buys", controls.buysFrozen(), "New Buy Orders");
        emergencyButton(inventory, session, 21, "sells", controls.sellsFrozen(), "New Sell Orders");
        emergencyButton(inventory, session, 23, "withdrawals", controls.withdrawalsFrozen(), "Inbox Withdrawals");
        emergencyButton(inventory, session, 25, "server-shop", controls.serverShopFrozen(), "Server Shop Trading");
        control(inventory, session, 45, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN));
        show(player, inventory);
    }

    private void emergencyButton(View inventory, MarketSession session, int slot, String control,
                                 boolean frozen, String name) {
        inventory.setItem(slot, button(frozen ? Material.RED_CONCRETE : Material.LIME_CONCRETE,
                name + ": " + (frozen ? "PAUSED" : "OPEN"),
                List.of(Component.text("Click to review changing this control", NamedTextColor.YELLOW))));
        session.action(slot, new GuiAction.RequestAdminConfirmation("emergency-" + control, ""));
    }

    private void openAdminAudit(Player player, MarketSession session) {
        var entries = gateway.adminAudit();
        var totalPages = Math.max(1, (entries.size() + pageSize - 1) / pageSize);
        if (session.page() >= totalPages) session.page(totalPages - 1);
        var from = Math.min(session.page() * pageSize, entries.size());
        var to = Math.min(from + pageSize, entries.size());
        var inventory = inventory(session, MarketGuiScreen.ADMIN_AUDIT,
                Component.text("Audit History: " + (session.page() + 1) + "/" + totalPages,
                        NamedTextColor.DARK_RED));
        var slots = centeredSlots(to - from, 5);
        for (var i = from; i < to; i++) {
            var entry = entries.get(i);
            inventory.setItem(slots.get(i - from), button(Material.PAPER, entry.action(), List.of(
                    Component.text("By: " + entry.actor(), NamedTextColor.GRAY),
                    Component.text(Instant.ofEpochMilli(entry.at()).toString(), NamedTextColor.GRAY),
                    Component.text(entry.detail(), NamedTextColor.YELLOW))));
        }
        adminPagedControls(inventory, session, totalPages, MarketGuiScreen.ADMIN);
        show(player, inventory);
    }

    private void adminPagedControls(View inventory, MarketSession session,
                                    int totalPages, MarketGuiScreen back) {
        control(inventory, session, 45, Material.ARROW, "Back", new GuiAction.OpenView(back));
        if (session.page() > 0) {
            control(inventory, session, 46, Material.ARROW, "Previous page",
                    new GuiAction.ChangeAdminPage(session.page() - 1));
        }
        if (session.page() + 1 < totalPages) {
            control(inventory, session, 50, Material.ARROW, "Next page",
                    new GuiAction.ChangeAdminPage(session.page() + 1));
        }
    }

    private void openInbox(Player player, MarketSession session) {
        try {
            // Pending money credit is paid out whenever the inbox is opened.
            if (gateway.creditBalance(player.getUniqueId()) > 0L)
                gateway.claimCredit(player);
            var deliveries = gateway.deliveries(player.getUniqueId());
            var totalPages = Math.max(1, (deliveries.size() + pageSize - 1) / pageSize);
            if (session.page() >= totalPages) session.page(totalPages - 1);
            var from = Math.min(session.page() * pageSize, deliveries.size());
            var to = Math.min(from + pageSize, deliveries.size());
            var inventory = inventory(session, MarketGuiScreen.INBOX,
                    Component.text("Inbox: " + (session.page() + 1) + "/" + totalPages,
                            NamedTextColor.DARK_GREEN));
            var page = deliveries.subList(from, to);
            var products = gateway.productSummaries(
                    page.stream().map(Delivery::productKey).distinct().toList());
            var contentSlots = centeredSlots(page.size(), 5);
            var contentIndex = 0;
            for (var delivery : page) {
                var slot = contentSlots.get(contentIndex++);
                var product = products.get(delivery.productKey());
                var icon = product == null ? new ItemStack(Material.CHEST) : productStack(product);
                List<Component> lore = List.of(
                        Component.text("Quantity: " + delivery.quantity(), NamedTextColor.GRAY),
                        Component.text(delivery.reason(), NamedTextColor.DARK_GRAY),
                        Component.text(delivery.status() == DeliveryStatus.AVAILABLE
                                ? "Click to choose a claim amount" : "Status: " + delivery.status(),
                                NamedTextColor.YELLOW));
                if (delivery.status() == DeliveryStatus.AVAILABLE)
                    session.action(slot, new GuiAction.ClaimDelivery(delivery.id()));
                inventory.setItem(slot, decorate(icon, Component.text("Item delivery", NamedTextColor.WHITE), lore));
            }
            control(inventory, session, 45, Material.ARROW, "Back",
                    new GuiAction.OpenView(MarketGuiScreen.BROWSE));
            if (session.page() > 0) control(inventory, session, 46, Material.ARROW,
                    "Previous page", new GuiAction.ChangeInboxPage(session.page() - 1));
            if (session.page() + 1 < totalPages)
                control(inventory, session, 50, Material.ARROW, "Next page",
                        new GuiAction.ChangeInboxPage(session.page() + 1));
            if (!deliveries.isEmpty())
                control(inventory, session, 48, Material.HOPPER, "Claim all", new GuiAction.ClaimAll());
            inventory.setItem(49, button(Material.CHEST, deliveries.size() + " item "
                    + (deliveries.size() == 1 ? "delivery" : "deliveries"), List.of()));
            playerNavigation(inventory, session, 51, -1);
            control(inventory, session, 53, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
            show(player, inventory);
        } catch (RuntimeException failure) {
            fail(player, "Could not load your inbox", failure);
        }
    }
}
