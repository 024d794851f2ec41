/*
 * Moves items into and out of a player's storage slots for escrow. Counting, top-up and removal
 * match items through the item codec against the prototype's serialized bytes, while capacity uses
 * Bukkit's isSimilar. give checks capacity first, then adds prototype copies split into max-size
 * stacks. Removal and delivery return false and change nothing when the count or the free space
 * falls short.
 */
package com.zalvatix.market.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Takes escrowed items from and delivers them to player inventories, matching items through the
 * item codec.
 */
public final class InventoryEscrow {
    private InventoryEscrow() {
    }

    /**
     * Sums the amounts of codec matches; Math.addExact throws rather than wrapping if the total
     * passes the int range. The prototype is serialized again for every non-null slot.
     */
    public static int countSimilar(final Player player, final ItemStack prototype, final PaperItemCodec itemCodec) {
        int quantity = 0;
        for (final ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && itemCodec.matches(item, prototype.serializeAsBytes())) {
                quantity = Math.addExact(quantity, item.getAmount());
            }
        }
        return quantity;
    }

    /**
     * Quantity that exactly tops off every existing matching stack, or fills one stack when none
     * exists yet.
     */
    public static int stackTopUpQuantity(final Player player, final ItemStack prototype, final PaperItemCodec itemCodec) {
        int matchingStacks = 0;
        int existing = 0;
        final byte[] prototypeBytes = prototype.serializeAsBytes();
        for (final ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null || !itemCodec.matches(item, prototypeBytes)) {
                continue;
            }
            matchingStacks++;
            existing = Math.addExact(existing, item.getAmount());
        }
        return stackTopUpQuantity(prototype.getMaxStackSize(), matchingStacks, existing);
    }

    /**
     * With a max stack of 64, two matching stacks holding 100 give 2*64-100 = 28. With no match
     * the target is one full stack, so the result is 64. Overflow throws through the exact math.
     */
    static int stackTopUpQuantity(final int maxStackSize, final int matchingStacks, final int existingQuantity) {
        final int targetStacks = Math.max(1, matchingStacks);
        return Math.subtractExact(Math.multiplyExact(targetStacks, maxStackSize), existingQuantity);
    }

    public static boolean removeSimilar(
            final Player player,
            final ItemStack prototype,
            final int quantity,
            final PaperItemCodec itemCodec) {
        final byte[] prototypeBytes = prototype.serializeAsBytes();
        // Counting first leaves a short inventory untouched; zero or negative quantities are
        // refused as well.
        if (quantity <= 0 || countSimilar(player, prototype, itemCodec) < quantity) {
            return false;
        }
        int remaining = quantity;
        final ItemStack[] contents = player.getInventory().getStorageContents();
        // Takes from the lowest slots first, emptying whole stacks and trimming the last one, then
        // writes the array back with setStorageContents in a single call.
        for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
            final ItemStack item = contents[slot];
            if (item == null || !itemCodec.matches(item, prototypeBytes)) {
                continue;
            }
            final int taken = Math.min(item.getAmount(), remaining);
            remaining -= taken;
            if (taken == item.getAmount()) {
                contents[slot] = null;
            } else {
                item.setAmount(item.getAmount() - taken);
            }
        }
        player.getInventory().setStorageContents(contents);
        return remaining == 0;
    }

    public static boolean canFit(final Player player, final ItemStack prototype, final int quantity) {
        if (quantity <= 0) {
            return false;
        }
        return capacity(player, prototype) >= quantity;
    }

    /**
     * An empty or air slot adds one full prototype stack and a similar stack adds its free room;
     * other stacks add nothing.
     */
    public static int capacity(final Player player, final ItemStack prototype) {
        long capacity = 0;
        for (final ItemStack stack : player.getInventory().getStorageContents()) {
            if (stack == null || stack.getType().isAir()) {
                capacity += prototype.getMaxStackSize();
            } else if (stack.isSimilar(prototype)) {
                capacity += Math.max(0, stack.getMaxStackSize() - stack.getAmount());
            }
            // Clamp to the int range.
            if (capacity >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) capacity;
    }

    public static boolean give(final Player player, final ItemStack prototype, final int quantity) {
        if (!canFit(player, prototype, quantity)) {
            return false;
        }
        final List<ItemStack> stacks = stacks(prototype, quantity);
        final Inventory inventory = player.getInventory();
        // addItem returns whatever did not fit. Since canFit passed just before, any leftover
        // means the inventory changed in between, and this is raised as an exception rather than
        // returned as false.
        final Map<Integer, ItemStack> result = inventory.addItem(stacks.toArray(ItemStack[]::new));
        if (!result.isEmpty()) {
            throw new IllegalStateException("Inventory changed while delivering escrowed items");
        }
        return true;
    }

    /**
     * Splits the quantity into max-size stacks: 150 with a max of 64 gives 64, 64 and 22.
     */
    static List<ItemStack> stacks(final ItemStack prototype, final int quantity) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive");
        }
        final List<ItemStack> result = new ArrayList<>();
        for (int remaining = quantity; remaining > 0; ) {
            final int amount = Math.min(remaining, prototype.getMaxStackSize());
            result.add(prototype.asQuantity(amount));
            remaining -= amount;
        }
        return result;
    }
}
