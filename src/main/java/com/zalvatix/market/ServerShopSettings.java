/*
 * Turns the server-shop configuration section into an immutable list of offers plus a reset
 * schedule, then maps any instant to the start of its reset window. load reads the interval, time
 * and zone first. It then walks each item entry, resolving its material to a product and choosing
 * either fixed or leveled prices (loadLevels, then validateSpread) or stock-driven pricing
 * (loadInventory). The parsing helpers turn bad values into IllegalArgumentException messages that
 * name the config path. windowStart reads only the interval, reset time and zone captured at
 * construction.
 */
package com.zalvatix.market;

import com.zalvatix.market.domain.ProductDefinition;
import com.zalvatix.market.domain.ServerShopInventory;
import com.zalvatix.market.domain.ServerShopLevel;
import com.zalvatix.market.domain.ServerShopOffer;
import com.zalvatix.market.domain.ServerShopPriceFunction;
import com.zalvatix.market.paper.EncodedItem;
import com.zalvatix.market.paper.MoneyScale;
import com.zalvatix.market.paper.PaperItemCodec;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

final class ServerShopSettings {
    enum ResetInterval { NEVER, HOURLY, DAILY }
    private final List<ServerShopOffer> offers;
    private final ResetInterval resetInterval;
    private final LocalTime dailyResetTime;
    private final ZoneId zone;

    ServerShopSettings(List<ServerShopOffer> offers, ResetInterval resetInterval,
                       LocalTime dailyResetTime, ZoneId zone) {
        // List.copyOf makes the list unmodifiable and rejects null elements, so offers() can
        // return it directly.
        this.offers = List.copyOf(offers);
        this.resetInterval = resetInterval;
        this.dailyResetTime = dailyResetTime;
        this.zone = zone;
    }

    List<ServerShopOffer> offers() { return offers; }

    /**
     * Returns epoch milliseconds. Two instants in the same window map to the same value, and NEVER
     * maps every instant to 0, so there is only one window.
     */
    long windowStart(Instant now) {
        return switch (resetInterval) {
            case NEVER -> 0L;
            // Instant truncation counts hours from the UTC epoch and ignores the configured zone,
            // so in a zone offset by half an hour the boundary falls at :30 local time.
            case HOURLY -> now.truncatedTo(ChronoUnit.HOURS).toEpochMilli();
            case DAILY -> {
                // Most recent reset boundary at or before now, in the configured zone
                ZonedDateTime zonedNow = now.atZone(zone);
                ZonedDateTime today = LocalDateTime.of(zonedNow.toLocalDate(), dailyResetTime).atZone(zone);
                // Example with a 04:00 reset: at 02:30 local, today's 04:00 is still ahead, so the
                // window began yesterday at 04:00; at exactly 04:00 isAfter is false and today's
                // boundary is used.
                ZonedDateTime boundary = today.isAfter(zonedNow) ? today.minusDays(1) : today;
                yield boundary.toInstant().toEpochMilli();
            }
        };
    }

