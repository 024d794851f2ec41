package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Stand-in for Paper's EntityDamageEvent. */
public class EntityDamageEvent extends EntityEvent {
    public EntityDamageEvent(Entity entity) {
        super(entity);
    }
}
