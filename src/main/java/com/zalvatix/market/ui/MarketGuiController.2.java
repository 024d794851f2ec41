package com.zalvatix.market.ui;
import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.domain.TimeInForce;
import com.zalvatix.market.gui.ChestGui;
import com.zalvatix.market.gui.MarketGuiScreen;
import com.zalvatix.market.gui.MarketMenuComposer;
import com.zalvatix.market.gui.MarketMenuRules;
import com.zalvatix.market.paper.PaperItemCodec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class MarketGuiController implements Listener {
	private final Plugin plugin;
	private final MarketUiGateway gateway;
	private final PaperItemCodec itemCodec;
	private final List<MarketCategory> categories;
	private final boolean showAllCategories;
	private final CategoryDisplayMode categoryDisplayMode;
	private final int pageSize;
	private final boolean requireValidEnchantments;
	private final Map<UUID, MarketSession> sessions = new ConcurrentHashMap<>();
	private final Map<UUID, BrowseRequest> browseRequests = new ConcurrentHashMap<>();
	private final AtomicLong browseRequestSequence = new AtomicLong();
	private volatile ProductCatalog catalogSnapshot;

	private record CatalogKey(String query, OrderSide filter, ProductSort sort, boolean otherOrdersOnly) {}

	private record BrowseKey(CatalogKey catalog, String category, int page) {}

	private record BrowseRequest(long id, BrowseKey key) {}

	private record CategoryEntry(MarketCategory category, List<ProductSummary> products) {}

	private record CategoryMenuData(
			MarketCategory parent,
			int productCount,
			List<CategoryEntry> entries,
			List<ProductSummary> other) {}

	private record CategoryView(CategoryMenuData menu, List<ProductSummary> products) {}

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

	private void selectVanillaItem(Player player, MarketSession session, Material material, ClickType click) {
		// The right-click check comes before the enchanted-book check, so a right-clicked
		// enchanted book opens the editor. Only a left-clicked book reaches the error message
		// below.
		if (click.isRightClick() && !compatibleEnchantments(new ItemStack(material)).isEmpty()) {
			openEnchantmentEditor(player, session, material);
			return;
		}
		// Clicks that are neither left nor right, such as a middle click, return to the catalog
		// without selecting anything.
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
		try {
			// If encoding rejects the item, the selection is not made and the player goes back to
			// the catalog with the reason.
			session.selectedItem(itemCodec.encode(new ItemStack(material)));
			startOrder(player, session, OrderSide.BUY, TimeInForce.GTC);
		} catch (IllegalArgumentException invalid) {
			player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
			openBuyCatalog(player, session);
		}
	}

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
		// A new draft always starts on the first page of enchantments.
		session.page(0);
		openEnchantmentEditor(player, session);
	}

	private void openEnchantmentEditor(Player player, MarketSession session) {
		ItemStack draft = session.enchantmentDraft();
		if (draft == null) {
			openBuyCatalog(player, session);
			return;
		}
		List<Enchantment> compatible = compatibleEnchantments(draft);
		// five rows of nine slots above the control row
		int perPage = 45;
		// This is ceiling division over 45 slots. 46 enchantments gives (46 + 44) / 45 = 2 pages,
		// and an empty list still gives 1 page.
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
		// Up to 45 enchantment icons are laid out centred over the five content rows.
		List<Integer> contentSlots = centeredSlots(to - from, 5);
		int contentIndex = 0;
		for (Enchantment enchantment : compatible.subList(from, to)) {
			int slot = contentSlots.get(contentIndex++);
			int level = enchantmentLevel(draft, enchantment);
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
			session.action(slot, new GuiAction.AdjustEnchantment(enchantment.getKey()));
		}
		control(inventory, session, 45, Material.ARROW, "Back to item catalog",
				new GuiAction.OpenView(MarketGuiScreen.BUY_CATALOG));
		if (session.page() > 0) {
			control(inventory, session, 46, Material.ARROW, "Previous enchantments",
					new GuiAction.ChangeEnchantmentPage(session.page() - 1));
		}
		// The middle control slot previews the draft item together with its current enchantment
		// count.
		inventory.setItem(49, appendLore(draft, List.of(
				Component.text(enchantmentCount(draft) + " enchantment(s) selected", NamedTextColor.AQUA)
		)));
		if (session.page() + 1 < totalPages) {
			control(inventory, session, 52, Material.ARROW, "Next enchantments",
					new GuiAction.ChangeEnchantmentPage(session.page() + 1));
		}
		control(inventory, session, 53, Material.LIME_CONCRETE, "Use this enchanted item",
				new GuiAction.ConfirmEnchantments());
		show(player, inventory);
	}

	private void adjustEnchantment(Player player, MarketSession session, NamespacedKey enchantmentKey, ClickType click) {
		ItemStack draft = session.enchantmentDraft();
		Enchantment enchantment = Registry.ENCHANTMENT.get(enchantmentKey);
		if (draft == null || enchantment == null || !compatibleEnchantments(draft).contains(enchantment)) {
			openBuyCatalog(player, session);
			return;
		}
		int current = enchantmentLevel(draft, enchantment);
		// Conflicts are checked only when a left click adds an enchantment that is not yet on the
		// draft. Raising or lowering an existing level skips the check, and so does every change
		// when validation is off.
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
		// Right-shift sets the level to 0 and right lowers it by one, never below 0. Left-shift
		// sets the maximum and left raises it by one, capped at the maximum. Any other click keeps
		// the level. For example, with a maximum of 5 and a current level of 5, a left click stays
		// at 5.
		int next = click.isRightClick()
				? click.isShiftClick() ? 0 : Math.max(0, current - 1)
				: click.isLeftClick()
						? click.isShiftClick() ? maximumLevel : Math.min(maximumLevel, current + 1)
						: current;
		setEnchantmentLevel(draft, enchantment, next);
		session.enchantmentDraft(draft);
		openEnchantmentEditor(player, session);
	}

	private void confirmEnchantments(Player player, MarketSession session) {
		ItemStack draft = session.enchantmentDraft();
		if (draft == null) {
			openBuyCatalog(player, session);
			return;
		}
		try {
			// Encoding runs before the draft is cleared. If it throws, the draft survives and the
			// editor reopens with it unchanged.
			session.selectedItem(itemCodec.encode(draft));
			session.enchantmentDraft(null);
			startOrder(player, session, OrderSide.BUY, TimeInForce.GTC);
		} catch (IllegalArgumentException invalid) {
			player.sendMessage(Component.text(invalid.getMessage(), NamedTextColor.RED));
			openEnchantmentEditor(player, session);
		}
	}

	private static List<Enchantment> compatibleEnchantments(ItemStack item) {
		return Registry.ENCHANTMENT.stream()
				.filter(enchantment -> item.getType() == Material.ENCHANTED_BOOK
						|| enchantment.canEnchantItem(item))
				.sorted(Comparator.comparing(MarketGuiController::readableEnchantmentName))
				.toList();
	}

	private static int enchantmentLevel(ItemStack item, Enchantment enchantment) {
		ItemMeta meta = item.getItemMeta();
		// Enchanted books keep their enchantments as stored enchantments, apart from the ones
		// applied to the item itself.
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

	private int maximumEnchantmentLevel(Enchantment enchantment) {
		// With validation off, any enchantment can go up to 255 regardless of its normal maximum.
		return requireValidEnchantments ? enchantment.getMaxLevel() : 255;
	}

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

	private static void setEnchantmentLevel(ItemStack item, Enchantment enchantment, int level) {
		ItemMeta meta = item.getItemMeta();
		if (meta instanceof EnchantmentStorageMeta storage) {
			// The old level is removed first, so the new level replaces it. A level of 0 leaves
			// the enchantment removed.
			storage.removeStoredEnchant(enchantment);
			// Passing true ignores level restrictions, which allows levels above the normal
			// maximum when validation is off.
			if (level > 0) storage.addStoredEnchant(enchantment, level, true);
		} else {
			meta.removeEnchant(enchantment);
			if (level > 0) meta.addEnchant(enchantment, level, true);
		}
		// getItemMeta returns a copy, so changes take effect only once the meta is set back on the
		// item.
		item.setItemMeta(meta);
	}

	private static String readableEnchantmentName(Enchantment enchantment) {
		// A key such as "fire_protection" becomes "Fire Protection".
		return Arrays.stream(enchantment.getKey().getKey().split("_"))
				.map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
				.collect(Collectors.joining(" "));
	}

	private void openCategories(Player player, MarketSession session) {
		loadVisibleProducts(player, session, "", session.orderFilter(), session.productSort(),
				products -> categoryMenuData(null, products), menu -> renderCategoryMenu(player, session, menu));
	}

	private void openCategory(Player player, MarketSession session) {
		String selection = session.category();
		// Special selections such as the "All" and "Other" entries are not in the category tree,
		// so they go straight to the product list.
		if (isSpecialCategory(selection)) {
			openCategoryProducts(player, session);
			return;
		}
		Optional<MarketCategory> selected = findCategory(selection);
		// If the selected key no longer matches a category, the selection is cleared and browsing
		// restarts instead of showing an empty menu.
		if (selected.isEmpty()) {
			session.category(null);
			openBrowse(player, session);
			return;
		}
		MarketCategory category = selected.orElseThrow();
		loadVisibleProducts(player, session, "", session.orderFilter(), session.productSort(), allProducts -> {
			List<ProductSummary> products = matchingProducts(allProducts, category);
			List<MarketCategory> visibleChildren = displayedChildren(category.children(), products);
			// A submenu is shown when all categories are forced visible and this one has children.
			// It is also shown when some child has products and either single items are expanded
			// or the product count is above the category's threshold. Otherwise the products are
			// listed directly.
			if ((showAllCategories && !category.children().isEmpty())
					|| (!visibleChildren.isEmpty()
							&& (categoryDisplayMode == CategoryDisplayMode.EXPAND_SINGLE_ITEMS
									|| products.size() > category.subcategoryThreshold()))) {
				return new CategoryView(categoryMenuData(category, products), List.of());
			}
			return new CategoryView(null, productsForSelection(allProducts, selection));
		}, view -> {
			if (view.menu() != null) {
				renderCategoryMenu(player, session, view.menu());
			} else {
				renderCategoryProducts(player, session, view.products());
			}
		});
	}

	private CategoryMenuData categoryMenuData(MarketCategory parent, List<ProductSummary> products) {
		List<MarketCategory> children = parent == null ? categories : parent.children();
		List<MarketCategory> visible = displayedChildren(children, products);
		// "Other" collects the products that match none of the displayed child categories, so
		// every product is reachable from this menu.
		List<ProductSummary> other = products.stream()
				.filter(product -> visible.stream().noneMatch(category -> matchesCategory(product, category)))
				.toList();
		List<CategoryEntry> entries = visible.stream()
				.map(category -> new CategoryEntry(category, matchingProducts(products, category)))
				.toList();
		return new CategoryMenuData(parent, products.size(), entries, other);
	}

	private void renderCategoryMenu(Player player, MarketSession session, CategoryMenuData menu) {
		MarketCategory parent = menu.parent();
		List<CategoryEntry> entries = menu.entries();
		List<ProductSummary> other = menu.other();
		int productCount = menu.productCount();
		boolean emptyMarket = !MarketMenuRules.showAllEntry(productCount);
		int controls = 45;
		String parentKey = parent == null ? null : parent.key();
		String title = parent == null ? "Categories" : parent.name();
		View inventory = inventory(
				session,
				MarketGuiScreen.CATEGORIES,
				Component.text(title, NamedTextColor.DARK_GREEN),
				54
		);
		MarketMenuComposer.Tile<ItemStack, GuiAction> all;
		if (emptyMarket) {
			// On an empty market the "All" tile becomes a notice with no action.
			all = new MarketMenuComposer.Tile<>(emptyMarketNotice(), null);
		} else {
			all = new MarketMenuComposer.Tile<>(
					button(Material.COMPASS, "All", List.of(Component.text(
							productCount + " product" + (productCount == 1 ? "" : "s"),
							NamedTextColor.GRAY
					))),
					new GuiAction.OpenCategory(specialCategory("__all", parentKey))
			);
		}
		List<MarketMenuComposer.Tile<ItemStack, GuiAction>> categoryTiles = new ArrayList<>();
		for (CategoryEntry entry : entries) {
			MarketCategory category = entry.category();
			List<ProductSummary> categoryProducts = entry.products();
			// When the rule allows it, a category tile is replaced by its first product's icon,
			// which opens that product directly.
			if (MarketMenuRules.directlyDisplayProduct(
					categoryDisplayMode == CategoryDisplayMode.EXPAND_SINGLE_ITEMS,
					categoryProducts.size())) {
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
						new GuiAction.OpenCategory(specialCategory("__other", parentKey))
				);
			}
		}
		// Slots 45 to 53 form the control row below the category tiles.
		MarketMenuComposer.categories(inventory, session::action, all, categoryTiles, otherTile);
		if (parent != null) {
			control(inventory, session, controls, Material.ARROW, "Back", new GuiAction.BackCategory());
		} else {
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

	private void openCategoryProducts(Player player, MarketSession session) {
		String selection = session.category();
		// Until a catalog snapshot exists, the root "All" view asks the gateway for just the
		// current page instead of waiting for the whole catalog. The background refresh then fills
		// the snapshot for later views.
		if (isRootAllCategory(selection) && catalogSnapshot == null) {
			openRootAllProductsPage(player, session);
			refreshCatalogInBackground();
			return;
		}
		loadVisibleProducts(player, session, session.query(), session.orderFilter(), session.productSort(),
				products -> productsForSelection(products, selection),
				products -> renderCategoryProducts(player, session, products));
	}

	private void openRootAllProductsPage(Player player, MarketSession session) {
		// At most 36 product slots per page, even if the configured page size is larger. For
		// example, a pageSize of 45 gives 36.
		int productPageSize = Math.min(pageSize, 36);
		UUID playerId = player.getUniqueId();
		// Each root "All" lookup takes a new sequence number and replaces the player's entry in
		// browseRequests. Any earlier lookup still in flight then fails the check on completion
		// and is dropped.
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
					// This runs on the main thread after the async lookup. The page is drawn only
					// if the player is still online, still has this same session object, and this
					// is still their newest browse request. Otherwise a slow reply could overwrite
					// a screen the player has already left.
					if (!player.isOnline() || sessions.get(playerId) != session
							|| !isCurrentBrowseRequest(playerId, request)) {
						return;
					}
					// The request is removed only after it has passed the staleness check, so a
					// newer request's entry is never cleared.
					browseRequests.remove(playerId);
					if (failure != null) {
						fail(player, "Could not load the market",
								unwrapCompletionFailure(failure));
					} else {
						renderCategoryProductPage(player, session, page);
					}
				}));
	}

	private void renderCategoryProducts(Player player, MarketSession session, List<ProductSummary> matching) {
		int categoryPageSize = Math.min(pageSize, 36);
		// This is ceiling division with a floor of one page. 37 products at 36 per page gives 2
		// pages, and 0 products still gives 1 empty page.
		int totalPages = Math.max(1, (matching.size() + categoryPageSize - 1) / categoryPageSize);
		// The page is clamped when the list has shrunk since the player last paged, so subList
		// below never goes out of range.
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

}
