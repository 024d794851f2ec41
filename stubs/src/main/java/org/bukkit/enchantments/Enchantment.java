package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for Paper's Enchantment: a small registry of vanilla enchantments with their maximum
 * levels, the items each applies to, curses and conflict groups.
 */
public final class Enchantment implements Keyed {
    private static final Predicate<String> SWORD = name -> name.endsWith("_SWORD");
    private static final Predicate<String> AXE = name -> name.endsWith("_AXE");
    private static final Predicate<String> TOOL = name -> name.endsWith("_PICKAXE") || name.endsWith("_AXE")
            || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.equals("SHEARS");
    private static final Predicate<String> ARMOR = name -> name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
            || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
    private static final Predicate<String> BOW = name -> name.equals("BOW");
    /**
     * Tridents, crossbows, shields and other items with durability match none of these name tests,
     * so unbreaking, mending and vanishing curse refuse them here though the game allows them.
     */
    private static final Predicate<String> DAMAGEABLE = SWORD.or(TOOL).or(ARMOR).or(BOW)
            .or(name -> name.equals("FISHING_ROD") || name.equals("ELYTRA"));

    private final NamespacedKey key;
    private final int maxLevel;
    private final boolean cursed;
    private final Predicate<String> target;
    private final String conflictGroup;

    private Enchantment(String key, int maxLevel, boolean cursed, Predicate<String> target, String conflictGroup) {
        this.key = NamespacedKey.minecraft(key);
        this.maxLevel = maxLevel;
        this.cursed = cursed;
        this.target = target;
        this.conflictGroup = conflictGroup;
    }

    /** The values of Registry.ENCHANTMENT, in registration order. */
    public static Map<NamespacedKey, Enchantment> standInValues() {
        Map<NamespacedKey, Enchantment> values = new LinkedHashMap<>();
        for (Enchantment enchantment : Set.of(
                new Enchantment("sharpness", 5, false, SWORD.or(AXE), "damage"),
                new Enchantment("smite", 5, false, SWORD.or(AXE), "damage"),
                new Enchantment("bane_of_arthropods", 5, false, SWORD.or(AXE), "damage"),
                new Enchantment("looting", 3, false, SWORD, null),
                new Enchantment("efficiency", 5, false, TOOL, null),
                new Enchantment("fortune", 3, false, TOOL, "drops"),
                new Enchantment("silk_touch", 1, false, TOOL, "drops"),
                new Enchantment("protection", 4, false, ARMOR, "protection"),
                new Enchantment("fire_protection", 4, false, ARMOR, "protection"),
                new Enchantment("thorns", 3, false, ARMOR, null),
                new Enchantment("power", 5, false, BOW, null),
                new Enchantment("infinity", 1, false, BOW, "infinity"),
                new Enchantment("unbreaking", 3, false, DAMAGEABLE, null),
                new Enchantment("mending", 1, false, DAMAGEABLE, "infinity"),
                new Enchantment("binding_curse", 1, true, ARMOR.or(name -> name.equals("ELYTRA")), null),
                new Enchantment("vanishing_curse", 1, true, DAMAGEABLE, null))) {
            values.put(enchantment.key, enchantment);
        }
        Map<NamespacedKey, Enchantment> sorted = new LinkedHashMap<>();
        values.keySet().stream().sorted((a, b) -> a.asString().compareTo(b.asString()))
                .forEach(key -> sorted.put(key, values.get(key)));
        return sorted;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getStartLevel() {
        return 1;
    }

    public boolean isCursed() {
        return cursed;
    }

    public boolean canEnchantItem(ItemStack item) {
        return target.test(item.getType().name());
    }

    public boolean conflictsWith(Enchantment other) {
        return other != this && conflictGroup != null && conflictGroup.equals(other.conflictGroup);
    }

    @Override
    public String toString() {
        return key.asString();
    }
}
