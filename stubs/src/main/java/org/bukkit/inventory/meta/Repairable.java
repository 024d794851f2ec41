package org.bukkit.inventory.meta;

/** Stand-in for Paper's Repairable meta: the anvil repair cost. */
public interface Repairable {
    boolean hasRepairCost();

    int getRepairCost();

    void setRepairCost(int cost);
}
