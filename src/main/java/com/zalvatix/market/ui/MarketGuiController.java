package com.zalvatix.market.ui;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.gui.MarketGuiText;
import com.zalvatix.market.paper.EncodedItem;
import com.zalvatix.market.paper.ItemDiscoveryTracker;
import com.zalvatix.market.paper.PaperItemCodec;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Drives every market chest menu. A player has at most one MarketSession, and each public open
 * method replaces it, so callbacks still holding an older session see the mismatch and do nothing.
 */
public final class MarketGuiController implements Listener {
    private static final int ENCHANTMENTS_PER_PAGE = 45;
    private static final int PRODUCTS_PER_PAGE = 36;
    private static final int MAXIMUM_UNSAFE_ENCHANTMENT_LEVEL = 255;
    private static final String ALL_CATEGORY = "__all";
    private static final String OTHER_CATEGORY = "__other";
    private static final String CATEGORY_CONTEXT_SEPARATOR = ":";
    /**
     * Bottom-row control slots of a six-row chest, which has slots 0 to 53.
     */
    private static final int BACK = 45;
    private static final int PREVIOUS_PAGE = 46;
    private static final int OWN_ORDER_SIDE_FILTER = 47;
    private static final int CLAIM_ALL = 48;
    /**
     * Same slot as CLAIM_ALL, so the two cannot be shown on one screen.
     */
    private static final int OWN_ORDER_STATUS_FILTER = 48;
    private static final int STATUS = 49;
    private static final int NEXT_PAGE = 50;
    private static final int OWN_ORDERS = 51;
    private static final int INBOX = 52;
    private static final int REFRESH = 53;
    private static final int ORDER_BOOK_LEVELS = 16;
    private static final int COMPLETE_CATALOG_PAGE_SIZE = 5000;
    private static final int MAX_CLASSIFIED_PRODUCT_CACHE_ENTRIES = 10000;
    private static final int FULL_INVENTORY_SIZE = 54;

    private static final int BROWSE_PREVIOUS_PAGE = 36;
    private static final int BROWSE_NEXT_PAGE = 44;

