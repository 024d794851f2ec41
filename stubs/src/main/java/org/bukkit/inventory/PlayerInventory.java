package org.bukkit.inventory;

/**
 * Stand-in for Paper's PlayerInventory: 36 storage slots (0 to 8 are the hotbar), then four armour
 * slots and the off hand. The main hand is hotbar slot 0.
 */
public class PlayerInventory extends Inventory {
    private static final int STORAGE = 36;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, STORAGE + 5, null);
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] storage = new ItemStack[STORAGE];
        for (int slot = 0; slot < STORAGE; slot++) storage[slot] = slots[slot] == null ? null : slots[slot].clone();
        return storage;
    }

    public void setStorageContents(ItemStack[] contents) {
        for (int slot = 0; slot < STORAGE; slot++) {
            setItem(slot, slot < contents.length && contents[slot] != null ? contents[slot].clone() : null);
        }
    }

    public ItemStack getItemInMainHand() {
        return slots[0] == null ? ItemStack.empty() : slots[0];
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
