/*
 * Holds one item's material, tags and enchantments, normalized exactly as category selectors are,
 * so matching can compare plain strings. Null sets throw NullPointerException, and a blank
 * material or entry throws IllegalArgumentException.
 */
package com.zalvatix.market.gui;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** Normalized item facts used by categories and enchantments filters. */
public record CatalogTraits(
        String material,
        Set<String> tags,
        Set<String> enchantments,
        boolean completeMaximumEnchantments
) {
    public CatalogTraits {
        material = CatalogCategory.normalizeIdentifier(material);
        tags = normalize(tags);
        enchantments = normalize(enchantments);
    }

    private static Set<String> normalize(Set<String> values) {
        return Objects.requireNonNull(values, "traits").stream()
                .map(CatalogCategory::normalizeIdentifier)
                .collect(Collectors.toUnmodifiableSet());
    }
}
