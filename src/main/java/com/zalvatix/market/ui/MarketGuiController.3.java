package com.zalvatix.market.ui;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.ProductCollection;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.gui.CatalogTraits;
import com.zalvatix.market.gui.CatalogViewModel;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.gui.MarketMenuRules;
import com.zalvatix.market.paper.PaperItemCodec;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Chest-menu controller for browsing the market. It keeps a shared product catalog snapshot and
 * per-player sessions, and makes sure only the newest browse request per player reaches the
 * screen.
 */
public final class MarketGuiController implements Listener {
  /**
   * Identifies one catalog query. The otherOrdersOnly flag is part of the key because it changes
   * which products come back.
   */
  private record CatalogKey(String query, OrderSide filter, ProductSort sort, boolean otherOrdersOnly) {}

  /**
   * Equal keys mean the same screen would be produced, which is how a repeated open is ignored
   * while its load is still running.
   */
  private record BrowseKey(CatalogKey catalog, String category, int page) {}

  /**
   * The id comes from browseRequestSequence, so a later request for the same player always has a
   * larger id than the one it replaces.
   */
  private record BrowseRequest(long id, BrowseKey key) {}

  private static final class View extends ChestGui<ItemStack, GuiAction, MarketGuiScreen> {
    private final long generation;

    private View(
        MarketGuiScreen type,
        int rows,
        String name,
        long generation) {
      super(type, rows, name);
      this.generation = generation;
    }

    private long generation() {
      return generation;
    }
  }

  private final Plugin plugin;
  private final MarketUiGateway gateway;
  private final PaperItemCodec itemCodec;
  private final List<MarketCategory> categories;
  private final CategoryDisplayMode categoryDisplayMode;
  private final Map<UUID, MarketSession> sessions = new ConcurrentHashMap<>();
  /**
   * Access order is true, so iteration starts at the least recently read entry and the eviction
   * below removes that entry first.
   */
  private final Map<String, ClassifiedProduct> classifiedProducts =
      new LinkedHashMap<>(64, 0.75f, true);
  /**
   * Holds at most one pending request per player. Completions check it and are dropped once a
   * newer request has replaced theirs.
   */
  private final Map<UUID, BrowseRequest> browseRequests = new ConcurrentHashMap<>();
  private final Object catalogLoadMonitor = new Object();
  private final AtomicLong browseRequestSequence = new AtomicLong();
  /**
   * Swapped whole by the background refresh and read here without a lock.
   */
  private volatile ProductCatalog catalogSnapshot;
  /**
   * Guarded by catalogLoadMonitor. It is non-null only while a refresh is running.
   */
  private CompletableFuture<ProductCatalog> catalogLoad;
  private volatile boolean closed;
  private record CategoryView(CategoryMenuData menu, List<ProductSummary> products) {}
  private record CategoryMenuData(
      MarketCategory parent,
      int productCount,
      List<CategoryEntry> entries,
      List<ProductSummary> other) {}
  private record CategoryEntry(MarketCategory category, List<ProductSummary> products) {}

