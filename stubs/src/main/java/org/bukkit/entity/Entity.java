package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

import java.util.UUID;

/** Stand-in for Paper's Entity: an id, a location, a custom name and persistent data. */
public class Entity {
    private final UUID uniqueId;
    private Location location;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Component customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        // The stored Location itself is returned, so changing it moves this entity; Paper returns
        // a fresh copy.
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void remove() {
        getWorld().removeEntity(this);
    }
}
