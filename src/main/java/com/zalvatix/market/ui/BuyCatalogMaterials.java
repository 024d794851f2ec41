/*
 * Decides whether a material counts as creative-only for the buy catalog. A material qualifies if
 * its enum name ends in _SPAWN_EGG or if it is in a fixed set.
 */
package com.zalvatix.market.ui;

import java.util.Set;

import org.bukkit.Material;

final class BuyCatalogMaterials {
	/**
	 * Set.of gives an unmodifiable set, and lookups compare enum constants by identity.
	 */
	private static final Set<Material> CREATIVE_ONLY = Set.of(
			Material.BARRIER,
			Material.BEDROCK,
			Material.BUDDING_AMETHYST,
			Material.CHAIN_COMMAND_BLOCK,
			Material.COMMAND_BLOCK,
			Material.COMMAND_BLOCK_MINECART,
			Material.DEBUG_STICK,
			Material.END_PORTAL_FRAME,
			Material.FROGSPAWN,
			Material.INFESTED_CHISELED_STONE_BRICKS,
			Material.INFESTED_COBBLESTONE,
			Material.INFESTED_CRACKED_STONE_BRICKS,
			Material.INFESTED_DEEPSLATE,
			Material.INFESTED_MOSSY_STONE_BRICKS,
			Material.INFESTED_STONE,
			Material.INFESTED_STONE_BRICKS,
			Material.JIGSAW,
			Material.KNOWLEDGE_BOOK,
			Material.LIGHT,
			Material.PETRIFIED_OAK_SLAB,
			Material.REINFORCED_DEEPSLATE,
			Material.REPEATING_COMMAND_BLOCK,
			Material.SPAWNER,
			Material.STRUCTURE_BLOCK,
			Material.STRUCTURE_VOID,
			Material.SUSPICIOUS_GRAVEL,
			Material.SUSPICIOUS_SAND,
			Material.TEST_BLOCK,
			Material.TEST_INSTANCE_BLOCK,
			Material.TRIAL_SPAWNER,
			Material.VAULT);

	private BuyCatalogMaterials() {
	}

	static boolean isCreativeOnly(Material material) {
		// The suffix test covers every spawn egg material without listing each one. A null
		// material throws on name().
		return material.name().endsWith("_SPAWN_EGG") || CREATIVE_ONLY.contains(material);
	}
}
