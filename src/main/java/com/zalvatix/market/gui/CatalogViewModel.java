/*
 * Turns a fixed product list into browsable pages and category menus. filtered applies the
 * order-side filter, the search and the category path, then sorts the result. products pages that
 * list and maps each entry to a chest slot from MarketGuiLayout. categories rebuilds the list
 * without the category filter and makes one tile per child of the selected category. The
 * membership helpers walk the tree from the roots and count a category only when every ancestor
 * also matches.
 */
package com.zalvatix.market.gui;

import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.Page;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Filters, categorizes, sorts, and paginates backend product snapshots. */
public final class CatalogViewModel {
    private final Config config;
    /**
     * Copied at construction, so later changes to the caller's list are not seen.
     */
    private final List<CatalogProduct> products;

    public CatalogViewModel(Config config, List<CatalogProduct> products) {
        this.config = Objects.requireNonNull(config, "config");
        this.products = List.copyOf(Objects.requireNonNull(products, "products"));
    }

    public ProductPage products(Query query) {
        Objects.requireNonNull(query, "query");
        List<CatalogProduct> matching = matching(query);
        // Ceiling division with a minimum of one page: 0 matches gives 1 page, and 25 matches at
        // pageSize 12 give (25+11)/12 = 3 pages.
        int totalPages = Math.max(1, (matching.size() + config.pageSize() - 1) / config.pageSize());
        // A page past the end is clamped to the last page, so page 9 of 3 shows page 2 instead of
        // an empty list.
        int page = Math.min(query.page(), totalPages - 1);
        int from = Math.min(page * config.pageSize(), matching.size());
        int to = Math.min(from + config.pageSize(), matching.size());
        Page<CatalogProduct> result = new Page<>(matching.subList(from, to), page, config.pageSize(), matching.size());

        // productSlots accepts at most 36 items, and Config's pageSize cap of 36 keeps each page
        // within that limit.
        List<Integer> slots = MarketGuiLayout.productSlots(result.items().size());
        LinkedHashMap<Integer, CatalogProduct> bySlot = new LinkedHashMap<>();
        // Slots and items share index order, so the first sorted product lands in the first slot
        // of the centred grid.
        for (int index = 0; index < slots.size(); index++) {
            bySlot.put(slots.get(index), result.items().get(index));
        }

        return new ProductPage(result, bySlot);
    }

    public List<CatalogProduct> matching(Query query) {
        Objects.requireNonNull(query, "query");
        return filtered(query);
    }

    public CategoryMenu categories(Query query) {
        Objects.requireNonNull(query, "query");
        // The category filter and page are dropped here so that the selected category can be
        // applied below through its whole ancestor path.
        List<CatalogProduct> base = filtered(new Query(query.search(), query.orderFilter(), query.sort(), null, 0));
        // find throws IllegalArgumentException for an unknown key, so a stale key fails instead of
        // falling back to the root menu.
        CatalogCategory parent = query.categoryKey() == null ? null : find(config.categories(), query.categoryKey());
        List<CatalogProduct> parentProducts = parent == null
                ? base
                : base.stream()
                        .filter(product -> matchesCategoryPath(config.categories(), query.categoryKey(), product))
                        .toList();

        List<CatalogCategory> candidates = parent == null ? config.categories() : parent.children();
        List<CategoryTile> tiles = new ArrayList<>();
        for (CatalogCategory candidate : candidates) {
            List<CatalogProduct> categoryProducts = parentProducts.stream()
                    .filter(candidate::matchesBranch)
                    .toList();
            // With showAllCategories on, categories with no products still get a tile, with an
            // empty product list.
            if (!config.showAllCategories() && categoryProducts.isEmpty()) {
                continue;
            }

            // Promotion may swap the tile for a descendant. The candidate's products are recounted
            // against the category actually shown, as navigating into it shows them.
            CatalogCategory displayed = config.expandSingleItems()
                    ? promoted(candidate, categoryProducts)
                    : candidate;

            List<CatalogProduct> displayedProducts = categoryProducts.stream()
                    .filter(displayed::matchesBranch)
                    .toList();

            tiles.add(new CategoryTile(displayed, displayedProducts));
        }

        // A product counted in any tile is treated as assigned, matched by product key; the
        // parent's remaining products become uncategorized.
        Set<String> assigned = tiles.stream()
                .flatMap(tile -> tile.products().stream())
                .map(CatalogProduct::key)
                .collect(Collectors.toUnmodifiableSet());

        List<CatalogProduct> uncategorized = parentProducts.stream()
                .filter(product -> !assigned.contains(product.key()))
                .toList();

        return new CategoryMenu(parent, parentProducts, tiles, uncategorized);
    }

