/*
 * Describes a tree of market categories. A category matches an item by its material, by any of a
 * set of enchantment keys, or by the item carrying every applicable enchantment at maximum level.
 * Items are reduced once to ItemTraits; matches tests a single node, and matchesBranch hands off
 * to the children when a node has no selectors of its own. catalogDefinition converts the whole
 * tree recursively into CatalogCategory values that use string keys.
 */
package com.zalvatix.market.ui;

import com.zalvatix.market.gui.CatalogCategory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public record MarketCategory(String key, String name, Material icon, Set<Material> materials, Set<NamespacedKey> enchantments, boolean maximumEnchantments, int subcategoryThreshold, List<MarketCategory> children) {
	/**
	 * A snapshot of an item's material, enchantment keys and maximum-enchantment flag, taken once
	 * so that matching a whole tree does not read the item again.
	 */
	record ItemTraits(Material material, Set<NamespacedKey> enchantments, boolean completeMaximumEnchantments) {
	}

	public MarketCategory {
		// The copies make the components unmodifiable, and Set.copyOf and List.copyOf throw on
		// null elements.
		materials = Set.copyOf(materials);
		enchantments = Set.copyOf(enchantments);
		children = List.copyOf(children);
		// Zero is allowed. The short constructor uses Integer.MAX_VALUE.
		if (subcategoryThreshold < 0)
			throw new IllegalArgumentException("subcategoryThreshold must not be negative");
	}

	public MarketCategory(String key, String name, Material icon, Set<Material> materials) {
		// A material-only leaf with no enchantments, no maximum-enchantment selector and no
		// children.
		this(key, name, icon, materials, Set.of(), false, Integer.MAX_VALUE, List.of());
	}

	public MarketCategory(String key, String name, Material icon, Set<Material> materials, Set<NamespacedKey> enchantments, int subcategoryThreshold, List<MarketCategory> children) {
		this(key, name, icon, materials, enchantments, false, subcategoryThreshold, children);
	}

	public boolean matches(ItemStack item) {
		return matches(itemTraits(item));
	}

	static ItemTraits itemTraits(ItemStack item) {
		// Items whose meta stores enchantments contribute their stored enchantments; all others
		// contribute the enchantments applied to them.
		Map<Enchantment, Integer> applied = item.getItemMeta() instanceof EnchantmentStorageMeta storage
				? storage.getStoredEnchants()
				: item.getEnchantments();
		var appliedKeys = applied.keySet().stream()
				.map(Keyed::getKey)
				.collect(Collectors.toUnmodifiableSet());
		return new ItemTraits(item.getType(), appliedKeys, hasCompleteMaximumEnchantments(item, applied));
	}

	boolean hasSelectors() {
		return !materials.isEmpty() || !enchantments.isEmpty() || maximumEnchantments;
	}

	boolean matches(ItemTraits item) {
		// Any single selector is enough. A category with materials {DIAMOND_SWORD} and enchantment
		// sharpness also matches an iron sword that has sharpness.
		return materials.contains(item.material())
				|| item.enchantments().stream().anyMatch(enchantments::contains)
				|| maximumEnchantments && item.completeMaximumEnchantments();
	}

	private static boolean hasCompleteMaximumEnchantments(ItemStack item, Map<Enchantment, Integer> applied) {
		// Stored enchantments (e.g. on books) are not applied to the item itself and
		// never count as a maximum-level item.
		if (item.getItemMeta() instanceof EnchantmentStorageMeta
				|| applied.isEmpty() || applied.entrySet().stream().anyMatch(entry -> entry.getKey().isCursed()
						|| entry.getValue() < entry.getKey().getMaxLevel()))
			return false;
		// Every non-cursed enchantment other than thorns that can go on the item, and that no
		// applied enchantment conflicts with, must be present. An applied enchantment does not
		// count as conflicting with itself.
		return Registry.ENCHANTMENT.stream()
				.filter(enchantment -> !enchantment.isCursed())
				.filter(enchantment -> !enchantment.getKey().equals(NamespacedKey.minecraft("thorns")))
				.filter(enchantment -> enchantment.canEnchantItem(item))
				.filter(enchantment -> applied.keySet().stream()
						.noneMatch(selected -> selected != enchantment && selected.conflictsWith(enchantment)))
				.allMatch(applied::containsKey);
	}

	/** Matches by material or enchantment keys only, without the maximum-enchantment selector. */
	boolean matches(Material material, Set<NamespacedKey> appliedEnchantments) {
		// Same as matches(ItemTraits) but without the maximum-enchantment flag, since only
		// material and keys are available here.
		return materials.contains(material)
				|| appliedEnchantments.stream().anyMatch(enchantments::contains);
	}

	/** Categories without their own selectors match if any child branch matches. */
	public boolean matchesBranch(ItemStack item) {
		return matchesBranch(itemTraits(item));
	}

	/** Converts this category tree to its catalog definition. */
	public CatalogCategory catalogDefinition() {
		// Materials and the icon become namespaced key strings such as "minecraft:stone", and the
		// third set is always passed empty.
		return new CatalogCategory(key, name, icon.getKey().asString(),
				materials.stream().map(material -> material.getKey().asString())
						.collect(Collectors.toUnmodifiableSet()),
				Set.of(),
				enchantments.stream().map(NamespacedKey::asString)
						.collect(Collectors.toUnmodifiableSet()),
				maximumEnchantments, subcategoryThreshold,
				children.stream().map(MarketCategory::catalogDefinition).toList());
	}

	boolean matchesBranch(ItemTraits item) {
		// A node with any selector is decided by that selector alone, and its children are never
		// consulted.
		if (hasSelectors())
			return matches(item);
		return children.stream().anyMatch(child -> child.matchesBranch(item));
	}

	boolean matchesBranch(Material material, Set<NamespacedKey> appliedEnchantments) {
		// This repeats the hasSelectors test inline, so both matchesBranch overloads follow the
		// same rule.
		if (materials.isEmpty() && enchantments.isEmpty() && !maximumEnchantments) {
			return children.stream().anyMatch(child -> child.matchesBranch(material, appliedEnchantments));
		}
		return matches(material, appliedEnchantments);
	}
}
