package com.zalvatix.market.ui;
import com.zalvatix.market.domain.MarketStatistics;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.PricePoint;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.domain.Trade;
import com.zalvatix.market.gui.MarketGuiText;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Builds the inventory items for the market screens: charts, trade lists, order previews and
 * filter buttons. Every item goes through decorate, so names and lore lines render non-italic and
 * each item is a single stack.
 */
public final class MarketGuiController implements Listener {
    /**
     * Eight bar glyphs from lowest to highest. Sparkline levels index into this string, so they
     * must stay within 0 to 7.
     */
    private static final String SPARK_LEVELS = "▁▂▃▄▅▆▇█";

    private final Plugin plugin;
    private final MarketUiGateway gateway;

    private ItemStack priceChart(MarketStatistics data) {
        List<Component> lore = new ArrayList<>();

        // The orElseThrow calls below rely on this emptiness check. They are reached only when at
        // least one price point exists.
        if (data.priceHistory().isEmpty()) {
            lore.add(Component.text("No trades in the last 24 hours", NamedTextColor.GRAY));
        } else {
            lore.add(Component.text(sparkline(data.priceHistory()), NamedTextColor.AQUA));
            lore.add(Component.text("Hourly close · oldest → newest", NamedTextColor.DARK_GRAY));
            lore.add(Component.text(
                    "Low " + price(data.priceHistory().stream()
                                    .mapToLong(PricePoint::closePrice)
                                    .min()
                                    .orElseThrow())
                        + "  High "
                        + price(data.priceHistory().stream()
                                    .mapToLong(PricePoint::closePrice)
                                    .max()
                                    .orElseThrow()),
                    NamedTextColor.GRAY));
        }

        return button(Material.FILLED_MAP, "24-hour price history", lore);
    }

    private ItemStack recentTrades(MarketStatistics data) {
        List<Component> lore = new ArrayList<>();
        if (data.recentTrades().isEmpty()) {
            lore.add(Component.text("No completed trades yet", NamedTextColor.GRAY));
        } else {
            for (Trade trade : data.recentTrades()) {
                lore.add(Component.text(
                        trade.quantity() + " @ " + price(trade.unitPrice()) + " · " + age(trade.createdAt()),
                        NamedTextColor.GRAY));
            }
        }

        return button(Material.CLOCK, "Recent trades", lore);
    }

    private static String sparkline(List<PricePoint> prices) {
        long minimum = prices.stream().mapToLong(PricePoint::closePrice).min().orElseThrow();
        long maximum = prices.stream().mapToLong(PricePoint::closePrice).max().orElseThrow();
        StringBuilder sparkline = new StringBuilder();

        for (PricePoint price : prices) {
            // A flat series has no range to scale by, so every bar takes level 3. This also avoids
            // dividing by zero. Otherwise, for example, min 100, max 200 and close 150 give 50 * 7
            // / 100 = 3.5, which rounds to level 4. The minimum maps to 0 and the maximum maps to
            // 7.
            int level = maximum == minimum
                    ? 3
                    : (int) Math.round((price.closePrice() - minimum) * (SPARK_LEVELS.length() - 1.0) / (maximum - minimum));
            sparkline.append(SPARK_LEVELS.charAt(level));
        }

        return sparkline.toString();
    }

    private static String age(Instant createdAt) {
        // A timestamp in the future would give a negative duration, so it is clamped to "0s ago".
        long seconds = Math.max(0, Duration.between(createdAt, Instant.now()).toSeconds());
        if (seconds < 60) {
            return seconds + "s ago";
        }
        // Integer division truncates, so 119 seconds shows as "1m ago" and 7,199 seconds shows as
        // "1h ago".
        if (seconds < 3_600) {
            return (seconds / 60) + "m ago";
        }
        if (seconds < 86_400) {
            return (seconds / 3_600) + "h ago";
        }
        return (seconds / 86_400) + "d ago";
    }