  private void renderCategoryProductPage(
      Player player,
      MarketSession session,
      Page<ProductSummary> page) {
    int totalPages = Math.max(1, page.totalPages());
    // An empty result still counts as one page, so page 0 is never clamped. A page beyond the end
    // reloads at the last page instead of drawing an empty screen.
    if (session.page() >= totalPages && session.page() != 0) {
      session.page(totalPages - 1);
      openCategoryProducts(player, session);
      return;
    }
    // First slot of the bottom row of the 54-slot chest. The controls use 45 to 53: back,
    // previous, filter, search, sort, next, two player-navigation slots, then new buy order.
    int controls = 45;
    View inventory = inventory(
        session,
        MarketGuiScreen.BROWSE,
        Component.text(
            categoryName(session.category()), NamedTextColor.DARK_GREEN),
        54);
    inventory.changePage(session.page(), totalPages);
    var slots = productSlots(page.items().size());
    int slotIndex = 0;
    for (ProductSummary product : page.items()) {
      int slot = slots.get(slotIndex++);
      inventory.setItem(slot, productIcon(product));
      session.action(slot, new GuiAction.OpenProduct(product.productKey()));
    }
    if (session.page() > 0)
      control(
          inventory,
          session,
          controls + 1,
          Material.ARROW,
          "Previous page: " + (session.page() + 1) + "/" + totalPages,
          new GuiAction.ChangePage(session.page() - 1));
    if (session.page() + 1 < totalPages)
      control(
          inventory,
          session,
          controls + 5,
          Material.ARROW,
          "Next page: " + (session.page() + 1) + "/" + totalPages,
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

  private static boolean isRootAllCategory(String selection) {
    // Only the bare "__all" key is the root. "__all:<parent>" is a category's own all-entry.
    return selection != null && selection.equals(specialCategory("__all", null));
  }

  private <T> void loadAllActiveProducts(
      Player player,
      MarketSession session,
      String query,
      OrderSide filter,
      ProductSort sort,
      java.util.function.Function<List<ProductSummary>, T> computeAsync,
      java.util.function.Consumer<T> onMainThread) {
    UUID playerId = player.getUniqueId();
    CatalogKey catalogKey = new CatalogKey(query, filter, sort, false);
    BrowseKey browseKey =
        new BrowseKey(catalogKey, session.category(), session.page());

    // If the same screen is already loading, this call is ignored rather than starting a second
    // load.
    BrowseRequest current = browseRequests.get(playerId);
    if (current != null && current.key().equals(browseKey)) return;

    long request = browseRequestSequence.incrementAndGet();
    browseRequests.put(playerId, new BrowseRequest(request, browseKey));

    ProductCatalog snapshot = catalogSnapshot;
    // Warm path: the view is computed on the calling thread from the snapshot, so the result is
    // delivered without a scheduler hop.
    if (snapshot != null) {
      try {
        T computed = computeAsync.apply(snapshot.view(query, filter, sort));
        if (player.isOnline()
            && sessions.get(playerId) == session
            && isCurrentBrowseRequest(playerId, request)) {
          browseRequests.remove(playerId);
          onMainThread.accept(computed);
        }
      } catch (RuntimeException e) {
        // Clearing the request on failure lets the same key be retried. Otherwise the duplicate
        // check above would block it.
        browseRequests.remove(playerId);
        fail(player, "Could not load the market", e);
      }
      // Serve from the in-memory snapshot first, then refresh it in the background
      // if the catalog has moved on.
      var changes = gateway.catalogChangesSince(snapshot.revision());
      // The refreshed catalog is not re-rendered here. The next open picks it up from the new
      // snapshot.
      if (changes.revision() != snapshot.revision()) {
        refreshCatalogInBackground();
      }
      return;
    }

    // Cold path: there is no snapshot yet. The view is computed on the loading thread and only the
    // result is handed to the main thread.
    refreshCatalogInBackground()
        .whenComplete(
            (catalog, loadFailure) -> {
              T computed = null;
              RuntimeException computationError = null;
              if (loadFailure == null) {
                try {
                  computed = computeAsync.apply(catalog.view(query, filter, sort));
                } catch (RuntimeException e) {
                  computationError = e;
                }
              }
              // Effectively final copies so the scheduled lambda can capture them.
              T finalComputed = computed;
              RuntimeException finalComputationError = computationError;
              Bukkit.getScheduler()
                  .runTask(
                      plugin,
                      () -> {
                        // The player may have logged out, reopened the menu or started another
                        // browse while the catalog loaded.
                        if (!player.isOnline()
                            || sessions.get(playerId) != session
                            || !isCurrentBrowseRequest(playerId, request)) return;
                        // Removed before delivering so the next open with the same key is not
                        // mistaken for a duplicate.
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

  private <T> void loadVisibleProducts(
      Player player,
      MarketSession session,
      String query,
      OrderSide filter,
      ProductSort sort,
      java.util.function.Function<List<ProductSummary>, T> computeAsync,
      java.util.function.Consumer<T> onMainThread) {
    // Only the unfiltered ALL collection can use the shared catalog. Other collections and the
    // other-orders filter depend on the player, so they are queried directly.
    if (session.collection() == ProductCollection.ALL && !session.otherOrdersOnly()) {
      loadAllActiveProducts(player, session, query, filter, sort, computeAsync, onMainThread);
      return;
    }
    UUID playerId = player.getUniqueId();
    long request = browseRequestSequence.incrementAndGet();
    BrowseKey browseKey =
        new BrowseKey(
            new CatalogKey(query, filter, sort, session.otherOrdersOnly()),
            session.collection().name(), session.page());
    // This path skips the duplicate check and always replaces the pending request.
    browseRequests.put(playerId, new BrowseRequest(request, browseKey));
    gateway
        .activeProductsAsync(
            query,
            filter,
            sort,
            session.collection(),
            playerId,
            session.otherOrdersOnly(),
            0,
            5000)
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

  private boolean isCurrentBrowseRequest(UUID playerId, long request) {
    BrowseRequest current = browseRequests.get(playerId);
    return current != null && current.id() == request;
  }

  private CompletableFuture<ProductCatalog> refreshCatalogInBackground() {
    // Single flight: concurrent callers share the running future instead of starting parallel
    // loads.
    synchronized (catalogLoadMonitor) {
      if (catalogLoad != null) return catalogLoad;
      var future = new CompletableFuture<ProductCatalog>();
      catalogLoad = future;
      plugin.getServer().getAsyncScheduler().runNow(plugin, task -> {
        ProductCatalog refreshed = null;
        try {
          refreshed = refreshCatalog();
          // After close the result still completes the future, but it is not published as the
          // snapshot.
          if (!closed) catalogSnapshot = refreshed;
          future.complete(refreshed);
        } catch (RuntimeException error) {
          future.completeExceptionally(error);
        } finally {
          synchronized (catalogLoadMonitor) {
            // Clear the slot only if it still holds this future, so a newer load registered
            // meanwhile is not dropped.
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

  private ProductCatalog refreshCatalog() {
    ProductCatalog current = catalogSnapshot;
    // A revision of -1 stands for "no snapshot", and this branch always does a full load in that
    // case.
    long revision = current == null ? -1 : current.revision();
    var changes = gateway.catalogChangesSince(revision);
    if (current == null || changes.fullRefresh()) {
      List<ProductSummary> products = loadCompleteCatalog();
      for (ProductSummary product : products) {
        // Classification stops as soon as the controller is closed. The catalog is still returned.
        if (!classifyIfOpen(product)) break;
      }
      return ProductCatalog.full(changes.revision(), products);
    }
    // When the revision advanced but no product changed, only the revision is bumped.
    if (changes.productKeys().isEmpty()) {
      return current.refresh(changes.revision(), Set.of(), Map.of());
    }
    List<String> changed = List.copyOf(changes.productKeys());
    Map<String, ProductSummary> replacements = new LinkedHashMap<>();
    // Changed keys are fetched in batches of 5000. For example, 12000 keys make calls for 0–5000,
    // 5000–10000 and 10000–12000.
    for (int from = 0; from < changed.size();
        from += 5000) {
      int to = Math.min(from + 5000, changed.size());
      replacements.putAll(
          gateway.catalogProductSummaries(changed.subList(from, to)));
    }
    for (ProductSummary replacement : replacements.values()) {
      classifyIfOpen(replacement);
    }
    return current.refresh(
        changes.revision(), changes.productKeys(), replacements);
  }

  private List<ProductSummary> loadCompleteCatalog() {
    var products = new java.util.ArrayList<ProductSummary>();
    int requestedPage = 0;
    Page<ProductSummary> loaded;
    // do/while makes at least one request, so a result reporting zero pages still yields an empty
    // list.
    do {
      loaded =
          gateway.activeProducts(
              "",
              null,
              ProductSort.NAME,
              ProductCollection.ALL,
              null,
              requestedPage++,
              5000);
      products.addAll(loaded.items());
    } while (requestedPage < loaded.totalPages());
    return List.copyOf(products);
  }

  private List<ProductSummary> productsForSelection(
      List<ProductSummary> products, String selection) {
    // Selection keys are "__all" or "__other", optionally followed by ":<parent key>".
    if (selection.startsWith("__all"))
      return productsForParent(products, specialCategoryParent(selection));
    // "Other" means products under the parent that match none of its children, or none of the
    // top-level categories when there is no parent.
    if (selection.startsWith("__other")) {
      String parentKey = specialCategoryParent(selection);
      List<ProductSummary> parentProducts = productsForParent(products, parentKey);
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

  private List<ProductSummary> productsForParent(
      List<ProductSummary> products, String parentKey) {
    // A null parent means the root, so every product qualifies.
    if (parentKey == null) return products;
    return findCategory(parentKey)
        .map(category -> matchingProducts(products, category))
        .orElse(List.of());
  }

  private List<ProductSummary> matchingProducts(
      List<ProductSummary> products, MarketCategory category) {
    return products.stream().filter(product -> matchesCategory(product, category)).toList();
  }

  private boolean matchesCategoryPath(MarketCategory category, ItemStack item) {
    var path = categoryPath(categories, category.key());
    // An unknown key gives an empty path and never matches. Otherwise every ancestor must accept
    // the item too, not only the target category.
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
   * Depth-first search in declaration order. Returns the chain from the top-level category down to
   * the key, or an empty list.
   */
  private static List<MarketCategory> categoryPath(
      List<MarketCategory> categories, String key) {
    for (MarketCategory category : categories) {
      if (category.key().equals(key)) return List.of(category);
      var childPath = categoryPath(category.children(), key);
      if (!childPath.isEmpty()) {
        var path = new java.util.ArrayList<MarketCategory>(childPath.size() + 1);
        path.add(category);
        path.addAll(childPath);
        return List.copyOf(path);
      }
    }
    return List.of();
  }

  private List<MarketCategory> visibleChildren(
      List<MarketCategory> children, List<ProductSummary> products) {
    return children.stream().filter(c -> products.stream().anyMatch(p -> matchesCategory(p, c))).toList();
  }

  private List<MarketCategory> displayedChildren(
      List<MarketCategory> children, List<ProductSummary> products) {
    List<MarketCategory> visible = visibleChildren(children, products);
    // Only EXPAND_SINGLE_ITEMS ever replaces a visible child with a deeper descendant.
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
    List<ProductSummary> categoryProducts = matchingProducts(parentProducts, category);
    List<MarketCategory> visibleChildren =
        visibleChildren(category.children(), categoryProducts);
    // Zero or several visible children stop the descent.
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
    // Recurses with the category's own products, so each level counts only what the level above
    // already matched.
    return promotedCategory(child, categoryProducts);
  }

  private boolean matchesCategory(ProductSummary product, MarketCategory category) {
    return classifiedProduct(product).categoryKeys().contains(category.key());
  }

  /**
   * Synchronized because both the refresh thread and the main thread call it. Even get() reorders
   * an access-ordered map, so reads need the lock too.
   */
  private synchronized ClassifiedProduct classifiedProduct(ProductSummary product) {
    var cached = classifiedProducts.get(product.productKey());
    if (cached != null) return cached;
    ItemStack item = itemCodec.decode(product.exemplar());
    var classified = new ClassifiedProduct(item, categoryMembership(item));
    // Caps the cache at 10000 entries by dropping the least recently read product.
    if (classifiedProducts.size() >= 10000) {
      String eldest = classifiedProducts.keySet().iterator().next();
      classifiedProducts.remove(eldest);
    }
    classifiedProducts.put(product.productKey(), classified);
    return classified;
  }

  /**
   * Shares the monitor with classifiedProduct, so no entry is added while a synchronized
   * close-time clear is running.
   */
  private synchronized boolean classifyIfOpen(ProductSummary product) {
    if (closed) return false;
    classifiedProduct(product);
    return true;
  }

  private Set<String> categoryMembership(ItemStack item) {
    return categoryMembership(categories, item);
  }

  static Set<String> categoryMembership(List<MarketCategory> categories, ItemStack item) {
    return categoryMembership(categories, MarketCategory.itemTraits(item));
  }

  static Set<String> categoryMembership(
      List<MarketCategory> categories,
      Material material,
      Set<NamespacedKey> enchantments,
      boolean completeMaximumEnchantments) {
    return categoryMembership(
        categories,
        new MarketCategory.ItemTraits(material, enchantments, completeMaximumEnchantments));
  }

  private static Set<String> categoryMembership(
      List<MarketCategory> categories,
      MarketCategory.ItemTraits traits) {
    var definitions = categories.stream().map(MarketCategory::catalogDefinition).toList();
    // Converts to namespaced string keys, such as "minecraft:diamond_sword", because the shared
    // category model works with strings. The second set is always empty here.
    CatalogTraits catalogTraits =
        new CatalogTraits(
            traits.material().getKey().asString(),
            Set.of(),
            traits
                .enchantments()
                .stream()
                .map(NamespacedKey::asString)
                .collect(java.util.stream.Collectors.toUnmodifiableSet()),
            traits.completeMaximumEnchantments());
    return CatalogViewModel.categoryMembership(definitions, catalogTraits);
  }

  private record ClassifiedProduct(
      ItemStack item, Set<String> categoryKeys) {}

  private synchronized void clearClassifiedProducts() {
    classifiedProducts.clear();
  }

  private Optional<MarketCategory> findCategory(String key) {
    return categories.stream()
        .map(category -> findCategory(category, key))
        .flatMap(Optional::stream)
        .findFirst();
  }

  /**
   * Depth-first in declaration order. The first category with the key wins.
   */
  private Optional<MarketCategory> findCategory(MarketCategory category, String key) {
    if (category.key().equals(key)) return Optional.of(category);
    return category.children().stream()
        .map(child -> findCategory(child, key))
        .flatMap(Optional::stream)
        .findFirst();
  }

  private static boolean isSpecialCategory(String key) {
    return key.startsWith("__all") || key.startsWith("__other");
  }

  private static String specialCategory(String kind, String parentKey) {
    // For example, ("__other", "tools") gives "__other:tools", and a null parent gives "__other".
    return parentKey == null ? kind : kind + ":" + parentKey;
  }

  private static String specialCategoryParent(String key) {
    int separator = key.indexOf(":");
    // Splits at the first colon, so "__all:a:b" gives parent "a:b".
    return separator < 0 ? null : key.substring(separator + 1);
  }

  private String categoryName(String key) {
    if (key.startsWith("__all")) {
      String parentKey = specialCategoryParent(key);
      return parentKey == null
          ? "All"
          : findCategory(parentKey).map(MarketCategory::name).orElse("Category");
    }
    if (key.startsWith("__other")) return "Other";
    return findCategory(key).map(MarketCategory::name).orElse("Category");
  }

  private void openProductByKey(Player player, MarketSession session, String productKey) {
    Optional<ProductSummary> found = gateway.productSummary(productKey);
    // The product may have been delisted since the menu was drawn. The player is returned to
    // browsing with a message.
    if (found.isEmpty()) {
      player.sendMessage(Component.text("That product is no longer active.", NamedTextColor.RED));
      openBrowse(player, session);
      return;
    }
    ProductSummary summary = found.orElseThrow();
    session.selectedItem(encoded(summary));
    gateway.recordProductView(player.getUniqueId(), summary.productKey());
    openProduct(player, session, Optional.of(summary));
  }

  private void openProductFromInventory(
      Player player, MarketSession session, ItemStack snapshot) {
    // encode throws IllegalArgumentException for an item that cannot be listed. Its message is
    // shown to the player as is.
    try {
      var encoded = itemCodec.encode(snapshot);
      session.selectedItem(encoded);
      // A view is recorded only for an active product. The product screen still opens with an
      // empty summary otherwise.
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

}
