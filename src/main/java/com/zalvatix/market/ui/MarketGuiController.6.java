package com.zalvatix.market.ui;

import com.zalvatix.market.domain.Delivery;
import com.zalvatix.market.domain.DeliveryStatus;
import com.zalvatix.market.domain.MarketStatistics;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.PurchaseQuote;
import com.zalvatix.market.domain.SaleQuote;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.paper.EncodedItem;
import com.zalvatix.market.paper.ItemDiscoveryTracker;
import com.zalvatix.market.paper.PaperItemCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * Builds the market's chest screens. Every clickable slot is paired with a GuiAction through
 * session.action, and slots without one are display only.
 */
public final class MarketGuiController implements Listener {
    /**
     * Slots in a 9-wide chest grid. 20 to 24 are the middle five of the third row, and 31 is the
     * centre of the fourth row.
     */
    private static final int CLAIM_QUANTITY_SMALL_SLOT = 20;
    private static final int CLAIM_QUANTITY_LARGE_SLOT = 21;
    private static final int CLAIM_QUANTITY_STACK_SLOT = 22;
    private static final int CLAIM_QUANTITY_DOUBLE_STACK_SLOT = 23;
    private static final int CLAIM_QUANTITY_MAX_SLOT = 24;
    private static final int CLAIM_QUANTITY_CUSTOM_SLOT = 31;

    /**
     * A chest screen that also records the generation number it was created with.
     */
    private static final class View extends ChestGui<ItemStack, GuiAction, MarketGuiScreen> {
        private final long generation;

        private View(
                final MarketGuiScreen screen, final int rows, final String title,
                final long generation) {
            super(screen, rows, title);
            this.generation = generation;
        }

        private long generation() {
            return this.generation;
        }
    }

    private final MarketUiGateway gateway;
    private final PaperItemCodec itemCodec;
    private final ItemDiscoveryTracker discoveryTracker;
    private final ChatPromptManager prompts;
    private void openClaimQuantity(final Player player, final MarketSession session, final long deliveryId) {
        // The delivery is looked up again by id and must still be AVAILABLE. A click on a stale
        // inbox entry then lands back in the inbox with a message instead of opening a claim
        // screen.
        final Delivery delivery = this.gateway.deliveries(player.getUniqueId()).stream()
                .filter(candidate -> candidate.id() == deliveryId
                        && candidate.status() == DeliveryStatus.AVAILABLE)
                .findFirst()
                .orElse(null);
        if (delivery == null) {
            player.sendMessage(Component.text("That delivery is no longer available.", NamedTextColor.RED));
            openInbox(player, session);
            return;
        }

        final long capacity = this.gateway.claimCapacity(player, deliveryId);
        // The claim can never exceed what is waiting or what fits. Example: 100 waiting with room
        // for 40 gives 40, so the 1, 16 and 32 buttons appear and 64 does not.
        final long maximum = Math.min(delivery.quantity(), capacity);
        final var inventory = inventory(
                session, MarketGuiScreen.INBOX, Component.text("Choose Claim Quantity", NamedTextColor.DARK_GREEN));
        final ItemStack icon = this.gateway.productSummary(delivery.productKey())
                .map(this::productStack)
                .orElseGet(() -> new ItemStack(Material.CHEST));
        inventory.setItem(
                13,
                appendLore(
                        icon,
                        List.of(
                                Component.text(
                                        "Waiting: " + delivery.quantity(),
                                        NamedTextColor.GRAY),
                                Component.text(
                                        "Can claim now: " + maximum,
                                        maximum > 0
                                                ? NamedTextColor.YELLOW
                                                : NamedTextColor.RED))));

        if (maximum > 0) {
            claimQuantityControl(
                    inventory, session, CLAIM_QUANTITY_SMALL_SLOT, deliveryId, 1, maximum);
            claimQuantityControl(
                    inventory, session, CLAIM_QUANTITY_LARGE_SLOT, deliveryId, 16, maximum);
            claimQuantityControl(
                    inventory, session, CLAIM_QUANTITY_STACK_SLOT, deliveryId, 32, maximum);
            claimQuantityControl(
                    inventory,
                    session,
                    CLAIM_QUANTITY_DOUBLE_STACK_SLOT,
                    deliveryId,
                    64,
                    maximum);
            inventory.setItem(
                    CLAIM_QUANTITY_MAX_SLOT,
                    button(
                            Material.CHEST,
                            "Max: " + maximum,
                            List.of(Component.text(
                                    "Fill the available inventory space",
                                    NamedTextColor.YELLOW))));
            session.action(
                    CLAIM_QUANTITY_MAX_SLOT, new GuiAction.ChooseClaimQuantity(deliveryId, maximum));
            inventory.setItem(
                    CLAIM_QUANTITY_CUSTOM_SLOT,
                    button(
                            Material.OAK_SIGN,
                            "Custom Amount",
                            List.of(Component.text(
                                    "Enter any amount from 1 to " + maximum,
                                    NamedTextColor.YELLOW))));
            session.action(CLAIM_QUANTITY_CUSTOM_SLOT, new GuiAction.CustomClaimQuantity(deliveryId));
        } else {
            // With nothing claimable, no claim action is registered. Only the notice sits in the
            // centre slot.
            inventory.setItem(
                    CLAIM_QUANTITY_STACK_SLOT,
                    unavailable(
                            "Inventory full", "Make room before claiming this delivery"));
        }
        control(
                inventory,
                session,
                45,
                Material.ARROW,
                "Back",
                new GuiAction.ChangeInboxPage(session.page()));
        show(player, inventory);
    }

