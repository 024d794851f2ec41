package com.zalvatix.market.ui;

import com.zalvatix.market.gui.MarketGuiScreen;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import java.util.UUID;

/**
 * Holder of every market menu inventory. It ties the inventory to a session and to the generation
 * and screen it was last drawn for; show() updates both when it reuses the open inventory.
 */
final class MarketViewHolder implements InventoryHolder {
    private final UUID sessionId;
    private long generation;
    private MarketGuiScreen type;
    private Inventory inventory;

    MarketViewHolder(UUID sessionId, long generation, MarketGuiScreen type) {
        this.sessionId = sessionId;
        this.generation = generation;
        this.type = type;
    }

    void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    void update(long generation, MarketGuiScreen type) {
        this.generation = generation;
        this.type = type;
    }

    UUID sessionId() {
        return sessionId;
    }

    long generation() {
        return generation;
    }

    MarketGuiScreen type() {
        return type;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
