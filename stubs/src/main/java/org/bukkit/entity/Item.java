package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

import java.util.UUID;

/** Stand-in for Paper's Item: a dropped item stack lying in the world. */
public class Item extends Entity {
    private final ItemStack itemStack;

    public Item(UUID uniqueId, Location location, ItemStack itemStack) {
        super(uniqueId, location);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