    private void playerNavigation(
            final View inventory, final MarketSession session, final int ordersSlot, final int inboxSlot) {
        final UUID playerId = session.playerId();
        // Navigation buttons appear only when there is something behind them: open orders, or
        // credit or deliveries for the inbox. A negative slot leaves the button off entirely.
        if (ordersSlot >= 0 && !this.gateway.orders(playerId, null, OrderStatus.OPEN).isEmpty()) {
            control(
                    inventory,
                    session,
                    ordersSlot,
                    Material.BOOK,
                    "My Orders",
                    new GuiAction.OpenView(MarketGuiScreen.OWN_ORDERS));
        }
        if (inboxSlot >= 0
                && (this.gateway.creditBalance(playerId) > 0
                        || !this.gateway.deliveries(playerId).isEmpty())) {
            control(
                    inventory,
                    session,
                    inboxSlot,
                    Material.CHEST,
                    "Inbox",
                    new GuiAction.OpenView(MarketGuiScreen.INBOX));
        }
    }

    private void claimQuantityControl(
            final View inventory,
            final MarketSession session,
            final int slot,
            final long deliveryId,
            final int quantity,
            final long maximum) {
        // Fixed amounts above the current maximum are left off the screen, so every button shown
        // can be claimed at the time of drawing.
        if (quantity > maximum) {
            return;
        }
        final ItemStack icon = button(
                Material.LIME_DYE,
                quantity + (quantity == 1 ? " item" : " items"),
                List.of(Component.text("Click to claim", NamedTextColor.YELLOW)));
        icon.setAmount(quantity);
        inventory.setItem(slot, icon);
        session.action(slot, new GuiAction.ChooseClaimQuantity(deliveryId, quantity));
    }

