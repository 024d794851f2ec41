/*
 * Spawns broker villagers at a player's position and tags them with a byte under the plugin's
 * broker key. Brokers are recognized by that tag alone. Lookup scans the loaded worlds or resolves
 * a single id, and removal goes through the same check, so untagged villagers are never removed.
 * Handlers cancel interaction, damage and portal travel for tagged entities, and a main-hand click
 * opens the market GUI.
 */
package com.zalvatix.market.paper;

import com.zalvatix.market.MarketPlugin;
import com.zalvatix.market.ui.MarketGuiController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;

/** Spawns and protects broker villagers that open the market GUI when clicked. */
public final class MarketBrokerManager implements Listener {
    private final MarketGuiController gui;
    private final NamespacedKey brokerKey;
    private final String name;

    public MarketBrokerManager(final MarketPlugin plugin, final MarketGuiController gui, final String name) {
        this.gui = gui;
        this.name = name;
        brokerKey = new NamespacedKey(plugin, "broker");
    }

    public Villager spawn(final Player owner) {
        final var location = owner.getLocation();
        // The consumer runs before the entity is added to the world, so the tag and settings are
        // in place when it appears.
        final Villager broker = location.getWorld().spawn(location, Villager.class, villager -> {
            villager.getPersistentDataContainer().set(brokerKey, PersistentDataType.BYTE, (byte) 1);
            villager.customName(Component.text(name));
            villager.setCustomNameVisible(true);
            // With no AI the broker stays put; the later flags keep it unharmed, quiet,
            // non-blocking and from despawning at a distance.
            villager.setAI(false);
            villager.setInvulnerable(true);
            villager.setSilent(true);
            villager.setCollidable(false);
            villager.setCanPickupItems(false);
            villager.setRemoveWhenFarAway(false);
        });
        return broker;
    }

    public List<Villager> loadedBrokers() {
        final List<Villager> result = new ArrayList<>();
        for (final World world : Bukkit.getWorlds()) {
            for (final Villager villager : world.getEntitiesByClass(Villager.class)) {
                if (isBroker(villager)) {
                    result.add(villager);
                }
            }
        }
        // Sorting by UUID string keeps the order stable across calls; the returned list is
        // unmodifiable.
        result.sort(Comparator.comparing(villager -> villager.getUniqueId().toString()));
        return List.copyOf(result);
    }

    public Optional<Villager> find(final UUID id) {
        final var entity = Bukkit.getEntity(id);
        // Empty when the entity is not loaded, is not a villager, or lacks the tag.
        return entity instanceof final Villager villager && isBroker(villager) ? Optional.of(villager) : Optional.empty();
    }

    public boolean remove(final UUID id) {
        final var broker = find(id);
        broker.ifPresent(Entity::remove);
        return broker.isPresent();
    }

    public boolean isBroker(final Entity entity) {
        // Only the key and type are checked, so the stored byte value does not matter.
        return entity.getPersistentDataContainer().has(brokerKey, PersistentDataType.BYTE);
    }

    /**
     * Runs at highest priority and does not skip cancelled events, so a click that another
     * listener cancelled still opens the GUI.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(final PlayerInteractEntityEvent event) {
        if (!isBroker(event.getRightClicked())) {
            return;
        }
        // Cancelling for both hands stops the trade screen from opening, while only the main-hand
        // event opens the GUI, once per click.
        event.setCancelled(true);
        if (event.getHand() == EquipmentSlot.HAND) {
            gui.open(event.getPlayer());
        }
    }

    /**
     * Events that are already cancelled are skipped; any other damage to a broker is cancelled, on
     * top of its invulnerability.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent event) {
        if (isBroker(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPortal(final EntityPortalEvent event) {
        // Keeps brokers from travelling through portals.
        if (isBroker(event.getEntity())) {
            event.setCancelled(true);
        }
    }
}
