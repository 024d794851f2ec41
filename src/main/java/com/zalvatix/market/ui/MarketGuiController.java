/*
 * Turns market data from MarketUiGateway into Bukkit chest screens, and turns clicks, drags,
 * closes and chat or sign answers back into gateway calls. The public open methods register a
 * fresh MarketSession for the player. Every screen is built as a View tagged with the session's
 * generation and shown through show(). A click is checked against that generation, then execute()
 * runs its GuiAction one tick later. Product lists come either from a shared ProductCatalog
 * snapshot, refreshed off the main thread and sorted into categories through a bounded
 * classification cache, or from per-player gateway requests; browseRequests lets only the newest
 * request per player reach the screen. Orders go from item to price or quantity, then to
 * confirmation and placeOrder, and consequential admin actions pass through a confirmation screen.
 */
package com.zalvatix.market.ui;
import com.zalvatix.market.domain.Delivery;
import com.zalvatix.market.domain.DeliveryStatus;
import com.zalvatix.market.domain.ExternalOperation;
import com.zalvatix.market.domain.MarketStatistics;
import com.zalvatix.market.domain.Order;
import com.zalvatix.market.domain.OrderBookLevel;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.OrderStatus;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.PricePoint;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.PurchaseQuote;
import com.zalvatix.market.domain.SaleQuote;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.domain.Trade;
import com.zalvatix.market.gui.CatalogTraits;
import com.zalvatix.market.gui.CatalogViewModel;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiLayout;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.gui.MarketGuiText;
import com.zalvatix.market.gui.MarketMenuComposer;
import com.zalvatix.market.gui.MarketMenuRules;
import com.zalvatix.market.paper.EncodedItem;
import com.zalvatix.market.paper.ItemDiscoveryTracker;
import com.zalvatix.market.paper.PaperItemCodec;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.enchantments.Enchantment;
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
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Drives every market chest menu. A player has at most one MarketSession, and each public open
 * method replaces it, so callbacks still holding an older session see the mismatch and do nothing.
 *
 * Chest-menu controller for browsing the market. It keeps a shared product catalog snapshot and
 * per-player sessions, and makes sure only the newest browse request per player reaches the
 * screen.
 * Builds the market's chest screens. Every clickable slot is paired with a GuiAction through
 * session.action, and slots without one are display only.
 * Bukkit listener behind the market chest screens. It keeps one session per player, keyed by UUID,
 * and schedules screen changes for the next tick.
 * Builds the inventory items for the market screens: charts, trade lists, order previews and
 * filter buttons. Every item goes through decorate, so names and lore lines render non-italic and
 * each item is a single stack.
 */
public final class MarketGuiController implements Listener {
    /**
     * Enchantments shown on one editor page. With 60 compatible enchantments the editor has two
     * pages: 45 on the first and 15 on the second.
     */
    private static final int ENCHANTMENTS_PER_PAGE = 45;
    /**
     * Browse and category product pages hold at most this many products, four rows of nine, even
     * when market.page-size is larger. A configured page size of 45 still shows 36 products there,
     * while a page size of 20 stays 20.
     */
    private static final int PRODUCTS_PER_PAGE = 36;
    /**
     * Highest level accepted in command enchantment lists, and the editor's upper bound when
     * requireValidEnchantments is off.
     */
    private static final int MAXIMUM_UNSAFE_ENCHANTMENT_LEVEL = 255;
    /**
     * Selection keys for the synthetic All and Other entries. Inside a parent category they get
     * the separator and the parent key appended, as in "__all:tools".
     */
    private static final String ALL_CATEGORY = "__all";
    private static final String OTHER_CATEGORY = "__other";
    private static final String CATEGORY_CONTEXT_SEPARATOR = ":";
    /**
     * Slots 45 to 53 form the bottom row of a six-row chest, and several screens reuse these
     * numbers for their control buttons.
     */
    private static final int BACK = 45;
    private static final int PREVIOUS_PAGE = 46;
    private static final int OWN_ORDER_SIDE_FILTER = 47;
    /**
     * Claim all on the inbox and the status filter on the own-orders screen share slot 48; the two
     * never appear on the same screen.
     */
    private static final int CLAIM_ALL = 48;
    private static final int OWN_ORDER_STATUS_FILTER = 48;
    private static final int STATUS = 49;
    private static final int NEXT_PAGE = 50;
    private static final int OWN_ORDERS = 51;
    private static final int INBOX = 52;
    private static final int REFRESH = 53;
    /**
     * Upper bound of price levels fetched per side for the order book screen.
     */
    private static final int ORDER_BOOK_LEVELS = 16;
    /**
     * Page size for pulling the whole catalog, or one player's full filtered list, from the
     * gateway in large chunks.
     */
    private static final int COMPLETE_CATALOG_PAGE_SIZE = 5000;
    /**
     * Size cap of the classifiedProducts cache. At this size one entry is evicted before a new one
     * is added.
     */
    private static final int MAX_CLASSIFIED_PRODUCT_CACHE_ENTRIES = 10000;
    /**
     * Six rows of nine slots, the size every market screen is built with.
     */
    private static final int FULL_INVENTORY_SIZE = 54;

    /**
     * First and last slots of the fifth row. The flat browse screen puts its page arrows here,
     * while category product pages use slots 46 and 50 in the bottom row.
     */
    private static final int BROWSE_PREVIOUS_PAGE = 36;
    private static final int BROWSE_NEXT_PAGE = 44;

