package org.bukkit.entity;

import org.bukkit.Location;

import java.util.UUID;

/** Stand-in for Paper's LivingEntity: AI, collision and pickup switches. */
public class LivingEntity extends Entity {
    private boolean ai = true;
    private boolean collidable = true;
    private boolean canPickupItems;
    private boolean removeWhenFarAway = true;

    protected LivingEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    public void setCanPickupItems(boolean canPickupItems) {
        this.canPickupItems = canPickupItems;
    }

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
        this.removeWhenFarAway = removeWhenFarAway;
    }
}
