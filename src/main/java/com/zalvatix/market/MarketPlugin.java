/*
 * Starts the market when the server enables the plug-in. It reads config.yml and opens the
 * database file, then builds the market service, item codec, money gateway, server shop and menus
 * and wires each into the next. It registers them as listeners, as the MarketApi service and as
 * the executor of /market, /buy and /sell. Any RuntimeException during startup disables the
 * plug-in rather than leaving it running half set up. A repeating task expires orders, sends
 * notifications and resynchronizes the server shop whenever its time window changes. On stop the
 * menus close before the database.
 */
package com.zalvatix.market;

import com.zalvatix.market.api.DefaultMarketApi;
import com.zalvatix.market.api.MarketApi;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.ProductDefinition;
import com.zalvatix.market.paper.EncodedItem;
import com.zalvatix.market.paper.ItemDiscoveryTracker;
import com.zalvatix.market.paper.MarketBrokerManager;
import com.zalvatix.market.paper.MoneyScale;
import com.zalvatix.market.paper.PaperItemCodec;
import com.zalvatix.market.paper.PaperMarketGateway;
import com.zalvatix.market.paper.VaultGateway;
import com.zalvatix.market.storage.ItemDiscoveryStore;
import com.zalvatix.market.storage.MarketDatabase;
import com.zalvatix.market.storage.MarketplaceService;
import com.zalvatix.market.ui.CategoryDisplayMode;
import com.zalvatix.market.ui.ChatPromptManager;
import com.zalvatix.market.ui.MarketCategory;
import com.zalvatix.market.ui.MarketGuiController;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Creates every part of the market, joins them and registers them with the server; closes the
 * menus and then the database on stop.
 */
public final class MarketPlugin extends JavaPlugin implements Listener, CommandExecutor {
    /** Values the constructors need that config.yml does not set. */
    private static final int MAXIMUM_ITEM_BYTES = 8192;
    /**
     * Fixed codec options, passed to PaperItemCodec in this order after MAXIMUM_ITEM_BYTES; the
     * rules test builds its codec with the same four values (8192, true, false, true).
     */
    private static final boolean REJECT_CONTAINER_ITEMS = true;
    private static final boolean INCLUDE_ANVIL_USES = false;
    private static final boolean REQUIRE_VALID_ENCHANTMENTS = true;
    /**
     * Menu options handed to MarketGuiController; CATEGORY_THRESHOLD is the threshold argument
     * that follows the category list.
     */
    private static final boolean SHOW_INACTIVE_PRODUCTS = false;
    private static final int CATEGORY_THRESHOLD = 36;
    private static final boolean SHOW_ALL_CATEGORIES = false;
    private static final boolean FILTER_CREATIVE_ONLY_CATALOG_ITEMS = true;
    /**
     * Used as both the first delay and the period of the repeating task: 20 ticks, which is one
     * second at the normal rate of 20 ticks per second.
     */
    private static final long TIMER_TICKS = 20L;
    /**
     * Shown by tradingAllowed when the access mode does not allow commands.
     */
    private static final String READ_ONLY =
            "This market view is read-only. Visit a Market Broker to trade or claim items.";

    /**
     * Set one by one in enable() and then read by the handlers, commands and timer; if startup
     * throws partway, the later ones stay null, which is why onDisable checks gui and database.
     */
    private MarketDatabase database;
    private MarketplaceService market;
    private PaperMarketGateway gateway;
    private MarketGuiController gui;
    private MarketAccessMode accessMode;
    /**
     * Stays null when the access mode is COMMAND; broker() reports that case instead of using it.
     */
    private MarketBrokerManager brokers;
    private MarketExporter exporter;
    private ServerShopSettings serverShop;
    /**
     * Window start the server shop was last synchronized for; the timer compares each newly
     * computed start with it and resynchronizes only on a change.
     */
    private long serverShopWindow;
    /**
     * Read from config and required to be positive; the same limit goes to the server shop, the
     * gateway and each shop synchronization.
     */
    private long maximumQuantity;

