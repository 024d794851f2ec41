package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's PlayerItemBreakEvent. */
public class PlayerItemBreakEvent extends PlayerEvent {
    private final ItemStack brokenItem;

    /**
     * Cancellable here, unlike Paper's.
     */
    public PlayerItemBreakEvent(Player player, ItemStack brokenItem) {
        super(player);
        this.brokenItem = brokenItem;
    }

    public ItemStack getBrokenItem() {
        return brokenItem;
    }
}
