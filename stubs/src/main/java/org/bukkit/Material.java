/*
 * Each constant fixes its stack size and its block and item flags, and keys are lower-cased names
 * in the minecraft namespace. matchMaterial strips and upper-cases the name, swaps spaces for
 * underscores and drops a MINECRAFT: prefix before an exact lookup.
 */
package org.bukkit;

import java.util.Locale;

/**
 * Stand-in for Paper's Material: the materials this plug-in names, plus a small set of common items,
 * tools, armour, containers and creative-only blocks, each with its stack size and item/block flags.
 */
public enum Material implements Keyed {
    AIR(0, false, false),
    ANVIL(64, true, true),
    APPLE(64, false, true),
    ARROW(64, false, true),
    BARREL(64, true, true),
    BARRIER(64, true, true),
    BEDROCK(64, true, true),
    BOOK(64, false, true),
    BOW(1, false, true),
    BREAD(64, false, true),
    BUDDING_AMETHYST(64, true, true),
    BUNDLE(1, false, true),
    CHAIN_COMMAND_BLOCK(64, true, true),
    CHEST(64, true, true),
    CLOCK(64, false, true),
    COAL(64, false, true),
    COBBLESTONE(64, true, true),
    COMMAND_BLOCK(64, true, true),
    COMMAND_BLOCK_MINECART(1, false, true),
    COMPARATOR(64, true, true),
    COMPASS(64, false, true),
    COOKED_BEEF(64, false, true),
    DEBUG_STICK(1, false, true),
    DIAMOND(64, false, true),
    DIAMOND_AXE(1, false, true),
    DIAMOND_BLOCK(64, true, true),
    DIAMOND_BOOTS(1, false, true),
    DIAMOND_CHESTPLATE(1, false, true),
    DIAMOND_HELMET(1, false, true),
    DIAMOND_HOE(1, false, true),
    DIAMOND_LEGGINGS(1, false, true),
    DIAMOND_ORE(64, true, true),
    DIAMOND_PICKAXE(1, false, true),
    DIAMOND_SHOVEL(1, false, true),
    DIAMOND_SWORD(1, false, true),
    DIRT(64, true, true),
    ELYTRA(1, false, true),
    EMERALD(64, false, true),
    ENCHANTED_BOOK(1, false, true),
    ENDER_EYE(64, false, true),
    ENDER_PEARL(16, false, true),
    END_PORTAL_FRAME(64, true, true),
    FILLED_MAP(64, false, true),
    FISHING_ROD(1, false, true),
    FROGSPAWN(64, true, true),
    GLASS(64, true, true),
    GOLD_BLOCK(64, true, true),
    GOLD_INGOT(64, false, true),
    GOLD_NUGGET(64, false, true),
    GRASS_BLOCK(64, true, true),
    GRAVEL(64, true, true),
    GRAY_DYE(64, false, true),
    GRAY_STAINED_GLASS_PANE(64, true, true),
    HOPPER(64, true, true),
    ICE(64, true, true),
    INFESTED_CHISELED_STONE_BRICKS(64, true, true),
    INFESTED_COBBLESTONE(64, true, true),
    INFESTED_CRACKED_STONE_BRICKS(64, true, true),
    INFESTED_DEEPSLATE(64, true, true),
    INFESTED_MOSSY_STONE_BRICKS(64, true, true),
    INFESTED_STONE(64, true, true),
    INFESTED_STONE_BRICKS(64, true, true),
    IRON_AXE(1, false, true),
    IRON_BLOCK(64, true, true),
    IRON_BOOTS(1, false, true),
    IRON_CHESTPLATE(1, false, true),
    IRON_HELMET(1, false, true),
    IRON_INGOT(64, false, true),
    IRON_LEGGINGS(1, false, true),
    IRON_ORE(64, true, true),
    IRON_PICKAXE(1, false, true),
    IRON_SHOVEL(1, false, true),
    IRON_SWORD(1, false, true),
    JIGSAW(64, true, true),
    KNOWLEDGE_BOOK(64, false, true),
    LAVA(64, true, false),
    LEATHER(64, false, true),
    LEGACY_STONE(64, true, true),
    LIGHT(64, true, true),
    LIME_CONCRETE(64, true, true),
    LIME_DYE(64, false, true),
    LIME_STAINED_GLASS_PANE(64, true, true),
    NETHERITE_SWORD(1, false, true),
    NETHER_STAR(64, false, true),
    OAK_LOG(64, true, true),
    OAK_PLANKS(64, true, true),
    OAK_SIGN(16, true, true),
    OBSIDIAN(64, true, true),
    ORANGE_CONCRETE(64, true, true),
    PAPER(64, false, true),
    PETRIFIED_OAK_SLAB(64, true, true),
    REDSTONE(64, false, true),
    REDSTONE_TORCH(64, true, true),
    RED_CONCRETE(64, true, true),
    RED_DYE(64, false, true),
    RED_STAINED_GLASS_PANE(64, true, true),
    REINFORCED_DEEPSLATE(64, true, true),
    REPEATING_COMMAND_BLOCK(64, true, true),
    SAND(64, true, true),
    SHEARS(1, false, true),
    SHULKER_BOX(1, true, true),
    SPAWNER(64, true, true),
    STICK(64, false, true),
    STONE(64, true, true),
    STONE_SWORD(1, false, true),
    STRING(64, false, true),
    STRUCTURE_BLOCK(64, true, true),
    STRUCTURE_VOID(64, true, true),
    SUNFLOWER(64, true, true),
    SUSPICIOUS_GRAVEL(64, true, true),
    SUSPICIOUS_SAND(64, true, true),
    TEST_BLOCK(64, true, true),
    TEST_INSTANCE_BLOCK(64, true, true),
    TNT(64, true, true),
    TRAPPED_CHEST(64, true, true),
    TRIAL_SPAWNER(64, true, true),
    VAULT(64, true, true),
    VILLAGER_SPAWN_EGG(64, false, true),
    WATER(64, true, false),
    WHEAT(64, false, true),
    WOODEN_SWORD(1, false, true),
    WRITABLE_BOOK(1, false, true),
    ZOMBIE_SPAWN_EGG(64, false, true);

    private final int maxStackSize;
    private final boolean block;
    private final boolean item;

    Material(int maxStackSize, boolean block, boolean item) {
        this.maxStackSize = maxStackSize;
        this.block = block;
        this.item = item;
    }

    /** Accepts "diamond", "DIAMOND" and "minecraft:diamond"; null for anything else. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, unlike Bukkit, which rejects null with
        // IllegalArgumentException.
        if (name == null) return null;
        String normalized = name.strip().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (normalized.startsWith("MINECRAFT:")) normalized = normalized.substring("MINECRAFT:".length());
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isLegacy() {
        return name().startsWith("LEGACY_");
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