    private List<Component> orderLore(PendingOrder order) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Order: " + MarketGuiText.playerSide(order.side()), sideColor(order.side())));
        lore.add(Component.text("Quantity: " + order.quantity(), NamedTextColor.GRAY));
        lore.add(Component.text("Price per item (limit): " + gateway.formatMoney(order.unitPrice()), NamedTextColor.YELLOW));
        lore.add(Component.text(MarketGuiText.orderBehavior(order.timeInForce()), NamedTextColor.GRAY));
        lore.add(Component.text("Trading term: " + order.timeInForce(), NamedTextColor.DARK_GRAY));
        // An IOC order shows what it is expected to spend or receive. Other terms show only the
        // upper bound, because fills happen over time.
        if (order.timeInForce() == TimeInForce.IOC) {
            lore.add(Component.text(
                    (order.side() == OrderSide.BUY ? "You will spend: " : "You will receive: ")
                            + gateway.formatMoney(order.expectedValue()),
                    NamedTextColor.GOLD));
            // The reserved maximum is shown only when it differs from the expected spend, so it is
            // never shown as a duplicate line.
            if (order.side() == OrderSide.BUY && order.expectedValue() != order.maximumValue()) {
                lore.add(Component.text(
                        "Maximum reserved: " + gateway.formatMoney(order.maximumValue()),
                        NamedTextColor.DARK_GRAY));
            } else if (order.side() == OrderSide.SELL) {
                lore.add(Component.text("After seller fees", NamedTextColor.DARK_GRAY));
            }
        } else {
            lore.add(Component.text(
                    (order.side() == OrderSide.BUY ? "Maximum spend: " : "Gross if fully sold: ")
                            + gateway.formatMoney(order.maximumValue()),
                    NamedTextColor.GOLD));
            if (order.side() == OrderSide.SELL) {
                lore.add(Component.text("Seller fees are deducted as fills complete", NamedTextColor.DARK_GRAY));
            }
        }

