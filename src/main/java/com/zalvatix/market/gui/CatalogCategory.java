/*
 * Describes one node of a category tree and decides which items belong to it. The canonical
 * constructor normalizes every selector to a lower-case namespaced identifier, so selectors
 * compare equal to traits normalized the same way. matches tests only the node's own selectors.
 * matchesBranch falls back to the children when a node has none, so a pure grouping node contains
 * whatever any descendant contains.
 */
package com.zalvatix.market.gui;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/** A storefront category built from material, tag, and enchantment selectors. */
public record CatalogCategory(
        String key,
        String name,
        String icon,
        Set<String> materials,
        Set<String> tags,
        Set<String> enchantments,
        boolean maximumEnchantments,
        int subcategoryThreshold,
        List<CatalogCategory> children
) {
    /**
     * Selector sets and children are replaced by unmodifiable copies. A null set or list throws
     * NullPointerException, and a blank key, name, icon or selector throws
     * IllegalArgumentException.
     */
    public CatalogCategory {
        key = requireText(key, "key");
        name = requireText(name, "name");
        icon = normalizeIdentifier(icon);
        materials = normalizeIdentifiers(materials);
        tags = normalizeIdentifiers(tags);
        enchantments = normalizeIdentifiers(enchantments);
        children = List.copyOf(Objects.requireNonNull(children, "children"));
        if (subcategoryThreshold < 0) {
            throw new IllegalArgumentException("subcategoryThreshold must not be negative");
        }
    }

    /**
     * Shorthand for a material-only leaf with no tags, enchantments or children, and
     * Integer.MAX_VALUE as the threshold.
     */
    public CatalogCategory(String key, String name, String icon, Set<String> materials) {
        this(key, name, icon, materials, Set.of(), Set.of(), false, Integer.MAX_VALUE, List.of());
    }

    public boolean hasSelectors() {
        return !materials.isEmpty() || !tags.isEmpty() || !enchantments.isEmpty() || maximumEnchantments;
    }

    public boolean matches(CatalogProduct product) {
        Objects.requireNonNull(product, "product");
        return matches(product.traits());
    }

    /**
     * Any single selector hit is enough. When maximumEnchantments is the only selector, the
     * category matches only items whose completeMaximumEnchantments is set.
     */
    public boolean matches(CatalogTraits traits) {
        Objects.requireNonNull(traits, "traits");
        return materials.contains(traits.material())
                || traits.tags().stream().anyMatch(tags::contains)
                || traits.enchantments().stream().anyMatch(enchantments::contains)
                || maximumEnchantments && traits.completeMaximumEnchantments();
    }

    /**
     * A category that has selectors never consults its children here; children narrow it only
     * through the path checks in CatalogViewModel.
     */
    public boolean matchesBranch(CatalogProduct product) {
        return hasSelectors()
                ? matches(product)
                : children.stream().anyMatch(child -> child.matchesBranch(product));
    }

    public boolean matchesBranch(CatalogTraits traits) {
        return hasSelectors()
                ? matches(traits)
                : children.stream().anyMatch(child -> child.matchesBranch(traits));
    }

    /**
     * Example: " Stone " becomes "minecraft:stone", while "mod:Ore" becomes "mod:ore"; any value
     * that contains a colon keeps its own namespace.
     */
    static String normalizeIdentifier(String value) {
        String normalized = requireText(value, "identifier").toLowerCase(Locale.ROOT);
        return normalized.indexOf(':') >= 0 ? normalized : "minecraft:" + normalized;
    }

    private static Set<String> normalizeIdentifiers(Set<String> values) {
        return Objects.requireNonNull(values, "selectors").stream()
                .map(CatalogCategory::normalizeIdentifier)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static String requireText(String value, String field) {
        String normalized = Objects.requireNonNull(value, field).strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }

        return normalized;
    }
}