    /**
     * Only RuntimeException is caught; its message is logged as severe and the plug-in disables
     * itself, so a bad config value stops the market instead of the server.
     */
    @Override
    public void onEnable() {
        try {
            enable();
        } catch (RuntimeException failure) {
            getLogger().severe("Market could not start: " + failure.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    private void enable() {
        // Writes the bundled config.yml only when the data folder has none, so edited settings are
        // kept.
        saveDefaultConfig();
        FileConfiguration config = getConfig();
        // A missing key yields -1, which is passed unchanged to MoneyScale and to the database's
        // decimals check.
        int decimals = config.getInt("market.currency-decimals", -1);
        // Bukkit's getLong returns 0 for a missing key, so the check below rejects an absent
        // setting as well as a negative one.
        maximumQuantity = config.getLong("market.maximum-order-quantity");
        if (maximumQuantity <= 0) throw new IllegalArgumentException("market.maximum-order-quantity must be positive");
        MoneyScale money = new MoneyScale(decimals);
        PaperItemCodec codec = new PaperItemCodec(
                MAXIMUM_ITEM_BYTES, REJECT_CONTAINER_ITEMS, INCLUDE_ANVIL_USES, REQUIRE_VALID_ENCHANTMENTS);
        // The data folder must exist before the database file inside it is opened.
        try {
            Files.createDirectories(getDataFolder().toPath());
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot create " + getDataFolder(), failure);
        }
        database = new MarketDatabase(getDataFolder().toPath().resolve("market.db"));
        // initialize runs before any other database call made here.
        database.initialize();
        database.requireCurrencyDecimals(decimals);
        // With the default "PT0S" the lifetime is zero; text that Duration.parse cannot read
        // throws DateTimeParseException, a RuntimeException, which fails startup through onEnable.
        market = new MarketplaceService(database, Clock.systemUTC(),
                Duration.parse(config.getString("market.order-lifetime", "PT0S")));
        // Receives the server's current item data version and a function that re-encodes one
        // stored payload. The function decodes the payload to an ItemStack, encodes it again and
        // returns the new key, payload, display name and material name. Because the key is the
        // SHA-256 of the payload, an item that encodes differently under the new data version gets
        // a new key.
        market.synchronizeItemDataVersion(Bukkit.getUnsafe().getDataVersion(), payload -> {
            ItemStack stack = codec.decode(payload);
            EncodedItem encoded = codec.encode(stack);
            return new ProductDefinition(encoded.key(), encoded.payload(), encoded.displayName(), stack.getType().name());
        });
        VaultGateway vault = VaultGateway.connect(getServer(), money);
        // The server shop reuses the money scale, the codec and the order quantity limit when it
        // reads its section.
        serverShop = ServerShopSettings.load(config.getConfigurationSection("server-shop"), money, codec, maximumQuantity);
        // The shop is synchronized once for the current window here; after that, the timer does it
        // again only when the window moves.
        serverShopWindow = serverShop.windowStart(Instant.now());
        market.synchronizeServerShop(serverShop.offers(), serverShopWindow, maximumQuantity);
        MarketModeration moderation = new MarketModeration(this);
        gateway = new PaperMarketGateway(market, codec, vault, money, getLogger(), maximumQuantity,
                SHOW_INACTIVE_PRODUCTS, moderation, serverShop.offers());
        ItemDiscoveryTracker discoveries =
                new ItemDiscoveryTracker(this, codec, new ItemDiscoveryStore(database), getLogger());
        // Statistics are imported before the discovery tracker is handed to the menus.
        discoveries.importStatisticsAtStartup();
        ChatPromptManager prompts = new ChatPromptManager(this);
        gui = new MarketGuiController(this, gateway, codec, prompts,
                categories(config.getConfigurationSection("gui.categories")), CATEGORY_THRESHOLD,
                SHOW_ALL_CATEGORIES, CategoryDisplayMode.fromConfig(config.getString("gui.category-display-mode")),
                config.getInt("market.page-size"), FILTER_CREATIVE_ONLY_CATALOG_ITEMS, REQUIRE_VALID_ENCHANTMENTS,
                discoveries);
        gui.warmCategoryIndex();
        accessMode = MarketAccessMode.fromConfig(config.getString("market.access-mode"));
        var plugins = getServer().getPluginManager();
        // Broker villagers are created and listened to only outside COMMAND mode; in that mode
        // brokers stays null.
        if (accessMode != MarketAccessMode.COMMAND) {
            brokers = new MarketBrokerManager(this, gui, config.getString("market.broker-name", "Market Broker"));
            plugins.registerEvents(brokers, this);
        }
        exporter = new MarketExporter(market, getDataFolder().toPath().resolve("exports"));
        // Exposes the market to other plug-ins through Bukkit's services manager; the browsing
        // tests load it from there to find a product key.
        getServer().getServicesManager().register(MarketApi.class, new DefaultMarketApi(market), this,
                ServicePriority.Normal);
        plugins.registerEvents(gui, this);
        plugins.registerEvents(prompts, this);
        plugins.registerEvents(discoveries, this);
        // The plug-in itself handles player join and death events through onJoin and onDeath.
        plugins.registerEvents(this, this);
        // Bukkit's getCommand returns null for a command missing from plugin.yml, and the
        // resulting exception ends startup through onEnable.
        for (String command : List.of("market", "buy", "sell")) getCommand(command).setExecutor(this);
        // Runs on the main thread every TIMER_TICKS after an equal first delay, and each run does
        // its steps in the order written.
        getServer().getScheduler().runTaskTimer(this, () -> {
            market.expireOrders();
            gateway.sendPendingMarketNotificationsToOnlinePlayers();
            long window = serverShop.windowStart(Instant.now());
            // For example, if the window computed last second differs from the one computed now,
            // the shop offers are synchronized for the new window and serverShopWindow is updated
            // so that the next run skips the work.
            if (window != serverShopWindow) {
                market.synchronizeServerShop(serverShop.offers(), window, maximumQuantity);
                serverShopWindow = window;
            }
        }, TIMER_TICKS, TIMER_TICKS);
    }

    /** Reads the category tree: each key is a category with a name, an icon, materials, enchantments and children. */
    private static List<MarketCategory> categories(ConfigurationSection section) {
        List<MarketCategory> categories = new ArrayList<>();
        // A missing section gives an empty list; it is also where the recursion through "children"
        // ends for a category without any.
        if (section == null) return categories;
        for (String key : section.getKeys(false)) {
            ConfigurationSection category = section.getConfigurationSection(key);
            // Every key under a categories section must itself be a section, or startup fails.
            if (category == null) throw new IllegalArgumentException("gui.categories." + key + " must be a section");
            // A missing icon becomes "", which matchMaterial cannot match, so it fails like an
            // unknown icon name.
            Material icon = Material.matchMaterial(category.getString("icon", ""));
            if (icon == null) throw new IllegalArgumentException("gui.categories." + key + ".icon is not a material");
            // Duplicate material names collapse in the set; any unknown name fails startup.
            Set<Material> materials = new HashSet<>();
            for (String name : category.getStringList("materials")) {
                Material material = Material.matchMaterial(name);
                if (material == null) throw new IllegalArgumentException("gui.categories." + key + ": unknown material " + name);
                materials.add(material);
            }
            Set<NamespacedKey> enchantments = new HashSet<>();
            for (String name : category.getStringList("enchantments")) {
                // NamespacedKey.fromString adds the minecraft namespace to a bare name such as
                // "sharpness" and returns null for text that is not a valid key.
                NamespacedKey enchantment = NamespacedKey.fromString(name);
                if (enchantment == null) throw new IllegalArgumentException("gui.categories." + key + ": bad enchantment " + name);
                enchantments.add(enchantment);
            }
            // The display name defaults to the key, "maximum-enchantments" to false and
            // "subcategory-threshold" to Integer.MAX_VALUE; children are read by the same method,
            // so the tree can nest to any depth.
            categories.add(new MarketCategory(key, category.getString("name", key), icon, materials, enchantments,
                    category.getBoolean("maximum-enchantments", false),
                    category.getInt("subcategory-threshold", Integer.MAX_VALUE),
                    categories(category.getConfigurationSection("children"))));
        }
        return categories;
    }

    @Override
    public void onDisable() {
        // Either field may be null if startup failed before it was set; the menus are closed
        // before the database they use.
        if (gui != null) gui.close();
        if (database != null) database.close();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Market notifications are sent before watchlist notifications.
        gateway.sendPendingMarketNotifications(event.getPlayer());
        gateway.sendPendingWatchNotifications(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // A player who dies has their open orders cancelled through the gateway.
        gateway.cancelOpenOrdersOnDeath(event.getPlayer());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true for a non-player stops Bukkit from also printing the command's usage
        // text.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can use the market.", NamedTextColor.RED));
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale, for example the Turkish
        // dotted and dotless i.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (command.getName().equals("market")) {
            switch (sub) {
                // A bare /market always opens a menu: the full market when commands are allowed,
                // otherwise the read-only view.
                case "" -> {
                    if (accessMode.allowsCommands()) gui.open(player);
                    else gui.openReadOnly(player);
                }
                case "inbox" -> {
                    if (tradingAllowed(player)) gui.openInbox(player);
                }
                case "product" -> {
                    // Needs exactly "product <key>"; any other count returns false, so Bukkit
                    // prints the usage.
                    if (args.length != 2) return false;
                    if (tradingAllowed(player)) gui.openProduct(player, args[1]);
                }
                case "admin" -> gui.openAdmin(player);
                case "broker" -> broker(player, args);
                // Only holders of market.admin can export; exportTrades returns the location that
                // is reported back to the player.
                case "export" -> {
                    if (!admin(player)) return true;
                    player.sendMessage(Component.text("Trades exported to " + exporter.exportTrades(), NamedTextColor.GREEN));
                }
                default -> {
                    // An unknown subcommand returns false so that Bukkit shows the usage from
                    // plugin.yml.
                    return false;
                }
            }
            return true;
        }
        // Only /market, /buy and /sell reach this executor, so any name other than "buy" here is
        // /sell.
        OrderSide side = command.getName().equals("buy") ? OrderSide.BUY : OrderSide.SELL;
        if (!tradingAllowed(player)) return true;
        // A bare /buy or /sell opens the order menu for the held item.
        if (args.length == 0) {
            gui.openHeldItem(player, side);
            return true;
        }
        OrderCommandArguments order;
        try {
            // Accepted forms follow "item quantity [price] [enchantments]", for example "bow 1 9
            // power=5" gives price "9" and enchantments "power=5".
            order = OrderCommandArguments.parse(args);
        } catch (IllegalArgumentException invalid) {
            player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
            // The parse message is sent first; returning false then also makes Bukkit print the
            // usage.
            return false;
        }
        // The parsed order opens in a menu rather than being placed directly.
        gui.openCommandOrder(player, side, order.item(), order.quantity(), order.price(), order.enchantments());
        return true;
    }

    private boolean tradingAllowed(Player player) {
        // In an access mode that allows commands nothing is sent; otherwise the player gets the
        // read-only notice and the caller stops.
        if (accessMode.allowsCommands()) return true;
        player.sendMessage(Component.text(READ_ONLY, NamedTextColor.RED));
        return false;
    }

    private static boolean admin(Player player) {
        // Sends the refusal itself, so callers only need to return when it is false.
        if (player.hasPermission("market.admin")) return true;
        player.sendMessage(Component.text("You do not have permission.", NamedTextColor.RED));
        return false;
    }

    private void broker(Player player, String[] args) {
        // The permission is checked before the access mode, so a player without permission never
        // learns that brokers are off.
        if (!admin(player)) return;
        if (brokers == null) {
            player.sendMessage(Component.text("Broker villagers are off: market.access-mode is command.", NamedTextColor.RED));
            return;
        }
        // A missing action becomes "", which falls to the usage message.
        String action = args.length < 2 ? "" : args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "spawn" -> player.sendMessage(Component.text(
                    "Spawned broker " + brokers.spawn(player).getUniqueId(), NamedTextColor.GREEN));
            case "list" -> {
                List<Villager> loaded = brokers.loadedBrokers();
                player.sendMessage(Component.text(loaded.size() + " broker(s)", NamedTextColor.GOLD));
                for (Villager broker : loaded) {
                    player.sendMessage(Component.text(broker.getUniqueId() + " at " + broker.getLocation(), NamedTextColor.GRAY));
                }
            }
            case "remove" -> {
                UUID id;
                try {
                    // A missing id becomes "", which UUID.fromString rejects with the same
                    // IllegalArgumentException as a malformed id, so both cases show the usage.
                    id = UUID.fromString(args.length < 3 ? "" : args[2]);
                } catch (IllegalArgumentException invalid) {
                    player.sendMessage(Component.text("Usage: /market broker remove <id>", NamedTextColor.RED));
                    return;
                }
                // remove reports whether a broker with that id was found.
                player.sendMessage(brokers.remove(id)
                        ? Component.text("Removed broker " + id, NamedTextColor.GREEN)
                        : Component.text("No broker " + id, NamedTextColor.RED));
            }
            default -> player.sendMessage(Component.text("Usage: /market broker spawn|list|remove <id>", NamedTextColor.RED));
        }
    }
}