    public Set<String> categoryMembership(CatalogProduct product) {
        return categoryMembership(config.categories(), product.traits());
    }

    /** Returns the keys of every category whose whole branch path matches the traits. */
    public static Set<String> categoryMembership(List<CatalogCategory> categories, CatalogTraits traits) {
        // Membership is collected in tree order, but Set.copyOf returns an unmodifiable set whose
        // iteration order is unspecified.
        LinkedHashSet<String> membership = new LinkedHashSet<>();
        for (CatalogCategory category : categories) {
            collectMembership(category, true, traits, membership);
        }
        return Set.copyOf(membership);
    }

    private List<CatalogProduct> filtered(Query query) {
        // Search text is stripped and lower-cased. The material needle replaces spaces with
        // underscores, so "oak log" matches a material name "oak_log", while display names are
        // compared with their spaces.
        String needle = normalize(query.search());
        String materialNeedle = needle.replace(' ', '_');
        List<CatalogProduct> matching = new ArrayList<>();
        for (CatalogProduct product : products) {
            ProductSummary summary = product.summary();
            // BUY or SELL keeps only products with a positive quantity on that side; a null filter
            // passes every product.
            if (query.orderFilter() == OrderSide.BUY && summary.buyQuantity() <= 0L
                    || query.orderFilter() == OrderSide.SELL && summary.sellQuantity() <= 0L) {
                continue;
            }

            if (!needle.isEmpty()
                    && !normalize(summary.displayName()).contains(needle)
                    && !normalize(summary.materialName()).contains(materialNeedle)) {
                continue;
            }

            if (query.categoryKey() != null
                    && !matchesCategoryPath(config.categories(), query.categoryKey(), product)) {
                continue;
            }

            matching.add(product);
        }
        // Sorted before copying, so the returned list is immutable and follows the comparator,
        // which ends with the product key as a tiebreaker.
        matching.sort(comparator(query.sort()));
        return List.copyOf(matching);
    }

    /**
     * Descends while exactly one child holds any of the products and that child holds all of them.
     * Example: if every "Tools" product falls under "Pickaxes", the Pickaxes tile is shown
     * instead, and the descent repeats from there. An empty product list returns the category
     * itself.
     */
    private CatalogCategory promoted(CatalogCategory category, List<CatalogProduct> products) {
        List<CatalogCategory> children = category.children().stream()
                .filter(child -> products.stream().anyMatch(child::matchesBranch))
                .toList();
        if (children.size() != 1) {
            return category;
        }

        CatalogCategory child = children.getFirst();
        long childProducts = products.stream().filter(child::matchesBranch).count();
        if (!products.isEmpty() && childProducts == products.size()) {
            return promoted(child, products);
        }

        return category;
    }

    /**
     * Roots start with parentMatched true. A child is added only when its parent was also added,
     * but the walk still visits every descendant below a node that did not match.
     */
    private static boolean collectMembership(
            CatalogCategory category,
            boolean parentMatched,
            CatalogTraits traits,
            Set<String> membership
    ) {
        boolean branchMatched = category.matchesBranch(traits);
        boolean selected = parentMatched && branchMatched;
        if (selected) {
            membership.add(category.key());
        }

        for (CatalogCategory child : category.children()) {
            collectMembership(child, selected, traits, membership);
        }

        return branchMatched;
    }

    private static CatalogCategory find(List<CatalogCategory> categories, String key) {
        CatalogCategory category = findOrNull(categories, key);
        if (category != null) {
            return category;
        }

        throw new IllegalArgumentException("Unknown category: " + key);
    }

    /**
     * Depth-first pre-order: each category is checked before its children, and earlier siblings'
     * subtrees are checked before later siblings, so with duplicate keys the first one met wins.
     */
    private static CatalogCategory findOrNull(List<CatalogCategory> categories, String key) {
        for (CatalogCategory category : categories) {
            if (category.key().equals(key)) {
                return category;
            }

            CatalogCategory child = findOrNull(category.children(), key);
            if (child != null) {
                return child;
            }
        }

        return null;
    }

    private static boolean matchesCategoryPath(
            List<CatalogCategory> categories,
            String key,
            CatalogProduct product
    ) {
        List<CatalogCategory> path = categoryPath(categories, key);
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Unknown category: " + key);
        }