    private void askClaimQuantity(
            final Player player, final MarketSession session, final long deliveryId) {
        // Checked before the sign opens so a full inventory never prompts for input.
        final long maximum = this.gateway.claimCapacity(player, deliveryId);
        if (maximum <= 0) {
            player.sendMessage(
                    Component.text(
                            "Make enough inventory space before claiming this delivery.",
                            NamedTextColor.RED));
            openClaimQuantity(player, session, deliveryId);
            return;
        }
        this.prompts.askSign(
                player,
                Component.text(
                        "Enter how many items to claim (1-" + maximum + ") on the sign.",
                        NamedTextColor.YELLOW),
                response -> withSession(
                        player,
                        session,
                        () -> {
                            if (isCancel(response)) {
                                openClaimQuantity(player, session, deliveryId);
                                return;
                            }
                            try {
                                final long quantity = parseQuantity(response);
                                // Capacity is read again after the sign is answered, because the
                                // inventory may have changed while the player was typing.
                                final long currentMaximum =
                                        this.gateway.claimCapacity(player, deliveryId);
                                if (quantity > currentMaximum) {
                                    throw new IllegalArgumentException(
                                            "That many items do not currently fit in your inventory.");
                                }
                                result(
                                        player,
                                        this.gateway.claimDelivery(player, deliveryId, quantity),
                                        () -> openInbox(player, session));
                            } catch (final IllegalArgumentException invalid) {
                                player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
                                openClaimQuantity(player, session, deliveryId);
                            }
                        }));
    }

    private void startOrder(
            final Player player,
            final MarketSession session,
            final OrderSide side,
            final TimeInForce timeInForce) {
        final EncodedItem selected = session.selectedItem();
        if (selected == null) {
            openBrowse(player, session);
            return;
        }
        // Buying requires the item to have been discovered. A null tracker turns this check off.
        // Sells are never restricted here.
        if (side == OrderSide.BUY
                && this.discoveryTracker != null
                && !this.discoveryTracker.hasDiscovered(player, selected)) {
            player.sendMessage(Component.text(
                    "You must have held this item in your inventory before you can buy it.",
                    NamedTextColor.RED));
            openProduct(player, session, this.gateway.productSummary(selected.key()));
            return;
        }
        // Stays null for GTC orders. Further down the flow, a null immediateLimit is what marks an
        // order as resting rather than immediate.
        Long immediateLimit = null;
        if (timeInForce == TimeInForce.IOC) {
            // An immediate order crosses the book, so its limit is the opposite side's best price:
            // the best sell for a buy, the best buy for a sell. Null means nothing can match, so
            // the player is stopped before the quantity screen.
            final ProductSummary summary = this.gateway.productSummary(selected.key()).orElse(null);
            immediateLimit = summary == null
                    ? null
                    : side == OrderSide.BUY ? summary.bestSellPrice() : summary.bestBuyPrice();
            if (immediateLimit == null) {
                player.sendMessage(Component.text("There are no matching orders right now.", NamedTextColor.RED));
                openProduct(player, session, Optional.ofNullable(summary));
                return;
            }
        }

        // Clears any price left from an earlier flow. chooseQuantity treats a non-null pending
        // price on a buy as "price already chosen".
        session.pendingUnitPrice(null);
        // A GTC buy picks its price first, with quantity 0 meaning not chosen yet. Every other
        // order picks quantity first.
        if (side == OrderSide.BUY && timeInForce == TimeInForce.GTC) {
            openPrice(player, session, selected, side, 0L);
        } else {
            openQuantity(player, session, side, timeInForce, immediateLimit);
        }
    }

