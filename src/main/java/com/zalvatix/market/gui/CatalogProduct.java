/*
 * Pairs a product summary with the normalized facts that category rules select on. The
 * summary-only constructor uses the summary's material name with no tags or enchantments, and
 * traits() hands these facts to CatalogCategory matching.
 */
package com.zalvatix.market.gui;

import com.zalvatix.market.domain.ProductSummary;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Product identity plus the facts that category rules may select. */
public record CatalogProduct(
        ProductSummary summary,
        String material,
        Set<String> tags,
        Set<String> enchantments,
        boolean completeMaximumEnchantments
) {
    /**
     * Material, tags and enchantments go through the same normalization as category selectors, so
     * a material of "STONE" here matches a "stone" selector.
     */
    public CatalogProduct {
        summary = Objects.requireNonNull(summary, "summary");
        material = CatalogCategory.normalizeIdentifier(material);
        tags = normalize(tags);
        enchantments = normalize(enchantments);
    }

    public CatalogProduct(ProductSummary summary) {
        this(summary, summary.materialName(), Set.of(), Set.of(), false);
    }

    public String key() {
        return summary.productKey();
    }

    public CatalogTraits traits() {
        return new CatalogTraits(material, tags, enchantments, completeMaximumEnchantments);
    }

    private static Set<String> normalize(Set<String> values) {
        return Objects.requireNonNull(values, "traits").stream()
                .map(CatalogCategory::normalizeIdentifier)
                .collect(Collectors.toUnmodifiableSet());
    }
}