        // Every category on the path must match its branch. For example, a product under "Weapons
        // > Swords" must match both Weapons and Swords.
        return path.stream().allMatch(category -> category.matchesBranch(product));
    }

    /**
     * Returns the path root first: a grandchild's key yields [root, child, grandchild]. An empty
     * list means the key was not found.
     */
    private static List<CatalogCategory> categoryPath(List<CatalogCategory> categories, String key) {
        for (CatalogCategory category : categories) {
            if (category.key().equals(key)) {
                return List.of(category);
            }

            List<CatalogCategory> childPath = categoryPath(category.children(), key);
            if (!childPath.isEmpty()) {
                List<CatalogCategory> path = new ArrayList<>(childPath.size() + 1);
                path.add(category);
                path.addAll(childPath);
                return List.copyOf(path);
            }
        }

        return List.of();
    }

    /**
     * Products without a price or spread sort last in both price directions, because nullsLast
     * wraps the reversed comparator as well. VOLUME and NEWEST sort in descending order.
     */
    private static Comparator<CatalogProduct> comparator(ProductSort sort) {
        Comparator<CatalogProduct> order = switch (sort) {
            case NAME -> Comparator.comparing(product -> normalize(product.summary().displayName()));
            case PRICE_LOW -> Comparator.comparing(
                    product -> bestPrice(product.summary()),
                    Comparator.nullsLast(Comparator.naturalOrder())
            );
            case PRICE_HIGH -> Comparator.comparing(
                    product -> bestPrice(product.summary()),
                    Comparator.nullsLast(Comparator.reverseOrder())
            );
            case VOLUME -> Comparator.comparingLong((CatalogProduct product) -> product.summary().tradedVolume()).reversed();
            case SPREAD -> Comparator.comparing(
                    product -> spread(product.summary()),
                    Comparator.nullsLast(Comparator.naturalOrder())
            );
            case RECENTLY_TRADED -> Comparator.comparing(
                    product -> product.summary().lastTradedAt(),
                    Comparator.nullsLast(Comparator.reverseOrder())
            );
            case MATERIAL -> Comparator.comparing((CatalogProduct product) -> normalize(product.summary().materialName()))
                    .thenComparing(product -> normalize(product.summary().displayName()));
            case NEWEST -> Comparator.comparingLong((CatalogProduct product) -> product.summary().createdAt()).reversed();
        };

        // The product key as the final tiebreak makes the order total, so products with equal sort
        // values keep the same page positions between queries.
        return order.thenComparing(CatalogProduct::key);
    }

    private static Long bestPrice(ProductSummary product) {
        // Prefers the best sell price and falls back to the best buy price; returns null when
        // neither exists.
        return product.bestSellPrice() != null ? product.bestSellPrice() : product.bestBuyPrice();
    }

    private static BigInteger spread(ProductSummary product) {
        if (product.bestSellPrice() == null || product.bestBuyPrice() == null) {
            return null;
        }

        // BigInteger prevents long overflow when subtracting extreme prices. A negative spread
        // sorts ahead of every positive one.
        return BigInteger.valueOf(product.bestSellPrice()).subtract(BigInteger.valueOf(product.bestBuyPrice()));
    }

    private static String normalize(String value) {
        // Null becomes the empty string, which makes an absent search match every product.
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    public record Config(List<CatalogCategory> categories, boolean showAllCategories, boolean expandSingleItems, int pageSize) {
        public Config {
            categories = List.copyOf(Objects.requireNonNull(categories, "categories"));
            // The cap of 36 equals productSlots' limit; a larger page would make products() throw.
            if (pageSize < 1 || pageSize > 36) {
                throw new IllegalArgumentException("pageSize must be between 1 and 36");
            }
        }
    }

    public record Query(String search, OrderSide orderFilter, ProductSort sort, String categoryKey, int page) {
        public Query {
            // A null search becomes empty, which matches everything. orderFilter and categoryKey
            // may stay null, which means no filter.
            search = search == null ? "" : search;
            sort = Objects.requireNonNull(sort, "sort");
            if (page < 0) {
                throw new IllegalArgumentException("page must not be negative");
            }
        }
    }

    public record ProductPage(Page<CatalogProduct> page, Map<Integer, CatalogProduct> slots) {
        public ProductPage {
            // The LinkedHashMap copy keeps the layout's slot order and makes the map read-only.
            slots = Collections.unmodifiableMap(new LinkedHashMap<>(slots));
        }
    }

    public record CategoryTile(CatalogCategory category, List<CatalogProduct> products) {
        public CategoryTile {
            products = List.copyOf(products);
        }
    }

    public record CategoryMenu(
            CatalogCategory parent,
            List<CatalogProduct> products,
            List<CategoryTile> categories,
            List<CatalogProduct> uncategorized
    ) {
        public CategoryMenu {
            products = List.copyOf(products);
            categories = List.copyOf(categories);
            uncategorized = List.copyOf(uncategorized);
        }
    }
}
