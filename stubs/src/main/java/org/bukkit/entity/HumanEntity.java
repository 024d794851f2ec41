package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

import java.util.UUID;

/**
 * Stand-in for Paper's HumanEntity: an inventory and the view it has open. With no menu open the
 * view's top is the player's own crafting grid. Opening or closing a menu fires InventoryCloseEvent
 * for the menu that was open.
 */
public class HumanEntity extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory(null);
    private final InventoryView defaultView = new InventoryView(this, new Inventory(null, 5, null), inventory);
    private InventoryView openView = defaultView;

    protected HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public InventoryView openInventory(Inventory top) {
        closeOpenMenu();
        openView = new InventoryView(this, top, inventory);
        return openView;
    }

    public void closeInventory() {
        closeOpenMenu();
    }

    private void closeOpenMenu() {
        if (openView == defaultView) return;
        InventoryView closing = openView;
        openView = defaultView;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }
}
