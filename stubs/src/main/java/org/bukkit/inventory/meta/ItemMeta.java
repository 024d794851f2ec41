package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Paper's ItemMeta: display name, lore, enchantments and repair cost. ItemStack hands
 * out copies, so a change takes effect only through setItemMeta.
 */
public class ItemMeta implements Repairable, Cloneable {
    /**
     * This stub keeps only these four properties; any other item data Paper's meta carries is
     * absent, so equality, hashing and isEmpty consider just these.
     */
    private Component displayName;
    private List<Component> lore;
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private int repairCost;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public List<Component> lore() {
        return lore == null ? null : List.copyOf(lore);
    }

    public void lore(List<Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : List.copyOf(lines);
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return put(enchants, enchantment, level, ignoreLevelRestriction);
    }

    /** Adds or replaces an enchantment in the map; false when the level is out of range and not forced. */
    static boolean put(Map<Enchantment, Integer> target, Enchantment enchantment, int level,
                       boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer previous = target.put(enchantment, level);
        return previous == null || previous != level;
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public void removeEnchantments() {
        enchants.clear();
    }

    @Override
    public boolean hasRepairCost() {
        return repairCost > 0;
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public void setRepairCost(int cost) {
        this.repairCost = Math.max(0, cost);
    }

    /** True when this meta holds nothing, which ItemStack treats the same as no meta at all. */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && repairCost == 0;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta that && getClass() == that.getClass()
                && Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
                && enchants.equals(that.enchants) && repairCost == that.repairCost;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, repairCost);
    }
}
