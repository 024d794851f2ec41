/*
 * Holds the administrator controls for the market and mirrors them to moderation.yml in the plugin
 * data folder. These are a global freeze with a reason, four emergency switches, per-product
 * blacklist and price bounds, and an audit log capped at 200 entries. The constructor loads the
 * file once, and every mutating method then ends in save(), which rewrites the whole file from
 * memory. rejection() checks an order against freezes first, then the blacklist, then the minimum
 * and maximum price. All public methods are synchronized on the instance, so state changes and
 * file writes do not interleave.
 */
package com.zalvatix.market;

import com.zalvatix.market.domain.OrderSide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Administrator-controlled market freeze and product limits persisted to moderation.yml. */
public final class MarketModeration {
    /** Product-specific administrator pricing controls. */
    public record Bounds(boolean blacklisted, Long minimumPrice, Long maximumPrice) {
        /**
         * The default for products with no rule. put() removes any rule equal to it, so the map
         * only holds products that have some control set.
         */
        private static final Bounds NONE = new Bounds(false, null, null);
    }

    public record RuleEntry(String productKey, Bounds bounds) {}
    /**
     * at is epoch milliseconds; an entry loaded from the file without an at value reads as 0.
     */
    public record AuditEntry(String actor, String action, String detail, long at) {}

    private final Plugin plugin;
    private final File file;
    private final Map<String, Bounds> rules = new HashMap<>();
    /**
     * The four specific flags are stored separately from frozen; every getter except
     * withdrawalsFrozen folds the global freeze in.
     */
    private boolean frozen, buysFrozen, sellsFrozen, withdrawalsFrozen, serverShopFrozen;
    private String freezeReason = "";
    /**
     * Kept oldest first; audit() trims it to at most 200 entries.
     */
    private final List<AuditEntry> audit = new ArrayList<>();