    public MarketGuiController(
            Plugin plugin,
            MarketUiGateway gateway,
            PaperItemCodec itemCodec,
            ChatPromptManager prompts,
            List<MarketCategory> categories,
            int categoryThreshold,
            boolean showAllCategories,
            CategoryDisplayMode categoryDisplayMode,
            int pageSize,
            boolean filterCreativeOnlyCatalogItems,
            boolean requireValidEnchantments,
            ItemDiscoveryTracker discoveryTracker) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.gateway = Objects.requireNonNull(gateway, "gateway");
        this.itemCodec = Objects.requireNonNull(itemCodec, "itemCodec");
        this.prompts = Objects.requireNonNull(prompts, "prompts");
        this.categories = List.copyOf(categories);
        this.categoryThreshold = categoryThreshold;
        this.showAllCategories = showAllCategories;
        this.categoryDisplayMode = Objects.requireNonNull(categoryDisplayMode, "categoryDisplayMode");
        // The upper bound is five full rows of nine (36 + 9 = 45), the content area of the buy
        // catalog. The browse list narrows this further to PRODUCTS_PER_PAGE.
        if (pageSize < 1 || pageSize > PRODUCTS_PER_PAGE + 9) {
            throw new IllegalArgumentException(
                    "market.page-size must be between 1 and " + (PRODUCTS_PER_PAGE + 9));
        }
        this.pageSize = pageSize;
        this.filterCreativeOnlyCatalogItems = filterCreativeOnlyCatalogItems;
        this.requireValidEnchantments = requireValidEnchantments;
        this.discoveryTracker = discoveryTracker;
        // Every catalog change starts a background refresh for as long as the controller lives;
        // close() detaches this subscription.
        this.catalogSubscription = gateway.subscribeCatalogChanges(ignored -> refreshCatalogInBackground());
    }

    public void open(Player player) {
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        openBrowse(player, session);
    }

    /**
     * Opens the market browser in a read-only session.
     */
    public void openReadOnly(Player player) {
        MarketSession session = new MarketSession(player.getUniqueId(), true);
        sessions.put(player.getUniqueId(), session);
        openBrowse(player, session);
    }

    public void openInbox(Player player) {
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        openInbox(player, session);
    }

    public void openProduct(Player player, String productKey) {
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        openProductByKey(player, session, productKey);
    }

    public void openAdmin(Player player) {
        if (!player.hasPermission("market.admin")) {
            player.sendMessage(Component.text("You do not have permission.", NamedTextColor.RED));
            return;
        }
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        openAdminDashboard(player, session);
    }

    public void openHeldItem(Player player, OrderSide side) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held.isEmpty()) {
            player.sendMessage(Component.text(
                    "Hold the item you want to " + side.name().toLowerCase() + ".", NamedTextColor.RED));
            return;
        }
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        try {
            EncodedItem encoded = itemCodec.encode(held.clone());
            session.selectedItem(encoded);
            // Start the order on the next tick, if this session is still the player's current one.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Identity check: if the player opened another market view before this tick, the
                // newer session owns the menu and this order must not start.
                if (player.isOnline() && sessions.get(player.getUniqueId()) == session) {
                    startOrder(player, session, side, TimeInForce.GTC);
                }
            });
        } catch (IllegalArgumentException invalid) {
            // Two-argument remove, so a session opened by some other call in the meantime is left
            // in place.
            sessions.remove(player.getUniqueId(), session);
            player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Starts an order from command arguments. Without a price argument the
     * ordinary price prompt opens after item, quantity, and buyer discovery
     * validation.
     */
    public void openCommandOrder(Player player, OrderSide side, String itemArgument, long quantity,
            String priceArgument, String enchantmentArgument) {
        try {
            // Validation runs before a session exists, so a bad quantity leaves the player's
            // current session untouched.
            if (quantity < 1) {
                throw new IllegalArgumentException("Quantity must be a positive whole number.");
            }
            ItemStack item = commandItem(player, side, itemArgument, enchantmentArgument);
            EncodedItem encoded = itemCodec.encode(item);
            MarketSession session = new MarketSession(player.getUniqueId());
            sessions.put(player.getUniqueId(), session);
            session.selectedItem(encoded);
            // The session is already registered here; the catch below removes it again when this
            // or a later check fails.
            if (side == OrderSide.BUY && discoveryTracker != null && !discoveryTracker.hasDiscovered(player, encoded)) {
                throw new IllegalArgumentException("You must have held this exact item before you can buy it.");
            }
            MarketUiGateway.QuantityAvailability available =
                    gateway.availableQuantity(player, encoded, side, null);
            // The limit is available.maximum(), but the sell message reports the inventory count.
            if (quantity > available.maximum()) {
                throw new IllegalArgumentException(side == OrderSide.SELL
                        ? "You have only " + available.inventory()
                        + " matching item(s) available to sell."
                        : "Quantity must be from 1 to " + available.maximum() + ".");
            }
            if (priceArgument == null) {
                openPrice(player, session, encoded, side, quantity);
            } else {
                long unitPrice = gateway.parsePrice(priceArgument);
                confirmOrder(player, session,
                        new PendingOrder(encoded, side, TimeInForce.GTC, quantity, unitPrice));
            }
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            sessions.remove(player.getUniqueId());
            player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
        }
    }

    private ItemStack commandItem(Player player, OrderSide side, String itemArgument,
            String enchantmentArgument) {
        // "hand" matches in any letter case. It uses the held stack as is, so extra enchantments
        // are refused.
        if (itemArgument.equalsIgnoreCase("hand")) {
            if (enchantmentArgument != null) {
                throw new IllegalArgumentException(
                        "The hand item already includes its enchantments; do not list them again.");
            }
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held.isEmpty()) {
                throw new IllegalArgumentException("Your main hand is empty.");
            }
            return held.clone();
        }
        Material material = Material.matchMaterial(itemArgument);
        if (material == null || material.isAir() || !material.isItem()) {
            throw new IllegalArgumentException("Unknown item: " + itemArgument);
        }
        // Creative-only items are refused only for buying; selling one from the inventory still
        // passes.
        if (side == OrderSide.BUY && filterCreativeOnlyCatalogItems
                && BuyCatalogMaterials.isCreativeOnly(material)) {
            throw new IllegalArgumentException("That item is not available in the buy catalog.");
        }
        ItemStack item = new ItemStack(material);
        if (enchantmentArgument != null) {
            applyCommandEnchantments(item, enchantmentArgument);
        }
        return item;
    }

    private static void applyCommandEnchantments(ItemStack item, String argument) {
        if (argument.isBlank()) {
            throw new IllegalArgumentException("The enchantment list is empty.");
        }
        Set<NamespacedKey> applied = new HashSet<>();
        // The -1 limit keeps empty trailing entries, so "sharpness=5," fails the format check
        // instead of silently dropping the empty part. For the same reason "sharpness=5=" splits
        // into three parts and is rejected.
        for (String entry : argument.split(",", -1)) {
            String[] parts = entry.split("=", -1);
            if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                throw new IllegalArgumentException(
                        "Enchantments must look like sharpness=5,unbreaking=3.");
            }
            String name = parts[0].toLowerCase(Locale.ROOT);
            // A name without a namespace gets "minecraft:". NamespacedKey.fromString returns null
            // for malformed keys, and that is reported as an unknown enchantment.
            NamespacedKey key = NamespacedKey.fromString(name.contains(":") ? name : "minecraft:" + name);
            Enchantment enchantment = key == null ? null : Registry.ENCHANTMENT.get(key);
            if (enchantment == null) {
                throw new IllegalArgumentException("Unknown enchantment: " + parts[0]);
            }
            // Duplicates are found by resolved key, so "sharpness" and "minecraft:sharpness" in
            // one list count as the same enchantment.
            if (!applied.add(key)) {
                throw new IllegalArgumentException("Duplicate enchantment: " + parts[0]);
            }
            int level;
            try {
                level = Integer.parseInt(parts[1]);
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("The level for " + parts[0] + " must be a whole number.");
            }
            // Same bound as MAXIMUM_UNSAFE_ENCHANTMENT_LEVEL, so levels above the normal maximum
            // are accepted up to 255.
            if (level < 1 || level > 255) {
                throw new IllegalArgumentException("Enchantment levels must be from 1 to 255.");
            }
            setEnchantmentLevel(item, enchantment, level);
        }
    }

    public void close() {
        // Set first, because completion callbacks such as the one in warmCategoryIndex check it
        // and must stop doing work once shutdown starts.
        closed = true;
        // Close every open market menu before the controller state is cleared.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only menus whose holder is a market view are closed; other open inventories stay
            // open.
            if (holder(player.getOpenInventory().getTopInventory()) != null) {
                player.closeInventory();
            }
        }
        sessions.clear();
        clearClassifiedProducts();
        browseRequests.clear();
        catalogSnapshot = null;
        try {
            catalogSubscription.close();
        } catch (Exception failure) {
            plugin.getLogger().log(Level.WARNING, "Could not detach the market catalog listener", failure);
        }
    }

    public void warmCategoryIndex() {
        long started = System.nanoTime();
        refreshCatalogInBackground().whenComplete((catalog, failure) -> {
            if (closed) {
                return;
            }
            if (failure != null) {
                plugin.getLogger().log(Level.WARNING, "Could not prepare the market category index",
                        unwrapCompletionFailure(failure));
                return;
            }
            // For example, a refresh that took 1,250,000,000 ns is logged as 1250 ms.
            long elapsedMillis = Duration.ofNanos(System.nanoTime() - started).toMillis();
            plugin.getLogger().info("Prepared catalog and category index for " + catalog.size()
                    + " product(s) in " + elapsedMillis + " ms.");
        });
    }

    private void openBrowse(Player player, MarketSession session) {
        if (session.category() != null) {
            openCategory(player, session);
            return;
        }
        // Product pages use at most four rows, keeping row five for the page arrows at 36 and 44.
        int productPageSize = Math.min(pageSize, PRODUCTS_PER_PAGE);
        UUID playerId = player.getUniqueId();
        // Each browse gets a new, larger id. Storing it per player lets a slow earlier load see
        // that a later one replaced it.
        long request = browseRequestSequence.incrementAndGet();
        BrowseKey key = new BrowseKey(
                new CatalogKey(session.query(), session.orderFilter(), session.productSort(),
                        session.otherOrdersOnly()),
                session.collection().name(), session.page());
        browseRequests.put(playerId, new BrowseRequest(request, key));
        CompletableFuture<Page<ProductSummary>> future = gateway.activeProductsAsync(
                session.query(), session.orderFilter(), session.productSort(), session.collection(),
                playerId, session.otherOrdersOnly(), session.page(), productPageSize);
        // An already finished future is rendered at once, without waiting a tick. The request
        // entry is removed first so it never lingers.
        if (future.isDone()) {
            try {
                browseRequests.remove(playerId);
                renderBrowse(player, session, future.join());
            } catch (RuntimeException failure) {
                fail(player, "Could not load the market", unwrapCompletionFailure(failure));
            }
            return;
        }

        // The completion may arrive on any thread, so rendering is moved to the server thread. It
        // is dropped if the player left, opened another session, or started a newer browse.
        future.whenComplete((page, failure) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline() || sessions.get(playerId) != session
                    || !isCurrentBrowseRequest(playerId, request)) {
                return;
            }
            browseRequests.remove(playerId);
            if (failure != null) {
                fail(player, "Could not load the market", unwrapCompletionFailure(failure));
            } else {
                renderBrowse(player, session, page);
            }
        }));
    }

    /**
     * Peels CompletionException and ExecutionException layers until a cause is missing. For
     * example, CompletionException(ExecutionException(IOException)) becomes
     * IllegalStateException(IOException), and a RuntimeException cause is returned as is.
     */
    private static RuntimeException unwrapCompletionFailure(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause instanceof RuntimeException runtime ? runtime : new IllegalStateException(cause);
    }

    private void renderBrowse(Player player, MarketSession session, Page<ProductSummary> page) {
        try {
        // With no search, name sorting and configured categories, the category overview replaces
        // the flat list when it is forced or when the total exceeds categoryThreshold. The page
        // already fetched is then discarded.
        if (session.query().isBlank()
                && session.productSort() == ProductSort.NAME
                && !categories.isEmpty()
                && (showAllCategories || categoryDisplayMode == CategoryDisplayMode.EXPAND_SINGLE_ITEMS
                        || page.totalItems() > categoryThreshold)) {
            openCategories(player, session);
            return;
        }
        // An empty result still counts as one page.
        int totalPages = Math.max(1, page.totalPages());
        // The catalog may have shrunk since the page was chosen. The page is clamped and fetched
        // again; page 0 never reloads, so this cannot loop on an empty result.
        if (session.page() >= totalPages && session.page() != 0) {
            session.page(totalPages - 1);
            // Reload with the clamped page.
            openBrowse(player, session);
            return;
        }
        // First slot of the bottom row. The offsets below give slot 47 for the filter, 48 for
        // search, 49 for sort, 51 and 52 for player navigation, and 53 for a new buy order.
        int controls = 45;
        View inventory = inventory(session, MarketGuiScreen.BROWSE,
                Component.text(MarketGuiText.page(session.page(), totalPages), NamedTextColor.DARK_GREEN),
                54);
        inventory.changePage(session.page(), totalPages);
        // The notice appears only when the whole market is empty with no search, filter or
        // collection chosen. An empty filtered result shows an empty grid instead, and the notice
        // takes one slot.
        boolean emptyMarket = page.totalItems() == 0
                && session.query().isBlank()
                && session.orderFilter() == null
                && session.collection() == ProductCollection.ALL;
        List<Integer> contentSlots = productSlots(emptyMarket ? 1 : page.items().size());
        int contentIndex = 0;
        if (emptyMarket) {
            inventory.setItem(contentSlots.get(contentIndex++), emptyMarketNotice());
        }
        for (ProductSummary product : page.items()) {
            int slot = contentSlots.get(contentIndex++);
            inventory.setItem(slot, productIcon(product));
            session.action(slot, new GuiAction.OpenProduct(product.productKey()));
        }
        if (session.page() > 0) {
            control(inventory, session, BROWSE_PREVIOUS_PAGE, Material.ARROW,
                    "Previous page: " + (session.page() + 1) + "/" + totalPages,
                    new GuiAction.ChangePage(session.page() - 1));
        }
        if (session.page() + 1 < totalPages) {
            control(inventory, session, BROWSE_NEXT_PAGE, Material.ARROW,
                    "Next page: " + (session.page() + 1) + "/" + totalPages,
                    new GuiAction.ChangePage(session.page() + 1));
        }
        control(inventory, session, controls + 3, Material.OAK_SIGN,
                session.query().isBlank() ? "Search" : "Search: " + session.query(), new GuiAction.Search());
        control(inventory, session, controls, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.CATEGORIES));
        inventory.setItem(controls + 2, orderFilterButton(session.orderFilter(), session.otherOrdersOnly()));
        session.action(controls + 2, new GuiAction.CycleOrderFilter());
        inventory.setItem(controls + 4, sortButton(session.productSort()));
        session.action(controls + 4, new GuiAction.CycleProductSort());
        playerNavigation(inventory, session, controls + 6, controls + 7);
        control(inventory, session, controls + 8, Material.WRITABLE_BOOK, "New Buy Order",
                new GuiAction.OpenView(MarketGuiScreen.BUY_CATALOG));
        show(player, inventory);
        } catch (RuntimeException failure) {
            fail(player, "Could not load the market", failure);
        }
    }

    private void openBuyCatalog(Player player, MarketSession session) {
        List<Material> matches = Arrays.stream(Material.values())
                .filter(Material::isItem)
                .filter(candidate -> !candidate.isAir())
                .filter(candidate -> !candidate.isLegacy())
                .filter(candidate -> !filterCreativeOnlyCatalogItems
                        || !BuyCatalogMaterials.isCreativeOnly(candidate))
                .filter(candidate -> session.query().isBlank()
                        || readableMaterialName(candidate).toLowerCase(Locale.ROOT)
                                .contains(session.query().toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(MarketGuiController::readableMaterialName))
                .toList();
        // Ceiling division: 100 matches with pageSize 45 give 3 pages. Zero matches still give 1.
        int totalPages = Math.max(1, (matches.size() + pageSize - 1) / pageSize);
        // The list is built locally, so a page that is too high is simply clamped with no reload.
        if (session.page() >= totalPages) {
            session.page(totalPages - 1);
        }
        // Both ends are capped at the list size, so subList never goes out of range; an empty list
        // gives from = to = 0.
        int from = Math.min(session.page() * pageSize, matches.size());
        int to = Math.min(from + pageSize, matches.size());
        View inventory = inventory(session, MarketGuiScreen.BUY_CATALOG,
                Component.text("Buy Catalog: Page " + (session.page() + 1), NamedTextColor.DARK_GREEN));
        inventory.changePage(session.page(), totalPages);
        List<Material> page = matches.subList(from, to);
        // Centred over five rows, which is why pageSize may not exceed 45.
        List<Integer> contentSlots = centeredSlots(page.size(), 5);
        int contentIndex = 0;
        for (Material material : page) {
            int slot = contentSlots.get(contentIndex++);
            ItemStack icon = new ItemStack(material);
            // Enchanted books must get at least one enchantment. Other items offer the enchantment
            // choice only when some enchantment fits them.
            List<Component> lore = material == Material.ENCHANTED_BOOK
                    ? List.of(Component.text("Right-click: choose enchantments", NamedTextColor.AQUA),
                            Component.text("At least one enchantment is required", NamedTextColor.GRAY))
                    : compatibleEnchantments(icon).isEmpty()
                    ? List.of(Component.text("Click: normal item", NamedTextColor.YELLOW))
                    : List.of(Component.text("Left-click: normal item", NamedTextColor.YELLOW),
                            Component.text("Right-click: choose enchantments", NamedTextColor.AQUA));
            inventory.setItem(slot, appendLore(icon, lore));
            session.action(slot, new GuiAction.SelectVanillaItem(material));
        }
        if (session.page() > 0) {
            control(inventory, session, 46, Material.ARROW, "Previous page",
                    new GuiAction.ChangeCatalogPage(session.page() - 1));
        }
        control(inventory, session, 48, Material.OAK_SIGN,
                session.query().isBlank() ? "Search items" : "Search: " + session.query(),
                new GuiAction.SearchCatalog());
        control(inventory, session, 49, Material.ARROW, "Back", new GuiAction.OpenView(MarketGuiScreen.BROWSE));
        if (session.page() + 1 < totalPages) {
            control(inventory, session, 52, Material.ARROW, "Next page",
                    new GuiAction.ChangeCatalogPage(session.page() + 1));
        }
        show(player, inventory);
    }

    private final Plugin plugin;
    private final MarketUiGateway gateway;
    private final PaperItemCodec itemCodec;
    private final ChatPromptManager prompts;
    private final List<MarketCategory> categories;
    private final int categoryThreshold;
    private final boolean showAllCategories;
    private final CategoryDisplayMode categoryDisplayMode;
    private final int pageSize;
    private final boolean filterCreativeOnlyCatalogItems;
    private final boolean requireValidEnchantments;
    private final ItemDiscoveryTracker discoveryTracker;
    private final Map<UUID, MarketSession> sessions = new ConcurrentHashMap<>();
    /**
     * Access order (the true flag), so iteration starts with the least recently used entry. Unlike
     * the two ConcurrentHashMaps, this map is not thread-safe by itself.
     */
    private final Map<String, ClassifiedProduct> classifiedProducts = new LinkedHashMap<>(64, 0.75F, true);
    private final Map<UUID, BrowseRequest> browseRequests = new ConcurrentHashMap<>();
    private final Object catalogLoadMonitor = new Object();
    private final AutoCloseable catalogSubscription;
    private final AtomicLong browseRequestSequence = new AtomicLong();
    /**
     * Volatile because completion callbacks on other threads read and replace it.
     */
    private volatile ProductCatalog catalogSnapshot;
    private CompletableFuture<ProductCatalog> catalogLoad;
    /**
     * Read from completion callbacks that may run off the server thread.
     */
    private volatile boolean closed;

    private record CatalogKey(
            String query, OrderSide filter, ProductSort sort,
            boolean otherOrdersOnly) {}

    /**
     * Identifies a browse result by its catalog filters, category and page.
     */
    private record BrowseKey(CatalogKey catalog, String category, int page) {}

    /**
     * The id decides which load is current; the key records the filters, category and page it was
     * made for.
     */
    private record BrowseRequest(long id, BrowseKey key) {}

    /**
     * A chest menu tagged with the generation it was opened for.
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

    private record ClassifiedProduct(ItemStack item, Set<String> categoryKeys) {}

}
