/*
 * Records, per player, which materials and encoded products they have held, writing to an item
 * discovery store. A plain item, one equal to a fresh stack of its material, is stored by material
 * key; anything else is stored by the codec's product key. Inventory scans run on join, on each
 * query, and one tick after clicks or drags. Pickups, consumption, item breaks and mined blocks
 * are recorded directly, and a startup pass imports vanilla statistics.
 */
package com.zalvatix.market.paper;

import com.zalvatix.market.storage.ItemDiscoveryStore;

import java.util.Objects;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerItemBreakEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Records which items each player has come into contact with. */
public final class ItemDiscoveryTracker implements Listener {
    private final Plugin plugin;
    private final PaperItemCodec itemCodec;
    private final ItemDiscoveryStore store;
    private final Logger logger;

    public ItemDiscoveryTracker(
            final Plugin plugin,
            final PaperItemCodec itemCodec,
            final ItemDiscoveryStore store,
            final Logger logger) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.itemCodec = Objects.requireNonNull(itemCodec, "itemCodec");
        this.store = Objects.requireNonNull(store, "store");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Scanning first makes items the player holds right now count before the store is asked. The
     * same base-item test decides whether the material key or the product key is looked up.
     */
    public boolean hasDiscovered(final Player player, final EncodedItem item) {
        scanInventory(player);
        final ItemStack stack = itemCodec.decode(item.payload());
        return isBaseItem(stack)
                ? store.hasMaterial(player.getUniqueId(), stack.getType().getKey().asString())
                : store.hasProduct(player.getUniqueId(), item.key());
    }

    public void scanInventory(final Player player) {
        // getContents covers armour and off-hand slots as well as storage.
        for (final ItemStack item : player.getInventory().getContents()) {
            record(player, item);
        }
    }

    /**
     * Imports base-item discoveries from the vanilla use, pickup, break and mining statistics of
     * every known player.
     */
    public void importStatisticsAtStartup() {
        int players = 0;
        int records = 0;
        for (final OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            // Accounts with no play history are skipped unless the player is online.
            if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
                continue;
            }
            players++;
            // Every item material is checked for each player, so the work grows with players times
            // materials.
            for (final Material material : Material.values()) {
                if (!material.isItem() || !hasHistoricalEvidence(offlinePlayer, material)) {
                    continue;
                }
                store.recordMaterial(offlinePlayer.getUniqueId(), material.getKey().asString());
                records++;
            }
        }
        logger.info("Checked vanilla statistics for " + players + " player(s) and imported " + records
                + " base-item discovery record(s).");
    }

    @EventHandler
    public void onJoin(final PlayerJoinEvent event) {
        scanInventory(event.getPlayer());
    }

    @EventHandler
    public void onPickup(final EntityPickupItemEvent event) {
        // Only players are recorded; other entities picking up items are ignored.
        if (event.getEntity() instanceof final Player player) {
            record(player, event.getItem().getItemStack());
        }
    }

    @EventHandler
    public void onConsume(final PlayerItemConsumeEvent event) {
        record(event.getPlayer(), event.getItem());
    }

    @EventHandler
    public void onItemBreak(final PlayerItemBreakEvent event) {
        record(event.getPlayer(), event.getBrokenItem());
    }

    @EventHandler
    public void onBlockBreak(final BlockBreakEvent event) {
        // Records the broken block's material whenever it has an item form, whatever the block
        // drops.
        final Material material = event.getBlock().getType();
        if (material.isItem()) {
            store.recordMaterial(event.getPlayer().getUniqueId(), material.getKey().asString());
        }
    }

    @EventHandler
    public void onInventoryClick(final InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof final Player player) {
            // The click is applied after the handler runs, so the scan waits one tick to see the
            // resulting inventory.
            scanNextTick(player);
        }
    }

    @EventHandler
    public void onInventoryDrag(final InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof final Player player) {
            scanNextTick(player);
        }
    }

    private void scanNextTick(final Player player) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The player may leave before the task runs, so offline players are skipped.
            if (player.isOnline()) {
                scanInventory(player);
            }
        });
    }

    private void record(final Player player, final ItemStack item) {
        // Null and empty stacks are skipped, so air is never recorded.
        if (item == null || item.isEmpty()) {
            return;
        }
        try {
            if (isBaseItem(item)) {
                store.recordMaterial(player.getUniqueId(), item.getType().getKey().asString());
            } else {
                store.recordProduct(player.getUniqueId(), itemCodec.encode(item).key());
            }
        } catch (final IllegalArgumentException ignored) {
            // Items the codec rejects are not recorded.
        }
    }

    private boolean isBaseItem(final ItemStack item) {
        // Compares a one-item copy with a new stack of the same material. Amount is therefore
        // ignored, while any name, enchantment or other meta makes the item a product.
        return item.asOne().isSimilar(new ItemStack(item.getType()));
    }

    /** Evidence from the use, pickup, break and (for blocks) mining statistics. */
    private boolean hasHistoricalEvidence(final OfflinePlayer player, final Material material) {
        return statistic(player, Statistic.USE_ITEM, material)
                || statistic(player, Statistic.PICKUP, material)
                || statistic(player, Statistic.BREAK_ITEM, material)
                || material.isBlock() && statistic(player, Statistic.MINE_BLOCK, material);
    }

    private boolean statistic(final OfflinePlayer player, final Statistic kind, final Material material) {
        try {
            // getStatistic throws IllegalArgumentException for a kind that does not apply to the
            // material; that case counts as no evidence.
            return player.getStatistic(kind, material) > 0;
        } catch (final IllegalArgumentException unsupportedCombination) {
            return false;
        }
    }
}