    public MarketModeration(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "moderation.yml");
        load();
    }

    private void load() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        frozen = yaml.getBoolean("frozen", false);
        buysFrozen = yaml.getBoolean("buys-frozen", false);
        sellsFrozen = yaml.getBoolean("sells-frozen", false);
        withdrawalsFrozen = yaml.getBoolean("withdrawals-frozen", false);
        serverShopFrozen = yaml.getBoolean("server-shop-frozen", false);
        freezeReason = yaml.getString("freeze-reason", "");
        // Missing fields fall back to defaults, but an at value that is not numeric makes
        // Long.parseLong throw out of the constructor.
        for (Map<?, ?> entry : yaml.getMapList("audit")) {
            audit.add(new AuditEntry(value(entry, "actor", "unknown"), value(entry, "action", "unknown"),
                    value(entry, "detail", ""), Long.parseLong(value(entry, "at", "0"))));
        }
        ConfigurationSection items = yaml.getConfigurationSection("items");
        if (items == null) return;
        for (String key : items.getKeys(false)) {
            ConfigurationSection item = items.getConfigurationSection(key);
            if (item == null) continue;
            // A missing blacklisted key reads as false, and missing price keys stay null through
            // optionalLong, meaning no bound.
            rules.put(key, new Bounds(item.getBoolean("blacklisted"),
                    optionalLong(item, "minimum-price"), optionalLong(item, "maximum-price")));
        }
    }

    private static Long optionalLong(ConfigurationSection section, String path) {
        // contains() separates an absent bound (null) from an explicit bound of 0.
        return section.contains(path) ? section.getLong(path) : null;
    }

    private static String value(Map<?, ?> values, String key, String fallback) {
        Object value = values.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    public synchronized boolean frozen() { return frozen; }
    /**
     * Flips the global freeze without changing the reason and without an audit entry, unlike
     * setGlobalFrozen.
     */
    public synchronized void toggleFrozen() { frozen = !frozen; save(); }
    public synchronized String freezeReason() { return freezeReason; }
    public synchronized boolean buysFrozen() { return frozen || buysFrozen; }
    public synchronized boolean sellsFrozen() { return frozen || sellsFrozen; }
    /**
     * Withdrawals are the one control that the global freeze does not include.
     */
    public synchronized boolean withdrawalsFrozen() { return withdrawalsFrozen; }
    public synchronized boolean serverShopFrozen() { return frozen || serverShopFrozen; }

    public synchronized void setGlobalFrozen(boolean value, String reason, String actor) {
        frozen = value;
        // A reason is kept only while freezing; reopening clears it to an empty string.
        freezeReason = value && reason != null ? reason.strip() : "";
        audit(actor, value ? "FREEZE_MARKET" : "OPEN_MARKET", value ? freezeReason : "Market reopened");
    }

    public synchronized void toggleEmergency(String control, String actor) {
        switch (control) {
            case "buys" -> buysFrozen = !buysFrozen;
            case "sells" -> sellsFrozen = !sellsFrozen;
            case "withdrawals" -> withdrawalsFrozen = !withdrawalsFrozen;
            case "server-shop" -> serverShopFrozen = !serverShopFrozen;
            default -> throw new IllegalArgumentException("Unknown emergency control: " + control);
        }
        // The action name comes from the control, so server-shop is logged as TOGGLE_SERVER_SHOP.
        audit(actor, "TOGGLE_" + control.toUpperCase().replace('-', '_'), "Emergency control changed");
    }

    public synchronized List<RuleEntry> rules() {
        return rules.entrySet().stream().map(entry -> new RuleEntry(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(RuleEntry::productKey)).toList();
    }

    public synchronized List<AuditEntry> auditEntries() {
        // Returns the log newest first as an immutable copy, so callers cannot alter the stored
        // log.
        List<AuditEntry> copy = new ArrayList<>(audit);
        Collections.reverse(copy);
        return List.copyOf(copy);
    }

    /**
     * Public hook for other components to log an action; like every audit entry, it triggers a
     * full save.
     */
    public synchronized void record(String actor, String action, String detail) { audit(actor, action, detail); }

    public synchronized Bounds bounds(String productKey) {
        return rules.getOrDefault(productKey, Bounds.NONE);
    }

    public synchronized void toggleBlacklist(String productKey) {
        Bounds old = bounds(productKey);
        // Each mutator rebuilds the record from the current bounds and changes one field; passing
        // null to setMinimum or setMaximum clears that bound.
        put(productKey, new Bounds(!old.blacklisted(), old.minimumPrice(), old.maximumPrice()));
    }

    public synchronized void setMinimum(String productKey, Long price) {
        Bounds old = bounds(productKey);
        put(productKey, new Bounds(old.blacklisted(), price, old.maximumPrice()));
    }

    public synchronized void setMaximum(String productKey, Long price) {
        Bounds old = bounds(productKey);
        put(productKey, new Bounds(old.blacklisted(), old.minimumPrice(), price));
    }

    /** A customer-facing reason, or {@code null} when the order is permitted. */
    public synchronized String rejection(String productKey, OrderSide side, long price) {
        // && binds tighter than ||, so buysFrozen only rejects BUY orders and sellsFrozen only
        // rejects SELL orders, while frozen rejects both.
        if (frozen || side == OrderSide.BUY && buysFrozen || side == OrderSide.SELL && sellsFrozen) {
            // A blank reason ends the message with a period instead of a colon and the reason.
            return "The market is temporarily frozen by an administrator"
                    + (freezeReason.isBlank() ? "." : ": " + freezeReason);
        }
        Bounds bounds = bounds(productKey);
        if (bounds.blacklisted()) return "That item has been blacklisted from the market.";
        // Bounds are inclusive: with a minimum of 100, a price of 100 passes and 99 is rejected.
        if (bounds.minimumPrice() != null && price < bounds.minimumPrice()) {
            return "That price is below the administrator minimum.";
        }
        if (bounds.maximumPrice() != null && price > bounds.maximumPrice()) {
            return "That price is above the administrator maximum.";
        }
        return null;
    }

    private void put(String key, Bounds bounds) {
        // Clearing the last control on a product drops its entry, and because save rewrites the
        // whole file, its item section disappears too.
        if (bounds.equals(Bounds.NONE)) rules.remove(key); else rules.put(key, bounds);
        save();
    }

    private void audit(String actor, String action, String detail) {
        audit.add(new AuditEntry(actor == null ? "unknown" : actor, action,
                detail == null ? "" : detail, System.currentTimeMillis()));
        while (audit.size() > 200) audit.removeFirst();
        save();
    }

    private void save() {
        // Starts from an empty configuration, so anything not set below, including removed product
        // rules, is absent from the rewritten file.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("frozen", frozen);
        yaml.set("buys-frozen", buysFrozen);
        yaml.set("sells-frozen", sellsFrozen);
        yaml.set("withdrawals-frozen", withdrawalsFrozen);
        yaml.set("server-shop-frozen", serverShopFrozen);
        yaml.set("freeze-reason", freezeReason);
        yaml.set("audit", audit.stream().map(entry -> Map.of("actor", entry.actor(),
                "action", entry.action(), "detail", entry.detail(), "at", entry.at())).toList());
        for (Map.Entry<String, Bounds> entry : rules.entrySet()) {
            String base = "items." + entry.getKey() + ".";
            yaml.set(base + "blacklisted", entry.getValue().blacklisted());
            // Setting a null bound leaves the key out of the YAML, which optionalLong reads back
            // as null.
            yaml.set(base + "minimum-price", entry.getValue().minimumPrice());
            yaml.set(base + "maximum-price", entry.getValue().maximumPrice());
        }
        try {
            yaml.save(file);
        } catch (IOException failure) {
            plugin.getLogger().severe("Could not save moderation.yml: " + failure.getMessage());
            // Logged and then rethrown so that the caller of the mutating method sees the failure.
            throw new IllegalStateException("Could not persist market moderation settings", failure);
        }
    }
}
