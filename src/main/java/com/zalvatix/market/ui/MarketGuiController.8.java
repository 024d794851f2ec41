package com.zalvatix.market.ui;

import com.zalvatix.market.domain.MarketStatistics;
import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.PurchaseQuote;
import com.zalvatix.market.domain.SaleQuote;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiLayout;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.paper.EncodedItem;
import com.zalvatix.market.paper.PaperItemCodec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MarketGuiController implements Listener {
    private final MarketUiGateway gateway;
    private final PaperItemCodec itemCodec;
    private final ChatPromptManager prompts;

    private final Map<UUID, MarketSession> sessions = new ConcurrentHashMap<>();

    /**
     * Chest view tagged with the session generation it was built for; show() copies this onto the
     * inventory holder so clicks on an older screen can be told apart.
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
    private void openAdminConfirmation(Player player, MarketSession session, MarketGuiScreen returnView,
            String action, String target) {
        session.adminConfirmReturn(returnView);
        View inventory = inventory(session, MarketGuiScreen.ADMIN_CONFIRM,
                Component.text("Confirm Administrative Action", NamedTextColor.DARK_RED));
        inventory.setItem(13, button(Material.ANVIL, "Confirm: " + action.replace('-', ' '),
                List.of(Component.text(target.isBlank() ? "This affects market-wide state." : "Target: " + target, NamedTextColor.GRAY),
                        Component.text("This action is recorded in audit history.", NamedTextColor.YELLOW))));
        // Sell orders hold items, so the admin picks between returning them and confiscating them;
        // both buttons target the same order id.
        if (action.equals("cancel-order") && gateway.openOrders().stream()
                .anyMatch(order -> order.id().toString().equals(target) && order.side() == OrderSide.SELL)) {
            control(inventory, session, 28, Material.LIME_CONCRETE, "Cancel and Return",
                    new GuiAction.ExecuteAdminConfirmation(action, target));
            control(inventory, session, 30, Material.CHEST, "Cancel and Confiscate",
                    new GuiAction.ExecuteAdminConfirmation("confiscate-order", target));
        } else {
            control(inventory, session, 29, Material.LIME_CONCRETE, "Confirm",
                    new GuiAction.ExecuteAdminConfirmation(action, target));
        }
        control(inventory, session, 33, Material.RED_CONCRETE, "Cancel", new GuiAction.CancelAdminConfirmation(returnView));
        show(player, inventory);
    }

    private void executeAdminConfirmation(Player player, MarketSession session, String action, String target) {
        if (action.equals("open-market")) {
            gateway.setMarketFrozen(false, "", player.getName());
            openAdminDashboard(player, session);
        } else if (action.equals("cancel-order")) {
            result(player, gateway.adminCancelOrders(List.of(UUID.fromString(target)), player.getName()), () -> openAdminOrders(player, session));
        } else if (action.equals("confiscate-order")) {
            result(player, gateway.adminCancelAndConfiscate(UUID.fromString(target), player.getUniqueId(), player.getName()), () -> openAdminOrders(player, session));
        } else if (action.equals("cancel-filtered")) {
            // The filter runs again at confirmation time, so the cancelled set reflects current
            // open orders, not the list shown when the dialog opened.
            String query = session.adminQuery().toLowerCase(Locale.ROOT);
            List<UUID> ids = gateway.openOrders().stream()
                    .filter(order -> session.adminOrderSideFilter() == null || order.side() == session.adminOrderSideFilter())
                    .filter(order -> matchesAdminQuery(order, query))
                    .map(Order::id).toList();
            result(player, gateway.adminCancelOrders(ids, player.getName()), () -> openAdminOrders(player, session));
        } else if (action.startsWith("emergency-")) {
            // The text after the prefix names the control, e.g. "emergency-x" toggles "x".
            gateway.toggleEmergencyControl(action.substring("emergency-".length()), player.getName());
            openAdminEmergency(player, session);
        } else if (action.startsWith("operation-")) {
            result(player, gateway.resolveOperation(UUID.fromString(target),
                    action.substring("operation-".length()), player.getName()), () -> openAdminRecovery(player, session));
        } else {
            // Unknown actions change nothing and return to the dashboard.
            openAdminDashboard(player, session);
        }
    }

    private void askFreezeReason(Player player, MarketSession session) {
        prompts.ask(player, Component.text("Enter the freeze reason (or 'cancel'):", NamedTextColor.YELLOW), response -> withSession(player, session, () -> {
            // The typed text becomes the freeze reason as entered; 'cancel' leaves the market
            // state unchanged.
            if (!isCancel(response)) gateway.setMarketFrozen(true, response, player.getName());
            openAdminDashboard(player, session);
        }));
    }

    private void askAdminOrderSearch(Player player, MarketSession session) {
        prompts.ask(player, Component.text("Player UUID, product key, price:<amount>, min:<amount>, max:<amount>; 'clear' resets:", NamedTextColor.YELLOW), response -> withSession(player, session, () -> {
            // 'clear' stores an empty query, which matches every order.
            if (!isCancel(response)) session.adminQuery(response.equalsIgnoreCase("clear") ? "" : response);
            openAdminOrders(player, session);
        }));
    }

    /**
     * The caller passes the query already lower-cased. Only one filter applies: a price prefix, or
     * else a substring of the owner UUID or product key.
     */
    private boolean matchesAdminQuery(Order order, String query) {
        if (query.isBlank()) return true;
        try {
            // An exact match on the parsed unit price.
            if (query.startsWith("price:")) return order.unitPrice() == gateway.parsePrice(query.substring(6));
            if (query.startsWith("min:")) return order.unitPrice() >= gateway.parsePrice(query.substring(4));
            if (query.startsWith("max:")) return order.unitPrice() <= gateway.parsePrice(query.substring(4));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return order.ownerId().toString().toLowerCase(Locale.ROOT).contains(query)
                || order.productKey().toLowerCase(Locale.ROOT).contains(query);
    }

    private void askAdminPriceBound(Player player, MarketSession session, String productKey, boolean minimum) {
        prompts.ask(player, Component.text("Enter the " + (minimum ? "minimum" : "maximum") + " price, or 'clear':", NamedTextColor.YELLOW), response -> withSession(player, session, () -> {
            try {
                // A null value removes that bound.
                Long value = response.equalsIgnoreCase("clear") ? null : gateway.parsePrice(response);
                if (minimum) gateway.setMinimumPrice(productKey, value); else gateway.setMaximumPrice(productKey, value);
                MarketUiGateway.AdminItemRules rules = gateway.adminItemRules(productKey);
                // The bound is stored first and then checked against both stored rules, e.g. max
                // 100 with a new min of 150.
                if (rules.minimumPrice() != null && rules.maximumPrice() != null
                        && rules.minimumPrice() > rules.maximumPrice()) {
                    // On conflict the bound just set is cleared to null, not restored to its
                    // earlier value.
                    if (minimum) gateway.setMinimumPrice(productKey, null); else gateway.setMaximumPrice(productKey, null);
                    throw new IllegalArgumentException("The minimum price cannot exceed the maximum price.");
                }
                openAdminDashboard(player, session);
            } catch (IllegalArgumentException invalid) {
                player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
                openAdminDashboard(player, session);
            }
        }));
    }

    private void refresh(Player player, MarketSession session, MarketGuiScreen source) {
        // The confirmation screen has no state of its own to redraw, so refreshing it shows the
        // product screen.
        openView(player, session, source == MarketGuiScreen.CONFIRM_ORDER ? MarketGuiScreen.PRODUCT : source);
    }

    private void askSearch(Player player, MarketSession session) {
        prompts.ask(player, Component.text("Enter a product name (type 'clear' to reset):", NamedTextColor.YELLOW),
                response -> withSession(player, session, () -> {
            if (!isCancel(response)) {
                // Browse search and catalog search share one session query, so clearing one clears
                // the other.
                session.query(response.equalsIgnoreCase("clear") ? "" : response);
            }
            openBrowse(player, session);
        }));
    }

    private void askCatalogSearch(Player player, MarketSession session) {
        prompts.ask(player, Component.text("Enter an item name (type 'clear' to reset):", NamedTextColor.YELLOW),
                response -> withSession(player, session, () -> {
            if (!isCancel(response)) {
                session.query(response.equalsIgnoreCase("clear") ? "" : response);
            }
            openBuyCatalog(player, session);
        }));
    }


    private static String readableMaterialName(Material material) {
        // DIAMOND_SWORD becomes "Diamond Sword".
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    private void result(Player player, MarketUiGateway.UiResult result, Runnable refresh) {
        player.sendMessage(result.message());
        refresh.run();
    }

    private View inventory(MarketSession session, MarketGuiScreen type, Component title) {
        return inventory(session, type, title, 54);
    }

    private View inventory(MarketSession session, MarketGuiScreen type, Component title, int size) {
        // Starts a new generation and clears the session's registered actions, so only buttons
        // placed on this view can respond.
        long generation = session.resetActions();
        String name = PlainTextComponentSerializer.plainText().serialize(title);
        if (session.readOnly()) {
            name = "View Only | " + name;
        }
        // Size is in slots; 54 gives 6 rows, so callers must pass a multiple of 9.
        View view = new View(type, size / 9, name, generation);
        // Every slot starts as a decorative pane; callers then overwrite the slots they use, and
        // skipped buttons leave the pane showing.
        view.fill(decorativePane());
        return view;
    }

    /**
     * Shows the view. The open chest inventory is reused when it belongs to the same session,
     * has the same size and no cursor reset was requested; otherwise a new inventory is opened.
     */
    private void show(Player player, View replacement) {
        Inventory current = player.getOpenInventory().getTopInventory();
        MarketViewHolder currentHolder = holder(current);
        MarketSession session = sessions.get(player.getUniqueId());
        boolean resetCursor = replacement.consumeCursorReset();
        // Reusing the open inventory avoids reopening the window; it needs a matching session id
        // and size, because applyContents writes exactly replacement.size() slots.
        if (!resetCursor && currentHolder != null && session != null && currentHolder.sessionId().equals(session.id())
                && current.getSize() == replacement.size()) {
            // The holder takes the new generation before contents change, so clicks aimed at the
            // previous screen fail validSession.
            currentHolder.update(replacement.generation(), replacement.view());
            applyContents(current, replacement);
            return;
        }
        // Without a live session nothing is opened, since the new holder needs a session id.
        if (session == null) {
            return;
        }
        MarketViewHolder holder =
            new MarketViewHolder(session.id(), replacement.generation(), replacement.view());
        Inventory rendered = Bukkit.createInventory(
            holder, replacement.size(), Component.text(replacement.name(), NamedTextColor.DARK_GREEN));
        holder.attach(rendered);
        applyContents(rendered, replacement);
        player.openInventory(rendered);
    }

    private static void applyContents(Inventory target, View source) {
        for (int slot = 0; slot < source.size(); slot++) {
            // Items are cloned so later changes to the View's stacks cannot alter what is
            // rendered; empty slots are set to null to clear leftovers from a reused inventory.
            target.setItem(slot, source.item(slot).map(ItemStack::clone).orElse(null));
        }
    }

    static List<Integer> centeredSlots(int itemCount, int availableRows) {
        return MarketGuiLayout.centeredSlots(itemCount, availableRows);
    }

    static List<Integer> categorySlots(int itemCount) {
        return MarketGuiLayout.categorySlots(itemCount);
    }

    static List<Integer> productSlots(int itemCount) {
        return MarketGuiLayout.productSlots(itemCount);
    }

    private MarketSession validSession(Player player, MarketViewHolder holder) {
        MarketSession session = sessions.get(player.getUniqueId());
        // A click is accepted only from the current session and the current generation; anything
        // older returns null.
        if (session == null || !session.id().equals(holder.sessionId()) || session.generation() != holder.generation()) {
            return null;
        }
        return session;
    }


    private void withSession(Player player, MarketSession expected, Runnable task) {
        MarketSession current = sessions.get(player.getUniqueId());
        // Prompt answers arrive later, so the task runs only if the player is still online and
        // still has the same session instance.
        if (player.isOnline() && current == expected && current.id().equals(expected.id())) {
            task.run();
        }
    }

    private void withView(Player player, MarketSession expected, MarketViewHolder expectedHolder, Runnable task) {
        MarketViewHolder currentHolder = holder(player.getOpenInventory().getTopInventory());
        // The player must still have a screen from the same session and generation open; otherwise
        // the task is dropped silently.
        if (currentHolder == null || !currentHolder.sessionId().equals(expectedHolder.sessionId())
                || currentHolder.generation() != expectedHolder.generation()) {
            return;
        }
        withSession(player, expected, task);
    }

    private static MarketViewHolder holder(Inventory inventory) {
        // The false argument asks Paper not to snapshot a block-state holder; only market holders
        // are returned.
        return inventory.getHolder(false) instanceof MarketViewHolder holder ? holder : null;
    }

    private void control(View inventory, MarketSession session, int slot, Material material, String name,
            GuiAction action) {
        inventory.setItem(slot, button(material, name, List.of()));
        // The action is registered on both the view and the session.
        inventory.setAction(slot, action);
        session.action(slot, action);
    }

    private void quantityControl(Player player, EncodedItem selected, View inventory, MarketSession session,
            int slot, OrderSide side, int quantity, long maximum, String unavailableReason,
            TimeInForce timeInForce, Long immediateLimit) {
        // Quantities above the current maximum get no button, so the slot keeps its pane and has
        // no action.
        if (quantity > maximum) {
            return;
        }
        List<Component> lore = new ArrayList<>();
        // Immediate-or-cancel orders show a live quote; resting buy orders show the amount
        // reserved at the pending unit price.
        if (timeInForce == TimeInForce.IOC) {
            if (side == OrderSide.BUY) {
                PurchaseQuote quote = gateway.immediateBuyQuote(player, selected, quantity);
                lore.add(Component.text("You spend: " + gateway.formatMoney(quote.totalCost()), NamedTextColor.GOLD));
            } else {
                SaleQuote quote = gateway.immediateSellQuote(player, selected, quantity);
                lore.add(Component.text("You receive: " + gateway.formatMoney(quote.netProceeds()), NamedTextColor.GOLD));
            }
        } else if (side == OrderSide.BUY && session.pendingUnitPrice() != null) {
            lore.add(Component.text("Total reserved: "
                    + gateway.formatMoney(Math.multiplyExact((long) quantity, session.pendingUnitPrice())),
                    NamedTextColor.GOLD));
        }
        lore.add(Component.text("Click to select", NamedTextColor.YELLOW));
        ItemStack icon = button(side == OrderSide.BUY ? Material.LIME_DYE : Material.RED_DYE,
                quantity + (quantity == 1 ? " item" : " items"), lore);
        // The stack amount mirrors the quantity so the count shows on the icon.
        icon.setAmount(quantity);
        inventory.setItem(slot, icon);
        session.action(slot, new GuiAction.ChooseQuantity(side, timeInForce, quantity, immediateLimit));
    }

    private void stackQuantityControl(Player player, EncodedItem selected, View inventory, MarketSession session,
            int slot, Material material, String title, long quantity, long maximum, String unavailableReason,
            TimeInForce timeInForce, Long immediateLimit) {
        if (quantity > maximum) {
            return;
        }
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(quantity + " items", NamedTextColor.GRAY));
        if (timeInForce == TimeInForce.IOC) {
            PurchaseQuote quote = gateway.immediateBuyQuote(player, selected, quantity);
            lore.add(Component.text("Total cost: " + gateway.formatMoney(quote.totalCost()), NamedTextColor.GOLD));
        } else if (session.pendingUnitPrice() != null) {
            lore.add(Component.text("Total reserved: "
                    + gateway.formatMoney(Math.multiplyExact(quantity, session.pendingUnitPrice())),
                    NamedTextColor.GOLD));
        }
        lore.add(Component.text("Click to select", NamedTextColor.YELLOW));
        inventory.setItem(slot, button(material, title, lore));
        // Stack buttons always choose the buy side.
        session.action(slot, new GuiAction.ChooseQuantity(OrderSide.BUY, timeInForce, quantity, immediateLimit));
    }

    private void stackTopUpQuantityControl(Player player, EncodedItem selected, View inventory,
            MarketSession session, int slot, MarketUiGateway.QuantityAvailability available, Long immediateLimit) {
        long quantity = stackTopUpQuantity(available);
        // Zero means nothing can be bought, so no button is placed.
        if (quantity == 0L) {
            return;
        }
        PurchaseQuote quote = gateway.immediateBuyQuote(player, selected, quantity);
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(quantity + " items", NamedTextColor.GRAY));
        lore.add(Component.text("Fills your existing matching stacks", NamedTextColor.GRAY));
        lore.add(Component.text("Starts one stack if you have none", NamedTextColor.GRAY));
        // Shown when the top-up need was cut down by the maximum.
        if (quantity < available.stackTopUp()) {
            lore.add(Component.text("Limited by available stock or your balance", NamedTextColor.YELLOW));
        }
        lore.add(Component.text("Total cost: " + gateway.formatMoney(quote.totalCost()), NamedTextColor.GOLD));
        lore.add(Component.text("Click to select", NamedTextColor.YELLOW));
        inventory.setItem(slot, button(Material.HOPPER, "Top Up Stacks", lore));
        session.action(slot, new GuiAction.ChooseQuantity(OrderSide.BUY, TimeInForce.IOC, quantity, immediateLimit));
    }

    static long stackTopUpQuantity(MarketUiGateway.QuantityAvailability available) {
        // e.g. a top-up need of 40 with a maximum of 25 gives 25.
        return Math.min(available.stackTopUp(), available.maximum());
    }

    static String unavailableReason(OrderSide side, Long immediateLimit,
            MarketUiGateway.QuantityAvailability available) {
        // Checks run in order: no items to sell comes before any stock check.
        if (side == OrderSide.SELL) {
            if (available.inventory() == 0L) {
                return "You have no matching items to sell";
            }
            if (immediateLimit != null && available.stock() == 0L) {
                // With zero fillable stock but listed stock above zero, all listed orders belong
                // to this player.
                return available.listedStock() > 0L
                        ? "The listed demand belongs to you; you cannot fill your own order"
                        : "There are no buy orders available";
            }
            return "No quantity is currently available";
        }
        if (immediateLimit != null && available.stock() == 0L) {
            return available.listedStock() > 0L
                    ? "The listed stock belongs to you; you cannot buy your own order"
                    : "There is no stock available at this price";
        }
        // Only checked once stock exists, so the first failing reason is the one shown.
        if (immediateLimit != null && available.affordable() == 0L) {
            return "Your balance cannot afford one item";
        }
        return "No quantity is currently available";
    }

    private ItemStack productIcon(ProductSummary product) {
        return appendLore(productStack(product), marketLore(product));
    }

    private ItemStack productStack(ProductSummary product) {
        try {
            // Cloned so that icon changes cannot alter the classified item; an undecodable
            // exemplar shows as a barrier.
            return classifiedProduct(product).item().clone();
        } catch (IllegalArgumentException corrupt) {
            return new ItemStack(Material.BARRIER);
        }
    }

    private EncodedItem encoded(ProductSummary summary) {
        // Round-trips the stored exemplar and rejects it if its key differs from the product key.
        // IllegalStateException is not an IllegalArgumentException, so productStack's catch does
        // not cover it.
        EncodedItem encoded = itemCodec.encode(itemCodec.decode(summary.exemplar()));
        if (!encoded.key().equals(summary.productKey())) {
            throw new IllegalStateException("Stored product exemplar does not match its product key");
        }
        return encoded;
    }

    private List<Component> marketLore(ProductSummary product) {
        List<Component> lore = new ArrayList<>();
        // Buying now fills sell offers, so this line uses the best sell price and sell quantity;
        // "Sell now" uses the buy side.
        lore.add(marketQuote(product, "Buy now: ", product.bestSellPrice(),
                product.sellQuantity(), OrderSide.SELL, "No sell offers"));
        lore.add(marketQuote(product, "Sell now: ", product.bestBuyPrice(),
                product.buyQuantity(), OrderSide.BUY, "No buy orders"));
        lore.add(Component.text(product.tradedVolume() == 0L
                ? "Volume: No trades yet"
                : "Volume: " + product.tradedVolume() + " traded", NamedTextColor.GRAY));
        lore.add(Component.empty());
        lore.add(Component.text("Click to view market!", NamedTextColor.YELLOW));
        return lore;
    }

    private Component marketQuote(ProductSummary product, String label, Long unitPrice, long quantity,
            OrderSide liquiditySide, String unavailableText) {
        Component line = Component.text(label, NamedTextColor.GRAY);
        if (unitPrice == null) {
            return line.append(Component.text(unavailableText, NamedTextColor.RED));
        }
        String available = displayQuantity(product, liquiditySide, quantity);
        return line.append(Component.text(gateway.formatMoney(unitPrice), NamedTextColor.GOLD))
                .append(Component.text("  •  " + available + " available", NamedTextColor.GRAY));
    }

    private static String formatQuantity(long quantity) {
        // Locale.ROOT gives fixed separators, e.g. 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", quantity);
    }

    private ItemStack marketInformation(ProductSummary product) {
        List<Component> lore;
        if (product == null) {
            lore = List.of(Component.text("No active orders yet", NamedTextColor.GRAY));
        } else {
            lore = marketLore(product);
            int actionLine = product.materialName().isBlank() ? lore.size() - 1 : lore.size() - 2;
            lore.set(actionLine, Component.text("Click to view the order book!", NamedTextColor.YELLOW));
        }
        return button(Material.PAPER, "Order Book", lore);
    }

    private ItemStack statisticsPanel(MarketStatistics statistics) {
        return button(Material.GOLD_NUGGET, "Trade statistics", List.of(
                Component.text("Last trade: " + price(statistics.lastTradedPrice()), NamedTextColor.GOLD),
                Component.text("24h volume: " + statistics.volume24Hours(), NamedTextColor.AQUA),
                Component.text("24h average traded price: " + price(statistics.vwap24Hours()), NamedTextColor.YELLOW),
                Component.text("Trading term: VWAP", NamedTextColor.DARK_GRAY),
                Component.text("Historical low: " + price(statistics.historicalLow()), NamedTextColor.GRAY),
                Component.text("Historical high: " + price(statistics.historicalHigh()), NamedTextColor.GRAY)));
    }

}
