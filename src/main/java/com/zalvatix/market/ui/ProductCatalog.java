/*
 * Immutable map of product summaries tagged with a revision, plus a per-instance cache of
 * filtered, sorted views. full builds the map from a list, and a later duplicate key replaces an
 * earlier one. refresh produces a new catalog whose view cache starts empty. Views are built
 * lazily through CatalogViewModel and memoized by normalized query, side filter and sort.
 */
package com.zalvatix.market.ui;

import com.zalvatix.market.domain.OrderSide;
import com.zalvatix.market.domain.ProductSort;
import com.zalvatix.market.domain.ProductSummary;
import com.zalvatix.market.gui.CatalogProduct;
import com.zalvatix.market.gui.CatalogViewModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Immutable product snapshot at a revision, with cached filtered views. */
final class ProductCatalog {

    private final long revision;
    private final Map<String, ProductSummary> productsByKey;
    private final Map<ViewKey, List<ProductSummary>> views = new ConcurrentHashMap<>();

    private ProductCatalog(long revision, Map<String, ProductSummary> productsByKey) {
        this.revision = revision;
        this.productsByKey = Map.copyOf(productsByKey);
    }

    static ProductCatalog full(long revision, List<ProductSummary> products) {
        LinkedHashMap<String, ProductSummary> byKey = new LinkedHashMap<>();
        for (ProductSummary product : products) byKey.put(product.productKey(), product);
        return new ProductCatalog(revision, byKey);
    }

    ProductCatalog refresh(long revision, Set<String> changedKeys, Map<String, ProductSummary> replacements) {
        LinkedHashMap<String, ProductSummary> refreshed = new LinkedHashMap<>(productsByKey);
        // Keys are removed before replacements are added, so a changed key with no replacement is
        // dropped; with changed {a, b} and replacements {a}, a is updated and b disappears.
        changedKeys.forEach(refreshed::remove);
        refreshed.putAll(replacements);
        return new ProductCatalog(revision, refreshed);
    }

    long revision() {
        return revision;
    }

    int size() {
        return productsByKey.size();
    }

    List<ProductSummary> products() {
        return List.copyOf(productsByKey.values());
    }

    List<ProductSummary> view(String query, OrderSide filter, ProductSort sort) {
        // The query is normalized before keying, so "  Iron " and "iron" share one cached view.
        ViewKey key = new ViewKey(normalize(query), filter, sort);
        return views.computeIfAbsent(key, ignored -> buildView(key));
    }

    private List<ProductSummary> buildView(ViewKey key) {
        // Wraps every product in a new view model each time a view for a new key is computed.
        CatalogViewModel viewModel =
                new CatalogViewModel(new CatalogViewModel.Config(List.of(), false, false, 36),
                        productsByKey.values().stream().map(CatalogProduct::new).toList());
        return viewModel.matching(new CatalogViewModel.Query(key.query(), key.filter(), key.sort(),
                        null, 0))
                .stream().map(CatalogProduct::summary).toList();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }

    private record ViewKey(String query, OrderSide filter, ProductSort sort) {}
}