    static ServerShopSettings load(ConfigurationSection section, MoneyScale money,
                                   PaperItemCodec itemCodec, long maximumQuantity) {
        // A missing or disabled section yields no offers and a NEVER schedule, so the midnight
        // time and system zone are never read by windowStart.
        if (section == null || !section.getBoolean("enabled", false)) {
            return new ServerShopSettings(List.of(), ResetInterval.NEVER,
                    LocalTime.MIDNIGHT, ZoneId.systemDefault());
        }
        ResetInterval interval = loadResetInterval(section);
        LocalTime resetTime;
        try {
            // LocalTime.parse accepts ISO forms such as "04:00" or "04:00:30"; any parse failure
            // is rethrown with the expected format.
            resetTime = LocalTime.parse(section.getString("reset.time", "04:00").strip());
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("server-shop.reset.time must use 24-hour HH:mm format");
        }
        String configuredZone = section.getString("reset.timezone", "server").strip();
        ZoneId zone;
        try {
            // "server" in any letter case selects the JVM default zone; anything else must be a
            // valid ZoneId such as "UTC", or ZoneId.of throws and the value is reported as
            // unknown.
            zone = configuredZone.equalsIgnoreCase("server")
                    ? ZoneId.systemDefault() : ZoneId.of(configuredZone);
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("unknown server-shop.reset.timezone: " + configuredZone);
        }
        ConfigurationSection items = section.getConfigurationSection("items");
        // Enabling the shop without any item keys is treated as a config error, not as an empty
        // shop.
        if (items == null || items.getKeys(false).isEmpty()) {
            throw new IllegalArgumentException("server-shop.enabled is true but server-shop.items is empty");
        }
        List<ServerShopOffer> offers = new ArrayList<>();
        HashSet<String> productKeys = new HashSet<>();
        for (String key : items.getKeys(false)) {
            ConfigurationSection item = items.getConfigurationSection(key);
            if (item == null) {
                throw new IllegalArgumentException("server-shop.items." + key + " must be a section");
            }
            // The material name defaults to the section key, so an entry keyed "diamond" needs no
            // item field; unmatched names, non-item materials and air are rejected.
            Material material = Material.matchMaterial(item.getString("item", key));
            if (material == null || !material.isItem() || material.isAir()) {
                throw new IllegalArgumentException("server-shop.items." + key + ".item is not a usable item material");
            }
            ItemStack stack = new ItemStack(material);
            EncodedItem encoded = itemCodec.encode(stack);
            // Uniqueness is checked on the codec's key for a plain one-item stack, not on the
            // config key, so distinct entry names do not by themselves avoid a clash.
            if (!productKeys.add(encoded.key())) {
                throw new IllegalArgumentException("server-shop item material is configured more than once: " + material);
            }
            ProductDefinition product = new ProductDefinition(encoded.key(), encoded.payload(),
                    encoded.displayName(), material.name());
            // An inventory subsection selects stock-driven pricing. Without it the entry uses
            // fixed prices or levels and must pass the buy/sell spread check.
            ConfigurationSection inventory = item.getConfigurationSection("inventory");
            if (inventory == null) {
                List<ServerShopLevel> levels = loadLevels(item, key, money, maximumQuantity);
                validateSpread(key, levels);
                offers.add(new ServerShopOffer(key, product, levels));
            } else {
                // In inventory mode any levels list or fixed-price key, under either name, is
                // rejected, so the two pricing styles cannot be mixed.
                if (item.isList("levels")
                        || item.contains("buy-price") || item.contains("sell-price")
                        || item.contains("player-sell-price")
                        || item.contains("player-buy-price")) {
                    throw new IllegalArgumentException("server-shop item " + key
                            + " cannot combine inventory pricing with fixed prices or levels");
                }
                offers.add(new ServerShopOffer(key, product,
                        loadInventory(inventory, key, money, maximumQuantity)));
            }
        }
        return new ServerShopSettings(offers, interval, resetTime, zone);
    }