    /**
     * Stores the collaborators and configuration, checks the page size and subscribes to catalog
     * changes. After subscribing, each change notification starts or joins a background refresh of
     * the shared snapshot. The subscription handle is closed again in close().
     */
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
        // List.copyOf takes an unmodifiable copy, so later changes to the caller's list cannot
        // alter the category tree used for classification.
        this.categories = List.copyOf(categories);
        this.categoryThreshold = categoryThreshold;
        this.showAllCategories = showAllCategories;
        this.categoryDisplayMode = Objects.requireNonNull(categoryDisplayMode, "categoryDisplayMode");
        // The page size must fit in five rows of nine. 36 plus 9 is 45, so values from 1 to 45
        // pass, while 0 or 46 throw before the catalog subscription is created.
        if (pageSize < 1 || pageSize > PRODUCTS_PER_PAGE + ChestGui.COLUMNS) {
            throw new IllegalArgumentException(
                    "market.page-size must be between 1 and " + (PRODUCTS_PER_PAGE + ChestGui.COLUMNS));
        }
        this.pageSize = pageSize;
        this.filterCreativeOnlyCatalogItems = filterCreativeOnlyCatalogItems;
        this.requireValidEnchantments = requireValidEnchantments;
        this.discoveryTracker = discoveryTracker;
        // The notification's argument is ignored. Every change calls refreshCatalogInBackground,
        // which joins a refresh already running instead of starting a second one.
        this.catalogSubscription = gateway.subscribeCatalogChanges(ignored -> refreshCatalogInBackground());
    }

    /**
     * Registers a new session and then opens the browse screen. Pending callbacks of any earlier
     * session compare their captured session with sessions.get by identity, so they stop acting
     * once this put replaces it.
     */
    public void open(Player player) {
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        openBrowse(player, session);
    }

    /**
     * Opens the market browser in a read-only session.
     */
    public void openReadOnly(Player player) {
        // The true flag marks the session read-only. onClick then refuses the actions listed in
        // changesMarketState, and inventory() prefixes every title with "View Only | ".
        MarketSession session = new MarketSession(player.getUniqueId(), true);
        sessions.put(player.getUniqueId(), session);
        openBrowse(player, session);
    }

    /**
     * Same fresh-session pattern as open, but the first screen is the item inbox.
     */
    public void openInbox(Player player) {
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        openInbox(player, session);
    }

    /**
     * Starts a fresh session on one product. If the key is no longer active, the player gets a
     * message and the browse screen instead.
     */
    public void openProduct(Player player, String productKey) {
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        openProductByKey(player, session, productKey);
    }

    /**
     * The permission is checked before the session map is touched, so a refused player keeps the
     * session they already had.
     */
    public void openAdmin(Player player) {
        if (!player.hasPermission("market.admin")) {
            player.sendMessage(Component.text("You do not have permission.", NamedTextColor.RED));
            return;
        }
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        openAdminDashboard(player, session);
    }

    /**
     * Starts a buy or sell order for the item in the main hand. The encoded item becomes the
     * session's selection, and startOrder is deferred by one tick.
     */
    public void openHeldItem(Player player, OrderSide side) {
        ItemStack held = player.getInventory().getItemInMainHand();
        // An empty main hand stops here, before any session is created.
        if (held.isEmpty()) {
            player.sendMessage(Component.text(
                    "Hold the item you want to " + side.name().toLowerCase() + ".", NamedTextColor.RED));
            return;
        }
        MarketSession session = new MarketSession(player.getUniqueId());
        sessions.put(player.getUniqueId(), session);
        try {
            // Encoding a clone leaves the stack in the player's hand untouched. The codec may
            // refuse the item with IllegalArgumentException, which the catch below reports.
            EncodedItem encoded = itemCodec.encode(held.clone());
            session.selectedItem(encoded);
            // Start the order on the next tick, if this session is still the player's current one.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline() && sessions.get(player.getUniqueId()) == session) {
                    startOrder(player, session, side, TimeInForce.GTC);
                }
            });
        } catch (IllegalArgumentException invalid) {
            // The two-argument remove drops the session only if it is still the one registered
            // here, so a session opened in the meantime is left alone.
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
        MarketSession session = new MarketSession(player.getUniqueId());
        try {
            // Validation runs before the session is registered, so a bad quantity leaves the
            // player's current session untouched.
            if (quantity < 1) {
                throw new IllegalArgumentException("Quantity must be a positive whole number.");
            }
            // commandItem resolves "hand" or a material name and may throw
            // IllegalArgumentException, which the catch below turns into a chat message.
            ItemStack item = commandItem(player, side, itemArgument, enchantmentArgument);
            EncodedItem encoded = itemCodec.encode(item);
            // From here on the session is registered. A failure after this point is caught below
            // and removes this session again, which leaves the player without a market session.
            sessions.put(player.getUniqueId(), session);
            session.selectedItem(encoded);
            // Buying requires that the tracker has seen the player hold this exact encoded item. A
            // null tracker disables the check.
            if (side == OrderSide.BUY && discoveryTracker != null && !discoveryTracker.hasDiscovered(player, encoded)) {
                throw new IllegalArgumentException("You must have held this exact item before you can buy it.");
            }
            MarketUiGateway.QuantityAvailability available =
                    gateway.availableQuantity(player, encoded, side, null);
            // Compares against the gateway's maximum for this side. For a sell of 20 when only 12
            // are held, the message reads "You have only 12 matching item(s) available to sell."
            if (quantity > available.maximum()) {
                throw new IllegalArgumentException(side == OrderSide.SELL
                        ? "You have only " + available.inventory()
                        + " matching item(s) available to sell."
                        : "Quantity must be from 1 to " + available.maximum() + ".");
            }
            // Without a price the price screen opens with the validated quantity. With a price,
            // parsePrice may throw IllegalArgumentException or ArithmeticException; both are
            // caught below.
            if (priceArgument == null) {
                openPrice(player, session, encoded, side, quantity);
            } else {
                long unitPrice = gateway.parsePrice(priceArgument);
                confirmOrder(player, session,
                        new PendingOrder(encoded, side, TimeInForce.GTC, quantity, unitPrice));
            }
        } catch (IllegalArgumentException | ArithmeticException invalid) {
            sessions.remove(player.getUniqueId(), session);
            player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
        }
    }

    /**
     * Returns a fresh ItemStack for a command: a clone of the main hand for "hand", or one plain
     * item of the named material with optional enchantments.
     */
    private ItemStack commandItem(Player player, OrderSide side, String itemArgument,
            String enchantmentArgument) {
        if (itemArgument.equalsIgnoreCase("hand")) {
            // Combining "hand" with an enchantment list is rejected rather than merged.
            if (enchantmentArgument != null) {
                throw new IllegalArgumentException(
                        "The hand item already includes its enchantments; do not list them again.");
            }
            ItemStack held = player.getInventory().getItemInMainHand();
            if (held.isEmpty()) {
                throw new IllegalArgumentException("Your main hand is empty.");
            }
            // The clone keeps the held item's enchantments and other meta, which is why an extra
            // enchantment list is refused above.
            return held.clone();
        }
        // matchMaterial turns names such as "diamond_sword" into a Material. Unknown names, air
        // and materials that are not items are rejected.
        Material material = Material.matchMaterial(itemArgument);
        if (material == null || material.isAir() || !material.isItem()) {
            throw new IllegalArgumentException("Unknown item: " + itemArgument);
        }
        // The creative-only filter applies only to buying; selling a creative-only material by
        // name passes this check.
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

    /**
     * Parses comma-separated "name=level" pairs and applies each one to the item. For
     * "Sharpness=5,unbreaking=3" the names are lowercased and namespaced to minecraft:sharpness
     * and minecraft:unbreaking, and each level must be 1 to 255. A repeated key, a blank part, a
     * missing "=" or a trailing comma throws IllegalArgumentException.
     */
    private static void applyCommandEnchantments(ItemStack item, String argument) {
        if (argument.isBlank()) {
            throw new IllegalArgumentException("The enchantment list is empty.");
        }
        Set<NamespacedKey> applied = new HashSet<>();
        // The -1 limit keeps empty trailing entries, so "sharpness=5," yields an empty second
        // entry that fails the shape check.
        for (String entry : argument.split(",", -1)) {
            String[] parts = entry.split("=", -1);
            if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                throw new IllegalArgumentException(
                        "Enchantments must look like sharpness=5,unbreaking=3.");
            }
            String name = parts[0].toLowerCase(Locale.ROOT);
            // A name that already has a namespace is used as is. A key that cannot be parsed gives
            // null and is reported as an unknown enchantment.
            NamespacedKey key = NamespacedKey.fromString(name.contains(":") ? name : "minecraft:" + name);
            Enchantment enchantment = key == null ? null : Registry.ENCHANTMENT.get(key);
            if (enchantment == null) {
                throw new IllegalArgumentException("Unknown enchantment: " + parts[0]);
            }
            // Set.add returns false for a key that was already applied, which catches
            // "sharpness=1,sharpness=2".
            if (!applied.add(key)) {
                throw new IllegalArgumentException("Duplicate enchantment: " + parts[0]);
            }
            int level;
            try {
                level = Integer.parseInt(parts[1]);
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("The level for " + parts[0] + " must be a whole number.");
            }
            if (level < 1 || level > MAXIMUM_UNSAFE_ENCHANTMENT_LEVEL) {
                throw new IllegalArgumentException("Enchantment levels must be from 1 to 255.");
            }
            // Levels above the vanilla maximum are allowed here, up to 255.
            setEnchantmentLevel(item, enchantment, level);
        }
    }

    /**
     * Shuts the controller down. closed is set first, so refresh and classification work that
     * finishes later stops writing the snapshot and the cache. Then open market menus are closed,
     * state is cleared and the catalog subscription is detached; a failure while detaching is only
     * logged.
     */
    public void close() {
        closed = true;
        // Close every open market menu before the controller state is cleared.
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only players whose top inventory carries a MarketViewHolder are closed. Other open
            // inventories are untouched.
            if (holder(player.getOpenInventory().getTopInventory()) != null) {
                player.closeInventory();
            }
        }
        sessions.clear();
        clearClassifiedProducts();
        browseRequests.clear();
        // Dropping the snapshot means the next refresh starts from revision -1 and loads the full
        // catalog.
        catalogSnapshot = null;
        try {
            catalogSubscription.close();
        } catch (Exception failure) {
            plugin.getLogger().log(Level.WARNING, "Could not detach the market catalog listener", failure);
        }
    }

    /**
     * Starts or joins a catalog refresh and logs how many products it holds and how long it took.
     * Failures are logged with the unwrapped cause, and nothing is logged once the controller is
     * closed.
     */
    public void warmCategoryIndex() {
        long started = System.nanoTime();
        // whenComplete runs on whichever thread finished the refresh, so this callback only logs.
        refreshCatalogInBackground().whenComplete((catalog, failure) -> {
            if (closed) {
                return;
            }
            if (failure != null) {
                plugin.getLogger().log(Level.WARNING, "Could not prepare the market category index",
                        unwrapCompletionFailure(failure));
                return;
            }
            // Elapsed time comes from nanoTime differences, which do not jump when the wall clock
            // is adjusted.
            long elapsedMillis = Duration.ofNanos(System.nanoTime() - started).toMillis();
            plugin.getLogger().info("Prepared catalog and category index for " + catalog.size()
                    + " product(s) in " + elapsedMillis + " ms.");
        });
    }

    /**
     * Loads one page of products for the flat browse screen, unless a category is selected. Each
     * call takes a new request id and records it for the player, so when two loads overlap only
     * the later one renders. A future that is already complete is rendered at once on the calling
     * thread.
     */
    private void openBrowse(Player player, MarketSession session) {
        if (session.category() != null) {
            openCategory(player, session);
            return;
        }
        int productPageSize = Math.min(pageSize, PRODUCTS_PER_PAGE);
        UUID playerId = player.getUniqueId();
        long request = browseRequestSequence.incrementAndGet();
        BrowseKey key = new BrowseKey(
                new CatalogKey(session.query(), session.orderFilter(), session.productSort(),
                        session.otherOrdersOnly()),
                session.collection().name(), session.page());
        // Replacing the entry is what makes any older in-flight load for this player stale.
        browseRequests.put(playerId, new BrowseRequest(request, key));
        CompletableFuture<Page<ProductSummary>> future = gateway.activeProductsAsync(
                session.query(), session.orderFilter(), session.productSort(), session.collection(),
                playerId, session.otherOrdersOnly(), session.page(), productPageSize);
        // Fast path: a finished future renders without a scheduler hop. The request entry is
        // removed first, since no completion callback will remove it later.
        if (future.isDone()) {
            try {
                browseRequests.remove(playerId);
                renderBrowse(player, session, future.join());
            } catch (RuntimeException failure) {
                fail(player, "Could not load the market", unwrapCompletionFailure(failure));
            }
            return;
        }

        // The completion may arrive on another thread, so rendering moves to the main thread. It
        // is dropped if the player left, the session was replaced, or a newer request took over.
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
     * Peels CompletionException and ExecutionException wrappers to reach the real cause. A
     * CompletionException around an ExecutionException around an IllegalArgumentException returns
     * that IllegalArgumentException. A checked cause such as an IOException is wrapped in
     * IllegalStateException, so callers always get a RuntimeException.
     */
    private static RuntimeException unwrapCompletionFailure(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause instanceof RuntimeException runtime ? runtime : new IllegalStateException(cause);
    }

    /**
     * Lays out a fetched page: product icons in the content slots, page arrows, search, order
     * filter, sort, player shortcuts and the buy-catalog button. A runtime failure while building
     * is reported through fail instead of leaving a half-built screen.
     */
    private void renderBrowse(Player player, MarketSession session, Page<ProductSummary> page) {
        try {
        // With no search, name sorting and configured categories, the category overview replaces
        // the flat list when it is forced, when the total exceeds categoryThreshold, or while a
        // collection other than ALL is chosen, so its collection button stays in reach. The page
        // already fetched is then discarded.
        if (session.query().isBlank()
                && session.productSort() == ProductSort.NAME
                && !categories.isEmpty()
                && (showAllCategories || categoryDisplayMode == CategoryDisplayMode.EXPAND_SINGLE_ITEMS
                        || page.totalItems() > categoryThreshold
                        || session.collection() != ProductCollection.ALL)) {
            openCategories(player, session);
            return;
        }
        // A result with no items still counts as one page, so an empty list shows page 1 of 1.
        int totalPages = Math.max(1, page.totalPages());
        // A page past the end is clamped and loaded again. For example, page index 5 with only 3
        // pages left after a filter change becomes index 2. Page 0 is never reloaded, which stops
        // a loop on an empty result.
        if (session.page() >= totalPages && session.page() != 0) {
            session.page(totalPages - 1);
            // Reload with the clamped page.
            openBrowse(player, session);
            return;
        }
        // Controls are placed relative to slot 45: +2 order filter, +3 search, +4 sort, +6 and +7
        // orders and inbox shortcuts, +8 new buy order.
        int controls = BACK;
        View inventory = inventory(session, MarketGuiScreen.BROWSE,
                Component.text(MarketGuiText.page(session.page(), totalPages), NamedTextColor.DARK_GREEN),
                FULL_INVENTORY_SIZE);
        inventory.changePage(session.page(), totalPages);
        // The empty-market notice appears only when nothing is listed and no search, order filter
        // or collection narrows the view. An empty filtered result just shows an empty page.
        boolean emptyMarket = page.totalItems() == 0
                && session.query().isBlank()
                && session.orderFilter() == null
                && session.collection() == ProductCollection.ALL;
        // When the notice is shown, productSlots is asked for one slot. The notice takes that
        // slot, and the product loop has nothing to place because the page is empty.
        List<Integer> contentSlots = productSlots(emptyMarket ? 1 : page.items().size());
        int contentIndex = 0;
        if (emptyMarket) {
            inventory.setItem(contentSlots.get(contentIndex++), emptyMarketNotice());
        }
        for (ProductSummary product : page.items()) {
            int slot = contentSlots.get(contentIndex++);
            inventory.setItem(slot, productIcon(product));
            // Each product slot maps to an OpenProduct action keyed by product key, so a click
            // reopens that product even if the list order changed since.
            session.action(slot, new GuiAction.OpenProduct(product.productKey()));
        }
        // Labels are one-based. On page index 2 of 5 the previous arrow reads "Previous page: 2/5"
        // and the next arrow reads "Next page: 4/5".
        if (session.page() > 0) {
            control(inventory, session, BROWSE_PREVIOUS_PAGE, Material.ARROW,
                    "Previous page: " + session.page() + "/" + totalPages,
                    new GuiAction.ChangePage(session.page() - 1));
        }
        if (session.page() + 1 < totalPages) {
            control(inventory, session, BROWSE_NEXT_PAGE, Material.ARROW,
                    "Next page: " + (session.page() + 2) + "/" + totalPages,
                    new GuiAction.ChangePage(session.page() + 1));
        }
        control(inventory, session, controls + 3, Material.OAK_SIGN,
                session.query().isBlank() ? "Search" : "Search: " + session.query(), new GuiAction.Search());
        // Back from the flat list leads to the category overview.
        control(inventory, session, controls, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.CATEGORIES));
        // The filter and sort buttons are set with session.action directly rather than control(),
        // because they use their own icons with lore.
        inventory.setItem(controls + 2, orderFilterButton(session.orderFilter(), session.otherOrdersOnly()));
        session.action(controls + 2, new GuiAction.CycleOrderFilter());
        inventory.setItem(controls + 4, sortButton(session.productSort()));
        session.action(controls + 4, new GuiAction.CycleProductSort());
        playerNavigation(inventory, session, controls + 6, controls + 7);
        // The buy catalog lets the player start a buy order for any item, listed on the market or
        // not.
        control(inventory, session, controls + 8, Material.WRITABLE_BOOK, "New Buy Order",
                new GuiAction.OpenView(MarketGuiScreen.BUY_CATALOG));
        show(player, inventory);
        } catch (RuntimeException failure) {
            fail(player, "Could not load the market", failure);
        }
    }

    /**
     * Builds the vanilla item catalog for new buy orders and pages it locally on the sorted list.
     * It keeps every Material that is an item and is neither air nor legacy, dropping
     * creative-only items when that filter is on. The list is narrowed by the session query as a
     * case-insensitive substring of the readable name and sorted by that name.
     */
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
        // Ceiling division: 100 matches with a page size of 45 gives (100 + 44) / 45 = 3 pages,
        // and no matches still gives 1 page.
        int totalPages = Math.max(1, (matches.size() + pageSize - 1) / pageSize);
        // An out-of-range page is clamped in place without a reload, since the list is already in
        // memory.
        if (session.page() >= totalPages) {
            session.page(totalPages - 1);
        }
        // For page index 2 of those 100 matches, from is 90 and to is min(135, 100) = 100, so the
        // last page holds 10 items.
        int from = Math.min(session.page() * pageSize, matches.size());
        int to = Math.min(from + pageSize, matches.size());
        View inventory = inventory(session, MarketGuiScreen.BUY_CATALOG,
                Component.text("Buy Catalog: Page " + (session.page() + 1), NamedTextColor.DARK_GREEN));
        inventory.changePage(session.page(), totalPages);
        List<Material> page = matches.subList(from, to);
        // Items are centred within five rows. The constructor's limit of 45 keeps a full page
        // within five rows of nine.
        List<Integer> contentSlots = centeredSlots(page.size(), 5);
        int contentIndex = 0;
        for (Material material : page) {
            int slot = contentSlots.get(contentIndex++);
            ItemStack icon = new ItemStack(material);
            // The lore tells the player which clicks work. Enchanted books need a right-click,
            // items with no compatible enchantment accept any click, and other items offer both a
            // normal and an enchanted choice.
            List<Component> lore = material == Material.ENCHANTED_BOOK
                    ? List.of(Component.text("Right-click: choose enchantments", NamedTextColor.AQUA),
                            Component.text("At least one enchantment is required", NamedTextColor.GRAY))
                    : compatibleEnchantments(icon).isEmpty()
                    ? List.of(Component.text("Click: normal item", NamedTextColor.YELLOW))
                    : List.of(Component.text("Left-click: normal item", NamedTextColor.YELLOW),
                            Component.text("Right-click: choose enchantments", NamedTextColor.AQUA));
            // SelectVanillaItem receives the click type only when it runs, so one slot serves both
            // the plain and the enchanted choice.
            inventory.setItem(slot, appendLore(icon, lore));
            session.action(slot, new GuiAction.SelectVanillaItem(material));
        }
        if (session.page() > 0) {
            control(inventory, session, PREVIOUS_PAGE, Material.ARROW, "Previous page",
                    new GuiAction.ChangeCatalogPage(session.page() - 1));
        }
        // This screen puts search at 48, back at 49 and next at 52, unlike the browse layout.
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
    /**
     * One session per player UUID. Callbacks compare their captured session with the entry here by
     * identity to decide whether they are still current.
     */
    private final Map<UUID, MarketSession> sessions = new ConcurrentHashMap<>();
    /**
     * Access order (the true flag), so iteration starts with the least recently used entry. Unlike
     * the two ConcurrentHashMaps, this map is not thread-safe by itself.
   * Access order is true, so iteration starts at the least recently read entry and the eviction
   * below removes that entry first.
     */
    private final Map<String, ClassifiedProduct> classifiedProducts = new LinkedHashMap<>(64, 0.75F, true);
    /**
   * Holds at most one pending request per player. Completions check it and are dropped once a
   * newer request has replaced theirs.
     * Cleared on quit along with the session.
     */
    private final Map<UUID, BrowseRequest> browseRequests = new ConcurrentHashMap<>();
    /**
     * Guards only catalogLoad; the snapshot itself is volatile and is swapped without this lock.
     */
    private final Object catalogLoadMonitor = new Object();
    /**
     * Handle returned by subscribeCatalogChanges, closed in close().
     */
    private final AutoCloseable catalogSubscription;
    /**
     * Source of browse request ids shared by all players, so ids only grow.
     */
    private final AtomicLong browseRequestSequence = new AtomicLong();
    /**
     * Volatile because completion callbacks on other threads read and replace it.
   * Swapped whole by the background refresh and read here without a lock.
     */
    private volatile ProductCatalog catalogSnapshot;
    /**
     * The refresh currently in flight, or null when none is running. It is read and written only
     * while holding catalogLoadMonitor.
     */
    private CompletableFuture<ProductCatalog> catalogLoad;
    /**
     * Set once by close(). Background tasks read it so they stop installing snapshots or cache
     * entries after shutdown has begun.
     */
    private volatile boolean closed;

    /**
     * The catalog filters that decide which products a browse load returns; part of BrowseKey.
     */
    private record CatalogKey(
            String query, OrderSide filter, ProductSort sort,
            boolean otherOrdersOnly) {}

    /**
     * Identifies a browse result by its catalog filters, category and page.
   * Equal keys mean the same screen would be produced, which is how a repeated open is ignored
   * while its load is still running.
     */
    private record BrowseKey(CatalogKey catalog, String category, int page) {}

    /**
     * The id decides which load is current; the key records the filters, category and page it was
     * made for.
   * The id comes from browseRequestSequence, so a later request for the same player always has a
   * larger id than the one it replaces.
     */
    private record BrowseRequest(long id, BrowseKey key) {}

    /**
     * A chest menu tagged with the generation it was opened for.
     * This chest view carries the generation number it was created with, which can be read back
     * through generation().
     * A chest screen that also records the generation number it was created with.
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

    /**
     * Cache entry: the decoded item and the key of every category it belongs to, computed once per
     * product key.
     */
    private record ClassifiedProduct(ItemStack item, Set<String> categoryKeys) {}

	/**
	 * One category tile together with the products that matched it.
	 */
	private record CategoryEntry(MarketCategory category, List<ProductSummary> products) {}

	/**
	 * Everything needed to draw a category menu: the parent (null at the root), the total product
	 * count, one entry per displayed child category, and the products that fit none of those
	 * children.
	 */
	private record CategoryMenuData(
			MarketCategory parent,
			int productCount,
			List<CategoryEntry> entries,
			List<ProductSummary> other) {}

	/**
	 * Result of opening a category. It holds either a menu to draw, or, when menu is null, the
	 * flat product list.
	 */
	private record CategoryView(CategoryMenuData menu, List<ProductSummary> products) {}

	/**
	 * Handles a click on a catalog item. A right-click on an item with compatible enchantments
	 * opens the editor. Clicks that are neither left nor right, such as a middle click, only
	 * redraw the catalog. An enchanted book cannot be bought without enchantments. Any other item
	 * is encoded plain and a GTC buy order starts.
	 */
	private void selectVanillaItem(Player player, MarketSession session, Material material, ClickType click) {
		if (click.isRightClick() && !compatibleEnchantments(new ItemStack(material)).isEmpty()) {
			openEnchantmentEditor(player, session, material);
			return;
		}
		if (!click.isLeftClick() && !click.isRightClick()) {
			openBuyCatalog(player, session);
			return;
		}
		if (material == Material.ENCHANTED_BOOK) {
			player.sendMessage(Component.text(
					"Right-click an enchanted book to choose at least one enchantment.",
					NamedTextColor.RED
			));
			openBuyCatalog(player, session);
			return;
		}
		// The codec may refuse the item with IllegalArgumentException; the player then sees the
		// message on the catalog again.
		try {
			session.selectedItem(itemCodec.encode(new ItemStack(material)));
			startOrder(player, session, OrderSide.BUY, TimeInForce.GTC);
		} catch (IllegalArgumentException invalid) {
			player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
			openBuyCatalog(player, session);
		}
	}

	/**
	 * Starts a fresh enchantment draft for the material and resets the page to 0. A material with
	 * nothing compatible goes back to the catalog with a message.
	 */
	private void openEnchantmentEditor(Player player, MarketSession session, Material material) {
		ItemStack draft = new ItemStack(material);
		List<Enchantment> compatible = compatibleEnchantments(draft);
		if (compatible.isEmpty()) {
			player.sendMessage(Component.text(
					readableMaterialName(material) + " has no compatible enchantments.",
					NamedTextColor.RED
			));
			openBuyCatalog(player, session);
			return;
		}
		session.enchantmentDraft(draft);
		// The page counter is shared with the other paged screens, so the editor starts on its
		// first page.
		session.page(0);
		openEnchantmentEditor(player, session);
	}

	/**
	 * Draws one page of the enchantment editor for the draft stored in the session. Each
	 * enchantment tile shows its current and maximum level and maps to AdjustEnchantment. Slot 49
	 * previews the draft and slot 53 confirms it. Without a draft, for example after confirming,
	 * the catalog opens instead.
	 */
	private void openEnchantmentEditor(Player player, MarketSession session) {
		ItemStack draft = session.enchantmentDraft();
		if (draft == null) {
			openBuyCatalog(player, session);
			return;
		}
		List<Enchantment> compatible = compatibleEnchantments(draft);
		// five rows of nine slots above the control row
		int perPage = ENCHANTMENTS_PER_PAGE;
		// With 46 compatible enchantments there are (46 + 44) / 45 = 2 pages, and the second shows
		// one enchantment.
		int totalPages = Math.max(1, (compatible.size() + perPage - 1) / perPage);
		if (session.page() >= totalPages) {
			session.page(totalPages - 1);
		}
		int from = Math.min(session.page() * perPage, compatible.size());
		int to = Math.min(from + perPage, compatible.size());
		View inventory = inventory(
				session,
				MarketGuiScreen.ENCHANTMENTS,
				Component.text(
						"Enchant " + readableMaterialName(draft.getType()) + ": "
								+ (session.page() + 1) + "/" + totalPages,
						NamedTextColor.DARK_AQUA
				)
		);
		inventory.changePage(session.page(), totalPages);
		List<Integer> contentSlots = centeredSlots(to - from, 5);
		int contentIndex = 0;
		for (Enchantment enchantment : compatible.subList(from, to)) {
			int slot = contentSlots.get(contentIndex++);
			int level = enchantmentLevel(draft, enchantment);
			// A selected enchantment shows as an enchanted book, an unselected one as a plain
			// book.
			Material iconMaterial = level > 0 ? Material.ENCHANTED_BOOK : Material.BOOK;
			List<Component> lore = new ArrayList<>();
			int maximumLevel = maximumEnchantmentLevel(enchantment);
			lore.add(Component.text(
					level == 0 ? "Not selected" : "Selected level: " + level,
					level == 0 ? NamedTextColor.GRAY : NamedTextColor.GREEN
			));
			lore.add(Component.text("Maximum level: " + maximumLevel, NamedTextColor.DARK_GRAY));
			lore.add(Component.text("Left-click: add one level", NamedTextColor.YELLOW));
			lore.add(Component.text("Right-click: remove one level", NamedTextColor.RED));
			lore.add(Component.text("Shift-click: set maximum / remove", NamedTextColor.DARK_GRAY));
			inventory.setItem(slot, button(
					iconMaterial,
					readableEnchantmentName(enchantment),
					lore
			));
			// The action carries the enchantment key, which is looked up again in the registry
			// when the tile is clicked.
			session.action(slot, new GuiAction.AdjustEnchantment(enchantment.getKey()));
		}
		control(inventory, session, BACK, Material.ARROW, "Back to item catalog",
				new GuiAction.OpenView(MarketGuiScreen.BUY_CATALOG));
		if (session.page() > 0) {
			control(inventory, session, PREVIOUS_PAGE, Material.ARROW, "Previous enchantments",
					new GuiAction.ChangeEnchantmentPage(session.page() - 1));
		}
		// The preview is the draft itself with one lore line added, so it shows the current
		// selection.
		inventory.setItem(49, appendLore(draft, List.of(
				Component.text(enchantmentCount(draft) + " enchantment(s) selected", NamedTextColor.AQUA)
		)));
		if (session.page() + 1 < totalPages) {
			control(inventory, session, 52, Material.ARROW, "Next enchantments",
					new GuiAction.ChangeEnchantmentPage(session.page() + 1));
		}
		// Confirm encodes the draft as the selected item and starts a buy order.
		control(inventory, session, 53, Material.LIME_CONCRETE, "Use this enchanted item",
				new GuiAction.ConfirmEnchantments());
		show(player, inventory);
	}

	/**
	 * Changes one enchantment level on the draft according to the click, then redraws the editor.
	 * If the draft is gone, the key is unknown, or the enchantment is not compatible with the
	 * draft, the catalog reopens instead.
	 */
	private void adjustEnchantment(Player player, MarketSession session, NamespacedKey enchantmentKey, ClickType click) {
		ItemStack draft = session.enchantmentDraft();
		Enchantment enchantment = Registry.ENCHANTMENT.get(enchantmentKey);
		// Compatibility is checked again because the click comes from a screen drawn earlier.
		if (draft == null || enchantment == null || !compatibleEnchantments(draft).contains(enchantment)) {
			openBuyCatalog(player, session);
			return;
		}
		int current = enchantmentLevel(draft, enchantment);
		// Conflicts are checked only when a left click adds the first level under
		// requireValidEnchantments. Raising or lowering a level that is already set never triggers
		// the check.
		Enchantment conflict = requireValidEnchantments && current == 0 && click.isLeftClick()
				? conflictingEnchantment(draft, enchantment).orElse(null)
				: null;
		if (conflict != null) {
			player.sendMessage(Component.text(
					readableEnchantmentName(enchantment) + " cannot be combined with "
							+ readableEnchantmentName(conflict) + ".",
					NamedTextColor.RED
			));
			openEnchantmentEditor(player, session);
			return;
		}
		int maximumLevel = maximumEnchantmentLevel(enchantment);
		// With a maximum of 5 and a current level of 3: left-click gives 4, shift-left gives 5,
		// right-click gives 2, shift-right gives 0, and any other click keeps 3. The maximum is
		// the enchantment's own under requireValidEnchantments, otherwise 255.
		int next = click.isRightClick()
				? click.isShiftClick() ? 0 : Math.max(0, current - 1)
				: click.isLeftClick()
						? click.isShiftClick() ? maximumLevel : Math.min(maximumLevel, current + 1)
						: current;
		// A level of 0 removes the enchantment. The draft is written back so the session holds the
		// updated stack.
		setEnchantmentLevel(draft, enchantment, next);
		session.enchantmentDraft(draft);
		openEnchantmentEditor(player, session);
	}

	/**
	 * Turns the finished draft into the selected item and starts a GTC buy order. The draft is
	 * cleared only after encoding succeeds, so a refused item returns to the editor with the draft
	 * intact.
	 */
	private void confirmEnchantments(Player player, MarketSession session) {
		ItemStack draft = session.enchantmentDraft();
		if (draft == null) {
			openBuyCatalog(player, session);
			return;
		}
		try {
			session.selectedItem(itemCodec.encode(draft));
			session.enchantmentDraft(null);
			startOrder(player, session, OrderSide.BUY, TimeInForce.GTC);
		} catch (IllegalArgumentException invalid) {
			player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
			openEnchantmentEditor(player, session);
		}
	}

	/**
	 * Lists the enchantments that fit the item, or every registered one for an enchanted book.
	 * They are sorted by readable name so paging stays stable.
	 */
	private static List<Enchantment> compatibleEnchantments(ItemStack item) {
		return Registry.ENCHANTMENT.stream()
				.filter(enchantment -> item.getType() == Material.ENCHANTED_BOOK
						|| enchantment.canEnchantItem(item))
				.sorted(Comparator.comparing(MarketGuiController::readableEnchantmentName))
				.toList();
	}

	/**
	 * Enchanted books keep their enchantments as stored enchantments in EnchantmentStorageMeta,
	 * while other items keep them as applied enchantments. Each helper branches on the meta type
	 * for that reason.
	 */
	private static int enchantmentLevel(ItemStack item, Enchantment enchantment) {
		ItemMeta meta = item.getItemMeta();
		return meta instanceof EnchantmentStorageMeta storage
				? storage.getStoredEnchantLevel(enchantment)
				: meta.getEnchantLevel(enchantment);
	}

	private static int enchantmentCount(ItemStack item) {
		ItemMeta meta = item.getItemMeta();
		return meta instanceof EnchantmentStorageMeta storage
				? storage.getStoredEnchants().size()
				: meta.getEnchants().size();
	}

	/**
	 * 255 is used when validity is not enforced, so levels beyond the vanilla maxima can be
	 * selected.
	 */
	private int maximumEnchantmentLevel(Enchantment enchantment) {
		return requireValidEnchantments ? enchantment.getMaxLevel() : MAXIMUM_UNSAFE_ENCHANTMENT_LEVEL;
	}

	/**
	 * Returns the first already-selected enchantment that conflicts with the one being added,
	 * checking the conflict in both directions and skipping the enchantment itself.
	 */
	private static Optional<Enchantment> conflictingEnchantment(ItemStack item, Enchantment enchantment) {
		ItemMeta meta = item.getItemMeta();
		Map<Enchantment, Integer> selected = meta instanceof EnchantmentStorageMeta storage
				? storage.getStoredEnchants()
				: meta.getEnchants();
		return selected.keySet().stream()
				.filter(other -> !other.equals(enchantment)
						&& (enchantment.conflictsWith(other) || other.conflictsWith(enchantment)))
				.findFirst();
	}

	/**
	 * Removes the enchantment and then re-adds it at the new level. The true argument lets levels
	 * above the enchantment's normal maximum be stored, and a level of 0 or below leaves it
	 * removed.
	 */
	private static void setEnchantmentLevel(ItemStack item, Enchantment enchantment, int level) {
		ItemMeta meta = item.getItemMeta();
		if (meta instanceof EnchantmentStorageMeta storage) {
			storage.removeStoredEnchant(enchantment);
			if (level > 0) storage.addStoredEnchant(enchantment, level, true);
		} else {
			meta.removeEnchant(enchantment);
			if (level > 0) meta.addEnchant(enchantment, level, true);
		}
		item.setItemMeta(meta);
	}

	/**
	 * Turns a key such as fire_aspect into "Fire Aspect" by capitalising each underscore-separated
	 * word. getKey() on the NamespacedKey drops the namespace.
	 */
	private static String readableEnchantmentName(Enchantment enchantment) {
		return Arrays.stream(enchantment.getKey().getKey().split("_"))
				.map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
				.collect(Collectors.joining(" "));
	}

	/**
	 * Opens the root category menu. The query is passed as empty, so the menu is built from every
	 * product that matches the order filter. The menu data is computed first and then rendered on
	 * the main thread.
	 */
	private void openCategories(Player player, MarketSession session) {
		loadVisibleProducts(player, session, "", session.orderFilter(), session.productSort(),
				products -> categoryMenuData(null, products), menu -> renderCategoryMenu(player, session, menu));
	}

	/**
	 * Opens the category stored in the session. Special All and Other selections go straight to
	 * the product list, and an unknown key clears the selection and falls back to browse. A real
	 * category shows a submenu when all categories are forced and it has children, or when it has
	 * displayed children and either single items are expanded or its product count exceeds its
	 * subcategoryThreshold. Otherwise its products are listed flat.
	 */
	private void openCategory(Player player, MarketSession session) {
		String selection = session.category();
		if (isSpecialCategory(selection)) {
			openCategoryProducts(player, session);
			return;
		}
		Optional<MarketCategory> selected = findCategory(selection);
		if (selected.isEmpty()) {
			session.category(null);
			openBrowse(player, session);
			return;
		}
		MarketCategory category = selected.orElseThrow();
		// The computation receives every visible product and narrows them to this category itself.
		loadVisibleProducts(player, session, "", session.orderFilter(), session.productSort(), allProducts -> {
			List<ProductSummary> products = matchingProducts(allProducts, category);
			List<MarketCategory> visibleChildren = displayedChildren(category.children(), products);
			if ((showAllCategories && !category.children().isEmpty())
					|| (!visibleChildren.isEmpty()
							&& (categoryDisplayMode == CategoryDisplayMode.EXPAND_SINGLE_ITEMS
									|| products.size() > category.subcategoryThreshold()))) {
				return new CategoryView(categoryMenuData(category, products), List.of());
			}
			// The flat list goes through productsForSelection with the same key, which gives the
			// category's matching products.
			return new CategoryView(null, productsForSelection(allProducts, selection));
		}, view -> {
			if (view.menu() != null) {
				renderCategoryMenu(player, session, view.menu());
			} else {
				renderCategoryProducts(player, session, view.products());
			}
		});
	}

	/**
	 * Builds menu data under parent, or at the root when parent is null. Products that match none
	 * of the displayed children go to "other". With children Tools and Weapons, for example, a
	 * product matching neither is counted there.
	 */
	private CategoryMenuData categoryMenuData(MarketCategory parent, List<ProductSummary> products) {
		List<MarketCategory> children = parent == null ? categories : parent.children();
		List<MarketCategory> visible = displayedChildren(children, products);
		List<ProductSummary> other = products.stream()
				.filter(product -> visible.stream().noneMatch(category -> matchesCategory(product, category)))
				.toList();
		List<CategoryEntry> entries = visible.stream()
				.map(category -> new CategoryEntry(category, matchingProducts(products, category)))
				.toList();
		return new CategoryMenuData(parent, products.size(), entries, other);
	}

	/**
	 * Draws a category menu with MarketMenuComposer: an All tile or the empty-market notice, one
	 * tile per entry, and an Other tile. When MarketMenuRules says a tile should show its product
	 * directly, the tile opens that product instead of a category.
	 */
	private void renderCategoryMenu(Player player, MarketSession session, CategoryMenuData menu) {
		MarketCategory parent = menu.parent();
		List<CategoryEntry> entries = menu.entries();
		List<ProductSummary> other = menu.other();
		int productCount = menu.productCount();
		// MarketMenuRules decides whether the All entry appears. When it does not, the
		// empty-market notice takes its place with no action.
		boolean emptyMarket = !MarketMenuRules.showAllEntry(productCount);
		int controls = BACK;
		String parentKey = parent == null ? null : parent.key();
		String title = parent == null ? "Categories" : parent.name();
		View inventory = inventory(
				session,
				MarketGuiScreen.CATEGORIES,
				Component.text(title, NamedTextColor.DARK_GREEN),
				FULL_INVENTORY_SIZE
		);
		MarketMenuComposer.Tile<ItemStack, GuiAction> all;
		if (emptyMarket) {
			all = new MarketMenuComposer.Tile<>(emptyMarketNotice(), null);
		} else {
			// The All tile carries the parent context: at the root it opens "__all", and inside a
			// category with key tools it opens "__all:tools".
			all = new MarketMenuComposer.Tile<>(
					button(Material.COMPASS, "All", List.of(Component.text(
							productCount + " product" + (productCount == 1 ? "" : "s"),
							NamedTextColor.GRAY
					))),
					new GuiAction.OpenCategory(specialCategory(ALL_CATEGORY, parentKey))
			);
		}
		List<MarketMenuComposer.Tile<ItemStack, GuiAction>> categoryTiles = new ArrayList<>();
		for (CategoryEntry entry : entries) {
			MarketCategory category = entry.category();
			List<ProductSummary> categoryProducts = entry.products();
			if (MarketMenuRules.directlyDisplayProduct(
					categoryDisplayMode == CategoryDisplayMode.EXPAND_SINGLE_ITEMS,
					categoryProducts.size())) {
				// The tile shows and opens the category's first product instead of a category
				// button.
				ProductSummary product = categoryProducts.getFirst();
				categoryTiles.add(new MarketMenuComposer.Tile<>(
						productIcon(product),
						new GuiAction.OpenProduct(product.productKey())
				));
				continue;
			}
			int categoryProductCount = categoryProducts.size();
			categoryTiles.add(new MarketMenuComposer.Tile<>(
					button(category.icon(), category.name(), List.of(Component.text(
							categoryProductCount + " product"
									+ (categoryProductCount == 1 ? "" : "s"),
							NamedTextColor.GRAY
					))),
					new GuiAction.OpenCategory(category.key())
			));
		}
		// The Other tile is left out when every product falls into a displayed category.
		MarketMenuComposer.Tile<ItemStack, GuiAction> otherTile = null;
		if (!other.isEmpty()) {
			if (MarketMenuRules.directlyDisplayProduct(
					categoryDisplayMode == CategoryDisplayMode.EXPAND_SINGLE_ITEMS,
					other.size())) {
				ProductSummary product = other.getFirst();
				otherTile = new MarketMenuComposer.Tile<>(
						productIcon(product),
						new GuiAction.OpenProduct(product.productKey())
				);
			} else {
				otherTile = new MarketMenuComposer.Tile<>(
						button(Material.CHEST, "Other", List.of(Component.text(
								other.size() + " product" + (other.size() == 1 ? "" : "s"),
								NamedTextColor.GRAY
						))),
						new GuiAction.OpenCategory(specialCategory(OTHER_CATEGORY, parentKey))
				);
			}
		}
		// The composer places the tiles and registers their actions through session::action.
		MarketMenuComposer.categories(inventory, session::action, all, categoryTiles, otherTile);
		// Submenus get a Back button at slot 45. The root menu uses that slot for the collection
		// selector instead.
		if (parent != null) {
			control(inventory, session, controls, Material.ARROW, "Back", new GuiAction.BackCategory());
		} else {
			// Cycling the collection re-runs openBrowse, which keeps showing categories while a
			// collection other than ALL is chosen.
			inventory.setItem(controls, collectionButton(session.collection()));
			session.action(controls, new GuiAction.CycleCollection());
		}
		control(inventory, session, controls + 3, Material.OAK_SIGN,
				session.query().isBlank() ? "Search" : "Search: " + session.query(), new GuiAction.Search());
		inventory.setItem(controls + 2, orderFilterButton(session.orderFilter(), session.otherOrdersOnly()));
		session.action(controls + 2, new GuiAction.CycleOrderFilter());
		inventory.setItem(controls + 4, sortButton(session.productSort()));
		session.action(controls + 4, new GuiAction.CycleProductSort());
		playerNavigation(inventory, session, controls + 6, controls + 7);
		control(inventory, session, controls + 8, Material.WRITABLE_BOOK, "New Buy Order",
				new GuiAction.OpenView(MarketGuiScreen.BUY_CATALOG));
		show(player, inventory);
	}

	/**
	 * Shared notice for a market with no products; it carries no action.
	 */
	private static ItemStack emptyMarketNotice() {
		return button(
				Material.PAPER,
				"The market is empty",
				List.of(
						Component.text("Use /sell or click an item", NamedTextColor.YELLOW),
						Component.text("in your inventory to start using the market.", NamedTextColor.YELLOW)
				)
		);
	}

	/**
	 * Lists the products of a special or regular selection. For the root All entry with no catalog
	 * snapshot yet, a single server-side page is fetched instead of waiting for the full catalog.
	 * A background refresh also starts, so later visits can use the snapshot.
	 */
	private void openCategoryProducts(Player player, MarketSession session) {
		String selection = session.category();
		if (isRootAllCategory(selection) && catalogSnapshot == null) {
			openRootAllProductsPage(player, session);
			refreshCatalogInBackground();
			return;
		}
		loadVisibleProducts(player, session, session.query(), session.orderFilter(), session.productSort(),
				products -> productsForSelection(products, selection),
				products -> renderCategoryProducts(player, session, products));
	}

	/**
	 * Same request-id bookkeeping as openBrowse, but keyed by the selected category and drawn as a
	 * category product page.
	 */
	private void openRootAllProductsPage(Player player, MarketSession session) {
		int productPageSize = Math.min(pageSize, PRODUCTS_PER_PAGE);
		UUID playerId = player.getUniqueId();
		long request = browseRequestSequence.incrementAndGet();
		BrowseKey key = new BrowseKey(
				new CatalogKey(session.query(), session.orderFilter(), session.productSort(),
						session.otherOrdersOnly()), session.category(), session.page());
		browseRequests.put(playerId, new BrowseRequest(request, key));
		gateway.activeProductsAsync(
				session.query(),
				session.orderFilter(),
				session.productSort(),
				session.collection(),
				playerId,
				session.otherOrdersOnly(),
				session.page(),
				productPageSize
		)
				.whenComplete((page, failure) -> Bukkit.getScheduler().runTask(plugin, () -> {
					if (!player.isOnline() || sessions.get(playerId) != session
							|| !isCurrentBrowseRequest(playerId, request)) {
						return;
					}
					browseRequests.remove(playerId);
					if (failure != null) {
						fail(player, "Could not load the market",
								unwrapCompletionFailure(failure));
					} else {
						renderCategoryProductPage(player, session, page);
					}
				}));
	}

	/**
	 * Pages an in-memory list into a Page. With 80 products and a page size of 36 there are 3
	 * pages, and page index 2 covers entries 72 to 79.
	 */
	private void renderCategoryProducts(Player player, MarketSession session, List<ProductSummary> matching) {
		int categoryPageSize = Math.min(pageSize, PRODUCTS_PER_PAGE);
		int totalPages = Math.max(1, (matching.size() + categoryPageSize - 1) / categoryPageSize);
		if (session.page() >= totalPages) {
			session.page(totalPages - 1);
		}
		int from = Math.min(session.page() * categoryPageSize, matching.size());
		int to = Math.min(from + categoryPageSize, matching.size());
		renderCategoryProductPage(player, session, new Page<>(
				matching.subList(from, to),
				session.page(),
				categoryPageSize,
				matching.size()
		));
	}

  /**
   * Draws one page of a category's products. A page past the end is clamped and reloaded, as on
   * the browse screen. The page arrows sit at 46 and 50, and Back steps up a category level.
   */
  private void renderCategoryProductPage(
      Player player,
      MarketSession session,
      Page<ProductSummary> page) {
    int totalPages = Math.max(1, page.totalPages());
    if (session.page() >= totalPages && session.page() != 0) {
      session.page(totalPages - 1);
      openCategoryProducts(player, session);
      return;
    }
    int controls = BACK;
    View inventory = inventory(
        session,
        MarketGuiScreen.BROWSE,
        Component.text(
            categoryName(session.category()), NamedTextColor.DARK_GREEN),
        FULL_INVENTORY_SIZE);
    inventory.changePage(session.page(), totalPages);
    var slots = productSlots(page.items().size());
    int slotIndex = 0;
    for (ProductSummary product : page.items()) {
      int slot = slots.get(slotIndex++);
      inventory.setItem(slot, productIcon(product));
      session.action(slot, new GuiAction.OpenProduct(product.productKey()));
    }
    // Arrow labels are one-based, like the browse screen's.
    if (session.page() > 0)
      control(
          inventory,
          session,
          controls + 1,
          Material.ARROW,
          "Previous page: " + session.page() + "/" + totalPages,
          new GuiAction.ChangePage(session.page() - 1));
    if (session.page() + 1 < totalPages)
      control(
          inventory,
          session,
          controls + 5,
          Material.ARROW,
          "Next page: " + (session.page() + 2) + "/" + totalPages,
          new GuiAction.ChangePage(session.page() + 1));
    control(
        inventory,
        session,
        controls,
        Material.ARROW,
        "Back",
        new GuiAction.BackCategory());
    control(
        inventory,
        session,
        controls + 3,
        Material.OAK_SIGN,
        session.query().isBlank() ? "Search" : "Search: " + session.query(),
        new GuiAction.Search());
    inventory.setItem(
        controls + 2,
        orderFilterButton(session.orderFilter(), session.otherOrdersOnly()));
    session.action(controls + 2, new GuiAction.CycleOrderFilter());
    inventory.setItem(controls + 4, sortButton(session.productSort()));
    session.action(controls + 4, new GuiAction.CycleProductSort());
    playerNavigation(
        inventory, session, controls + 6, controls + 7);
    control(
        inventory,
        session,
        controls + 8,
        Material.WRITABLE_BOOK,
        "New Buy Order",
        new GuiAction.OpenView(MarketGuiScreen.BUY_CATALOG));
    show(player, inventory);
  }

  /**
   * True only for the root All key without a parent, "__all".
   */
  private static boolean isRootAllCategory(String selection) {
    return selection != null && selection.equals(specialCategory(ALL_CATEGORY, null));
  }

  /**
   * Runs a snapshot-based load for the player's current filters. If an identical request is
   * already pending, it returns without starting another. With a snapshot present, both callbacks
   * run at once on the calling thread, and a refresh starts when the gateway reports a newer
   * revision. Without a snapshot, the computation runs on the refresh thread and only the final
   * callback moves to the main thread.
   */
  private <T> void loadAllActiveProducts(
      Player player,
      MarketSession session,
      String query,
      OrderSide filter,
      ProductSort sort,
      Function<List<ProductSummary>, T> computeAsync,
      Consumer<T> onMainThread) {
    UUID playerId = player.getUniqueId();
    // otherOrdersOnly is fixed to false because this path serves only the shared catalog;
    // loadVisibleProducts sends all other cases to the gateway.
    CatalogKey catalogKey = new CatalogKey(query, filter, sort, false);
    BrowseKey browseKey =
        new BrowseKey(catalogKey, session.category(), session.page());

    BrowseRequest current = browseRequests.get(playerId);
    // A repeated click while the same load is pending is ignored. A finished load has removed its
    // entry, so repeating it later runs again.
    if (current != null && current.key().equals(browseKey)) return;

    long request = browseRequestSequence.incrementAndGet();
    browseRequests.put(playerId, new BrowseRequest(request, browseKey));

    // Read once into a local, because the volatile field may be swapped while this method runs.
    ProductCatalog snapshot = catalogSnapshot;
    if (snapshot != null) {
      try {
        // The query, order filter and sort are applied to the snapshot before the computation sees
        // the products.
        T computed = computeAsync.apply(snapshot.view(query, filter, sort));
        // The player may have left or moved on during the computation, so the request is checked
        // again before rendering.
        if (player.isOnline()
            && sessions.get(playerId) == session
            && isCurrentBrowseRequest(playerId, request)) {
          browseRequests.remove(playerId);
          onMainThread.accept(computed);
        }
      } catch (RuntimeException e) {
        browseRequests.remove(playerId);
        fail(player, "Could not load the market", e);
      }
      // Serve from the in-memory snapshot first, then refresh it in the background
      // if the catalog has moved on.
      var changes = gateway.catalogChangesSince(snapshot.revision());
      if (changes.revision() != snapshot.revision()) {
        refreshCatalogInBackground();
      }
      return;
    }

    refreshCatalogInBackground()
        .whenComplete(
            (catalog, loadFailure) -> {
              // Failures are captured here instead of thrown, so the main-thread task can report a
              // load failure and a computation failure separately.
              T computed = null;
              RuntimeException computationError = null;
              if (loadFailure == null) {
                try {
                  computed = computeAsync.apply(catalog.view(query, filter, sort));
                } catch (RuntimeException e) {
                  computationError = e;
                }
              }
              // Copied into final locals so the scheduled lambda can capture them.
              T finalComputed = computed;
              RuntimeException finalComputationError = computationError;
              Bukkit.getScheduler()
                  .runTask(
                      plugin,
                      () -> {
                        if (!player.isOnline()
                            || sessions.get(playerId) != session
                            || !isCurrentBrowseRequest(playerId, request)) return;
                        browseRequests.remove(playerId);
                        if (loadFailure != null)
                          fail(
                              player,
                              "Could not load the market",
                              unwrapCompletionFailure(loadFailure));
                        else if (finalComputationError != null)
                          fail(player, "Could not load the market", finalComputationError);
                        else onMainThread.accept(finalComputed);
                      });
            });
  }

  /**
   * Chooses the data source. The ALL collection without the others-only toggle uses the shared
   * snapshot. Any other collection, or the others-only view, asks the gateway for this player's
   * list and runs both callbacks on the main thread.
   */
  private <T> void loadVisibleProducts(
      Player player,
      MarketSession session,
      String query,
      OrderSide filter,
      ProductSort sort,
      Function<List<ProductSummary>, T> computeAsync,
      Consumer<T> onMainThread) {
    if (session.collection() == ProductCollection.ALL && !session.otherOrdersOnly()) {
      loadAllActiveProducts(player, session, query, filter, sort, computeAsync, onMainThread);
      return;
    }
    UUID playerId = player.getUniqueId();
    long request = browseRequestSequence.incrementAndGet();
    // The collection name fills the category part of the key, so loads for different collections
    // never count as the same request.
    BrowseKey browseKey =
        new BrowseKey(
            new CatalogKey(query, filter, sort, session.otherOrdersOnly()),
            session.collection().name(), session.page());
    browseRequests.put(playerId, new BrowseRequest(request, browseKey));
    // Page 0 with a page size of 5000 returns at most the first 5000 products for these personal
    // views.
    gateway
        .activeProductsAsync(
            query,
            filter,
            sort,
            session.collection(),
            playerId,
            session.otherOrdersOnly(),
            0,
            COMPLETE_CATALOG_PAGE_SIZE)
        .whenComplete(
            (page, failure) ->
                Bukkit.getScheduler()
                    .runTask(
                        plugin,
                        () -> {
                          if (!player.isOnline()
                              || sessions.get(playerId) != session
                              || !isCurrentBrowseRequest(playerId, request)) return;
                          browseRequests.remove(playerId);
                          if (failure != null) {
                            fail(player, "Could not load the market", unwrapCompletionFailure(failure));
                            return;
                          }
                          try {
                            T computed = computeAsync.apply(page.items());
                            onMainThread.accept(computed);
                          } catch (RuntimeException e) {
                            fail(player, "Could not load the market", e);
                          }
                        }));
  }

  /**
   * A request is current only while its id is the one stored for the player. A newer put or a
   * removal makes it stale.
   */
  private boolean isCurrentBrowseRequest(UUID playerId, long request) {
    BrowseRequest current = browseRequests.get(playerId);
    return current != null && current.id() == request;
  }

  /**
   * Starts a catalog refresh on the async scheduler, or returns the one already running, so
   * concurrent callers share one future. When the refresh finishes, the snapshot is replaced
   * unless the controller is closed, and the in-flight slot is cleared. If the gateway's revision
   * moved during the refresh, another refresh is chained.
   */
  private CompletableFuture<ProductCatalog> refreshCatalogInBackground() {
    synchronized (catalogLoadMonitor) {
      if (catalogLoad != null) return catalogLoad;
      var future = new CompletableFuture<ProductCatalog>();
      catalogLoad = future;
      plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
        // Stays null on failure, so the chaining check in finally is skipped.
        ProductCatalog refreshed = null;
        try {
          refreshed = refreshCatalog();
          // A refresh that finishes after close still completes the future for its waiters but is
          // not installed as the snapshot.
          if (!closed) catalogSnapshot = refreshed;
          future.complete(refreshed);
        } catch (RuntimeException error) {
          // Waiters see the failure, and because finally clears the slot, the next call starts a
          // new attempt.
          future.completeExceptionally(error);
        } finally {
          synchronized (catalogLoadMonitor) {
            // The slot is cleared only if it still holds this future, so a newer refresh is never
            // forgotten.
            if (catalogLoad == future) catalogLoad = null;
          }
          // Pick up changes committed while this refresh was running.
          if (!closed && refreshed != null) {
            var remaining = gateway.catalogChangesSince(refreshed.revision());
            if (remaining.revision() != refreshed.revision()) {
              refreshCatalogInBackground();
            }
          }
        }
      });
      return future;
    }
  }

  /**
   * Builds the next snapshot. With no snapshot the revision sent is -1, and a full load follows; a
   * full load also follows when the gateway asks for a full refresh. Otherwise only the changed
   * product keys are fetched and merged into the current snapshot, and with no changed keys only
   * the revision moves.
   */
  private ProductCatalog refreshCatalog() {
    ProductCatalog current = catalogSnapshot;
    long revision = current == null ? -1 : current.revision();
    var changes = gateway.catalogChangesSince(revision);
    if (current == null || changes.fullRefresh()) {
      List<ProductSummary> products = loadCompleteCatalog();
      for (ProductSummary product : products) {
        // Classifying each product warms the category cache off the main thread. The loop stops
        // once the controller closes.
        if (!classifyIfOpen(product)) break;
      }
      return ProductCatalog.full(changes.revision(), products);
    }
    // Only the revision changed, so the snapshot keeps its products.
    if (changes.productKeys().isEmpty()) {
      return current.refresh(changes.revision(), Set.of(), Map.of());
    }
    List<String> changed = List.copyOf(changes.productKeys());
    Map<String, ProductSummary> replacements = new LinkedHashMap<>();
    // Changed keys are fetched in batches of 5000. For example, 12,000 keys become three requests:
    // 0 to 5000, 5000 to 10000 and 10000 to 12000.
    for (int from = 0; from < changed.size();
        from += 5000) {
      int to = Math.min(from + 5000, changed.size());
      replacements.putAll(
          gateway.catalogProductSummaries(changed.subList(from, to)));
    }
    // The new summaries are classified now, so later category views find them in the cache.
    for (ProductSummary replacement : replacements.values()) {
      classifyIfOpen(replacement);
    }
    return current.refresh(
        changes.revision(), changes.productKeys(), replacements);
  }

  /**
   * Pages through every active product by name, 5000 at a time, and returns an unmodifiable list.
   * 12,001 products report 3 pages and are fetched as pages 0, 1 and 2. The do-while makes one
   * request even when the catalog is empty.
   */
  private List<ProductSummary> loadCompleteCatalog() {
    var products = new ArrayList<ProductSummary>();
    int requestedPage = 0;
    Page<ProductSummary> loaded;
    do {
      loaded =
          gateway.activeProducts(
              "",
              null,
              ProductSort.NAME,
              ProductCollection.ALL,
              null,
              requestedPage++,
              COMPLETE_CATALOG_PAGE_SIZE);
      products.addAll(loaded.items());
    } while (requestedPage < loaded.totalPages());
    return List.copyOf(products);
  }

  /**
   * Resolves a selection key to its products. "__all" or "__all:<parent>" gives every product
   * under that parent. "__other" and its parent form give the parent's products that match none of
   * its children. Any other key gives that category's products, or none if the key is unknown.
   */
  private List<ProductSummary> productsForSelection(
      List<ProductSummary> products, String selection) {
    if (selection.startsWith(ALL_CATEGORY))
      return productsForParent(products, specialCategoryParent(selection));
    if (selection.startsWith(OTHER_CATEGORY)) {
      String parentKey = specialCategoryParent(selection);
      List<ProductSummary> parentProducts = productsForParent(products, parentKey);
      // At the root the siblings are the top-level categories. An unknown parent key has already
      // produced no products, so nothing is listed.
      var siblings =
          parentKey == null
              ? categories
              : findCategory(parentKey).map(MarketCategory::children).orElse(List.of());
      return parentProducts.stream()
          .filter(
              product ->
                  siblings.stream().noneMatch(category -> matchesCategory(product, category)))
          .toList();
    }
    return findCategory(selection)
        .map(category -> matchingProducts(products, category))
        .orElse(List.of());
  }

  /**
   * A null parent means the root, so every product qualifies. An unknown parent key yields an
   * empty list.
   */
  private List<ProductSummary> productsForParent(
      List<ProductSummary> products, String parentKey) {
    if (parentKey == null) return products;
    return findCategory(parentKey)
        .map(category -> matchingProducts(products, category))
        .orElse(List.of());
  }

  /**
   * Membership comes from the classification cache, so after the first decode each product costs
   * only a lookup.
   */
  private List<ProductSummary> matchingProducts(
      List<ProductSummary> products, MarketCategory category) {
    return products.stream().filter(product -> matchesCategory(product, category)).toList();
  }

  private boolean matchesCategoryPath(MarketCategory category, ItemStack item) {
    var path = categoryPath(categories, category.key());
    return !path.isEmpty() && path.stream().allMatch(node -> node.matchesBranch(item));
  }

  /// True when the material and enchantments match every category on the path to the key.
  static boolean matchesCategoryPath(
      List<MarketCategory> categories,
      String key,
      Material material,
      Set<NamespacedKey> appliedEnchantments) {
    var path = categoryPath(categories, key);
    return !path.isEmpty()
        && path.stream()
        .allMatch(node -> node.matchesBranch(material, appliedEnchantments));
  }

  /**
   * Depth-first search that returns the chain of categories from the root down to the key, such as
   * [Tools, Pickaxes] for a child key. The first match in list order wins, and an unknown key
   * gives an empty list.
   */
  private static List<MarketCategory> categoryPath(
      List<MarketCategory> categories, String key) {
    for (MarketCategory category : categories) {
      if (category.key().equals(key)) return List.of(category);
      var childPath = categoryPath(category.children(), key);
      if (!childPath.isEmpty()) {
        var path = new ArrayList<MarketCategory>(childPath.size() + 1);
        path.add(category);
        path.addAll(childPath);
        return List.copyOf(path);
      }
    }
    return List.of();
  }

  /**
   * Keeps only the children with at least one matching product, in configured order.
   */
  private List<MarketCategory> visibleChildren(
      List<MarketCategory> children, List<ProductSummary> products) {
    return children.stream().filter(c -> products.stream().anyMatch(p -> matchesCategory(p, c))).toList();
  }

  /**
   * In EXPAND_SINGLE_ITEMS mode, promotedCategory may replace each visible child with a deeper
   * descendant. In other modes the visible children are returned as they are.
   */
  private List<MarketCategory> displayedChildren(
      List<MarketCategory> children, List<ProductSummary> products) {
    List<MarketCategory> visible = visibleChildren(children, products);
    if (categoryDisplayMode != CategoryDisplayMode.EXPAND_SINGLE_ITEMS) {
      return visible;
    }
    return visible.stream()
        .map(category -> promotedCategory(category, products))
        .toList();
  }

  /// Descends while a category has exactly one visible child and the menu rules allow
  /// promoting that child.
  private MarketCategory promotedCategory(
      MarketCategory category, List<ProductSummary> parentProducts) {
    // Narrowing to the category's own products at each step keeps child counts relative to the
    // level above.
    List<ProductSummary> categoryProducts = matchingProducts(parentProducts, category);
    List<MarketCategory> visibleChildren =
        visibleChildren(category.children(), categoryProducts);
    // Zero or several visible children stop the descent at this category.
    if (visibleChildren.size() != 1) return category;
    MarketCategory child = visibleChildren.getFirst();
    int childProductCount = matchingProducts(categoryProducts, child).size();
    if (!MarketMenuRules.promoteCategory(
        categoryDisplayMode == CategoryDisplayMode.EXPAND_SINGLE_ITEMS,
        categoryProducts.size(),
        visibleChildren.size(),
        childProductCount)) {
      return category;
    }
    // Recursing lets a chain such as A holding only B holding only C collapse as deep as the rules
    // allow.
    return promotedCategory(child, categoryProducts);
  }

  /**
   * Decided by the cached category keys, computed once from the decoded exemplar.
   */
  private boolean matchesCategory(ProductSummary product, MarketCategory category) {
    return classifiedProduct(product).categoryKeys().contains(category.key());
  }

  /**
   * Returns the cached classification, or decodes the product's exemplar and computes its category
   * keys. It is synchronized because an access-ordered LinkedHashMap reorders entries even on get,
   * and the map is used from both the main thread and refresh threads.
   */
  private synchronized ClassifiedProduct classifiedProduct(ProductSummary product) {
    var cached = classifiedProducts.get(product.productKey());
    if (cached != null) return cached;
    ItemStack item = itemCodec.decode(product.exemplar());
    var classified = new ClassifiedProduct(item, categoryMembership(item));
    // The first key in iteration order is the least recently read one, so at 10000 entries it is
    // removed before the new entry goes in.
    if (classifiedProducts.size() >= MAX_CLASSIFIED_PRODUCT_CACHE_ENTRIES) {
      String eldest = classifiedProducts.keySet().iterator().next();
      classifiedProducts.remove(eldest);
    }
    classifiedProducts.put(product.productKey(), classified);
    return classified;
  }

  /**
   * Shares the object lock with classifiedProduct and clearClassifiedProducts, so classification
   * and close's clearing never interleave. It returns false once closed so the full-load loop can
   * stop.
   */
  private synchronized boolean classifyIfOpen(ProductSummary product) {
    if (closed) return false;
    classifiedProduct(product);
    return true;
  }

  private Set<String> categoryMembership(ItemStack item) {
    return categoryMembership(categories, item);
  }

  /**
   * Classifies a live item by extracting its traits through MarketCategory.itemTraits.
   */
  static Set<String> categoryMembership(List<MarketCategory> categories, ItemStack item) {
    return categoryMembership(categories, MarketCategory.itemTraits(item));
  }

  /**
   * Same classification from raw traits, without needing an ItemStack.
   */
  static Set<String> categoryMembership(
      List<MarketCategory> categories,
      Material material,
      Set<NamespacedKey> enchantments,
      boolean completeMaximumEnchantments) {
    return categoryMembership(
        categories,
        new MarketCategory.ItemTraits(material, enchantments, completeMaximumEnchantments));
  }

  /**
   * Converts traits into the string form CatalogViewModel works with, then asks it which category
   * definitions match. The material becomes a namespaced key string such as
   * "minecraft:diamond_sword", and each enchantment key becomes a string the same way.
   */
  private static Set<String> categoryMembership(
      List<MarketCategory> categories,
      MarketCategory.ItemTraits traits) {
    var definitions = categories.stream().map(MarketCategory::catalogDefinition).toList();
    CatalogTraits catalogTraits =
        new CatalogTraits(
            traits.material().getKey().asString(),
            Set.of(),
            traits
                .enchantments()
                .stream()
                .map(NamespacedKey::asString)
                .collect(Collectors.toUnmodifiableSet()),
            traits.completeMaximumEnchantments());
    return CatalogViewModel.categoryMembership(definitions, catalogTraits);
  }

  private synchronized void clearClassifiedProducts() {
    // Called from close(); it holds the same lock as the classification methods.
    classifiedProducts.clear();
  }

  /**
   * Searches every root category and its descendants depth first and returns the first node whose
   * key matches.
   */
  private Optional<MarketCategory> findCategory(String key) {
    return categories.stream()
        .map(category -> findCategory(category, key))
        .flatMap(Optional::stream)
        .findFirst();
  }

  private Optional<MarketCategory> findCategory(MarketCategory category, String key) {
    if (category.key().equals(key)) return Optional.of(category);
    return category.children().stream()
        .map(child -> findCategory(child, key))
        .flatMap(Optional::stream)
        .findFirst();
  }

  /**
   * Any key that starts with either prefix counts as special, with or without a parent suffix.
   */
  private static boolean isSpecialCategory(String key) {
    return key.startsWith(ALL_CATEGORY) || key.startsWith(OTHER_CATEGORY);
  }

  /**
   * specialCategory("__other", "tools") gives "__other:tools", and with a null parent it gives
   * plain "__other".
   */
  private static String specialCategory(String kind, String parentKey) {
    return parentKey == null ? kind : kind + CATEGORY_CONTEXT_SEPARATOR + parentKey;
  }

  /**
   * Splits at the first separator: "__all:tools" gives "tools", while "__all" gives null.
   */
  private static String specialCategoryParent(String key) {
    int separator = key.indexOf(CATEGORY_CONTEXT_SEPARATOR);
    return separator < 0 ? null : key.substring(separator + 1);
  }

  /**
   * Screen title for a selection: "All" at the root, the parent's name for a nested All, "Other"
   * for any Other entry, and the category's own name otherwise. A key that is not found gives
   * "Category".
   */
  private String categoryName(String key) {
    if (key.startsWith(ALL_CATEGORY)) {
      String parentKey = specialCategoryParent(key);
      return parentKey == null
          ? "All"
          : findCategory(parentKey).map(MarketCategory::name).orElse("Category");
    }
    if (key.startsWith(OTHER_CATEGORY)) return "Other";
    return findCategory(key).map(MarketCategory::name).orElse("Category");
  }

  /**
   * Looks up an active product, re-encodes its exemplar as the session's selected item, records
   * the view and opens the product screen. encoded() throws IllegalStateException if the stored
   * exemplar no longer produces the product key; from a click, that reaches the handler in
   * execute.
   */
  private void openProductByKey(Player player, MarketSession session, String productKey) {
    Optional<ProductSummary> found = gateway.productSummary(productKey);
    if (found.isEmpty()) {
      player.sendMessage(Component.text("That product is no longer active.", NamedTextColor.RED));
      openBrowse(player, session);
      return;
    }
    ProductSummary summary = found.orElseThrow();
    session.selectedItem(encoded(summary));
    // The view is recorded only after the summary is found.
    gateway.recordProductView(player.getUniqueId(), summary.productKey());
    openProduct(player, session, Optional.of(summary));
  }

  /**
   * Handles a click on an item in the player's own inventory. The clicked stack is encoded and
   * opened as a product even without an active market, in which case the product screen shows no
   * order data. An item the codec refuses sends the player back to browse with the message.
   */
  private void openProductFromInventory(
      Player player, MarketSession session, ItemStack snapshot) {
    try {
      var encoded = itemCodec.encode(snapshot);
      session.selectedItem(encoded);
      // Views are recorded only for items that have an active product.
      if (gateway.productSummary(encoded.key()).isPresent()) {
        gateway.recordProductView(player.getUniqueId(), encoded.key());
      }
      openProduct(player, session, gateway.productSummary(encoded.key()));
    } catch (IllegalArgumentException invalid) {
      player.sendMessage(
          Component.text(invalid.getMessage(), NamedTextColor.RED));
      openBrowse(player, session);
    }
  }

    /**
     * Draws the product screen for the selected item: 13 item, 22 order book, 39 to 41 statistics,
     * 20 and 24 instant buy and sell, 29 and 33 new buy and sell orders. The summary is empty when
     * the product has no active market. In that case the order-book tile has no action, statistics
     * are skipped and both instant buttons show as unavailable.
     */
    private void openProduct(Player player, MarketSession session, Optional<ProductSummary> activeSummary) {
        EncodedItem selected = session.selectedItem();
        if (selected == null) {
            openBrowse(player, session);
            return;
        }
        ProductSummary summary = activeSummary.orElse(null);
        View inventory = inventory(session, MarketGuiScreen.PRODUCT,
            Component.text("Market > " + selected.displayName(), NamedTextColor.DARK_GREEN));
        // Decoded from the selected payload, so the tile shows the exact item being traded.
        ItemStack exemplar = itemCodec.decode(selected.payload());
        inventory.setItem(13, exemplar);
        inventory.setItem(22, marketInformation(summary));
        if (summary != null) {
            session.action(22, new GuiAction.OpenView(MarketGuiScreen.ORDER_BOOK));
        }
        Long bestBid = summary == null ? null : summary.bestBuyPrice();
        Long bestAsk = summary == null ? null : summary.bestSellPrice();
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
        // Creating a buy order is offered whether or not the product has an active market.
        session.action(9 * 3 + 2, new GuiAction.StartOrder(OrderSide.BUY, TimeInForce.GTC));
        if (bestAsk != null) {
            // The availability at the best ask supplies the reason shown when instant buying is
            // impossible.
            MarketUiGateway.QuantityAvailability available =
                gateway.availableQuantity(player, selected, OrderSide.BUY, bestAsk);
            // The quote is requested for Long.MAX_VALUE items, and its quantity becomes the "You
            // can buy" figure. A quantity of 0 shows the unavailable tile with the reason from the
            // availability check.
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
            // The sell quote is requested only when the player can sell something at the best bid.
            // Otherwise a zero SaleQuote is used, so the quantity check below shows the
            // unavailable tile.
            long maximumSale = gateway.availableQuantity(player, selected, OrderSide.SELL, bestBid).maximum();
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
                // The tile text depends on maximumSale: 0 means the player holds nothing sellable,
                // and any other value is attributed to the buy orders being the player's own.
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
        control(inventory, session, BACK, Material.ARROW, "Back", new GuiAction.OpenView(MarketGuiScreen.BROWSE));
        // Favorite and watchlist toggles appear only for products with an active summary.
        if (summary != null) {
            MarketUiGateway.ProductPreference preference =
                gateway.productPreference(player.getUniqueId(), summary.productKey());
            control(inventory, session, 47, preference.favorite() ? Material.NETHER_STAR : Material.GRAY_DYE,
                preference.favorite() ? "Remove Favorite" : "Add Favorite", new GuiAction.ToggleFavorite());
            control(inventory, session, 48, preference.watched() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                preference.watched() ? "Remove from Watchlist" : "Add to Watchlist", new GuiAction.ToggleWatchlist());
        }
        // The My Orders and Inbox shortcuts go to slots 51 and 52 when they apply.
        playerNavigation(inventory, session, OWN_ORDERS, INBOX);
        control(inventory, session, REFRESH, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
        show(player, inventory);
    }

    /**
     * Draws the order book: buy levels in the left four columns and sell levels in the right four,
     * up to 16 per side. Side headers sit at 2 and 6 and the item at 4. If the product disappeared
     * after the product screen opened, the player goes back there with a message.
     */
    private void openOrderBook(Player player, MarketSession session) {
        EncodedItem selected = session.selectedItem();
        if (selected == null) {
            openBrowse(player, session);
            return;
        }
        // The summary is fetched fresh rather than taken from the product screen.
        ProductSummary summary = gateway.productSummary(selected.key()).orElse(null);
        if (summary == null) {
            player.sendMessage(Component.text("That product is no longer available.", NamedTextColor.RED));
            openProduct(player, session, Optional.empty());
            return;
        }
        // The limit of 16 keeps the levels in rows 1 to 4 at four per row. A 17th level would land
        // on row 5 and overwrite the bottom control row.
        List<OrderBookLevel> buys = gateway.orderBook(selected.key(), OrderSide.BUY, ORDER_BOOK_LEVELS);
        List<OrderBookLevel> sells = gateway.orderBook(selected.key(), OrderSide.SELL, ORDER_BOOK_LEVELS);
        View inventory = inventory(session, MarketGuiScreen.ORDER_BOOK,
            Component.text("Order Book: " + selected.displayName(), NamedTextColor.DARK_GREEN));

        inventory.setItem(2, orderBookHeader(OrderSide.BUY,
            displayQuantity(summary, OrderSide.BUY, summary.buyQuantity()), buys.size()));
        inventory.setItem(4, itemCodec.decode(selected.payload()));
        inventory.setItem(6, orderBookHeader(OrderSide.SELL,
            displayQuantity(summary, OrderSide.SELL, summary.sellQuantity()), sells.size()));
        renderOrderBookLevels(inventory, buys, OrderSide.BUY);
        renderOrderBookLevels(inventory, sells, OrderSide.SELL);
        // Each empty side gets a notice in the middle of its area, at 19 or 25.
        if (buys.isEmpty()) {
            inventory.setItem(19, unavailable("No buy offers", "There are no open buy orders"));
        }
        if (sells.isEmpty()) {
            inventory.setItem(25, unavailable("No sell offers", "There are no open sell orders"));
        }
        control(inventory, session, BACK, Material.ARROW, "Back to Product",
            new GuiAction.OpenView(MarketGuiScreen.PRODUCT));
        inventory.setItem(49, button(Material.PAPER, "How to read this", List.of(
            Component.text("Each tile is one price level", NamedTextColor.GRAY),
            Component.text("Stack size visualizes quantity (up to 64)", NamedTextColor.GRAY),
            Component.text("Running total starts at the best price", NamedTextColor.GRAY),
            Component.text("Trading term: order-book depth", NamedTextColor.DARK_GRAY))));
        control(inventory, session, REFRESH, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
        show(player, inventory);
    }

    /**
     * Places levels best first and keeps a running total. For a buy side with quantities 10, 5 and
     * 20, the tiles go to slots 9, 10 and 11 with cumulative 10, 15 and 35, while sell level 0
     * starts at slot 14. addExact throws rather than wrapping on overflow.
     */
    private void renderOrderBookLevels(View inventory, List<OrderBookLevel> levels, OrderSide side) {
        long cumulative = 0L;
        for (int index = 0; index < levels.size(); index++) {
            OrderBookLevel level = levels.get(index);
            cumulative = Math.addExact(cumulative, level.quantity());
            // Four levels per row from the second row on; buys on the left, sells on the right.
            int row = index / 4 + 1;
            int column = index % 4 + (side == OrderSide.BUY ? 0 : 5);
            int slot = row * ChestGui.COLUMNS + column;
            ItemStack icon = button(side == OrderSide.BUY
                    ? Material.LIME_STAINED_GLASS_PANE
                    : Material.RED_STAINED_GLASS_PANE,
                gateway.formatMoney(level.unitPrice()),
                List.of(
                    Component.text("Available: " + level.quantity(), NamedTextColor.WHITE),
                    Component.text((side == OrderSide.BUY ? "Buy orders: " : "Sell offers: ") + level.orderCount(),
                        NamedTextColor.GRAY),
                    Component.text("Cumulative: " + cumulative, NamedTextColor.AQUA)));
            // decorate set the amount to 1, so the quantity display is applied afterwards, capped
            // at 64.
            icon.setAmount((int) Math.min(64, level.quantity()));
            inventory.setItem(slot, icon);
        }
    }

    /**
     * Header tile with the side's total quantity, already formatted and possibly "∞", and the
     * number of levels shown.
     */
    private ItemStack orderBookHeader(OrderSide side, String totalQuantity, int visibleLevels) {
        String label = side == OrderSide.BUY ? "Buy Orders" : "Sell Offers";
        Material material = side == OrderSide.BUY ? Material.EMERALD : Material.REDSTONE;
        return button(material, label,
            List.of(
                Component.text("Total quantity: " + totalQuantity, NamedTextColor.WHITE),
                Component.text("Showing " + visibleLevels + " of up to " + ORDER_BOOK_LEVELS + " best price levels",
                    NamedTextColor.GRAY)));
    }

    /**
     * Lists the player's orders filtered by side and status, one configured page at a time. Only
     * OPEN orders get a cancel action. Product summaries for the page are fetched in one call, and
     * orders whose product is unknown show a barrier. A runtime failure is reported instead of
     * leaving the previous screen.
     */
    private void openOwnOrders(Player player, MarketSession session) {
        try {
            List<Order> orders = gateway.orders(player.getUniqueId(),
                session.ownOrderSideFilter(), session.ownOrderStatusFilter());
            int totalPages = Math.max(1, (orders.size() + pageSize - 1) / pageSize);
            if (session.page() >= totalPages) session.page(totalPages - 1);
            int from = Math.min(session.page() * pageSize, orders.size());
            int to = Math.min(from + pageSize, orders.size());
            View inventory = inventory(session, MarketGuiScreen.OWN_ORDERS,
                Component.text("My Orders: " + (session.page() + 1) + "/" + totalPages, NamedTextColor.DARK_GREEN));
            List<Order> visibleOrders = orders.subList(from, to);
            // One batch lookup covers all distinct products on the page.
            Map<String, ProductSummary> products = gateway.productSummaries(visibleOrders.stream()
                .map(Order::productKey).distinct().toList());
            List<Integer> contentSlots = centeredSlots(visibleOrders.size(), 5);
            int contentIndex = 0;
            for (Order order : visibleOrders) {
                int slot = contentSlots.get(contentIndex++);
                ProductSummary product = products.get(order.productKey());
                ItemStack icon = product == null ? new ItemStack(Material.BARRIER) : productStack(product);
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text(MarketGuiText.playerSide(order.side()) + " @ "
                    + gateway.formatMoney(order.unitPrice()), sideColor(order.side())));
                lore.add(Component.text("Remaining: " + order.remainingQuantity() + "/" + order.originalQuantity(), NamedTextColor.GRAY));
                lore.add(Component.text("Status: " + order.status(), NamedTextColor.GRAY));
                if (order.status() == OrderStatus.OPEN) {
                    lore.add(Component.text("Click to cancel", NamedTextColor.YELLOW));
                    session.action(slot, new GuiAction.CancelOrder(order.id()));
                }
                // The order's short id replaces the item's own name as the tile title.
                inventory.setItem(slot, decorate(icon, Component.text("Order " + shortId(order.id()), NamedTextColor.WHITE), lore));
            }
            control(inventory, session, BACK, Material.ARROW, "Back", new GuiAction.OpenView(MarketGuiScreen.BROWSE));
            if (session.page() > 0) control(inventory, session, PREVIOUS_PAGE, Material.ARROW, "Previous page", new GuiAction.ChangeOwnOrdersPage(session.page() - 1));
            if (session.page() + 1 < totalPages) control(inventory, session, NEXT_PAGE, Material.ARROW, "Next page", new GuiAction.ChangeOwnOrdersPage(session.page() + 1));
            inventory.setItem(OWN_ORDER_SIDE_FILTER, orderFilterButton(session.ownOrderSideFilter()));
            session.action(OWN_ORDER_SIDE_FILTER, new GuiAction.CycleOwnOrderSideFilter());
            inventory.setItem(OWN_ORDER_STATUS_FILTER, orderStatusFilterButton(session.ownOrderStatusFilter()));
            session.action(OWN_ORDER_STATUS_FILTER, new GuiAction.CycleOwnOrderStatusFilter());
            inventory.setItem(STATUS, button(Material.PAPER, orders.size() + " orders", List.of()));
            // -1 skips the My Orders button, since this screen is that list.
            playerNavigation(inventory, session, -1, INBOX);
            control(inventory, session, REFRESH, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
            show(player, inventory);
        } catch (RuntimeException failure) {
            fail(player, "Could not load your orders", failure);
        }
    }

    /**
     * Draws the admin hub. The permission is checked again on every draw, and the inventory closes
     * if it was revoked. Tiles lead to freezing, player orders, the server shop, recovery,
     * emergency controls, restricted items and audit history, and slot 24 manages the item in the
     * main hand.
     */
    private void openAdminDashboard(Player player, MarketSession session) {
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
        // The held item is read when the screen is drawn, so a different item shows only after a
        // refresh, as the placeholder tells the player.
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!held.isEmpty()) {
            try {
                // asOne gives a one-item copy, so the stack in hand is neither changed nor
                // counted.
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
                // The action carries the product key. In execute, the click type decides between
                // toggling the blacklist and setting a price bound.
                session.action(9 * 2 + 6, new GuiAction.ToggleItemBlacklist(item.key()));
            } catch (RuntimeException ignored) {
                inventory.setItem(9 * 2 + 6, unavailable("Held Item Controls", "This item cannot be traded"));
            }
        } else {
            inventory.setItem(9 * 2 + 6, button(Material.GRAY_DYE, "Held Item Rules", List.of(
                Component.text("Hold the item you want to manage in your main hand.", NamedTextColor.GRAY),
                Component.text("Then click Refresh below.", NamedTextColor.YELLOW))));
        }
        control(inventory, session, REFRESH, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
        show(player, inventory);
    }

    /**
     * Lists every open order across players, filtered by side and the admin query and paged by the
     * configured page size. Each order opens a cancellation confirmation, and slot 52 offers to
     * cancel every order that matches the current filters.
     */
    private void openAdminOrders(Player player, MarketSession session) {
        if (!player.hasPermission("market.admin")) {
            player.closeInventory();
            return;
        }
        // Lowercased once here; matchesAdminQuery compares against this lowercased text.
        var query = session.adminQuery().toLowerCase(Locale.ROOT);
        // Filters run on the full list before paging, so the page count reflects only matches.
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
        // The loop walks the full list, so index - from maps the page's entries onto slots from 0
        // upwards.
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
            // A click asks for confirmation rather than cancelling at once.
            session.action(slot, new GuiAction.RequestAdminConfirmation(
                    "cancel-order", order.id().toString()));
        }
        control(inventory, session, BACK, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN));
        if (session.page() > 0) {
            control(inventory, session, PREVIOUS_PAGE, Material.ARROW, "Previous page",
                    new GuiAction.ChangeAdminOrdersPage(session.page() - 1));
        }
        if (session.page() + 1 < totalPages) {
            control(inventory, session, NEXT_PAGE, Material.ARROW, "Next page",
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
            inventory.setItem(52, button(Material.TNT, "Cancel Filtered Orders", List.of(
                    Component.text("Affected orders: " + orders.size(), NamedTextColor.RED),
                    Component.text("Requires confirmation", NamedTextColor.YELLOW))));
            // No target is passed. executeAdminConfirmation recomputes the matching orders when
            // the admin confirms, so orders that start matching in between are included.
            session.action(52, new GuiAction.RequestAdminConfirmation("cancel-filtered", ""));
        }
        show(player, inventory);
    }

    /**
     * Shows the configured admin-backed items with their settings, live stock and open order
     * volume. An item whose payload cannot be decoded shows as a barrier rather than failing the
     * whole screen.
     */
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
                // A capacity of Long.MAX_VALUE is shown as "∞".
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
        control(inventory, session, BACK, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN));
        if (session.page() > 0) {
            control(inventory, session, PREVIOUS_PAGE, Material.ARROW, "Previous page",
                    new GuiAction.ChangeAdminServerShopPage(session.page() - 1));
        }
        if (session.page() + 1 < totalPages) {
            control(inventory, session, NEXT_PAGE, Material.ARROW, "Next page",
                    new GuiAction.ChangeAdminServerShopPage(session.page() + 1));
        }
        control(inventory, session, REFRESH, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
        show(player, inventory);
    }

    /**
     * Lists unresolved operations, each of which opens its own recovery screen. Unlike the other
     * paged screens, disabled arrow tiles fill slots 46 and 50 when there is no previous or next
     * page.
     */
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
        control(inventory, session, BACK, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN));
        if (session.page() > 0) {
            control(inventory, session, PREVIOUS_PAGE, Material.ARROW, "Previous page",
                    new GuiAction.ChangeAdminTransactionsPage(session.page() - 1));
        } else inventory.setItem(PREVIOUS_PAGE, unavailable("Previous page", "Already on the first page"));
        inventory.setItem(STATUS, button(Material.PAPER, "Page " + (session.page() + 1)
                + " of " + totalPages, List.of(Component.text(
                operations.size() + " transaction(s)", NamedTextColor.GRAY))));
        if (session.page() + 1 < totalPages) {
            control(inventory, session, NEXT_PAGE, Material.ARROW, "Next page",
                    new GuiAction.ChangeAdminTransactionsPage(session.page() + 1));
        } else inventory.setItem(NEXT_PAGE, unavailable("Next page", "Already on the last page"));
        show(player, inventory);
    }

    /**
     * Looks the operation up again by id, and opens the recovery list instead if it has been
     * resolved since. All three buttons go through the admin confirmation screen.
     */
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
        control(inventory, session, BACK, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.ADMIN_RECOVERY));
        show(player, inventory);
    }

    /**
     * The confirmation action is "operation-" plus the given name, for example "operation-retry".
     * executeAdminConfirmation strips the prefix back to "retry" for resolveOperation.
     */
    private void recoveryButton(View inventory, MarketSession session, int slot,
                                Material material, String name, String action, UUID operationId) {
        inventory.setItem(slot, button(material, name, List.of(Component.text(
                "Consequential action — confirmation required", NamedTextColor.RED))));
        session.action(slot, new GuiAction.RequestAdminConfirmation(
                "operation-" + action, operationId.toString()));
    }

    /**
     * Lists every product with an admin rule. Items whose product has no active summary show as
     * barriers.
     */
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

    /**
     * Each emergency button asks for confirmation with "emergency-" plus its control name, such as
     * "emergency-buys".
     */
    private void openAdminEmergency(Player player, MarketSession session) {
        var controls = gateway.emergencyControls();
        var inventory = inventory(session, MarketGuiScreen.ADMIN_EMERGENCY,
                Component.text("Emergency Controls", NamedTextColor.DARK_RED));
        emergencyButton(inventory, session, 19, "buys", controls.buysFrozen(), "New Buy Orders");
        emergencyButton(inventory, session, 21, "sells", controls.sellsFrozen(), "New Sell Orders");
        emergencyButton(inventory, session, 23, "withdrawals", controls.withdrawalsFrozen(), "Inbox Withdrawals");
        emergencyButton(inventory, session, 25, "server-shop", controls.serverShopFrozen(), "Server Shop Trading");
        control(inventory, session, BACK, Material.ARROW, "Back",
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

    /**
     * Shared Back button and page arrows for admin lists. ChangeAdminPage reopens whichever screen
     * the click came from, through openView on the source.
     */
    private void adminPagedControls(View inventory, MarketSession session,
                                    int totalPages, MarketGuiScreen back) {
        control(inventory, session, BACK, Material.ARROW, "Back", new GuiAction.OpenView(back));
        if (session.page() > 0) {
            control(inventory, session, PREVIOUS_PAGE, Material.ARROW, "Previous page",
                    new GuiAction.ChangeAdminPage(session.page() - 1));
        }
        if (session.page() + 1 < totalPages) {
            control(inventory, session, NEXT_PAGE, Material.ARROW, "Next page",
                    new GuiAction.ChangeAdminPage(session.page() + 1));
        }
    }

    /**
     * Draws the item inbox after any pending money credit has been claimed. Deliveries are listed
     * a page at a time, and only AVAILABLE ones get a claim action. Claim all sits at 48 whenever
     * any delivery exists, and failures are reported through fail.
     */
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
                // Deliveries whose product is unknown show as a plain chest.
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
            control(inventory, session, BACK, Material.ARROW, "Back",
                    new GuiAction.OpenView(MarketGuiScreen.BROWSE));
            if (session.page() > 0) control(inventory, session, PREVIOUS_PAGE, Material.ARROW,
                    "Previous page", new GuiAction.ChangeInboxPage(session.page() - 1));
            if (session.page() + 1 < totalPages)
                control(inventory, session, NEXT_PAGE, Material.ARROW, "Next page",
                        new GuiAction.ChangeInboxPage(session.page() + 1));
            if (!deliveries.isEmpty())
                control(inventory, session, CLAIM_ALL, Material.HOPPER, "Claim all", new GuiAction.ClaimAll());
            inventory.setItem(STATUS, button(Material.CHEST, deliveries.size() + " item "
                    + (deliveries.size() == 1 ? "delivery" : "deliveries"), List.of()));
            // -1 hides the Inbox button on the inbox itself.
            playerNavigation(inventory, session, OWN_ORDERS, -1);
            control(inventory, session, REFRESH, Material.SUNFLOWER, "Refresh", new GuiAction.Refresh());
            show(player, inventory);
        } catch (RuntimeException failure) {
            fail(player, "Could not load your inbox", failure);
        }
    }

    /**
     * Slots for the claim-amount buttons: 1, 16, 32 and 64 items in slots 20 to 23, the maximum at
     * 24 and the custom sign at 31.
     */
    private static final int CLAIM_QUANTITY_SMALL_SLOT = 20;

    private static final int CLAIM_QUANTITY_LARGE_SLOT = 21;

    private static final int CLAIM_QUANTITY_STACK_SLOT = 22;

    private static final int CLAIM_QUANTITY_DOUBLE_STACK_SLOT = 23;

    private static final int CLAIM_QUANTITY_MAX_SLOT = 24;

    private static final int CLAIM_QUANTITY_CUSTOM_SLOT = 31;

    /**
     * Lets the player pick how many items of one available delivery to claim. The maximum is the
     * smaller of the delivery quantity and the claim capacity. With 40 waiting and room for 100,
     * the maximum is 40, so the 1, 16 and 32 buttons show, 64 is hidden, and Max claims 40. No
     * room at all shows an "Inventory full" tile at slot 22.
     */
    private void openClaimQuantity(final Player player, final MarketSession session, final long deliveryId) {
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

        // The gateway reports how much of this delivery currently fits.
        final long capacity = this.gateway.claimCapacity(player, deliveryId);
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
            inventory.setItem(
                    CLAIM_QUANTITY_STACK_SLOT,
                    unavailable(
                            "Inventory full", "Make room before claiming this delivery"));
        }
        // Back keeps the current inbox page instead of returning to the first.
        control(
                inventory,
                session,
                BACK,
                Material.ARROW,
                "Back",
                new GuiAction.ChangeInboxPage(session.page()));
        show(player, inventory);
    }

    /**
     * Adds the My Orders and Inbox shortcuts only when there is something behind them: an open
     * order, or credit or deliveries. A negative slot skips that button.
     */
    private void playerNavigation(
            final View inventory, final MarketSession session, final int ordersSlot, final int inboxSlot) {
        final UUID playerId = session.playerId();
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

    /**
     * Adds one fixed-size claim button unless its quantity exceeds the maximum. The icon's stack
     * size shows the quantity.
     */
    private void claimQuantityControl(
            final View inventory,
            final MarketSession session,
            final int slot,
            final long deliveryId,
            final int quantity,
            final long maximum) {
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

    /**
     * Asks for a claim amount on a sign. Capacity is checked before prompting and again after the
     * answer, because the inventory can change while the sign is open. "cancel" returns to the
     * amount screen.
     */
    private void askClaimQuantity(
            final Player player, final MarketSession session, final long deliveryId) {
        final long maximum = this.gateway.claimCapacity(player, deliveryId);
        if (maximum <= 0) {
            player.sendMessage(
                    Component.text(
                            "Make enough inventory space before claiming this delivery.",
                            NamedTextColor.RED));
            openClaimQuantity(player, session, deliveryId);
            return;
        }
        // The answer arrives through a callback; withSession drops it if the player has since
        // moved to another session.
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
                                // parseQuantity limits the input to 1 to 1,000,000 before the
                                // capacity check.
                                final long quantity = parseQuantity(response);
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

    /**
     * Entry point for placing an order on the selected item. Buys need discovery first, and an IOC
     * order needs a best opposite price, which becomes the limit for the quantity screen. A GTC
     * buy asks for the price first and the quantity second; every other combination asks for the
     * quantity first.
     */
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
        if (side == OrderSide.BUY
                && this.discoveryTracker != null
                && !this.discoveryTracker.hasDiscovered(player, selected)) {
            player.sendMessage(Component.text(
                    "You must have held this item in your inventory before you can buy it.",
                    NamedTextColor.RED));
            openProduct(player, session, this.gateway.productSummary(selected.key()));
            return;
        }
        Long immediateLimit = null;
        if (timeInForce == TimeInForce.IOC) {
            final ProductSummary summary = this.gateway.productSummary(selected.key()).orElse(null);
            // An IOC buy is limited by the lowest sell price and an IOC sell by the highest buy
            // price. A null means that side is empty and there is nothing to match.
            immediateLimit = summary == null
                    ? null
                    : side == OrderSide.BUY ? summary.bestSellPrice() : summary.bestBuyPrice();
            if (immediateLimit == null) {
                player.sendMessage(Component.text("There are no matching orders right now.", NamedTextColor.RED));
                openProduct(player, session, Optional.ofNullable(summary));
                return;
            }
        }

        // A unit price left over from an earlier flow is cleared, so the quantity screen does not
        // quote it.
        session.pendingUnitPrice(null);
        if (side == OrderSide.BUY && timeInForce == TimeInForce.GTC) {
            // A quantity of 0 marks the price-first path.
            openPrice(player, session, selected, side, 0L);
        } else {
            openQuantity(player, session, side, timeInForce, immediateLimit);
        }
    }

    /**
     * Draws the quantity chooser using availability from the gateway. Fixed buttons cover 1, 16,
     * 32 and 64. Buys add 27-stack and 52-stack buttons and, for IOC, a top-up button, while sells
     * add a Max button. A custom amount sign sits at 31, and with nothing available a single
     * explanatory tile replaces all of them.
     */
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
        // During a price-first buy, the chosen unit price is shown so the quantity buttons can
        // quote totals against it.
        if (side == OrderSide.BUY && timeInForce == TimeInForce.GTC && session.pendingUnitPrice() != null) {
            availabilityLore.add(Component.text(
                    "Your price per item: " + this.gateway.formatMoney(session.pendingUnitPrice()),
                    NamedTextColor.YELLOW));
            availabilityLore.add(Component.text(
                    "Choose a quantity to see the exact total",
                    NamedTextColor.GOLD));
        }
        if (immediateLimit != null) {
            availabilityLore.add(Component.text(
                    side == OrderSide.BUY
                            ? "Purchases are delivered through your inbox"
                            : "Sale proceeds are credited through your inbox",
                    NamedTextColor.GRAY));
            // For immediate trades, a quote for the full maximum shows the best unit price and the
            // total, plus a seller fee line when one applies.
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
                // The chest buttons scale with the item's stack size: a 64-stack item gives 1728
                // and 3328 items, a 16-stack item 432 and 832, and an unstackable item 27 and 52.
                // multiplyExact throws rather than wrapping.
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
                // The top-up button needs instant pricing, so it is offered only for IOC buys.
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
            inventory.setItem(22, unavailable(
                    "No quantity available",
                    unavailableReason));
        }
        control(inventory, session, BACK, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.PRODUCT));
        show(player, inventory);
    }

    /**
     * Checks a chosen quantity against fresh availability, then routes it. IOC trades are
     * re-quoted and must be fully fillable with a limit price, or the player chooses again. A
     * price-first buy goes to confirmation with the stored price, and everything else, such as a
     * GTC sell, continues to the price screen.
     */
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

        final MarketUiGateway.QuantityAvailability available =
                this.gateway.availableQuantity(player, selected, side, immediateLimit);
        final long maximum = available.maximum();
        // With a maximum of 30 and 40 chosen, for example, the quantity screen reopens with
        // "Choose a quantity from 1 to 30."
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
                // A quote for fewer items than chosen, or one without a limit price, means the
                // order book or the balance changed since the screen was drawn.
                if (quote.quantity() != quantity || quote.limitUnitPrice() == null) {
                    player.sendMessage(Component.text(
                            "The available orders or your balance changed. Choose a new quantity.",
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

    /**
     * Draws the price screen: trade history on the item, three preset prices and a custom price
     * sign. A quantity of 0 marks a price-first buy, where the chosen price leads to the quantity
     * screen rather than to confirmation.
     */
    private void openPrice(
            final Player player, final MarketSession session, final EncodedItem item, final OrderSide side,
            final long quantity) {
        final ProductSummary summary = this.gateway.productSummary(item.key()).orElse(null);
        // Statistics are requested only for products with an active summary.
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
        // The reference is the best price on the player's own side: the highest bid for a buy, the
        // lowest offer for a sell.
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
        // The custom price keeps the quantity chosen so far.
        session.action(31, new GuiAction.CustomPrice(side, quantity));
        control(inventory, session, BACK, Material.ARROW, "Back",
                new GuiAction.OpenView(MarketGuiScreen.PRODUCT));
        show(player, inventory);
    }

    /**
     * Computes a price one step ahead of the best on the same side. Buys add the parsed 0.1,
     * falling back to 1 when the gateway refuses decimals; sells subtract it. If 0.1 parses to 10,
     * a best bid of 500 becomes 510 and a best offer of 500 becomes 490. A sell best at or below
     * the step, or a buy that would overflow, returns null.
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
        if (side == OrderSide.BUY) {
            try {
                return Math.addExact(best, adjustment);
            } catch (final ArithmeticException overflow) {
                return null;
            }
        }
        return best > adjustment ? best - adjustment : null;
    }

    /**
     * A null price draws a disabled tile with the description. Otherwise the slot gets a button
     * that records ChoosePrice with the side, the quantity and the price.
     */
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

    /**
     * Asks for a quantity on a sign. "cancel" or invalid input reopens the quantity screen, and a
     * valid number goes through chooseQuantity's checks.
     */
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
                    if (isCancel(response)) {
                        openQuantity(player, session, side, timeInForce, immediateLimit);
                        return;
                    }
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

    /**
     * Asks for a unit price in chat. "cancel" returns to the product screen, and a parse failure
     * shows the error and asks again with the same arguments. A buy with quantity 0 stores the
     * price and opens the quantity screen; any other order goes to confirmation as GTC.
     */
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
                // Quantity 0 on a buy means the price was chosen before the quantity.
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

    /**
     * Shows the confirmation screen for a pending order. If maximumValue overflows with
     * ArithmeticException, the player is told the value is too large and returns to the product
     * screen. Otherwise the order is stored on the session so that Confirm at slot 30 can place
     * it.
     */
    private void confirmOrder(Player player, MarketSession session, PendingOrder order) {
        try {
            // Called only for its overflow check; the value itself is computed again where it is
            // displayed.
            order.maximumValue();
        } catch (ArithmeticException invalid) {
            player.sendMessage(Component.text(
                    "That order value is too large.",
                    NamedTextColor.RED
            ));
            openProduct(player, session, gateway.productSummary(order.item().key()));
            return;
        }

        session.pendingOrder(order);
        View inventory = inventory(session, MarketGuiScreen.CONFIRM_ORDER,
                Component.text("Confirm Order", NamedTextColor.DARK_GREEN));
        ItemStack preview = itemCodec.decode(order.item().payload());
        inventory.setItem(13, appendLore(preview, orderLore(order)));
        control(inventory, session, 30, Material.LIME_CONCRETE,
                "Confirm", new GuiAction.ConfirmOrder());
        control(inventory, session, 32, Material.RED_CONCRETE,
                "Cancel", new GuiAction.OpenView(MarketGuiScreen.PRODUCT));
        show(player, inventory);
    }

    /**
     * Handles clicks while a market view is on top. Clicks on a stale screen, one whose session or
     * generation no longer matches, are ignored. A click on an item in the player's own inventory
     * opens it as a product. A click on a slot with an action runs that action one tick later
     * through execute, unless a read-only session blocks it.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        MarketViewHolder holder = holder(event.getView().getTopInventory());
        if (holder == null) {
            return;
        }
        // Cancelled before the session check, so even a stale market screen never lets items move.
        event.setCancelled(true);

        MarketSession session = validSession(player, holder);
        if (session == null) {
            return;
        }

        if (event.getClickedInventory() == event.getView().getBottomInventory()) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && !clicked.isEmpty()) {
                // The clicked stack is cloned now because it may change before the next tick.
                ItemStack snapshot = clicked.clone();
                Bukkit.getScheduler().runTask(plugin, () -> withView(player, session, holder,
                        () -> openProductFromInventory(player, session, snapshot)));
            }
            return;
        }
        // Clicks that land in neither inventory, such as outside the window, stop here.
        if (event.getClickedInventory() != event.getView().getTopInventory()) {
            return;
        }

        // Raw slots for the top chest run from 0 to 53, matching the numbers actions were
        // registered under.
        GuiAction action = session.action(event.getRawSlot());
        if (action != null) {
            // The sound plays before the read-only check, so refused clicks still give audible
            // feedback.
            playButtonSound(player);
            if (session.readOnly() && changesMarketState(action)) {
                player.sendMessage(Component.text(
                        "This market view is read-only. Visit a Market Broker to trade or claim items.",
                        NamedTextColor.YELLOW
                ));
                return;
            }
            ClickType click = event.getClick();
            // When the task runs, withView checks that a market view of the same session and
            // generation is still open, so a close or a session change in between drops the click.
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

    /**
     * Drags are cancelled whenever a market view is on top, even when they touch only the player's
     * own inventory.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (holder(event.getView().getTopInventory()) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * The check is deferred one tick, because switching screens can fire a close before the next
     * view opens. If no market view is open afterwards and no chat or sign prompt is pending, the
     * session is removed. Only the session whose screen closed is removed; a newer session stays.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        MarketViewHolder closed = holder(event.getView().getTopInventory());
        if (closed == null) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            Inventory top = player.getOpenInventory().getTopInventory();
            MarketViewHolder current = holder(top);
            if (current == null && !prompts.hasPrompt(player.getUniqueId())) {
                sessions.computeIfPresent(player.getUniqueId(), (id, session) ->
                        session.id().equals(closed.sessionId()) ? null : session);
            }
        });
    }

    /**
     * Drops all per-player state: the session, any pending browse request and any open prompt.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        sessions.remove(id);
        browseRequests.remove(id);
        prompts.cancel(id);
    }

    /**
     * Dispatches a clicked action on the main thread. source is the screen the click came from,
     * used for page changes, admin returns and refresh. A RuntimeException from any branch is
     * logged and reported, and the source screen is drawn again.
     */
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
                    // Price-first buy: the price is stored and the quantity screen opens; break
                    // ends this switch arm.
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
                    // Cycles through All, Buy and Sell, then back to All.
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
                    // Shift is checked before right-click, so a shift-right-click sets the
                    // maximum, not the minimum.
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
                    PendingOrder pending = session.pendingOrder();
                    if (pending == null) {
                        openBrowse(player, session);
                    } else {
                        // The UiResult message is sent either way, and the pending order is
                        // cleared when the refresh runs after placeOrder.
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
                    // A shift-click toggles the others-only view; a plain click cycles the order
                    // side.
                    if (click.isShiftClick()) {
                        session.otherOrdersOnly(!session.otherOrdersOnly());
                    } else {
                        session.orderFilter(switch (session.orderFilter()) {
                            case null -> OrderSide.BUY;
                            case BUY -> OrderSide.SELL;
                            case SELL -> null;
                        });
                    }
                    // Redraws the screen the filter was changed on, with the new filter applied.
                    refreshBrowseView(player, session, source);
                }
                case GuiAction.CycleProductSort ignored -> {
                    ProductSort[] sorts = ProductSort.values();
                    // Wraps with modulo, so with three sorts the third goes back to the first.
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
                    // Cycles OPEN, FILLED, CANCELLED, FAILED and PREPARED, then OPEN again.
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
     * Actions that trade, claim or change preferences. A read-only session refuses exactly these,
     * while navigation, filters, search and refresh still work.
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

    /**
     * Maps a screen type to its opener. QUANTITY and PRICE have arguments that live only in the
     * click, so they fall back to the product screen, and ADMIN_OPERATION falls back to the
     * recovery list. CATEGORIES resets the category path first, and INBOX resets the page.
     */
    private void openView(Player player, MarketSession session, MarketGuiScreen target) {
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
            // Returns to whichever screen opened the confirmation.
            case ADMIN_CONFIRM -> openView(player, session, session.adminConfirmReturn());
            case ADMIN_SERVER_SHOP -> openAdminServerShop(player, session);
            default -> {
            }
        }
    }

    // Inside an open category the category menu is rebuilt with the new filter; otherwise the source view reopens.
    private void refreshBrowseView(Player player, MarketSession session, MarketGuiScreen source) {
        if (source == MarketGuiScreen.CATEGORIES && session.category() != null) {
            MarketCategory category = findCategory(session.category()).orElse(null);
            if (category == null) {
                openBrowse(player, session);
                return;
            }
            // Only the category's own products reach categoryMenuData, so the counts stay inside
            // that category.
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

    /**
     * Draws the confirmation screen for an admin action and remembers where Cancel returns.
     * Cancelling a sell order offers two choices, returning the items or confiscating them; every
     * other action gets a single Confirm.
     */
    private void openAdminConfirmation(Player player, MarketSession session, MarketGuiScreen returnView,
            String action, String target) {
        session.adminConfirmReturn(returnView);
        View inventory = inventory(session, MarketGuiScreen.ADMIN_CONFIRM,
                Component.text("Confirm Administrative Action", NamedTextColor.DARK_RED));
        inventory.setItem(13, button(Material.ANVIL, "Confirm: " + action.replace('-', ' '),
                List.of(Component.text(target.isBlank() ? "This affects market-wide state." : "Target: " + target, NamedTextColor.GRAY),
                        Component.text("This action is recorded in audit history.", NamedTextColor.YELLOW))));
        // The target's side is looked up among the current open orders, and only a sell order gets
        // the extra confiscate option.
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

    /**
     * Runs a confirmed admin action by name. Targets are parsed with UUID.fromString, so a
     * malformed target throws IllegalArgumentException into the handler in execute.
     * "cancel-filtered" recomputes the list from the current query and side filter at this moment,
     * and unknown names return to the dashboard.
     */
    private void executeAdminConfirmation(Player player, MarketSession session, String action, String target) {
        if (action.equals("open-market")) {
            gateway.setMarketFrozen(false, "", player.getName());
            openAdminDashboard(player, session);
        } else if (action.equals("cancel-order")) {
            // A single cancellation goes through the bulk call with a one-element list.
            result(player, gateway.adminCancelOrders(List.of(UUID.fromString(target)), player.getName()), () -> openAdminOrders(player, session));
        } else if (action.equals("confiscate-order")) {
            result(player, gateway.adminCancelAndConfiscate(UUID.fromString(target), player.getUniqueId(), player.getName()), () -> openAdminOrders(player, session));
        } else if (action.equals("cancel-filtered")) {
            String query = session.adminQuery().toLowerCase(Locale.ROOT);
            List<UUID> ids = gateway.openOrders().stream()
                    .filter(order -> session.adminOrderSideFilter() == null || order.side() == session.adminOrderSideFilter())
                    .filter(order -> matchesAdminQuery(order, query))
                    .map(Order::id).toList();
            result(player, gateway.adminCancelOrders(ids, player.getName()), () -> openAdminOrders(player, session));
        } else if (action.startsWith("emergency-")) {
            // Stripping the prefix turns "emergency-buys" into "buys" for the gateway.
            gateway.toggleEmergencyControl(action.substring("emergency-".length()), player.getName());
            openAdminEmergency(player, session);
        } else if (action.startsWith("operation-")) {
            result(player, gateway.resolveOperation(UUID.fromString(target),
                    action.substring("operation-".length()), player.getName()), () -> openAdminRecovery(player, session));
        } else {
            openAdminDashboard(player, session);
        }
    }

    /**
     * Freezing needs a reason. Answering "cancel" leaves the market open and returns to the
     * dashboard.
     */
    private void askFreezeReason(Player player, MarketSession session) {
        prompts.ask(player, Component.text("Enter the freeze reason (or 'cancel'):", NamedTextColor.YELLOW), response -> withSession(player, session, () -> {
            if (!isCancel(response)) gateway.setMarketFrozen(true, response, player.getName());
            openAdminDashboard(player, session);
        }));
    }

    /**
     * "clear" empties the query, "cancel" keeps it, and any other answer becomes the new query.
     */
    private void askAdminOrderSearch(Player player, MarketSession session) {
        prompts.ask(player, Component.text("Player UUID, product key, price:<amount>, min:<amount>, max:<amount>; 'clear' resets:", NamedTextColor.YELLOW), response -> withSession(player, session, () -> {
            if (!isCancel(response)) session.adminQuery(response.equalsIgnoreCase("clear") ? "" : response);
            openAdminOrders(player, session);
        }));
    }

    /**
     * Matches an order against the lowercased query. "price:5", "min:5" and "max:5" compare the
     * unit price for equality, from below and from above, and an amount that cannot be parsed
     * matches nothing. Any other text matches a substring of the owner UUID or the product key.
     */
    private boolean matchesAdminQuery(Order order, String query) {
        if (query.isBlank()) return true;
        try {
            if (query.startsWith("price:")) return order.unitPrice() == gateway.parsePrice(query.substring(6));
            if (query.startsWith("min:")) return order.unitPrice() >= gateway.parsePrice(query.substring(4));
            if (query.startsWith("max:")) return order.unitPrice() <= gateway.parsePrice(query.substring(4));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return order.ownerId().toString().toLowerCase(Locale.ROOT).contains(query)
                || order.productKey().toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Sets one price bound from chat, or clears it with "clear". The rules are read before and
     * after the change. If the new pair has a minimum above the maximum, such as 150 against 100,
     * the bound just set returns to its earlier value and the player sees an error.
     */
    private void askAdminPriceBound(Player player, MarketSession session, String productKey, boolean minimum) {
        prompts.ask(player, Component.text("Enter the " + (minimum ? "minimum" : "maximum") + " price, or 'clear':", NamedTextColor.YELLOW), response -> withSession(player, session, () -> {
            try {
                // "clear" passes null, which is what removes the bound.
                Long value = response.equalsIgnoreCase("clear") ? null : gateway.parsePrice(response);
                MarketUiGateway.AdminItemRules earlier = gateway.adminItemRules(productKey);
                if (minimum) gateway.setMinimumPrice(productKey, value); else gateway.setMaximumPrice(productKey, value);
                MarketUiGateway.AdminItemRules rules = gateway.adminItemRules(productKey);
                if (rules.minimumPrice() != null && rules.maximumPrice() != null
                        && rules.minimumPrice() > rules.maximumPrice()) {
                    // On conflict the bound just set is restored to its earlier value.
                    if (minimum) gateway.setMinimumPrice(productKey, earlier.minimumPrice()); else gateway.setMaximumPrice(productKey, earlier.maximumPrice());
                    throw new IllegalArgumentException("The minimum price cannot exceed the maximum price.");
                }
                openAdminDashboard(player, session);
            } catch (IllegalArgumentException invalid) {
                player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
                openAdminDashboard(player, session);
            }
        }));
    }

    /**
     * A refresh from the confirmation screen goes to the product screen instead, so the
     * confirmation is not redrawn after a failed or repeated action.
     */
    private void refresh(Player player, MarketSession session, MarketGuiScreen source) {
        openView(player, session, source == MarketGuiScreen.CONFIRM_ORDER ? MarketGuiScreen.PRODUCT : source);
    }

    /**
     * "cancel" keeps the current query and "clear" empties it; the browse screen reopens either
     * way.
     */
    private void askSearch(Player player, MarketSession session) {
        prompts.ask(player, Component.text("Enter a product name (type 'clear' to reset):", NamedTextColor.YELLOW),
                response -> withSession(player, session, () -> {
            if (!isCancel(response)) {
                session.query(response.equalsIgnoreCase("clear") ? "" : response);
            }
            openBrowse(player, session);
        }));
    }

    /**
     * Uses the same session query as the browse search, so a catalog search also filters the
     * browse list.
     */
    private void askCatalogSearch(Player player, MarketSession session) {
        prompts.ask(player, Component.text("Enter an item name (type 'clear' to reset):", NamedTextColor.YELLOW),
                response -> withSession(player, session, () -> {
            if (!isCancel(response)) {
                session.query(response.equalsIgnoreCase("clear") ? "" : response);
            }
            openBuyCatalog(player, session);
        }));
    }


    /**
     * DIAMOND_SWORD becomes "Diamond Sword".
     */
    private static String readableMaterialName(Material material) {
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Sends the gateway's message and then redraws, whether or not the action succeeded.
     */
    private void result(Player player, MarketUiGateway.UiResult result, Runnable refresh) {
        player.sendMessage(result.message());
        refresh.run();
    }

    private View inventory(MarketSession session, MarketGuiScreen type, Component title) {
        return inventory(session, type, title, FULL_INVENTORY_SIZE);
    }

    /**
     * Starts a new screen. resetActions supplies the generation this screen belongs to. The name
     * is the plain text of the title, prefixed "View Only | " for read-only sessions, and every
     * slot starts as a gray pane.
     */
    private View inventory(MarketSession session, MarketGuiScreen type, Component title, int size) {
        long generation = session.resetActions();
        String name = PlainTextComponentSerializer.plainText().serialize(title);
        if (session.readOnly()) {
            name = "View Only | " + name;
        }
        View view = new View(type, size / ChestGui.COLUMNS, name, generation);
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
        // The reset flag is consumed once per show, whichever path follows.
        boolean resetCursor = replacement.consumeCursorReset();
        // Updating the open inventory in place avoids opening a new window.
        if (!resetCursor && currentHolder != null && session != null && currentHolder.sessionId().equals(session.id())
                && current.getSize() == replacement.size()) {
            currentHolder.update(replacement.generation(), replacement.view());
            applyContents(current, replacement);
            return;
        }
        // With no registered session nothing is opened.
        if (session == null) {
            return;
        }
        // The fresh holder carries the session id and generation that later clicks are checked
        // against.
        MarketViewHolder holder =
            new MarketViewHolder(session.id(), replacement.generation(), replacement.view());
        Inventory rendered = Bukkit.createInventory(
            holder, replacement.size(), Component.text(replacement.name(), NamedTextColor.DARK_GREEN));
        // The holder is attached to the new inventory before the contents are copied and it is
        // opened.
        holder.attach(rendered);
        applyContents(rendered, replacement);
        player.openInventory(rendered);
    }

    /**
     * Copies every slot, cloning each stack so the live inventory never shares objects with the
     * View. Slots without an item are cleared.
     */
    private static void applyContents(Inventory target, View source) {
        for (int slot = 0; slot < source.size(); slot++) {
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

    /**
     * A holder is valid only for the current session and its latest generation, so a click on an
     * older screen of the same session fails the generation check.
     */
    private MarketSession validSession(Player player, MarketViewHolder holder) {
        MarketSession session = sessions.get(player.getUniqueId());
        if (session == null || !session.id().equals(holder.sessionId()) || session.generation() != holder.generation()) {
            return null;
        }
        return session;
    }


    /**
     * Runs the task only if the player is online and the expected session is still the registered
     * one. Prompt answers and deferred clicks go through here.
     */
    private void withSession(Player player, MarketSession expected, Runnable task) {
        MarketSession current = sessions.get(player.getUniqueId());
        if (player.isOnline() && current == expected && current.id().equals(expected.id())) {
            task.run();
        }
    }

    /**
     * Also requires a market view of the same session and generation on top, so a deferred click
     * does nothing if the screen changed or closed in the meantime.
     */
    private void withView(Player player, MarketSession expected, MarketViewHolder expectedHolder, Runnable task) {
        MarketViewHolder currentHolder = holder(player.getOpenInventory().getTopInventory());
        if (currentHolder == null || !currentHolder.sessionId().equals(expectedHolder.sessionId())
                || currentHolder.generation() != expectedHolder.generation()) {
            return;
        }
        withSession(player, expected, task);
    }

    /**
     * getHolder(false) reads the holder without taking a block-state snapshot. A null result means
     * the inventory is not a market view.
     */
    private static MarketViewHolder holder(Inventory inventory) {
        return inventory.getHolder(false) instanceof MarketViewHolder holder ? holder : null;
    }

    /**
     * Records the action both on the View and on the session; onClick resolves clicks through the
     * session.
     */
    private void control(View inventory, MarketSession session, int slot, Material material, String name,
            GuiAction action) {
        inventory.setItem(slot, button(material, name, List.of()));
        inventory.setAction(slot, action);
        session.action(slot, action);
    }

    /**
     * Adds a fixed-quantity button, skipped when the quantity exceeds the maximum. IOC buttons
     * quote the exact spend or proceeds for that quantity. A price-first buy shows quantity times
     * the stored price, such as 16 × 250 = 4000 reserved.
     */
    private void quantityControl(Player player, EncodedItem selected, View inventory, MarketSession session,
            int slot, OrderSide side, int quantity, long maximum, String unavailableReason,
            TimeInForce timeInForce, Long immediateLimit) {
        if (quantity > maximum) {
            return;
        }
        List<Component> lore = new ArrayList<>();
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
        icon.setAmount(quantity);
        inventory.setItem(slot, icon);
        session.action(slot, new GuiAction.ChooseQuantity(side, timeInForce, quantity, immediateLimit));
    }

    /**
     * Adds a chest-sized buy button with an IOC cost quote or a reserved total from the stored
     * price. It is hidden when the quantity exceeds the maximum.
     */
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
        session.action(slot, new GuiAction.ChooseQuantity(OrderSide.BUY, timeInForce, quantity, immediateLimit));
    }

    /**
     * Adds the top-up button for IOC buys, using stackTopUpQuantity. It is hidden when that
     * quantity is 0, and marked as limited when stock or balance cut it below the full top-up
     * amount.
     */
    private void stackTopUpQuantityControl(Player player, EncodedItem selected, View inventory,
            MarketSession session, int slot, MarketUiGateway.QuantityAvailability available, Long immediateLimit) {
        long quantity = stackTopUpQuantity(available);
        if (quantity == 0L) {
            return;
        }
        PurchaseQuote quote = gateway.immediateBuyQuote(player, selected, quantity);
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(quantity + " items", NamedTextColor.GRAY));
        lore.add(Component.text("Fills your existing matching stacks", NamedTextColor.GRAY));
        lore.add(Component.text("Starts one stack if you have none", NamedTextColor.GRAY));
        if (quantity < available.stackTopUp()) {
            lore.add(Component.text("Limited by available stock or your balance", NamedTextColor.YELLOW));
        }
        lore.add(Component.text("Total cost: " + gateway.formatMoney(quote.totalCost()), NamedTextColor.GOLD));
        lore.add(Component.text("Click to select", NamedTextColor.YELLOW));
        inventory.setItem(slot, button(Material.HOPPER, "Top Up Stacks", lore));
        session.action(slot, new GuiAction.ChooseQuantity(OrderSide.BUY, TimeInForce.IOC, quantity, immediateLimit));
    }

    /**
     * Caps the gateway's top-up amount at the overall maximum: a top-up of 40 with a maximum of 25
     * gives 25.
     */
    static long stackTopUpQuantity(MarketUiGateway.QuantityAvailability available) {
        return Math.min(available.stackTopUp(), available.maximum());
    }

    /**
     * Picks the message for an empty quantity. Sells first report having no matching items, then,
     * for immediate sales with no usable demand, whether the listed demand is the player's own.
     * Buys report unusable stock the same way, then a balance that cannot afford one item.
     * Anything else gets a generic message.
     */
    static String unavailableReason(OrderSide side, Long immediateLimit,
            MarketUiGateway.QuantityAvailability available) {
        if (side == OrderSide.SELL) {
            if (available.inventory() == 0L) {
                return "You have no matching items to sell";
            }
            if (immediateLimit != null && available.stock() == 0L) {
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
        if (immediateLimit != null && available.affordable() == 0L) {
            return "Your balance cannot afford one item";
        }
        return "No quantity is currently available";
    }

    /**
     * Product tile: the cached decoded item plus the market lore.
     */
    private ItemStack productIcon(ProductSummary product) {
        return appendLore(productStack(product), marketLore(product));
    }

    /**
     * Clones the cached item so callers can change it freely. An exemplar the codec refuses shows
     * as a barrier.
     */
    private ItemStack productStack(ProductSummary product) {
        try {
            return classifiedProduct(product).item().clone();
        } catch (IllegalArgumentException corrupt) {
            return new ItemStack(Material.BARRIER);
        }
    }

    /**
     * Re-encodes the decoded exemplar and checks that it still produces the stored product key, so
     * the selected item and the product being viewed agree.
     */
    private EncodedItem encoded(ProductSummary summary) {
        EncodedItem encoded = itemCodec.encode(itemCodec.decode(summary.exemplar()));
        if (!encoded.key().equals(summary.productKey())) {
            throw new IllegalStateException("Stored product exemplar does not match its product key");
        }
        return encoded;
    }

    /**
     * "Buy now" uses the best sell price and the sell quantity, because a buyer trades against
     * sell offers; "Sell now" uses the buy side the same way. The last line is the click hint,
     * which marketInformation replaces.
     */
    private List<Component> marketLore(ProductSummary product) {
        List<Component> lore = new ArrayList<>();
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

    /**
     * Groups digits with commas regardless of server locale: 1234567 becomes "1,234,567".
     */
    private static String formatQuantity(long quantity) {
        return String.format(Locale.ROOT, "%,d", quantity);
    }

    /**
     * Reuses marketLore but swaps its last line for an order-book hint, since this tile opens the
     * order book.
     */
    private ItemStack marketInformation(ProductSummary product) {
        List<Component> lore;
        if (product == null) {
            lore = List.of(Component.text("No active orders yet", NamedTextColor.GRAY));
        } else {
            lore = marketLore(product);
            int actionLine = lore.size() - 1;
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

    /**
     * Eight block heights, from lowest to highest.
     */
    private static final String SPARK_LEVELS = "▁▂▃▄▅▆▇█";

    private ItemStack priceChart(MarketStatistics data) {
        List<Component> lore = new ArrayList<>();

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

    /**
     * Scales each close price to one of the eight characters. With a low of 100 and a high of 200,
     * a close of 150 maps to round(50 × 7 / 100) = round(3.5) = 4, the fifth block. When all
     * closes are equal, every point uses the block at index 3. An empty list would throw, which
     * priceChart prevents by checking first.
     */
    private static String sparkline(List<PricePoint> prices) {
        long minimum = prices.stream().mapToLong(PricePoint::closePrice).min().orElseThrow();
        long maximum = prices.stream().mapToLong(PricePoint::closePrice).max().orElseThrow();
        StringBuilder sparkline = new StringBuilder();

        for (PricePoint price : prices) {
            int level = maximum == minimum
                    ? 3
                    : (int) Math.round((price.closePrice() - minimum) * (SPARK_LEVELS.length() - 1.0) / (maximum - minimum));
            sparkline.append(SPARK_LEVELS.charAt(level));
        }

        return sparkline.toString();
    }

    /**
     * Short age of a trade: 45 seconds gives "45s ago", 125 gives "2m ago" and 7200 gives "2h
     * ago". A timestamp in the future counts as 0s.
     */
    private static String age(Instant createdAt) {
        long seconds = Math.max(0, Duration.between(createdAt, Instant.now()).toSeconds());
        if (seconds < 60) {
            return seconds + "s ago";
        }
        if (seconds < 3_600) {
            return (seconds / 60) + "m ago";
        }
        if (seconds < 86_400) {
            return (seconds / 3_600) + "h ago";
        }
        return (seconds / 86_400) + "d ago";
    }

    /**
     * Lines for the confirmation preview. IOC orders show the expected spend or proceeds, plus the
     * maximum reserved when a buy's expected value differs from it. GTC orders show the maximum
     * spend or the gross value if fully sold.
     */
    private List<Component> orderLore(PendingOrder order) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Order: " + MarketGuiText.playerSide(order.side()), sideColor(order.side())));
        lore.add(Component.text("Quantity: " + order.quantity(), NamedTextColor.GRAY));
        lore.add(Component.text("Price per item (limit): " + gateway.formatMoney(order.unitPrice()), NamedTextColor.YELLOW));
        lore.add(Component.text(MarketGuiText.orderBehavior(order.timeInForce()), NamedTextColor.GRAY));
        lore.add(Component.text("Trading term: " + order.timeInForce(), NamedTextColor.DARK_GRAY));
        if (order.timeInForce() == TimeInForce.IOC) {
            lore.add(Component.text(
                    (order.side() == OrderSide.BUY ? "You will spend: " : "You will receive: ")
                            + gateway.formatMoney(order.expectedValue()),
                    NamedTextColor.GOLD));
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

    /**
     * Shows "∞" when the server supplies unlimited liquidity for that side, otherwise the number.
     */
    private String displayQuantity(ProductSummary product, OrderSide side, long quantity) {
        return gateway.unlimitedServerLiquidity(product.productKey(), side)
                ? "∞"
                : Long.toString(quantity);
    }

    private String price(Long price) {
        return price == null ? "None" : gateway.formatMoney(price);
    }

    private static ItemStack orderFilterButton(OrderSide active) {
        return orderFilterButton(active, false);
    }

    /**
     * The lore marks the active order type and player scope with ▶ and explains the left-click and
     * shift-click split.
     */
    private static ItemStack orderFilterButton(OrderSide active, boolean otherPlayersOnly) {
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

    /**
     * Lists every sort with the active one marked.
     */
    private static ItemStack sortButton(ProductSort active) {
        List<Component> lore = new ArrayList<>();
        for (ProductSort sort : ProductSort.values()) {
            lore.add(filterLine(sort.label(), active == sort, NamedTextColor.AQUA));
        }
        lore.add(Component.text("Click for the next sort", NamedTextColor.YELLOW));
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
        return button(Material.COMPARATOR, "Status Filter", List.of(
                filterLine("Open", active == OrderStatus.OPEN, NamedTextColor.GREEN),
                filterLine("Filled", active == OrderStatus.FILLED, NamedTextColor.AQUA),
                filterLine("Cancelled", active == OrderStatus.CANCELLED, NamedTextColor.YELLOW),
                filterLine("Failed", active == OrderStatus.FAILED, NamedTextColor.RED),
                filterLine("Prepared", active == OrderStatus.PREPARED, NamedTextColor.LIGHT_PURPLE),
                Component.text("Click to select the next filter", NamedTextColor.YELLOW)
        ));
    }

    /**
     * Active lines get a ▶ prefix, an ACTIVE suffix and the given colour; inactive lines are gray.
     */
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

    /**
     * Works on a clone so the caller's stack is untouched. The name and lore are set non-italic
     * and the amount is reset to 1.
     */
    private static ItemStack decorate(ItemStack item, Component name, List<Component> lore) {
        item = item.clone();
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name.decoration(TextDecoration.ITALIC, false));
        meta.lore(lore.stream().map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
        item.setItemMeta(meta);
        item.setAmount(1);
        return item;
    }

    /**
     * Existing lore is kept, and a blank line separates it from the new lines when both exist. The
     * amount is reset to 1.
     */
    private static ItemStack appendLore(ItemStack item, List<Component> additionalLore) {
        item = item.clone();
        ItemMeta meta = item.getItemMeta();
        List<Component> lore = new ArrayList<>();
        if (meta.lore() != null) {
            lore.addAll(meta.lore());
        }
        if (!lore.isEmpty() && !additionalLore.isEmpty()) {
            lore.add(Component.empty());
        }
        lore.addAll(additionalLore.stream().map(line -> line.decoration(TextDecoration.ITALIC, false)).toList());
        meta.lore(lore);
        item.setItemMeta(meta);
        item.setAmount(1);
        return item;
    }

    private static NamedTextColor sideColor(OrderSide side) {
        return side == OrderSide.BUY ? NamedTextColor.GREEN : NamedTextColor.RED;
    }

    /**
     * BUY becomes "Buy".
     */
    private static String titleCase(OrderSide side) {
        String raw = side.name().toLowerCase();
        return Character.toUpperCase(raw.charAt(0)) + raw.substring(1);
    }

    /**
     * Accepts a whole number from 1 to 1,000,000 after trimming spaces: " 64 " gives 64, while
     * "0", "1000001" or "ten" throw IllegalArgumentException with the same message.
     */
    private static long parseQuantity(String raw) {
        try {
            long value = Long.parseLong(raw.strip());
            if (value < 1 || value > 1_000_000) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Quantity must be a whole number from 1 to 1,000,000.");
        }
    }

    /**
     * Case-insensitive match on "cancel".
     */
    private static boolean isCancel(String input) {
        return input.equalsIgnoreCase("cancel");
    }

    /**
     * The first eight hex digits of the UUID's string form.
     */
    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    /**
     * Logs the failure with its stack trace and sends the player a short retry message without
     * details.
     */
    private void fail(Player player, String action, RuntimeException exception) {
        plugin.getLogger().log(Level.WARNING, action + " for " + player.getName() + ": " + exception.getMessage(), exception);
        player.sendMessage(Component.text(action + ". Please try again.", NamedTextColor.RED));
    }
}