        return lore;
    }

    private String displayQuantity(ProductSummary product, OrderSide side, long quantity) {
        // When the gateway reports unlimited server liquidity for this product and side, the given
        // quantity is ignored and shown as "∞".
        return gateway.unlimitedServerLiquidity(product.productKey(), side)
                ? "∞"
                : Long.toString(quantity);
    }

    /**
     * Takes a boxed Long so that a missing price can be shown as "None". Primitive longs from the
     * chart and trades are autoboxed and never null.
     */
    private String price(Long price) {
        return price == null ? "None" : gateway.formatMoney(price);
    }

    private static ItemStack orderFilterButton(OrderSide active) {
        return orderFilterButton(active, false);
    }

    private static ItemStack orderFilterButton(OrderSide active, boolean otherPlayersOnly) {
        // A null side means no side filter, which is shown as "All".
        String orderType = active == null ? "All" : active == OrderSide.BUY ? "Buy" : "Sell";
        String players = otherPlayersOnly ? "Others" : "Everyone";

        return button(Material.HOPPER, "Orders: " + orderType + " • " + players, List.of(
                Component.text("ORDER TYPE", NamedTextColor.DARK_GRAY),
                orderFilterLine("All orders", active == null),
                orderFilterLine("Buy orders", active == OrderSide.BUY),
                orderFilterLine("Sell orders", active == OrderSide.SELL),
                Component.empty(),
                Component.text("PLAYERS", NamedTextColor.DARK_GRAY),
                orderFilterLine("Everyone", !otherPlayersOnly),
                orderFilterLine("Other players", otherPlayersOnly),
                Component.empty(),
                Component.text("Left-click", NamedTextColor.YELLOW)
                        .append(Component.text("  Change order type", NamedTextColor.GRAY)),
                Component.text("Shift-click", NamedTextColor.YELLOW)
                        .append(Component.text("  Change players", NamedTextColor.GRAY))
        ));
    }

    private static Component orderFilterLine(String label, boolean active) {
        return Component.text(
                (active ? "▶ " : "  ") + label,
                active ? NamedTextColor.AQUA : NamedTextColor.GRAY
        );
    }

    private static ItemStack sortButton(ProductSort active) {
        List<Component> lore = new ArrayList<>();
        for (ProductSort sort : ProductSort.values()) {
            lore.add(filterLine(sort.label(), active == sort, NamedTextColor.AQUA));
        }
        lore.add(Component.text("Click for the next sort", NamedTextColor.YELLOW));
        // Active must be non-null because its label is read for the title. The same applies to
        // collectionButton.
        return button(Material.COMPARATOR, "Sort: " + active.label(), lore);
    }

    private static ItemStack collectionButton(ProductCollection active) {
        List<Component> lore = new ArrayList<>();
        for (ProductCollection collection : ProductCollection.values()) {
            lore.add(filterLine(collection.label(), active == collection, NamedTextColor.LIGHT_PURPLE));
        }
        lore.add(Component.text("Click for the next collection", NamedTextColor.YELLOW));
        return button(Material.NETHER_STAR, active.label(), lore);
    }

    private static ItemStack orderStatusFilterButton(OrderStatus active) {
        // A null or unlisted status marks no line as active.
        return button(Material.COMPARATOR, "Status Filter", List.of(
                filterLine("Open", active == OrderStatus.OPEN, NamedTextColor.GREEN),
                filterLine("Filled", active == OrderStatus.FILLED, NamedTextColor.AQUA),
                filterLine("Cancelled", active == OrderStatus.CANCELLED, NamedTextColor.YELLOW),
                filterLine("Failed", active == OrderStatus.FAILED, NamedTextColor.RED),
                filterLine("Prepared", active == OrderStatus.PREPARED, NamedTextColor.LIGHT_PURPLE),
                Component.text("Click to select the next filter", NamedTextColor.YELLOW)
        ));
    }

    private static Component filterLine(String label, boolean active, NamedTextColor activeColor) {
        return Component.text((active ? "▶ " : "  ") + label + (active ? " (ACTIVE)" : ""),
                active ? activeColor : NamedTextColor.GRAY);
    }

    private static ItemStack unavailable(String title, String message) {
        return button(Material.GRAY_DYE, title, List.of(Component.text(message, NamedTextColor.GRAY)));
    }

    private static ItemStack decorativePane() {
        return decorate(new ItemStack(Material.GRAY_STAINED_GLASS_PANE), Component.empty(), List.of());
    }

    private static ItemStack button(Material material, String name, List<Component> lore) {
        return decorate(new ItemStack(material), Component.text(name, NamedTextColor.WHITE), lore);
    }

    private static ItemStack decorate(ItemStack item, Component name, List<Component> lore) {
        // Works on a clone, so the template item passed in is never modified.
        item = item.clone();
        ItemMeta meta = item.getItemMeta();
        // Italic is turned off explicitly on every component so custom names and lore render
        // upright.
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
        meta.lore(lore.stream().map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
        item.setItemMeta(meta);
        // Forces a single item, whatever the stack size of the source item.
        item.setAmount(1);
        return item;
    }

    private static ItemStack appendLore(ItemStack item, List<Component> additionalLore) {
        item = item.clone();
        ItemMeta meta = item.getItemMeta();
        List<Component> lore = new ArrayList<>();
        if (meta.lore() != null) {
            lore.addAll(meta.lore());
        }
        // A blank separator line is added only when there are both existing and new lines. This
        // avoids a leading or trailing gap.
        if (!lore.isEmpty() && !additionalLore.isEmpty()) {
            lore.add(Component.empty());
        }
        // Only the added lines have italic removed. Existing lore is kept exactly as it was.
        lore.addAll(additionalLore.stream().map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
        meta.lore(lore);
        item.setItemMeta(meta);
        item.setAmount(1);
        return item;
    }

    private static NamedTextColor sideColor(OrderSide side) {
        return side == OrderSide.BUY ? NamedTextColor.GREEN : NamedTextColor.RED;
    }

    private static String titleCase(OrderSide side) {
        // Enum names are never empty, so charAt(0) is always in range. For example, BUY becomes
        // "Buy".
        String raw = side.name().toLowerCase();
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    private static long parseQuantity(String raw) {
        try {
            // Surrounding whitespace is stripped before parsing. Out-of-range values are rethrown
            // as NumberFormatException. This way blank, non-numeric, overflowing and out-of-range
            // input all produce the same message.
            long value = Long.parseLong(raw.strip());
            if (value < 1 || value > 1_000_000) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Quantity must be a whole number from 1 to 1,000,000.");
        }
    }

    private static boolean isCancel(String input) {
        return input.equalsIgnoreCase("cancel");
    }

    private static String shortId(UUID id) {
        // The first 8 characters of the canonical UUID string are its first hex group.
        return id.toString().substring(0, 8);
    }

    private void fail(Player player, String action, RuntimeException exception) {
        // The full exception goes only to the server log. The player sees the action text without
        // the exception message.
        plugin.getLogger().log(Level.WARNING, action + " for " + player.getName() + ": " + exception.getMessage(), exception);
        player.sendMessage(Component.text(action + ". Please try again.", NamedTextColor.RED));
    }
}