    private void openQuantity(
            final Player player,
            final MarketSession session,
            final OrderSide side,
            final TimeInForce timeInForce,
            final Long immediateLimit) {
        final EncodedItem selected = session.selectedItem();
        if (selected == null) {
            openBrowse(player, session);
            return;
        }

        final MarketUiGateway.QuantityAvailability available =
                this.gateway.availableQuantity(player, selected, side, immediateLimit);
        final long maximum = available.maximum();
        final String quantityTitle =
                side == OrderSide.BUY && timeInForce == TimeInForce.IOC
                ? "How Much Do You Want to Buy?"
                : "Choose " + titleCase(side) + " Quantity";
        final var inventory = inventory(
                session, MarketGuiScreen.QUANTITY, Component.text(quantityTitle, NamedTextColor.DARK_GREEN));
        final List<Component> availabilityLore = new ArrayList<>();
        availabilityLore.add(Component.text(
                "Maximum available: " + maximum,
                maximum > 0 ? NamedTextColor.GRAY : NamedTextColor.RED));
        // The per-item price is known at this point only on the GTC buy path, after the price
        // screen set it.
        if (side == OrderSide.BUY && timeInForce == TimeInForce.GTC && session.pendingUnitPrice() != null) {
            availabilityLore.add(Component.text(
                    "Your price per item: " + this.gateway.formatMoney(session.pendingUnitPrice()),
                    NamedTextColor.YELLOW));
            availabilityLore.add(Component.text(
                    "Choose a quantity to see the exact total",
                    NamedTextColor.GOLD));
        }
        // Only immediate orders have a limit here. Their lore quotes the full maximum so the
        // player sees the cost or proceeds before picking a smaller amount.
        if (immediateLimit != null) {
            availabilityLore.add(Component.text(
                    side == OrderSide.BUY
                            ? "Purchases are delivered through your inbox"
                            : "Sale proceeds are credited through your inbox",
                    NamedTextColor.GRAY));
            if (maximum > 0 && side == OrderSide.BUY) {
                final PurchaseQuote maximumQuote = this.gateway.immediateBuyQuote(player, selected, maximum);
                availabilityLore.add(Component.text(
                        "Cheapest item: " + this.gateway.formatMoney(maximumQuote.cheapestUnitPrice()),
                        NamedTextColor.GOLD));
                availabilityLore.add(Component.text(
                        "Cost for all " + maximumQuote.quantity() + ": "
                                + this.gateway.formatMoney(maximumQuote.totalCost()),
                        NamedTextColor.GOLD));
            } else if (maximum > 0) {
                final SaleQuote maximumQuote = this.gateway.immediateSellQuote(player, selected, maximum);
                availabilityLore.add(Component.text(
                        "Highest price: " + this.gateway.formatMoney(maximumQuote.highestUnitPrice()),
                        NamedTextColor.GOLD));
                availabilityLore.add(Component.text(
                        "You receive for all " + maximumQuote.quantity() + ": "
                                + this.gateway.formatMoney(maximumQuote.netProceeds()),
                        NamedTextColor.GOLD));
                // The fee line is shown only when a fee applies.
                if (maximumQuote.fee() > 0) {
                    availabilityLore.add(Component.text(
                            "Seller fee: " + this.gateway.formatMoney(maximumQuote.fee()),
                            NamedTextColor.DARK_GRAY));
                }
            }
            availabilityLore.add(Component.text(
                    (side == OrderSide.BUY ? "Stock" : "Buy demand") + " available to you: "
                            + available.stock(),
                    NamedTextColor.GRAY));
        } else {
            availabilityLore.add(Component.text(
                    side == OrderSide.SELL
                            ? available.inventory() + " matching item(s) in your inventory"
                            : "Inventory space is not required; purchases go to your inbox",
                    NamedTextColor.GRAY));
        }
        inventory.setItem(13, appendLore(this.itemCodec.decode(selected.payload()), availabilityLore));

        final String unavailableReason = unavailableReason(side, immediateLimit, available);
        if (maximum > 0) {
            quantityControl(
                    player,
                    selected,
                    inventory,
                    session,
                    20,
                    side,
                    1,
                    maximum,
                    unavailableReason,
                    timeInForce,
                    immediateLimit);
            quantityControl(
                    player,
                    selected,
                    inventory,
                    session,
                    21,
                    side,
                    16,
                    maximum,
                    unavailableReason,
                    timeInForce,
                    immediateLimit);
            quantityControl(
                    player,
                    selected,
                    inventory,
                    session,
                    22,
                    side,
                    32,
                    maximum,
                    unavailableReason,
                    timeInForce,
                    immediateLimit);
            quantityControl(
                    player,
                    selected,
                    inventory,
                    session,
                    23,
                    side,
                    64,
                    maximum,
                    unavailableReason,
                    timeInForce,
                    immediateLimit);
            if (side == OrderSide.BUY) {
                // Chest presets scale with the item's own stack size. For a stack size of 64 that
                // is 27 × 64 = 1728 and 52 × 64 = 3328. For 16 it is 432 and 832. multiplyExact
                // throws instead of wrapping.
                final int stackSize = this.itemCodec.decode(selected.payload()).getMaxStackSize();
                stackQuantityControl(
                        player,
                        selected,
                        inventory,
                        session,
                        24,
                        Material.CHEST,
                        "27 Stacks: Single Chest",
                        Math.multiplyExact(27L, stackSize),
                        maximum,
                        unavailableReason,
                        timeInForce,
                        immediateLimit);
                stackQuantityControl(
                        player,
                        selected,
                        inventory,
                        session,
                        25,
                        Material.TRAPPED_CHEST,
                        "52 Stacks: Double Chest",
                        Math.multiplyExact(52L, stackSize),
                        maximum,
                        unavailableReason,
                        timeInForce,
                        immediateLimit);
                // The top-up control is only offered for immediate buys.
                if (timeInForce == TimeInForce.IOC) {
                    stackTopUpQuantityControl(
                            player,
                            selected,
                            inventory,
                            session,
                            30,
                            available,
                            immediateLimit);
                }
            } else {
                // Sells get a single Max button in the slot that buys use for the chest presets.
                // It carries the maximum as drawn, and chooseQuantity checks it again.
                inventory.setItem(
                        24,
                        button(
                                Material.CHEST,
                                "Max: " + maximum,
                                List.of(Component.text(
                                        "Use the maximum currently available",
                                        NamedTextColor.YELLOW))));
                session.action(
                        24, new GuiAction.ChooseQuantity(side, timeInForce, maximum, immediateLimit));
            }
            final List<Component> customLore = new ArrayList<>();
            customLore.add(Component.text(
                    "Enter any amount from 1 to " + maximum,
                    NamedTextColor.YELLOW));
            if (timeInForce == TimeInForce.IOC) {
                customLore.add(Component.text(
                        side == OrderSide.BUY
                                ? "The exact multi-order cost is shown before confirmation"
                                : "The exact multi-order proceeds are shown before confirmation",
                        NamedTextColor.GRAY));
            }
            inventory.setItem(31, button(
                    Material.OAK_SIGN,
                    "Custom Amount",
                    customLore));
            session.action(
                    31, new GuiAction.CustomQuantity(side, timeInForce, immediateLimit));
        } else {
            // With a maximum of 0 no quantity actions are registered. Only the reason is shown.
            inventory.setItem(22, unavailable(
                    "No quantity available",
                    unavailableReason));
        }
        control(inventory, session, 45, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.PRODUCT));
        show(player, inventory);
    }

    private void chooseQuantity(
            final Player player,
            final MarketSession session,
            final OrderSide side,
            final TimeInForce timeInForce,
            final long quantity,
            final Long immediateLimit) {
        final EncodedItem selected = session.selectedItem();
        if (selected == null) {
            openBrowse(player, session);
            return;
        }

        // Availability is read again because stock, balance or inventory may have changed since
        // the quantity screen was drawn. Button and sign quantities are checked against this fresh
        // maximum, not the one shown.
        final MarketUiGateway.QuantityAvailability available =
                this.gateway.availableQuantity(player, selected, side, immediateLimit);
        final long maximum = available.maximum();
        // The lower bound rejects 0 and negative values. When the maximum is 0, a sell says the
        // player has no items, and a buy shows the same reason as the quantity screen.
        if (quantity < 1 || quantity > maximum) {
            player.sendMessage(Component.text(
                    maximum == 0
                            ? side == OrderSide.SELL
                                    ? "You do not have any matching items to sell."
                                    : unavailableReason(side, immediateLimit, available)
                            : "Choose a quantity from 1 to " + maximum + ".",
                    NamedTextColor.RED));
            openQuantity(player, session, side, timeInForce, immediateLimit);
            return;
        }

        if (immediateLimit != null) {
            if (side == OrderSide.BUY) {
                final PurchaseQuote quote = this.gateway.immediateBuyQuote(player, selected, quantity);
                // The quote is taken again for the exact quantity. A shorter fill or a missing
                // limit price means the book or balance moved, so the player is sent back rather
                // than confirming a different order.
                if (quote.quantity() != quantity || quote.limitUnitPrice() == null) {
                    player.sendMessage(Component.text(
                            "The available orders or your balance changed. Choose a new quantity.",
                            NamedTextColor.RED));
                    openQuantity(player, session, side, timeInForce, immediateLimit);
                    return;
                }
                // An immediate buy confirms with the quote's limit price and total cost. The
                // immediate sell below uses net proceeds instead, which are after any seller fee.
                confirmOrder(player, session, new PendingOrder(
                        selected,
                        side,
                        timeInForce,
                        quantity,
                        quote.limitUnitPrice(),
                        quote.totalCost()));
            } else {
                final SaleQuote quote = this.gateway.immediateSellQuote(player, selected, quantity);
                if (quote.quantity() != quantity || quote.limitUnitPrice() == null) {
                    player.sendMessage(Component.text(
                            "The available orders changed. Choose a new quantity.",
                            NamedTextColor.RED));
                    openQuantity(player, session, side, timeInForce, immediateLimit);
                    return;
                }
                confirmOrder(player, session, new PendingOrder(
                        selected,
                        side,
                        timeInForce,
                        quantity,
                        quote.limitUnitPrice(),
                        quote.netProceeds()));
            }
        } else if (side == OrderSide.BUY && session.pendingUnitPrice() != null) {
            confirmOrder(player, session, new PendingOrder(
                    selected,
                    side,
                    timeInForce,
                    quantity,
                    session.pendingUnitPrice()));
        } else {
            openPrice(player, session, selected, side, quantity);
        }
    }

    private void openPrice(
            final Player player, final MarketSession session, final EncodedItem item, final OrderSide side,
            final long quantity) {
        final ProductSummary summary = this.gateway.productSummary(item.key()).orElse(null);
        // Statistics are only fetched for products that have a summary. Without one, the screen
        // shows "No trade history yet" and the last-traded choice is unavailable.
        final MarketStatistics statistics = summary == null ? null : this.gateway.marketStatistics(item.key());
        final var inventory = inventory(
                session,
                MarketGuiScreen.PRICE,
                Component.text("Set " + titleCase(side) + " Price Per Item", NamedTextColor.DARK_GREEN));
        inventory.setItem(13, appendLore(this.itemCodec.decode(item.payload()),
                statistics == null
                        ? List.of(Component.text("No trade history yet", NamedTextColor.GRAY))
                        : List.of(
                                Component.text(
                                        "Last trade per item: "
                                                + price(statistics.lastTradedPrice()),
                                        NamedTextColor.GOLD),
                                Component.text(
                                        "24h average per item: "
                                                + price(statistics.vwap24Hours()),
                                        NamedTextColor.GRAY),
                                Component.text(
                                        "Historical range: "
                                                + price(statistics.historicalLow()) + " to "
                                                + price(statistics.historicalHigh()),
                                        NamedTextColor.GRAY))));
        // The price screen compares against the same side of the book: buyers against the best
        // buy, sellers against the best sell. This is the opposite of the immediate limit in
        // startOrder.
        final Long best = summary == null
                ? null
                : side == OrderSide.BUY ? summary.bestBuyPrice() : summary.bestSellPrice();
        final Long competitive = competitivePrice(side, best);
        priceChoice(
                inventory,
                session,
                20,
                Material.DIAMOND,
                side == OrderSide.BUY ? "Best + 0.1" : "Best - 0.1",
                competitive,
                best == null ? "No existing " + side.name().toLowerCase() + " price"
                        : "Move to the front of the order book",
                side,
                quantity);
        priceChoice(
                inventory,
                session,
                22,
                Material.EMERALD,
                "Same as best",
                best,
                "Match the current best " + side.name().toLowerCase() + " price",
                side,
                quantity);
        priceChoice(
                inventory,
                session,
                24,
                Material.GOLD_INGOT,
                "Last traded price",
                statistics == null ? null : statistics.lastTradedPrice(),
                "Use the most recent completed trade price",
                side,
                quantity);
        inventory.setItem(
                31,
                button(Material.OAK_SIGN, "Custom Price Per Item",
                        List.of(
                                Component.text("This is the price for ONE item", NamedTextColor.GOLD),
                                Component.text("It is not the total order price", NamedTextColor.YELLOW))));
        // The custom price action carries the quantity, which is still 0 on the GTC buy path where
        // price comes first.
        session.action(31, new GuiAction.CustomPrice(side, quantity));
        control(inventory, session, 45, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.PRODUCT));
        show(player, inventory);
    }

    /**
     * Returns a price one step better than the current best, or null when there is no best or the
     * step cannot be applied. A null result makes the button render as unavailable. It tries a
     * step of "0.1" first. If the money format rejects decimals, parsePrice throws
     * IllegalArgumentException and the step falls back to "1".
     */
    private Long competitivePrice(final OrderSide side, final Long best) {
        if (best == null) {
            return null;
        }
        long adjustment;
        try {
            adjustment = this.gateway.parsePrice("0.1");
        } catch (final IllegalArgumentException unsupportedDecimal) {
            adjustment = this.gateway.parsePrice("1");
        }
        // Buyers step up, and overflow returns null rather than a wrapped negative price. Example:
        // if the step parses to 10 and best is 500, a buy gets 510.
        if (side == OrderSide.BUY) {
            try {
                return Math.addExact(best, adjustment);
            } catch (final ArithmeticException overflow) {
                return null;
            }
        }
        // Sellers step down only while the result stays at least 1. With a step of 10, a best of
        // 500 gives 490, but a best of 10 or less gives null.
        return best > adjustment ? best - adjustment : null;
    }

    private void priceChoice(
            final View inventory,
            final MarketSession session,
            final int slot,
            final Material material,
            final String title,
            final Long unitPrice,
            final String description,
            final OrderSide side,
            final long quantity) {
        // A missing price draws a disabled placeholder and registers no action for the slot.
        if (unitPrice == null) {
            inventory.setItem(slot, unavailable(title, description));
            return;
        }

        inventory.setItem(
                slot,
                button(
                        material,
                        title,
                        List.of(
                                Component.text(
                                        "Price per item: " + this.gateway.formatMoney(unitPrice),
                                        NamedTextColor.GOLD),
                                Component.text(
                                        "Order total is quantity \u00d7 this price",
                                        NamedTextColor.GRAY),
                                Component.text(description, NamedTextColor.YELLOW))));
        session.action(slot, new GuiAction.ChoosePrice(side, quantity, unitPrice));
    }

    private void askCustomQuantity(
            final Player player,
            final MarketSession session,
            final OrderSide side,
            final TimeInForce timeInForce,
            final Long immediateLimit) {
        this.prompts.askSign(
                player,
                Component.text(
                        "Enter the quantity to " + side.name().toLowerCase() + " on the sign.",
                        NamedTextColor.YELLOW),
                response -> withSession(player, session, () -> {
                    // Cancelling the sign returns to the quantity screen without changing the
                    // session.
                    if (isCancel(response)) {
                        openQuantity(player, session, side, timeInForce, immediateLimit);
                        return;
                    }
                    // A parse failure reports its message and reopens the quantity screen. Valid
                    // numbers are still range-checked by chooseQuantity.
                    try {
                        chooseQuantity(
                                player,
                                session,
                                side,
                                timeInForce,
                                parseQuantity(response),
                                immediateLimit);
                    } catch (final IllegalArgumentException invalid) {
                        player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
                        openQuantity(player, session, side, timeInForce, immediateLimit);
                    }
                }));
    }
}
