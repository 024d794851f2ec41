package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Paper's Inventory: a fixed number of slots, a holder and a title. */
public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /**
     * The snapshot flag is ignored in this stub, which returns the same holder either way; Paper
     * uses it to decide whether a block entity holder is taken as a snapshot.
     */
    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    public Component title() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.isEmpty() ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    protected int storageSize() {
        return slots.length;
    }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack present = slots[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    int moved = Math.min(remaining, max);
                    slots[slot] = item.asQuantity(moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) leftovers.put(index, item.asQuantity(remaining));
        }
        return leftovers;
    }

    /**
     * Helper that exists only in this stub, with no counterpart in Paper: it maps each non-empty
     * slot to the stored stack itself, in ascending slot order.
     */
    public Map<Integer, ItemStack> filledSlots() {
        Map<Integer, ItemStack> filled = new java.util.TreeMap<>();
        for (int slot = 0; slot < slots.length; slot++) if (slots[slot] != null) filled.put(slot, slots[slot]);
        return filled;
    }
}