    /**
     * A missing key means NEVER. Names match case-insensitively, and Locale.ROOT keeps
     * upper-casing independent of the server locale.
     */
    static ResetInterval loadResetInterval(ConfigurationSection section) {
        try {
            return ResetInterval.valueOf(section.getString("reset.interval", "never")
                    .strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException(
                    "server-shop.reset.interval must be never, hourly, or daily");
        }
    }

    private static ServerShopInventory loadInventory(ConfigurationSection inventory, String key,
                                                     MoneyScale money, long maximumQuantity) {
        String path = "server-shop.items." + key + ".inventory";
        // Initial stock defaults to 0 and may be 0. Capacity has no default and must be positive
        // unless the literal "unlimited" is given, in any letter case.
        long initialStock = nonNegativeLong(inventory.get("initial-stock", 0), path + ".initial-stock");
        Object configuredCapacity = inventory.get("capacity");
        boolean unlimitedCapacity = configuredCapacity != null
                && configuredCapacity.toString().strip().equalsIgnoreCase("unlimited");
        long capacity = unlimitedCapacity ? Long.MAX_VALUE
                : positiveLong(configuredCapacity, path + ".capacity");
        // Finite capacity is capped at maximumQuantity. Unlimited capacity becomes Long.MAX_VALUE
        // and skips both this cap and the overflow check below.
        if (!unlimitedCapacity && capacity > maximumQuantity) {
            throw new IllegalArgumentException(path
                    + ".capacity exceeds market.maximum-order-quantity");
        }
        ServerShopPriceFunction priceFunction = ServerShopPriceFunction.parse(
                inventory.getString("price-function", "linear"));
        // All four endpoint prices are mandatory; requiredPrice reports an absent key as missing
        // rather than returning null.
        long playerSellEmpty = requiredPrice(inventory.get("player-sell-price.at-empty"), money,
                path + ".player-sell-price.at-empty");
        long playerSellFull = requiredPrice(inventory.get("player-sell-price.at-full"), money,
                path + ".player-sell-price.at-full");
        long playerBuyEmpty = requiredPrice(inventory.get("player-buy-price.at-empty"), money,
                path + ".player-buy-price.at-empty");
        long playerBuyFull = requiredPrice(inventory.get("player-buy-price.at-full"), money,
                path + ".player-buy-price.at-full");
        if (!unlimitedCapacity) {
            try {
                // Multiplying the larger price at each end by the capacity shows that a
                // full-capacity total fits in a long; the products are discarded. For example, a
                // price of 10^15 minor units with capacity 10^5 gives 10^20, above about
                // 9.22×10^18, and is rejected.
                Math.multiplyExact(Math.max(playerSellEmpty, playerBuyEmpty), capacity);
                Math.multiplyExact(Math.max(playerSellFull, playerBuyFull), capacity);
            } catch (ArithmeticException overflow) {
                throw new IllegalArgumentException(path + " price times capacity is too large");
            }
        }
        return new ServerShopInventory(initialStock, capacity, priceFunction,
                playerSellEmpty, playerSellFull, playerBuyEmpty, playerBuyFull);
    }

    static List<ServerShopLevel> loadLevels(ConfigurationSection item, String key,
                                             MoneyScale money, long maximumQuantity) {
        // Without a levels list the entry becomes one level whose quantity is maximumQuantity, so
        // a single flat price covers any order size; either price may be absent.
        if (!item.isList("levels")) {
            // buy-price and player-sell-price fill the same slot, as do sell-price and
            // player-buy-price. When present, the player-facing name is used for both the value
            // and the error path.
            rejectPriceAliasConflict(item, key, "buy-price", "player-sell-price");
            rejectPriceAliasConflict(item, key, "sell-price", "player-buy-price");
            Long buy = optionalPrice(item.contains("player-sell-price")
                    ? item.get("player-sell-price") : item.get("buy-price"), money,
                    key + (item.contains("player-sell-price")
                    ? ".player-sell-price" : ".buy-price"));
            Long sell = optionalPrice(item.contains("player-buy-price")
                    ? item.get("player-buy-price") : item.get("sell-price"), money,
                    key + (item.contains("player-buy-price")
                    ? ".player-buy-price" : ".sell-price"));
            return List.of(new ServerShopLevel(buy, sell, maximumQuantity, true));
        }
        List<Map<?, ?>> configured = item.getMapList("levels");
        // An empty levels list is rejected, unlike an omitted one, which takes the flat-price
        // branch above.
        if (configured.isEmpty()) {
            throw new IllegalArgumentException("server-shop.items." + key + ".levels must not be empty");
        }
        List<ServerShopLevel> levels = new ArrayList<>();
        Long previousBuy = null;
        Long previousSell = null;
        for (int index = 0; index < configured.size(); index++) {
            Map<?, ?> level = configured.get(index);
            String path = key + ".levels[" + index + "]";
            Long buy = optionalPrice(level.get("buy-price"), money, path + ".buy-price");
            Long sell = optionalPrice(level.get("sell-price"), money, path + ".sell-price");
            long quantity = positiveLong(level.get("quantity"), path + ".quantity");
            if (quantity > maximumQuantity) {
                throw new IllegalArgumentException("server-shop.items." + path
                        + ".quantity exceeds market.maximum-order-quantity");
            }
            // From one level to the next, buy prices may only stay or fall and sell prices may
            // only stay or rise. A level without a price is skipped and the last present price
            // carries forward. Example: buys 10, none, 12 compare 12 with 10 and fail.
            if (buy != null && previousBuy != null && buy > previousBuy) {
                throw new IllegalArgumentException(
                        "buy prices must not increase in deeper server-shop levels for " + key);
            }
            if (sell != null && previousSell != null && sell < previousSell) {
                throw new IllegalArgumentException(
                        "sell prices must not decrease in deeper server-shop levels for " + key);
            }
            if (buy != null) previousBuy = buy;
            if (sell != null) previousSell = sell;
            levels.add(new ServerShopLevel(buy, sell, quantity, false));
        }
        // The copy is unmodifiable, matching the single-level List.of branch.
        return List.copyOf(levels);
    }

    /**
     * Having both names of one price slot present at once is ambiguous and is rejected.
     */
    private static void rejectPriceAliasConflict(ConfigurationSection item, String key,
                                                 String legacy, String playerFacing) {
        if (item.contains(legacy) && item.contains(playerFacing)) {
            throw new IllegalArgumentException("server-shop item " + key
                    + " cannot define both " + legacy + " and " + playerFacing);
        }
    }

    static void validateSpread(String key, List<ServerShopLevel> levels) {
        // Absent buys count as 0 and absent sells as Long.MAX_VALUE, so an item with only buy
        // prices never fails. Example: buys 10 and 8 with sells 12 and 15 give 10 ≤ 12 and pass;
        // adding a buy of 13 fails.
        long highestBuy = levels.stream().map(ServerShopLevel::buyPrice)
                .filter(Objects::nonNull).mapToLong(Long::longValue).max().orElse(0L);
        long lowestSell = levels.stream().map(ServerShopLevel::sellPrice)
                .filter(Objects::nonNull).mapToLong(Long::longValue)
                .min().orElse(Long.MAX_VALUE);
        if (highestBuy > lowestSell) {
            throw new IllegalArgumentException("server-shop item " + key
                    + " must not have a sell price below a buy price");
        }
    }

    private static Long optionalPrice(Object value, MoneyScale money, String path) {
        // Null means the key was absent. Other values are stringified, so YAML numbers and quoted
        // strings parse alike, and an IllegalArgumentException from parsePositive is rethrown with
        // the path prefixed.
        if (value == null) return null;
        try {
            return money.parsePositive(value.toString());
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("invalid server-shop price at "
                    + path + ": " + invalid.getMessage());
        }
    }

    private static long requiredPrice(Object value, MoneyScale money, String path) {
        Long price = optionalPrice(value, money, path);
        if (price == null) {
            throw new IllegalArgumentException("missing server-shop price at " + path);
        }
        return price;
    }

    /**
     * Long.parseLong on the string form rejects decimals such as "2.5" and values beyond the long
     * range. Zero and negatives are routed into the same catch, so all bad input gets one message.
     */
    private static long positiveLong(Object value, String path) {
        if (value == null) {
            throw new IllegalArgumentException("missing server-shop quantity at " + path);
        }
        try {
            long parsed = Long.parseLong(value.toString());
            if (parsed <= 0L) throw new NumberFormatException();
            return parsed;
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(
                    "server-shop quantity at " + path + " must be a positive whole number");
        }
    }

    /**
     * Same as positiveLong except that 0 is accepted, which lets an inventory start empty.
     */
    private static long nonNegativeLong(Object value, String path) {
        if (value == null) {
            throw new IllegalArgumentException("missing server-shop quantity at " + path);
        }
        try {
            long parsed = Long.parseLong(value.toString());
            if (parsed < 0L) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(
                    "server-shop quantity at " + path + " must be a non-negative whole number");
        }
    }
}
