package org.bukkit.entity;

import org.bukkit.Location;

import java.util.UUID;

/** Stand-in for Paper's LivingEntity: AI, collision and pickup switches. */
public class LivingEntity extends Entity {
    /**
     * Stored only, affecting nothing here; in Paper these switches change the entity's behaviour.
     */
    private boolean ai = true;
    private boolean collidable = true;
    private boolean canPickupItems;
    private boolean removeWhenFarAway = true;

    protected LivingEntity(UUID uniqueId, Location location) {
        super(uniqueId, location);
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    public void setCanPickupItems(boolean canPickupItems) {
        this.canPickupItems = canPickupItems;
    }

    public void setRemoveWhenFarAway(boolean removeWhenFarAway) {
        this.removeWhenFarAway = removeWhenFarAway;
    }
}
